package com.fenrerel.flowbook.core.profile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Footprint distribution across price levels (volume profile): each level
 * stores lots and the bid/ask split (offer goes to the second slot).
 *
 * <p>The moments of the price distribution are maintained incrementally as
 * exact integer sums of offsets from a pinned anchor price; VWAP and sigma
 * are derived from them, so POC/VA/VWAP can be recomputed in O(levels).
 */
public final class Profile {

    private final TreeMap<Integer, long[]> rows = new TreeMap<>(); // [bid, ask]
    private long total;
    private long sumW, sumWx, sumWxx;   // relative to anchor: lots, lots*k, lots*k^2
    /**
     * Offsets from the first price keep the sums small. Since variance does not depend on the
     * anchor, only the VWAP needs it added back.
     */
    private Integer anchor;             // price of the first print since the last clear

    /** Adds a print into the profile. */
    public void add(int price, long lots, boolean isOffer) {
        rows.computeIfAbsent(price, k -> new long[2])[isOffer ? 1 : 0] += lots;
        total += lots;
        if (anchor == null) anchor = price;
        long d = price - anchor;
        sumW += lots;
        // addExact and multiplyExact throw ArithmeticException instead of wrapping.
        sumWx = Math.addExact(sumWx, Math.multiplyExact(d, lots));
        // Example: anchor 100 and 5 lots at 102 add 10 to sumWx and 20 to sumWxx.
        sumWxx = Math.addExact(sumWxx, Math.multiplyExact(d * d, lots));
    }

    /** Total lots in the profile. */
    public long total() {
        return total;
    }

    /** VWAP over the whole profile; the moments are kept relative to the anchor, which is added back. */
    public Double vwap() {
        // Example: 10 lots at 100 (anchor) and 10 at 102 give sumWx 20 and sumW 20, so the VWAP is
        // 101.
        return sumW == 0 ? null : anchor + (double) sumWx / sumW;
    }

    public int low() {
        // Throws NoSuchElementException on an empty profile, as do high() and poc().
        return rows.firstKey();
    }

    public int high() {
        return rows.lastKey();
    }

    public boolean empty() {
        // Tests lots, not rows: an add of 0 lots creates a row and sets the anchor, yet the
        // profile still reports empty.
        return total == 0;
    }

    public long volumeAt(int price) {
        long[] v = rows.get(price);
        return v == null ? 0 : v[0] + v[1];
    }

    /** Read-only view of the internal map. */
    public NavigableMap<Integer, long[]> rows() {
        return Collections.unmodifiableNavigableMap(rows);
    }

    /** Drops all row data while allocating no replacement map. */
    public void clear() {
        rows.clear();
        sumW = sumWx = sumWxx = 0;
        total = 0;
        anchor = null;
    }

    /** Point of control: the most-traded price. Ties favor the one nearest the midpoint, then the lowest price. */
    public int poc() {
        int lo = rows.firstKey();
        double mid = (lo + rows.lastKey()) / 2.0;
        // Starting at -1 lets the first row win even when it has 0 volume.
        long best = -1;
        int poc = lo;
        for (Map.Entry<Integer, long[]> e : rows.entrySet()) {
            long v = e.getValue()[0] + e.getValue()[1];
            int p = e.getKey();
            // Rows are visited in ascending order and the distance test is strict. With rows
            // 100..104 (mid 102), equal volumes at 101 and 103 resolve to 101.
            if (v > best
                    || (v == best && Math.abs(p - mid) < Math.abs(poc - mid))) {
                best = v;
                poc = p;
            }
        }
        return poc;
    }

    /** Value area: expand from the POC by comparing the two rows immediately beyond the VA. */
    public Value value(double share) {
        if (total == 0) return null;
        int lo = rows.firstKey(), hi = rows.lastKey();
        int poc = poc();
        // Example: share 0.7 of 101 lots needs 71.
        long need = (long) Math.ceil(share * total);
        long acc = volumeAt(poc);
        int down = poc, up = poc;      // current VA boundaries
        // Steps one tick at a time, so absent prices count as 0. The loop also ends at both
        // profile edges even if need is not reached.
        while (acc < need && (down > lo || up < hi)) {
            long vDown = down > lo ? volumeAt(down - 1) : -1L;
            long vUp = up < hi ? volumeAt(up + 1) : -1L;
            // An exhausted side reads -1, so the other branches always pick the side still
            // available.
            if (vDown == vUp && vDown >= 0) {   // double-sided: both rows at once
                acc += vDown + vUp;
                down--;
                up++;
            } else if (vDown > vUp) {             // go down
                acc += vDown;
                down--;
            } else {                              // go up
                acc += vUp;
                up++;
            }
        }
        double mean = anchor + (double) sumWx / sumW;      // VWAP
        // Var = E[k²] − E[k]², clamped at 0 against rounding below zero. sumW equals total here,
        // so the division is by a nonzero value.
        double var = Math.max(0, (double) sumWxx / sumW - Math.pow((double) sumWx / sumW, 2));
        return new Value(poc, up, down, total, mean, Math.sqrt(var));
    }

    /** LVN/HVN: local extrema with a two-tick-radius window, relative to the profile max volume. */
    public List<int[]> nodes(boolean hvn) {
        var out = new ArrayList<int[]>();   // [price, volume]
        if (total == 0) return out;
        long max = 0;
        for (long[] v : rows.values()) max = Math.max(max, v[0] + v[1]);
        int lo = rows.firstKey(), hi = rows.lastKey();
        // Prices within two ticks of either end are never nodes, because a full ±2 window is
        // required.
        for (int p = lo + 2; p <= hi - 2; p++) {
            long v = volumeAt(p);
            boolean ok = true;
            for (int d = -2; d <= 2 && ok; d++) {
                if (d == 0) continue;
                long nb = volumeAt(p + d);
                // Comparisons are not strict, so a flat run of equal volumes marks every interior
                // price. An absent price reads 0 and can qualify as an LVN.
                ok = hvn ? nb <= v : nb >= v;
            }
            // An HVN needs at least 48% of the maximum row and an LVN at most 10%. The reported
            // volume is clamped to the int range.
            if (ok && (hvn ? v >= 0.48 * max : v <= 0.10 * max)) out.add(new int[]{p, (int) Math.min(Integer.MAX_VALUE, v)});
        }
        return out;
    }

    /** Value result [poc, vaHigh, vaLow, total] and the profile VWAP with 1 sigma. */
    public record Value(int poc, int vah, int val, long total, double vwap, double sigma) {}
}
