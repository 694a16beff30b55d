/* Stand-in for Bookmap's API, which no registry serves: only the members AK FlowBook calls. Not packaged into the add-on jar. */
package velox.api.layer1.simplified;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/** A chart line and its icons; keeps every point and icon it is given. */
public class Indicator {
    public record Icon(double price, BufferedImage image) {
    }

    public final List<Double> points = new ArrayList<>();
    public final List<Icon> icons = new ArrayList<>();
    private Color color;
    private LineStyle lineStyle;

    public void addPoint(double value) {
        points.add(value);
    }

    public void addIcon(double price, BufferedImage icon, int iconOffsetX, int iconOffsetY) {
        icons.add(new Icon(price, icon));
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public void setLineStyle(LineStyle lineStyle) {
        this.lineStyle = lineStyle;
    }
}
