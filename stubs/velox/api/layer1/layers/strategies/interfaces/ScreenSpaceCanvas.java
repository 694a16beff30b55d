/* Stand-in for Bookmap's API, which no registry serves: only the members AK FlowBook calls. Not packaged into the add-on jar. */
package velox.api.layer1.layers.strategies.interfaces;

import java.awt.image.BufferedImage;

/** A drawing surface holding shapes placed in data or pixel coordinates. */
public interface ScreenSpaceCanvas {
    void addShape(CanvasShape shape);

    void removeShape(CanvasShape shape);

    void dispose();

    enum CompositeCoordinateBase {
        DATA_ZERO, PIXEL_ZERO
    }

    /** A time (data) or x pixel position, plus a pixel offset. */
    class CompositeHorizontalCoordinate {
        public final CompositeCoordinateBase base;
        public final int pixels;
        public final long data;

        public CompositeHorizontalCoordinate(CompositeCoordinateBase base, int pixels, long data) {
            this.base = base;
            this.pixels = pixels;
            this.data = data;
        }
    }

    /** A price (data) or y pixel position, plus a pixel offset. */
    class CompositeVerticalCoordinate {
        public final CompositeCoordinateBase base;
        public final int pixels;
        public final double data;

        public CompositeVerticalCoordinate(CompositeCoordinateBase base, int pixels, double data) {
            this.base = base;
            this.pixels = pixels;
            this.data = data;
        }
    }

    class PreparedImage {
        public final BufferedImage image;

        public PreparedImage(BufferedImage image) {
            this.image = image;
        }
    }

    abstract class CanvasShape {
    }

    /** An image stretched between two corners. */
    class CanvasIcon extends CanvasShape {
        public final PreparedImage image;
        public final CompositeHorizontalCoordinate x1;
        public final CompositeVerticalCoordinate y1;
        public final CompositeHorizontalCoordinate x2;
        public final CompositeVerticalCoordinate y2;

        public CanvasIcon(PreparedImage image, CompositeHorizontalCoordinate x1, CompositeVerticalCoordinate y1,
                CompositeHorizontalCoordinate x2, CompositeVerticalCoordinate y2) {
            this.image = image;
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }
    }
}
