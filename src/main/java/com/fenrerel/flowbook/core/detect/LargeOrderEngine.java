/*
 * Watches large resting orders placed near the touch and reports what happens to them. onAdd
 * starts tracking an order of at least minLots within nearTicks of the best price on its side and
 * emits "BIG_ADD". onPull emits "BIG_PULL" for large size reductions, and onRemove emits
 * "BIG_FILLED" when a tracked order leaves filled. trade() marks tracked orders whose price was
 * traded within spoofTicks, which makes a later pull within spoofNs of the add spoof_like.
 * Repricing moves keep the original add time and approach mark.
 */
package com.fenrerel.flowbook.core.detect;

import com.fenrerel.flowbook.core.Ev;
import com.fenrerel.flowbook.core.book.L3Book;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class LargeOrderEngine implements L3Book.Listener {
    public static final class Params {
        public long minLots = 50;
        public int nearTicks = 20;
        public int spoofTicks = 2;
        public long spoofNs = 30_000_000_000L;
    }

    private static final class Big {
        /**
         * Time of the first add, kept across repricing moves.
         */
        final long added;
        final int price;
        final long size;
        boolean approached;

        Big(long added, int price, long size) {
            this.added = added;
            this.price = price;
            this.size = size;
        }
    }

    private final Params p;
    private final Consumer<Ev> out;
    private final Supplier<Integer> bestBid;
    private final Supplier<Integer> bestAsk;
    private final Map<String, Big> tracked = new HashMap<>();

    public LargeOrderEngine(Params p, Supplier<Integer> bestBid, Supplier<Integer> bestAsk, Consumer<Ev> out) {
        this.p = p;
        this.bestBid = bestBid;
        this.bestAsk = bestAsk;
        this.out = out;
    }

    @Override
    public void onAdd(L3Book.Order order, long t) {
        Big previous = tracked.get(order.id);
        // A moving order already tracked is re-keyed at its new price and size with no event. A
        // moving order not tracked falls through and is judged like a new add.
        if (order.moving && previous != null) {
            Big moved = new Big(previous.added, order.price, order.size);
            moved.approached = previous.approached;
            tracked.put(order.id, moved);
            return;
        }
        if (order.size >= p.minLots && near(order)) {
            tracked.put(order.id, new Big(t, order.price, order.size));
            // Score is the lot count capped at 100.
            out.accept(Ev.of("BIG_ADD", order.bid ? 1 : -1, order.price, Math.min(100, order.size), t, t,
                    "EXACT_MBO", "order_id", order.id, "lots", order.size, "dist", dist(order)));
        }
    }

    @Override
    public void onPull(L3Book.Order order, long lots, long t) {
        if (order.moving) return; // repricing is not cancellation
        Big tag = tracked.get(order.id);
        // Pulls smaller than half minLots, 25 with the default 50, are ignored, as are untracked
        // orders.
        if (tag == null || lots < p.minLots / 2) return;
        boolean spoof = tag.approached && t - tag.added <= p.spoofNs;
        // Tracking ends when the order is empty or the pull is at least half the size first
        // tracked, e.g. original 80 with 40 pulled ends it and 30 pulled does not.
        if (order.size == 0 || lots >= tag.size / 2) tracked.remove(order.id);
        out.accept(Ev.of("BIG_PULL", order.bid ? 1 : -1, order.price, Math.min(100L, lots), t, t,
                "EXACT_MBO", "order_id", order.id, "lots", lots, "age_ms", (t - tag.added) / 1_000_000,
                "spoof_like", spoof));
    }

    @Override
    public void onRemove(L3Book.Order order, boolean filled, long t) {
        Big tag = tracked.remove(order.id);
        if (tag != null && filled) {
            out.accept(Ev.of("BIG_FILLED", order.bid ? 1 : -1, order.price, Math.min(100L, tag.size), t, t,
                    "EXACT_MBO", "order_id", order.id, "lots", tag.size, "age_ms", (t - tag.added) / 1_000_000));
        }
    }

    public void trade(int tradePrice, long t) {
        for (Big order : tracked.values()) {
            // The approach mark is never cleared once set.
            if (Math.abs(tradePrice - order.price) <= p.spoofTicks) order.approached = true;
        }
    }

    public int tracked() {
        return tracked.size();
    }

    private boolean near(L3Book.Order order) {
        Integer touch = order.bid ? bestBid.get() : bestAsk.get();
        return touch != null && Math.abs(touch - order.price) <= p.nearTicks;
    }

    private int dist(L3Book.Order order) {
        Integer touch = order.bid ? bestBid.get() : bestAsk.get();
        // Returns -1 when there is no best price on that side.
        return touch == null ? -1 : Math.abs(touch - order.price);
    }
}
