package com.fenrerel.flowbook.bookmap;

import com.fenrerel.flowbook.core.bars.FootprintBar;

import java.util.ArrayList;
import java.util.List;
import java.util.NavigableMap;

/** Immutable, render-ready data for the DOM and the footprint. */
final class Snapshots {

    /** Per-order flag bits. */
    static final byte ICEBERG = 1;

    /**
     * Flag bits combine: a big iceberg order carries 3.
     */
    static final byte BIG = 2;

    /**
     * One price level. The MBO queue is exposed as parallel arrays in FIFO order ({@code sizes},
     * {@code ageMs}, {@code flags} — same length, index = queue position 0..n−1).
     */
    record LadderLevel(boolean bid, int price, long total,
                       long[] sizes, int[] ageMs, byte[] flags,
                       long vol, long delta, long added10, long pulled10, long recent) {}

    /** Size-ahead of one own order at its level. */
    record Own(boolean bid, int price, long size, long ahead) {}

    /**
     * A ladder for the DOM: the levels on each side (best first), each with its own FIFO
     * queue. {@code mbo=false} when built without per-order data: each level then carries a
     * single aggregate order.
     */
    record Ladder(long timeNs, List<LadderLevel> levels, boolean mbo, List<Own> own) {}

    /** One row of a footprint bar. */
    record FpRow(int price, long bid, long ask) {}

    /** One footprint bar. */
    record FpBar(long startNs, long closeNs, int open, int high, int low, int close,
                 long delta, int poc, List<FpRow> rows) {}

    /** One iceberg track. */
    record IceTrack(boolean bid, long[] times, int[] prices, long endNs,
                    long executed, int moves) {}

    private Snapshots() {
    }

    /**
     * Aggregate book → ladder: each price level is one aggregate order
     * (no age, no flags).
     */
    static Ladder mbpLadder(NavigableMap<Integer, Integer> bids, NavigableMap<Integer, Integer> asks,
                            long timeNs, int nLevels) {
        ArrayList<LadderLevel> out = new ArrayList<>(nLevels * 2);
        int n = 0;
        // Bids descending and asks ascending, so each side starts at its best price; n restarts
        // for each side.
        for (var e : bids.descendingMap().entrySet()) {
            if (n++ >= nLevels) {
                break;
            }
            out.add(mbp(true, e.getKey(), e.getValue()));
        }
        n = 0;
        for (var e : asks.entrySet()) {
            if (n++ >= nLevels) {
                break;
            }
            out.add(mbp(false, e.getKey(), e.getValue()));
        }
        // An aggregate ladder carries no per-order data and no own orders.
        return new Ladder(timeNs, List.copyOf(out), false, List.of());
    }

    private static LadderLevel mbp(boolean bid, int price, int size) {
        // A single-order queue holding the whole level size, age 0, no flags, and zero volume and
        // flow cells.
        return new LadderLevel(bid, price, size,
                new long[]{size}, new int[]{0}, new byte[1],
                0, 0, 0, 0, 0);
    }

    /** Flattens a FootprintBar into the render struct. */
    static FpBar bar(FootprintBar b) {
        ArrayList<FpRow> rows = new ArrayList<>(b.rows().size());
        b.rows().forEach((price, cell) -> rows.add(new FpRow(price, cell.bid, cell.ask)));
        return new FpBar(b.startNs, b.closeNs, b.open, b.high, b.low, b.close,
                b.delta(), b.poc(), List.copyOf(rows));
    }

}
