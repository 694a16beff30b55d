/* Stand-in for Bookmap's API, which no registry serves: only the members AK FlowBook calls. Not packaged into the add-on jar. */
package velox.api.layer1.data;

public class InstrumentInfo {
    /** Price of one tick. */
    public final double pips;

    public InstrumentInfo(double pips) {
        this.pips = pips;
    }
}
