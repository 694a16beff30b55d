/* Stand-in for Bookmap's API, which no registry serves: only the members AK FlowBook calls. Not packaged into the add-on jar. */
package velox.api.layer1.messages.indicators;

public class Layer1ApiUserMessageModifyIndicator {
    public enum GraphType {
        PRIMARY
    }
}
