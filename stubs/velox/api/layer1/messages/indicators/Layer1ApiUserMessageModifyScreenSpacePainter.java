/* Stand-in for Bookmap's API, which no registry serves: only the members AK FlowBook calls. Not packaged into the add-on jar. */
package velox.api.layer1.messages.indicators;

import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainterFactory;

/** Adds (or, with isAdd false, removes) a screen-space painter. */
public class Layer1ApiUserMessageModifyScreenSpacePainter {
    public final Class<?> source;
    public final String userName;
    public final ScreenSpacePainterFactory screenSpacePainterFactory;
    public final AliasFilter aliasFilter;
    public final boolean isAdd;

    private Layer1ApiUserMessageModifyScreenSpacePainter(Builder b) {
        source = b.source;
        userName = b.userName;
        screenSpacePainterFactory = b.factory;
        aliasFilter = b.aliasFilter;
        isAdd = b.isAdd;
    }

    public static Builder builder(Class<?> source, String userName) {
        return new Builder(source, userName);
    }

    public static class Builder {
        private final Class<?> source;
        private final String userName;
        private ScreenSpacePainterFactory factory;
        private AliasFilter aliasFilter;
        private boolean isAdd;

        private Builder(Class<?> source, String userName) {
            this.source = source;
            this.userName = userName;
        }

        /** A copy of the message, to change before building. */
        public Builder(Layer1ApiUserMessageModifyScreenSpacePainter m) {
            this(m.source, m.userName);
            factory = m.screenSpacePainterFactory;
            aliasFilter = m.aliasFilter;
            isAdd = m.isAdd;
        }

        public Builder setScreenSpacePainterFactory(ScreenSpacePainterFactory factory) {
            this.factory = factory;
            return this;
        }

        public Builder setAliasFilter(AliasFilter aliasFilter) {
            this.aliasFilter = aliasFilter;
            return this;
        }

        public Builder setIsAdd(boolean isAdd) {
            this.isAdd = isAdd;
            return this;
        }

        public Layer1ApiUserMessageModifyScreenSpacePainter build() {
            return new Layer1ApiUserMessageModifyScreenSpacePainter(this);
        }
    }
}
