/* Stand-in for Bookmap's API, which no registry serves: only the members AK FlowBook calls. Not packaged into the add-on jar. */
package velox.api.layer1.simplified;

public interface TimeListener {
    /** The data time in nanoseconds since the epoch. */
    void onTimestamp(long nanoseconds);
}
