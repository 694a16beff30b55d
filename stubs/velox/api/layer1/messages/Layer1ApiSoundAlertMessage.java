/* Stand-in for Bookmap's API, which no registry serves: only the members AK FlowBook calls. Not packaged into the add-on jar. */
package velox.api.layer1.messages;

/** One alert of a declared kind. */
public class Layer1ApiSoundAlertMessage {
    public final String alias;
    public final String textInfo;
    public final String additionalInfo;
    public final boolean showPopup;
    public final String alertDeclarationId;
    public final Class<?> source;

    private Layer1ApiSoundAlertMessage(Builder b) {
        alias = b.alias;
        textInfo = b.textInfo;
        additionalInfo = b.additionalInfo;
        showPopup = b.showPopup;
        alertDeclarationId = b.alertDeclarationId;
        source = b.source;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String alias;
        private String textInfo;
        private String additionalInfo;
        private boolean showPopup;
        private String alertDeclarationId;
        private Class<?> source;

        public Builder setAlias(String alias) {
            this.alias = alias;
            return this;
        }

        public Builder setTextInfo(String textInfo) {
            this.textInfo = textInfo;
            return this;
        }

        public Builder setAdditionalInfo(String additionalInfo) {
            this.additionalInfo = additionalInfo;
            return this;
        }

        public Builder setShowPopup(boolean showPopup) {
            this.showPopup = showPopup;
            return this;
        }

        public Builder setAlertDeclarationId(String alertDeclarationId) {
            this.alertDeclarationId = alertDeclarationId;
            return this;
        }

        public Builder setSource(Class<?> source) {
            this.source = source;
            return this;
        }

        public Layer1ApiSoundAlertMessage build() {
            return new Layer1ApiSoundAlertMessage(this);
        }
    }
}
