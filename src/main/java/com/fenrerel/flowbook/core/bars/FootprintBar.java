/*
 * Accumulates one bar's prints into open, high, low and close, volume, buy and sell totals, and a
 * per-tick Row map. The bar clock in this package creates each bar and feeds it through add.
 * Readers get an unmodifiable view of the rows, and poc scans them for the highest-volume tick.
 */
package com.fenrerel.flowbook.core.bars;

import java.util.Collections;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/** Order-flow footprint of one time bar, with bid/ask volume per price tick. */
public final class FootprintBar {
    public static final class Row {
        public long bid, ask, trades, maxPrint;
        public long total() { return bid + ask; }
        public long delta() { return ask - bid; }
    }

    public final long startNs, closeNs;
    /**
     * high and low start at the opposite extremes, so the first add sets both.
     */
    public int open, high = Integer.MIN_VALUE, low = Integer.MAX_VALUE, close;
    public long volume, buy, sell, prints, maxPrint;
    final TreeMap<Integer, Row> rows = new TreeMap<>();

    FootprintBar(long startNs, long closeNs) {
        this.startNs = startNs;
        this.closeNs = closeNs;
    }

    public long delta() { return buy - sell; }
    public boolean empty() { return prints == 0; }
    public NavigableMap<Integer, Row> rows() { return Collections.unmodifiableNavigableMap(rows); }
    public Row row(int tick) { return rows.get(tick); }

    void add(int tick, int qty, boolean isAsk) {
        if (prints == 0) open = tick;
        prints++;
        volume += qty;
        close = tick;
        high = Math.max(high, tick);
        low = Math.min(low, tick);
        maxPrint = Math.max(maxPrint, qty);
        Row row = rows.computeIfAbsent(tick, ignored -> new Row());
        row.trades++;
        row.maxPrint = Math.max(row.maxPrint, qty);
        if (isAsk) {
            buy += qty;
            row.ask += qty;
        } else {
            sell += qty;
            row.bid += qty;
        }
    }

    /** Tick with the largest volume; ties go to the tick nearest the bar's midpoint. */
    public int poc() {
        // Starts at close with volume -1, so the first row always wins, and an empty bar returns
        // close unchanged. Example: rows 10 and 12 both hold 50 with high 12 and low 10; 12 is no
        // nearer than 10 to the mid of 11, so 10 is kept.
        int best = close;
        long bestVolume = -1;
        double mid = (high + low) / 2.0;
        for (Map.Entry<Integer, Row> entry : rows.entrySet()) {
            long volume = entry.getValue().total();
            if (volume > bestVolume
                || volume == bestVolume && Math.abs(entry.getKey() - mid) < Math.abs(best - mid)) {
                best = entry.getKey();
                bestVolume = volume;
            }
        }
        return best;
    }
}
