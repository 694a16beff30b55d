package com.fenrerel.flowbook.bookmap;

import com.fenrerel.flowbook.core.book.L3Book;
import com.fenrerel.flowbook.core.profile.Profile;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Live, MBO-derived ladder data: per-price recent traded volume (5 min window) and the
 * order-flow deltas (added/pulled over ~10 s). Ages are recomputed from each order's add
 * time at every build.
 */
final class DomTracker {

    /** Traded volume window (ns): 5 min. */
    static final long RECENT_NS = 300L * 1_000_000_000L;
    /** Window for the added/pulled flow cells (ns). */
    static final long FLOW_WINDOW_NS = 10L * 1_000_000_000L;

    /** ns, price ticks, size — kept only for the RECENT_NS window. */
    private final ArrayDeque<long[]> recentTrades = new ArrayDeque<>();
    /**
     * Running sum of recentTrades sizes per price; an entry that falls to zero is removed, so an
     * absent price means no trades in the window.
     */
    private final HashMap<Integer, Long> recentByPrice = new HashMap<>();
    /** Periodic added/pulled samples per (side,price); flow = current − oldest retained sample. */
    private final ArrayDeque<Sample> samples = new ArrayDeque<>();

    private record Sample(long t, HashMap<Long, long[]> flows) {} // key → {added, pulled}

    /**
     * Packs the side into the low bit: price 100 gives 201 for bid and 200 for ask, so both sides
     * share one flow map.
     */
    private static long key(boolean bid, int price) {
        return ((long) price << 1) | (bid ? 1 : 0);
    }

    void trade(int priceTicks, int size, long knownAtNs) {
        recentTrades.addLast(new long[]{knownAtNs, priceTicks, size});
        recentByPrice.merge(priceTicks, (long) size, Long::sum);
        trim(knownAtNs);
    }

    private void trim(long nowNs) {
        // Only trades strictly older than RECENT_NS are dropped; a trade exactly 300 s old still
        // counts.
        while (!recentTrades.isEmpty() && nowNs - recentTrades.peekFirst()[0] > RECENT_NS) {
            long[] old = recentTrades.pollFirst();
            // The entry is dropped when it reaches zero, so the map holds only prices with volume.
            recentByPrice.computeIfPresent((int) old[1],
                    (p, v) -> v - old[2] <= 0 ? null : v - old[2]);
        }
    }

    /**
     * Builds the ladder for up to {@code nLevels} levels on each side, records an added/pulled
     * sample at most once per second, and measures flow against the oldest retained sample
     * (trailing ~10 s).
     */
    Snapshots.Ladder build(L3Book book, Profile profile, long nowNs, int nLevels,
                           long bigLots, List<Snapshots.Own> own) {
        trim(nowNs);
        // Read before this build's sample is appended, so flow is never measured against itself;
        // with no earlier sample every flow cell is 0.
        Sample oldest = samples.peekFirst();
        // A new whole-book sample is taken only once a second has passed since the last one.
        boolean takeSample = samples.isEmpty() || nowNs - samples.peekLast().t() >= 1_000_000_000L;
        HashMap<Long, long[]> flowsNow = takeSample ? new HashMap<>(nLevels * 4) : null;
        ArrayList<Snapshots.LadderLevel> levels = new ArrayList<>(nLevels * 2);
        var vol = profile.rows(); // price → long[]{bid, ask}
        for (boolean bid : new boolean[]{true, false}) {
            int n = 0;
            for (L3Book.Level lvl : book.side(bid).values()) {
                // At most nLevels levels per side; nLevels 0 yields an empty ladder.
                if (n++ >= nLevels) {
                    break;
                }
                // Per-order queue data in FIFO order: size, age (ms), flags.
                int cnt = lvl.orderCount();
                long[] qs = new long[cnt];
                int[] ages = new int[cnt];
                byte[] fl = new byte[cnt];
                int k = 0;
                for (L3Book.Order o : lvl.orders()) {
                    qs[k] = o.size;
                    // ns to ms, clamped to 0..Integer.MAX_VALUE: an add time 2.5 s ago gives 2500,
                    // one in the future gives 0.
                    ages[k] = (int) Math.min(Integer.MAX_VALUE,
                            Math.max(0, (nowNs - o.addTimeNs) / 1_000_000));
                    fl[k] = (byte) ((o.lifeRefills > 0 ? Snapshots.ICEBERG : 0)
                            | (o.size >= bigLots ? Snapshots.BIG : 0));
                    k++;
                }
                L3Book.Flow f = book.flow(bid, lvl.price);
                long key = key(bid, lvl.price);
                if (flowsNow != null) {
                    flowsNow.put(key, new long[]{f.added, f.pulled});
                }
                long[] prev = oldest == null ? null : oldest.flows().get(key);
                // A counter below the old sample reads as 0 rather than a negative flow.
                long addDelta = prev == null ? 0 : Math.max(0, f.added - prev[0]);
                long pullDelta = prev == null ? 0 : Math.max(0, f.pulled - prev[1]);
                long[] v = vol.get(lvl.price);
                long totalVol = v == null ? 0 : v[0] + v[1];
                // Positive when more volume traded at the ask than at the bid.
                long delta = v == null ? 0 : v[1] - v[0];
                levels.add(new Snapshots.LadderLevel(bid, lvl.price, lvl.total, qs, ages, fl,
                        totalVol, delta, addDelta, pullDelta,
                        recentByPrice.getOrDefault(lvl.price, 0L)));
            }
        }
        if (flowsNow != null) {
            samples.addLast(new Sample(nowNs, flowsNow));
            // The sample just added is always kept; at one sample per second about ten older ones
            // remain, so the oldest sits roughly 10 s back.
            while (samples.size() > 1 && nowNs - samples.peekFirst().t() > FLOW_WINDOW_NS) {
                samples.pollFirst();
            }
        }
        return new Snapshots.Ladder(nowNs, List.copyOf(levels), true, List.copyOf(own));
    }
}
