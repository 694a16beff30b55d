/* Stand-in for Bookmap's API, which no registry serves: only the members AK FlowBook calls. Not packaged into the add-on jar. */
package velox.api.layer1.layers.strategies.interfaces;

public interface ScreenSpaceCanvasFactory {
    enum ScreenSpaceCanvasType {
        HEATMAP, RIGHT_OF_TIMELINE
    }

    ScreenSpaceCanvas createCanvas(ScreenSpaceCanvasType type);
}
