/*
 * Simulates paper trades for armed signals. arm queues a pending position, each trade print enters
 * pending ones and then checks live ones against target and stop, and time expires old ones. abort
 * closes everything still open. Every close becomes one OUTCOME event with R multiple,
 * cost-adjusted R, excursions and hold time, sent to the consumer together with the signal's
 * context map. The last print is shared state that time and abort use as their exit price.
 */
package com.fenrerel.flowbook.core.rules;

import com.fenrerel.flowbook.core.Ev;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Tracks armed rule signals as paper outcomes. Fills can be touch-based or bid/ask conservative. */
public final class Outcomes {

    /**
     * One armed signal. A negative stopTicks keeps the absolute stop passed to arm; otherwise the
     * stop is recomputed from the fill.
     */
    private static final class Open {
        final String id, rule;
        final int dir, stopTicks;
        final double rr;
        final long expiryNs, armedAt;
        int entry, stop, target;
        boolean entered;
        long enteredAt, mfe, mae;
        final Map<String, Object> ctx;
        Open(String id, String rule, int dir, int stopTicks, double rr, long expiryNs, long armedAt, Map<String, Object> ctx) {
            this.id = id; this.rule = rule; this.dir = dir; this.stopTicks = stopTicks; this.rr = rr; this.expiryNs = expiryNs; this.armedAt = armedAt; this.ctx = ctx;
        }
    }

    private final Consumer<Ev> out;
    private int costTicks;
    private boolean conservative = true;
    private int slipTicks = 1;
    private Supplier<Integer> bid = () -> null;
    private Supplier<Integer> ask = () -> null;
    /**
     * Held in arming order and walked with iterators so closed positions can be removed mid-loop.
     */
    private final List<Open> open = new ArrayList<>();
    private int last;
    /**
     * Until a first trade arrives, time does nothing, because last would not yet be a real price.
     */
    private boolean priced;

    public Outcomes(int costTicks, Consumer<Ev> out) {
        this.costTicks = costTicks;
        this.out = out;
    }

    public int openCount() { return open.size(); }
    public void setCostTicks(int t) { costTicks = Math.max(0, t); }
    public void setFill(boolean conservative, int slipTicks, Supplier<Integer> bid, Supplier<Integer> ask) {
        this.conservative = conservative;
        this.slipTicks = Math.max(0, slipTicks);
        this.bid = bid;
        this.ask = ask;
    }
    public boolean conservative() { return conservative; }

    public void arm(String id, String rule, int dir, int stop, int stopTicks, double rr, long expiryNs, long ns, Map<String, Object> ctx) {
        Open o = new Open(id, rule, dir, stopTicks, rr, expiryNs, ns, ctx);
        o.stop = stop;
        open.add(o);
    }

    public void trade(int price, long ns) {
        last = price; priced = true;
        for (Iterator<Open> it = open.iterator(); it.hasNext();) {
            Open s = it.next();
            if (!s.entered) {
                // Prints stamped before the arming time leave the position pending.
                if (ns < s.armedAt) continue;
                s.entered = true; s.enteredAt = ns; s.entry = price;
                if (conservative) {
                    Integer fill = s.dir > 0 ? ask.get() : bid.get();
                    // Buy fills at ask and sell fills at bid when that quote is no better than the last print and within 20 ticks of it.
                    if (fill != null && s.dir * ((long) fill - price) >= 0 && Math.abs((long) fill - price) <= 20) s.entry = fill;
                }
                // The stop is at least one tick from entry; for example, a long filled at 100 with
                // stopTicks 4 gets stop 96.
                if (s.stopTicks >= 0) s.stop = s.entry - s.dir * Math.max(1, s.stopTicks);
                long risk = s.dir * ((long) s.entry - s.stop);
                // A stop on or beyond the entry gives no positive risk, so the position is dropped
                // and reported as INVALID_RISK.
                if (risk <= 0) { it.remove(); emit(s, "INVALID_RISK", price, ns); continue; }
                // Example: risk 4 with rr 1.5 rounds to 6, so the long target is 106; the distance
                // is never below one tick.
                s.target = (int) (s.entry + s.dir * Math.max(1L, Math.round(risk * s.rr)));
                out.accept(Ev.of("ENTRY", s.dir, s.entry, 0.0, ns, ns, "PAPER",
                        "signal_id", s.id, "rule", s.rule, "stop", s.stop, "target", s.target, "risk_ticks", risk));
            } else {
                // A position entered on this print is not checked for exits until the next print.
                // Because mfe and mae start at zero, mae stays zero or negative.
                long fav = s.dir * ((long) price - s.entry), adv = s.dir * ((long) price - s.stop);
                s.mfe = Math.max(s.mfe, fav); s.mae = Math.min(s.mae, fav);
                // Conservative fills need the price one tick through the target, while touch fills
                // only need it reached. Stops exit at the print, worsened by slipTicks in
                // conservative mode.
                if (s.dir * ((long) price - s.target) >= (conservative ? 1 : 0)) { it.remove(); emit(s, "TARGET", s.target, ns); }
                else if (adv <= 0) { it.remove(); emit(s, "STOP", conservative ? price - s.dir * slipTicks : price, ns); }
            }
        }
    }

    public void time(long ns) {
        if (!priced) return;
        for (Iterator<Open> it = open.iterator(); it.hasNext();) {
            Open s = it.next();
            // Expiry counts from arming, not entry; positions that never filled close as NO_ENTRY
            // at the last print.
            if (ns - s.armedAt > s.expiryNs) { it.remove(); emit(s, s.entered ? "TIMEOUT" : "NO_ENTRY", last, ns); }
        }
    }

    public void abort(String reason, long ns) {
        // Closes every open position at the last print under the caller's reason, which is left
        // unscored.
        for (Open s : open) emit(s, reason, last, ns);
        open.clear();
    }

    private void emit(Open s, String result, int exit, long ns) {
        long risk = s.entered ? Math.abs((long) s.entry - s.stop) : 0;
        // Example: long entry 100, stop 96, exit 106 gives risk 4 and r 1.5; with costTicks 2,
        // net_r is 1.0.
        double r = risk > 0 ? (double) s.dir * ((long) exit - s.entry) / risk : 0d;
        double netR = risk > 0 ? r - (double) costTicks / risk : 0d;
        boolean scored = result.equals("TARGET") || result.equals("STOP") || result.equals("TIMEOUT");
        LinkedHashMap<String, Object> attrs = new LinkedHashMap<>();
        attrs.put("signal_id", s.id); attrs.put("rule", s.rule); attrs.put("result", result);
        attrs.put("scored", scored); attrs.put("entry", s.entry); attrs.put("stop", s.stop);
        attrs.put("target", s.target); attrs.put("exit", exit); attrs.put("risk_ticks", risk);
        attrs.put("r", round(r)); attrs.put("net_r", round(netR)); attrs.put("cost_ticks", costTicks);
        attrs.put("fill", conservative ? "CONSERVATIVE" : "TOUCH");
        // Hold time is truncated to whole seconds.
        attrs.put("mfe", s.mfe); attrs.put("mae", s.mae); attrs.put("hold_s", s.entered ? (ns - s.enteredAt) / 1_000_000_000L : 0);
        // Context entries go in last, so they overwrite computed fields that share a key.
        attrs.putAll(s.ctx);
        out.accept(new Ev("OUTCOME", s.dir, exit, 0d, s.armedAt, ns, "PAPER", attrs));
    }

    /**
     * Rounds to two decimals.
     */
    private static double round(double v) { return Math.round(v * 100d) / 100d; }
}
