/* Stand-in for Bookmap's API, which no registry serves: only the members AK FlowBook calls. Not packaged into the add-on jar. */
package velox.api.layer1.simplified;

/** Aggregated depth: the size at one price level, 0 when the level is empty. */
public interface DepthDataListener {
    void onDepth(boolean isBid, int price, int size);
}
