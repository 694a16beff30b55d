/* Stand-in for Bookmap's API, which no registry serves: only the members AK FlowBook calls. Not packaged into the add-on jar. */
package velox.api.layer1.simplified;

import velox.api.layer1.data.TradeInfo;

public interface TradeDataListener {
    /** One print; the price is in ticks. */
    void onTrade(double price, int size, TradeInfo tradeInfo);
}
