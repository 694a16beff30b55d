/* Stand-in for Bookmap's API, which no registry serves: only the members AK FlowBook calls. Not packaged into the add-on jar. */
package velox.api.layer1.common;

/** Bookmap's log; the stand-in prints to stderr. */
public final class Log {
    private Log() {
    }

    public static void info(String message) {
        System.err.println("INFO  " + message);
    }

    public static void warn(String message) {
        System.err.println("WARN  " + message);
    }

    public static void warn(String message, Throwable t) {
        warn(message + ": " + t);
    }
}
