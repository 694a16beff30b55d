/* Stand-in for Bookmap's API, which no registry serves: only the members AK FlowBook calls. Not packaged into the add-on jar. */
package velox.api.layer1.layers.strategies.interfaces;

/** A painter that draws nothing. */
public interface ScreenSpacePainterAdapter extends ScreenSpacePainter {
    default void onHeatmapTimeLeft(long timeLeft) {
    }

    default void onHeatmapActiveTimeWidth(long timeWidth) {
    }

    default void onHeatmapFullTimeWidth(long timeWidth) {
    }

    default void onHeatmapPriceBottom(long priceBottom) {
    }

    default void onHeatmapPriceHeight(long priceHeight) {
    }

    default void onHeatmapPixelsLeft(int pixelsLeft) {
    }

    default void onHeatmapActivePixelsWidth(int pixelsWidth) {
    }

    default void onHeatmapFullPixelsWidth(int pixelsWidth) {
    }

    default void onHeatmapPixelsBottom(int pixelsBottom) {
    }

    default void onHeatmapPixelsHeight(int pixelsHeight) {
    }

    default void onRightOfTimelineLeft(int pixelsLeft) {
    }

    default void onRightOfTimelineWidth(int pixelsWidth) {
    }

    default void onMoveStart() {
    }

    default void onMoveEnd() {
    }

    default void dispose() {
    }
}
