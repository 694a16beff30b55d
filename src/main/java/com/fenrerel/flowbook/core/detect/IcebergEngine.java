/*
 * Detects orders that keep refilling after execution and groups them by side and nearby price into
 * zones. onRefill reports an order once its lifetime fills reach minExecuted and places it in a
 * zone. onFill then adds that order's later fills to its zone, and steps() emits an "ICE_ZONE"
 * event each time a zone's executed total crosses the next threshold. trade() resolves zones that
 * crossed at least one threshold as broken or held, and time() drops idle zones. icebergExecuted
 * keeps the fill count already credited for each order, so zones only ever gain the difference.
 */
package com.fenrerel.flowbook.core.detect;

import com.fenrerel.flowbook.core.Ev;
import com.fenrerel.flowbook.core.book.L3Book;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Hidden-execution detector. Collects evidence at the order level, groups evidence
 * into zones, tracks zone execution through stepped thresholds, resolves zones as
 * broken or held, and retires idle state.
 */
public final class IcebergEngine implements L3Book.Listener {
    public static final class Params {
        /** Minimum cumulative executed lots on one order id before it counts. */
        public long minExecuted = 10;
        public int clusterTicks = 2;
        public int breakTicks = 2;
        public int holdTicks = 12;
        public long zoneIdleNs = 120_000_000_000L;
        public long[] steps = {60, 90, 125, 160, 250};
    }

    private static final class Zone {
        final int id;
        final boolean bid;
        int low;
        int high;
        long executed;
        long firstNs;
        long lastNs;
        int stepIdx;
        boolean resolved;
        final Set<String> orders = new HashSet<>();

        Zone(int id, boolean bid, int price, long t) {
            this.id = id;
            this.bid = bid;
            this.low = price;
            this.high = price;
            this.lastNs = t;
            this.firstNs = t;
        }
    }

    private final Params p;
    private final Consumer<Ev> out;
    /**
     * Lifetime fills already credited to zones, per detected order id; an entry exists only
     * between detection and removal.
     */
    private final Map<String, Long> icebergExecuted = new HashMap<>();
    private final List<Zone> zones = new ArrayList<>();
    private int zoneSeq;

    public IcebergEngine(Params p, Consumer<Ev> out) {
        this.p = p;
        this.out = out;
    }

    @Override
    public void onRefill(L3Book.Order order, int displayedSize, long t) {
        if (order.lifeFills < p.minExecuted) return;
        // Checked before the put, so the first qualifying refill is DETECTED and later ones are
        // UPDATED.
        boolean discovered = !icebergExecuted.containsKey(order.id);
        long prev = icebergExecuted.getOrDefault(order.id, 0L);
        icebergExecuted.put(order.id, order.lifeFills);

        // Score is 40 plus half the executed lots, e.g. 30 lots gives 55, capped at 100.
        // hidden_est is fills above firstSize, floored at zero.
        out.accept(Ev.of("ICE", order.bid ? 1 : -1, order.price,
                Math.min(100.0, 40.0 + order.lifeFills / 2.0), t, t, "EXACT_MBO",
                "life", discovered ? "DETECTED" : "UPDATED",
                "order_id", order.id,
                "executed", order.lifeFills,
                "refills", order.lifeRefills,
                "display", displayedSize,
                "hidden_est", Math.max(0L, order.fills - order.firstSize),
                "moves", order.moves));

        Zone zone = zoneFor(order, t);
        // On first detection the previous count is 0, so the zone is credited with all fills
        // executed so far.
        zone.executed += order.lifeFills - prev;
        zone.lastNs = t;
        zone.orders.add(order.id);
        steps(zone, t);
    }

    private void steps(Zone zone, long t) {
        // One large jump can cross several thresholds, emitting one event per step, e.g. 0 to 100
        // lots with the default steps emits 60 and 90.
        while (zone.stepIdx < p.steps.length && zone.executed >= p.steps[zone.stepIdx]) {
            out.accept(Ev.of("ICE_ZONE", zone.bid ? 1 : -1, zone.bid ? zone.low : zone.high,
                    Math.min(100.0, 30.0 + zone.executed / 3.0), zone.firstNs, t, "EXACT_MBO",
                    "zone_id", zone.id,
                    "executed", zone.executed,
                    "step", p.steps[zone.stepIdx],
                    "orders", zone.orders.size(),
                    "low", zone.low,
                    "high", zone.high));
            zone.stepIdx++;
        }
    }

    @Override
    public void onFill(L3Book.Order order, long traded, long t) {
        Long previous = icebergExecuted.get(order.id);
        if (previous == null) return;
        icebergExecuted.put(order.id, order.lifeFills);
        // Fills go to the first unresolved zone holding the order. If no such zone exists the
        // counter still advances but no zone gains the fills.
        for (Zone zone : zones) {
            if (!zone.resolved && zone.orders.contains(order.id)) {
                zone.executed += order.lifeFills - previous;
                zone.lastNs = t;
                steps(zone, t);
                break;
            }
        }
    }

    @Override
    public void onRemove(L3Book.Order order, boolean filled, long t) {
        // remove() returns null for orders never detected, so only detected orders get a FINAL or
        // CANCELED event, always with score 0.
        if (icebergExecuted.remove(order.id) == null) return;
        out.accept(Ev.of("ICE", order.bid ? 1 : -1, order.price, 0.0, t, t, "EXACT_MBO",
                "life", filled ? "FINAL" : "CANCELED",
                "order_id", order.id,
                "executed", order.lifeFills,
                "refills", order.lifeRefills,
                "moves", order.moves));
    }

    @Override
    public void onMove(L3Book.Order order, int oldPrice, int newPrice, long t) {
        if (!icebergExecuted.containsKey(order.id)) return;
        // A bid moving up or an ask moving down counts as moving toward the other side.
        boolean towardAggression = order.bid ? newPrice > oldPrice : newPrice < oldPrice;
        out.accept(Ev.of("ICE_MOVE", order.bid ? 1 : -1, newPrice,
                Math.min(100.0, 40.0 + order.lifeFills / 2.0), t, t, "EXACT_MBO",
                "order_id", order.id,
                "from", oldPrice,
                "to", newPrice,
                "executed", order.lifeFills,
                "refills", order.lifeRefills,
                "moves", order.moves,
                "toward", towardAggression));
    }

    public void trade(int tradePrice, long t) {
        for (Zone zone : zones) {
            // Zones that have not yet crossed the first step are never resolved.
            if (zone.resolved || zone.stepIdx == 0) continue;
            int side = zone.bid ? 1 : -1;
            int edge = zone.bid ? zone.low : zone.high;
            // Break: a bid zone with low 100 and breakTicks 2 breaks on a trade at 98, since
            // 1*(98-100) = -2. The long cast keeps the subtraction from overflowing int.
            if (side * ((long) tradePrice - edge) <= -p.breakTicks) {
                zone.resolved = true;
                out.accept(Ev.of("ICE_BREAK", -side, edge, Math.min(100.0, 40.0 + zone.executed / 3.0),
                        t, t, "EXACT_MBO", "zone_id", zone.id, "executed", zone.executed, "low", zone.low, "high", zone.high));
            } else if (side * ((long) tradePrice - (zone.bid ? zone.high : zone.low)) >= p.holdTicks) {
                zone.resolved = true;
                out.accept(Ev.of("ICE_HELD", side, edge, Math.min(100.0, 40.0 + zone.executed / 3.0),
                        t, t, "EXACT_MBO", "zone_id", zone.id, "executed", zone.executed, "low", zone.low, "high", zone.high));
            }
        }
    }

    public void time(long t) {
        // Resolved zones go after zoneIdleNs without activity, and unresolved ones after three
        // times that, 360 s with the default.
        zones.removeIf(zone -> (zone.resolved && t - zone.lastNs > p.zoneIdleNs)
                || t - zone.lastNs > 3 * p.zoneIdleNs);
    }

    public int zoneCount() {
        return zones.size();
    }

    private Zone zoneFor(L3Book.Order order, long t) {
        for (Zone zone : zones) {
            // Joins the first unresolved zone on the same side whose range, widened by
            // clusterTicks, holds the price and which saw activity within zoneIdleNs; the zone's
            // range then grows to include the price.
            if (!zone.resolved && zone.bid == order.bid
                    && order.price >= zone.low - p.clusterTicks
                    && order.price <= zone.high + p.clusterTicks
                    && t - zone.lastNs <= p.zoneIdleNs) {
                zone.low = Math.min(zone.low, order.price);
                zone.high = Math.max(zone.high, order.price);
                return zone;
            }
        }
        // Zone ids start at 1 and are never reused.
        Zone created = new Zone(++zoneSeq, order.bid, order.price, t);
        zones.add(created);
        return created;
    }
}
