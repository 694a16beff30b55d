/* Stand-in for Bookmap's API, which no registry serves: only the members AK FlowBook calls. Not packaged into the add-on jar. */
package velox.api.layer1.simplified;

/** Order-level depth; prices in ticks. */
public interface MarketByOrderDepthDataListener {
    void send(String orderId, boolean isBid, int price, int size);

    void replace(String orderId, int price, int size);

    void cancel(String orderId);
}
