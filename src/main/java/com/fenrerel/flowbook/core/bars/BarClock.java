/*
 * Buckets prints into fixed-length bars: print first calls time, which hands the open bar and the
 * triggering time to the callback once that time passes the bar's close, then opens a bar for the
 * print if none is open.
 */
package com.fenrerel.flowbook.core.bars;

import java.util.function.BiConsumer;

/** Groups prints into fixed-duration bars and closes a bar once time passes its close. */
public final class BarClock {
    private final long intervalNs;
    private final BiConsumer<FootprintBar, Long> onClose;
    private FootprintBar current;

    public BarClock(long intervalNs, BiConsumer<FootprintBar, Long> onClose) {
        this.intervalNs = intervalNs;
        this.onClose = onClose;
    }

    public long intervalNs() { return intervalNs; }
    public FootprintBar current() { return current; }

    public long closeFor(long timeNs) {
        // Rounds up to a multiple of the interval, so with interval 100 the times 101 through 200
        // all map to close 200.
        return Math.floorDiv(timeNs + intervalNs - 1, intervalNs) * intervalNs;
    }

    public void time(long timeNs) {
        if (current != null && timeNs > current.closeNs) {
            FootprintBar bar = current;
            current = null;
            onClose.accept(bar, timeNs);
        }
    }

    public void print(long recvNs, int price, int size, boolean ask) {
        time(recvNs);
        if (current == null) {
            long close = closeFor(recvNs);
            current = new FootprintBar(close - intervalNs, close);
        }
        current.add(price, size, ask);
    }
}
