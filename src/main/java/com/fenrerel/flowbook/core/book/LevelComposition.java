package com.fenrerel.flowbook.core.book;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * A point-in-time reading of one price level's depth: who occupies the queue,
 * and how the total splits among them. Valid only at the instant of the
 * reading.
 * <p>
 * Members are listed in queue order. Age is measured from each order's
 * creating-message time to now.
 *
 * @param bid              the side
 * @param price            the level's price in ticks
 * @param total            the level's queued size
 * @param orders           number of orders at the level
 * @param largest          size of the biggest member
 * @param top3             combined size of the three biggest members
 * @param oneLots          members of size one
 * @param oneLotVolume     combined size of members of size one
 * @param oldestAgeNs      the oldest member's age, nanoseconds
 * @param sizesFrontToBack every member's size in queue order
 * @param clusters         runs of equal-sized members (size above one) whose
 *                         adds each landed within the cluster gap of the
 *                         previous, largest volume first
 */
public record LevelComposition(
        boolean bid,
        int price,
        long total,
        int orders,
        long largest,
        long top3,
        int oneLots,
        long oneLotVolume,
        long oldestAgeNs,
        List<Long> sizesFrontToBack,
        List<Cluster> clusters) {

    /**
     * The longest run of members of the same size whose consecutive add times
     * are within the cluster gap; volume is size times count.
     */
    public record Cluster(long size, int count, long volume) {
    }

    /** Biggest share of the level's size. Zero when empty. */
    public double largestShare() {
        return total == 0 ? 0 : (double) largest / total;
    }

    /** Top-three share of the level's size. Zero when empty. */
    public double top3Share() {
        return total == 0 ? 0 : (double) top3 / total;
    }

    /**
     * Read the level's composition as of {@code nowNs}.
     *
     * @param nowNs          the same clock as the orders' add times
     * @param clusterGapNs   largest gap between neighboring adds of equal-size
     *                       members that still counts as one cluster
     */
    public static LevelComposition of(L3Book.Level level, long nowNs, long clusterGapNs) {
        var sizes = new ArrayList<Long>(level.orderCount());
        var bySize = new TreeMap<Long, List<Long>>();
        long largest = 0;
        int oneLots = 0;
        long oneLotVol = 0;
        // Sentinel for an empty level, read below as age zero.
        long oldestAdd = Long.MAX_VALUE;
        for (L3Book.Order o : level.orders()) {
            sizes.add((long) o.size);
            if (o.size > largest) largest = o.size;
            if (o.size == 1) {
                oneLots++;
                // Each one-lot adds exactly one to the volume.
                oneLotVol++;
            }
            if (o.addTimeNs < oldestAdd) oldestAdd = o.addTimeNs;
            // One-lots are kept out of cluster grouping.
            if (o.size > 1) bySize.computeIfAbsent((long) o.size, k -> new ArrayList<>()).add(o.addTimeNs);
        }
        // Sorted on a copy so sizes keeps queue order.
        var desc = new ArrayList<>(sizes);
        desc.sort(java.util.Comparator.reverseOrder());
        long top3 = 0;
        // With fewer than three members this sums them all.
        for (int i = 0; i < Math.min(3, desc.size()); i++) top3 += desc.get(i);

        var clusters = new ArrayList<Cluster>();
        for (var e : bySize.entrySet()) {
            List<Long> adds = e.getValue();
            if (adds.size() < 2) continue;
            // Queue order is not add-time order, since a requeue or move keeps the add time, so
            // the times are sorted first.
            Collections.sort(adds);
            int run = 1, best = 1;
            for (int i = 1; i < adds.size(); i++) {
                // E.g. adds at 0, 5 and 20 with a gap of 10 give runs 1, 2, 1, so best is 2.
                run = adds.get(i) - adds.get(i - 1) <= clusterGapNs ? run + 1 : 1;
                best = Math.max(best, run);
            }
            // Only the longest run per size is kept; e.g. three members of size 50 give volume
            // 150.
            if (best >= 2) clusters.add(new Cluster(e.getKey(), best, best * e.getKey()));
        }
        // List.sort is stable, so equal volumes stay in ascending size order.
        clusters.sort(java.util.Comparator.comparingLong(Cluster::volume).reversed());

        return new LevelComposition(level.bid, level.price, level.total, level.orderCount(), largest,
                top3, oneLots, oneLotVol,
                oldestAdd == Long.MAX_VALUE ? 0 : Math.max(0, nowNs - oldestAdd),
                List.copyOf(sizes), List.copyOf(clusters));
    }
}
