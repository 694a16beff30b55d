/*
 * Samples displayed book depth near the trade price, at most once per sampleNs, and reports a
 * one-sided book as a "BOOK_IMB" event. Each sample sums bid size within domTicks at or below the
 * trade price and ask size within domTicks at or above it, and turns them into an imbalance from
 * -1 to 1. One event is allowed per run of the same sign, and only when the imbalance lies between
 * trigger and maxImb.
 */
package com.fenrerel.flowbook.core.detect;

import com.fenrerel.flowbook.core.Ev;
import com.fenrerel.flowbook.core.book.L3Book;

import java.util.function.Consumer;

/** Near-touch depth imbalance sampled at aggressive trades. */
public final class BookImbalanceEngine {
    public static final class Params {
        public int domTicks = 10;
        public double trigger = 0.50;
        public double maxImb = 0.95;
        public long sampleNs = 1_000_000_000L;
    }

    private final Params p;
    private final L3Book book;
    private final Consumer<Ev> out;
    /**
     * Earliest time of the next sample, and the sign of the last non-zero imbalance that armed the
     * engine.
     */
    private long next;
    private int sign;
    private boolean armed = true;

    public BookImbalanceEngine(Params p, L3Book book, Consumer<Ev> out) {
        this.p = p;
        this.book = book;
        this.out = out;
    }

    public void trade(int tradePrice, long t) {
        if (t < next) return;
        // The next sample time is moved before any early return, so skipped or empty samples also
        // use up the interval.
        next = t + p.sampleNs;

        long bids = 0;
        long asks = 0;
        for (L3Book.Level level : book.side(true).values()) {
            // The scan stops at the first bid level more than domTicks below the trade price, and
            // bids above the trade price are not counted.
            if (level.price < tradePrice - p.domTicks) break;
            if (level.price <= tradePrice) bids += level.total;
        }
        for (L3Book.Level level : book.side(false).values()) {
            if (level.price > tradePrice + p.domTicks) break;
            if (level.price >= tradePrice) asks += level.total;
        }

        if (bids + asks == 0) return;
        // Example: 300 bid lots against 100 ask lots gives (300-100)/400 = 0.5, which meets the
        // default trigger of 0.50.
        double imbalance = (double) (bids - asks) / (bids + asks);
        int side = imbalance > 0 ? 1 : imbalance < 0 ? -1 : 0;
        // A change of sign re-arms, and an imbalance of exactly zero keeps the previous sign.
        if (side != 0 && side != sign) {
            armed = true;
            sign = side;
        }
        if (!armed || Math.abs(imbalance) < p.trigger) return;
        armed = false;
        // A sample at or above maxImb still uses up the arming but emits nothing.
        if (Math.abs(imbalance) >= p.maxImb) return;
        out.accept(Ev.of("BOOK_IMB", side, tradePrice, Math.min(100.0, 100.0 * Math.abs(imbalance)), t, t,
                "EXACT_MBO", "imb", Math.round(imbalance * 100.0) / 100.0,
                "bid", bids, "ask", asks, "dom", p.domTicks));
    }
}
