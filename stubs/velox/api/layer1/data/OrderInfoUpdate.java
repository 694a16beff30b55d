/* Stand-in for Bookmap's API, which no registry serves: only the members AK FlowBook calls. Not packaged into the add-on jar. */
package velox.api.layer1.data;

/** A change of one of the trader's own orders. */
public class OrderInfoUpdate {
    public String instrumentAlias;
    public String orderId;
    public boolean isBuy;
    public OrderType type;
    public double limitPrice;
    public int unfilled;
    public OrderStatus status;
}
