/* Stand-in for Bookmap's API, which no registry serves: only the members AK FlowBook calls. Not packaged into the add-on jar. */
package velox.api.layer1.simplified;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import velox.api.layer1.common.Log;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainter;
import velox.api.layer1.messages.Layer1ApiSoundAlertMessage;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyScreenSpacePainter;

/** What the host offers one module on one chart. */
public class Api {
    private final String alias;
    private final Runnable reload;
    private Object settings;
    private final Map<String, ScreenSpacePainter> painters = new HashMap<>();

    /**
     * @param alias  the chart's instrument
     * @param reload the host's way to stop the module and start a new one
     */
    public Api(String alias, Runnable reload) {
        this.alias = alias;
        this.reload = reload;
    }

    /** The settings object last saved, or null when none of this type was. */
    public <T> T getSettings(Class<T> type) {
        return type.isInstance(settings) ? type.cast(settings) : null;
    }

    public void setSettings(Object settings) {
        this.settings = settings;
    }

    public Indicator registerIndicator(String name, Layer1ApiUserMessageModifyIndicator.GraphType graphType) {
        return new Indicator();
    }

    /** Adds or removes screen-space painters; shows popup alerts on stderr; other messages are accepted. */
    public void sendUserMessage(Object message) {
        if (message instanceof Layer1ApiUserMessageModifyScreenSpacePainter m) {
            String key = m.source.getName() + "/" + m.userName;
            ScreenSpacePainter old = painters.remove(key);
            if (old != null) old.dispose();
            if (m.isAdd && (m.aliasFilter == null || m.aliasFilter.isDisplayedForAlias(alias)))
                painters.put(key, m.screenSpacePainterFactory.createScreenSpacePainter(m.userName, alias, type -> new Canvas()));
        } else if (message instanceof Layer1ApiSoundAlertMessage a && a.showPopup) {
            Log.info("ALERT " + a.alias + ": " + a.textInfo);
        }
    }

    public void reload() {
        reload.run();
    }

    /** Keeps the shapes added to it and drops those removed. */
    private static final class Canvas implements ScreenSpaceCanvas {
        private final List<CanvasShape> shapes = new ArrayList<>();

        public void addShape(CanvasShape shape) {
            shapes.add(shape);
        }

        public void removeShape(CanvasShape shape) {
            shapes.remove(shape);
        }

        public void dispose() {
            shapes.clear();
        }
    }
}
