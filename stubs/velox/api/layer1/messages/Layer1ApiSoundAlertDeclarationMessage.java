/* Stand-in for Bookmap's API, which no registry serves: only the members AK FlowBook calls. Not packaged into the add-on jar. */
package velox.api.layer1.messages;

import java.util.UUID;
import java.util.function.Predicate;

/** Declares (or, with isAdd false, withdraws) an alert kind. */
public class Layer1ApiSoundAlertDeclarationMessage {
    public final String id;
    public final String triggerDescription;
    public final Class<?> source;
    public final boolean isPopupAllowed;
    public final boolean isSoundAllowed;
    public final Predicate<String> aliasMatcher;
    public final boolean isAdd;

    private Layer1ApiSoundAlertDeclarationMessage(Builder b) {
        id = b.id;
        triggerDescription = b.triggerDescription;
        source = b.source;
        isPopupAllowed = b.popupAllowed;
        isSoundAllowed = b.soundAllowed;
        aliasMatcher = b.aliasMatcher;
        isAdd = b.isAdd;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String id = UUID.randomUUID().toString();
        private String triggerDescription;
        private Class<?> source;
        private boolean popupAllowed;
        private boolean soundAllowed;
        private Predicate<String> aliasMatcher;
        private boolean isAdd = true;

        private Builder() {
        }

        /** A copy of the declaration, same id, to change before building. */
        public Builder(Layer1ApiSoundAlertDeclarationMessage m) {
            id = m.id;
            triggerDescription = m.triggerDescription;
            source = m.source;
            popupAllowed = m.isPopupAllowed;
            soundAllowed = m.isSoundAllowed;
            aliasMatcher = m.aliasMatcher;
            isAdd = m.isAdd;
        }

        public Builder setTriggerDescription(String triggerDescription) {
            this.triggerDescription = triggerDescription;
            return this;
        }

        public Builder setSource(Class<?> source) {
            this.source = source;
            return this;
        }

        public Builder setPopupAllowed(boolean popupAllowed) {
            this.popupAllowed = popupAllowed;
            return this;
        }

        public Builder setSoundAllowed(boolean soundAllowed) {
            this.soundAllowed = soundAllowed;
            return this;
        }

        public Builder setAliasMatcher(Predicate<String> aliasMatcher) {
            this.aliasMatcher = aliasMatcher;
            return this;
        }

        public Builder setIsAdd(boolean isAdd) {
            this.isAdd = isAdd;
            return this;
        }

        public Layer1ApiSoundAlertDeclarationMessage build() {
            return new Layer1ApiSoundAlertDeclarationMessage(this);
        }
    }
}
