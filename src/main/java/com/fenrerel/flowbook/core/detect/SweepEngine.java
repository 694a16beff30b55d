package com.fenrerel.flowbook.core.detect;

import com.fenrerel.flowbook.core.Ev;
import com.fenrerel.flowbook.core.tape.Tape;

import java.util.function.Consumer;

/**
 * Reconstruct sweeps as spatio-temporal clusters of same-side MARKET entries.
 * Each aggressor order is emitted once when it meets the levels/lots thresholds.
 * Chains bridge several orders across levels within a short time window.
 */
public final class SweepEngine {

    public static final class Params {
        public int minLevels = 3;
        public long minLots = 75;
        public long chainGapNs = 1_500_000_000L; // up to 1.5 s pauses between sweep waves
        /** Chain emission threshold (usually stricter than a single order cluster). */
        public long chainMinLots = 101;
    }

    private final Params params;

    /** Output of sweep events. */
    private final Consumer<Ev> out;

    // Active sweep chain: consecutive orders in one direction within chainGapNs.
    private int chainSide;
    private int chainPrice;
    private int chainExtreme;
    private int chainOrders;
    private long chainLots;
    private long chainLast;
    private long chainFirst;
    private boolean chainReported;
    private boolean chainExact; // every order in the chain has an exactly attributed initiator

    /** @param out sink for emitted sweeps: individual tape-attributed orders and multi-level chains. */
    public SweepEngine(Params params, Consumer<Ev> out) {
        this.params = params;
        this.out = out;
    }

    /**
     * Evaluate a completed aggressor order.
     * Emits immediately if it alone meets {@code minLevels} and {@code minLots}.
     * If it continues the active chain, updates the chain; otherwise starts a new one.
     * The chain is emitted once when it has at least two orders, reaches {@code chainMinLots}
     * and spans {@code minLevels} from its starting price.
     */
    public void order(Tape.AggOrder o) {
        // This test is independent of the chain, so one order can raise a SINGLE event and also
        // count toward a CHAIN event.
        if (o.levels() >= params.minLevels && o.volume() >= params.minLots) {
            // Example: 3 levels and 75 lots score 20 + 30 + 15 = 65.
            out.accept(Ev.of("SWEEP", o.side(), o.p1(),
            Math.min(100, 20 + 10D * o.levels() + o.volume() / 5D), o.lastNs(), o.sealedNs(),
                    o.exactId() ? "EXACT_TAPE" : "ESTIMATED",
                    "lots", o.volume(), "levels", o.levels(), "p0", o.p0(),
            "vwap", Math.round(o.vwap() * 100) / 100D, "kind", "SINGLE"));
        }

        // The gap runs from the previous order's last print to this order's first. An overlapping
        // order (negative gap) also continues the chain. Since chainOrders starts at 0, the first
        // order always starts a chain.
        if (chainOrders > 0 && o.side() == chainSide && o.firstNs() - chainLast <= params.chainGapNs) {
            chainOrders++;
            chainLots += o.volume();
            chainLast = o.lastNs();
            // Buy chains track the highest high and sell chains the lowest low.
            chainExtreme = o.side() > 0 ? Math.max(chainExtreme, o.high()) : Math.min(chainExtreme, o.low());
            chainExact &= o.exactId();
        } else {
            chainSide = o.side();
            chainPrice = o.p0();
            chainExtreme = o.side() > 0 ? o.high() : o.low();
            chainOrders = 1;
            chainLots = o.volume();
            chainFirst = o.firstNs();
            chainLast = o.lastNs();
            // Each chain is emitted at most once, and only a new chain clears the flag.
            chainReported = false;
            chainExact = o.exactId();
        }
        // With side +1 or -1 this is the tick distance from the chain's starting p0 to its
        // extreme, measured in the sweep direction.
        int levels = chainSide * (chainExtreme - chainPrice);
        if (!chainReported && chainOrders >= 2 && levels >= params.minLevels && chainLots >= params.chainMinLots) {
            chainReported = true;
            out.accept(Ev.of("SWEEP", chainSide, chainExtreme,
                    Math.min(100, 20 + 10D * levels + chainLots / 5D),
                    chainFirst, o.sealedNs(), chainExact ? "EXACT_TAPE" : "ESTIMATED",
                    "lots", chainLots, "levels", levels + 1, "p0", chainPrice,
                    "orders", chainOrders, "kind", "CHAIN"));
        }
    }
}
