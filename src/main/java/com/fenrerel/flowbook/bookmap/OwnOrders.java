package com.fenrerel.flowbook.bookmap;

import com.fenrerel.flowbook.core.book.L3Book;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the trader's own working orders, keyed by order id, in a concurrent map.
 *
 * <p>Queue position is approximated as size-ahead: the total size on the level when first
 * measured, decremented by trades printing at that price, never increased — pulls ahead
 * can't be attributed, so the number errs high.
 */
final class OwnOrders {

    private static final class Own {
        final boolean bid;
        int price;
        long size;
        /** Approx size-ahead; -1 until measured from the book. */
        long ahead = -1;

        Own(boolean bid) {
            this.bid = bid;
        }
    }

    private final Map<String, Own> orders = new ConcurrentHashMap<>();

    /** Live orders with a positive size register; anything else is removed. */
    void update(String orderId, boolean bid, int price, long size, boolean liveNow) {
        if (!liveNow || size <= 0) {
            orders.remove(orderId);
            return;
        }
        // The side is fixed by the first update for an id; later updates cannot change it.
        Own o = orders.computeIfAbsent(orderId, id -> new Own(bid));
        if (o.price != price) {
            o.price = price;
            o.ahead = -1; // moved or new: re-measure queue position from the book
        }
        o.size = size;
    }

    /** A trade printed: reduces the size-ahead of own passive orders at {@code priceTicks}. */
    void trade(int priceTicks, int sizeLots, boolean buyAggressor) {
        for (Own o : orders.values()) {
            // A buy aggressor trades against asks, so only own orders on the opposite side are
            // reduced; unmeasured (-1) and zero counts stay as they are.
            if (o.price == priceTicks && o.bid != buyAggressor && o.ahead > 0) {
                o.ahead = Math.max(0, o.ahead - sizeLots);
            }
        }
    }

    /** Renderable view, measuring queue position off the live book. Empty if none placed. */
    List<Snapshots.Own> snapshot(L3Book book) {
        if (orders.isEmpty()) {
            return List.of();
        }
        ArrayList<Snapshots.Own> out = new ArrayList<>(orders.size());
        for (Own o : orders.values()) {
            L3Book.Level lvl = book.level(o.bid, o.price);
            long levelTotal = lvl == null ? 0 : lvl.total;
            // Counts the own order as part of the level: total 50 with own size 10 gives 40 ahead;
            // a missing level gives 0.
            long measured = Math.max(0, levelTotal - o.size);
            // First sight measures from the book; afterwards only shrink.
            o.ahead = o.ahead < 0 ? measured : Math.min(o.ahead, measured);
            out.add(new Snapshots.Own(o.bid, o.price, o.size, o.ahead));
        }
        return out;
    }
}
