/* Stand-in for Bookmap's API, which no registry serves: only the members AK FlowBook calls. Not packaged into the add-on jar. */
package velox.api.layer1.messages;

/** Turns popup and sound on or off for a declared alert. */
public class Layer1ApiAlertSettingsMessage {
    public final String declarationId;
    public final boolean popup;
    public final boolean sound;
    public final Class<?> source;

    private Layer1ApiAlertSettingsMessage(Builder b) {
        declarationId = b.declarationId;
        popup = b.popup;
        sound = b.sound;
        source = b.source;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String declarationId;
        private boolean popup;
        private boolean sound;
        private Class<?> source;

        public Builder setDeclarationId(String declarationId) {
            this.declarationId = declarationId;
            return this;
        }

        public Builder setPopup(boolean popup) {
            this.popup = popup;
            return this;
        }

        public Builder setSound(boolean sound) {
            this.sound = sound;
            return this;
        }

        public Builder setSource(Class<?> source) {
            this.source = source;
            return this;
        }

        public Layer1ApiAlertSettingsMessage build() {
            return new Layer1ApiAlertSettingsMessage(this);
        }
    }
}
