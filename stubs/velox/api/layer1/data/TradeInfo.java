/* Stand-in for Bookmap's API, which no registry serves: only the members AK FlowBook calls. Not packaged into the add-on jar. */
package velox.api.layer1.data;

public class TradeInfo {
    public final boolean isOtc;
    public final boolean isBidAggressor;
    public final String aggressorOrderId;
    public final String passiveOrderId;

    public TradeInfo(boolean isOtc, boolean isBidAggressor, String aggressorOrderId, String passiveOrderId) {
        this.isOtc = isOtc;
        this.isBidAggressor = isBidAggressor;
        this.aggressorOrderId = aggressorOrderId;
        this.passiveOrderId = passiveOrderId;
    }
}
