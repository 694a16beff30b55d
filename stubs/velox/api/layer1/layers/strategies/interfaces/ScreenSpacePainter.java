/* Stand-in for Bookmap's API, which no registry serves: only the members AK FlowBook calls. Not packaged into the add-on jar. */
package velox.api.layer1.layers.strategies.interfaces;

/** Draws on screen-space canvases; the host reports the visible heatmap geometry through these calls. */
public interface ScreenSpacePainter {
    void onHeatmapTimeLeft(long timeLeft);

    void onHeatmapActiveTimeWidth(long timeWidth);

    void onHeatmapFullTimeWidth(long timeWidth);

    void onHeatmapPriceBottom(long priceBottom);

    void onHeatmapPriceHeight(long priceHeight);

    void onHeatmapPixelsLeft(int pixelsLeft);

    void onHeatmapActivePixelsWidth(int pixelsWidth);

    void onHeatmapFullPixelsWidth(int pixelsWidth);

    void onHeatmapPixelsBottom(int pixelsBottom);

    void onHeatmapPixelsHeight(int pixelsHeight);

    void onRightOfTimelineLeft(int pixelsLeft);

    void onRightOfTimelineWidth(int pixelsWidth);

    void onMoveStart();

    void onMoveEnd();

    void dispose();
}
