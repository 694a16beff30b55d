package com.fenrerel.flowbook.core.detect;

import com.fenrerel.flowbook.core.Ev;

import java.util.function.Consumer;

/**
 * Exponentially-decayed traded volume per side. Breakout-stop clusters sit just beyond a level,
 * so recent flow past the level predicts the next forced entries.
 * Decay is applied between events.
 */
public final class StopVolumeEngine {

    public static final class Params {
        public double halfSec = 10;
        public long level = 200;            // decayed lots that count as "stops loaded here"
    }

    private final Params params;
    private final Consumer<Ev> out;
    private final double[] vol = new double[2];           // [0]=buy flow, [1]=sell flow
    private final double[] noIdVol = new double[2];
    private final long[] atNs = new long[2];
    private final boolean[] armed = {true, true};

    public StopVolumeEngine(Params params, Consumer<Ev> out) {
        this.params = params;
        this.out = out;
    }

    /**
     * Scales both flows by 0.5^(elapsed/halfSec). With halfSec 10, a 20 s gap multiplies them by
     * 0.25. The first event on a side (atNs 0) and a non-increasing timestamp only restamp, and an
     * earlier ns moves the stamp back.
     */
    private double decay(int side, long ns) {
        if (atNs[side] != 0 && ns > atNs[side]) {
            double dt = (ns - atNs[side]) / (params.halfSec * 1e9);
            double k = Math.pow(0.5, dt);
            vol[side] *= k;
            noIdVol[side] *= k;
        }
        atNs[side] = ns;
        return vol[side];
    }

    public void trade(int price, boolean buy, long qty, long noIdQty, long ns) {
        if (qty > 0) {
            int side = buy ? 0 : 1;
            decay(side, ns);
            vol[side] += qty;
            noIdVol[side] += noIdQty;
        }
        // Runs for both sides on every call, including qty 0, so each side is decayed to ns before
        // the threshold test.
        for (int s = 0; s < 2; s++) {
            double v = decay(s, ns);
            // Fires once per crossing. With level 200 the side stays disarmed until its decayed
            // value falls below 180.
            if (armed[s] && v >= params.level) {
                armed[s] = false;
                int dir = s == 0 ? +1 : -1;     // buy flow loads stops for breakouts UP
                // Score is 75 at the level and reaches the cap of 100 at twice the level.
                out.accept(Ev.of("STOP_VOL", dir, price, Math.min(100, 50 + 25 * v / params.level),
                        ns, ns, Ev.mboQuality(Math.round(noIdVol[s]), Math.round(v)),
                        "value", Math.round(v), "no_id", Math.round(noIdVol[s]),
                        "level", params.level, "half_s", params.halfSec));
            } else if (!armed[s] && v < params.level * 0.9) {
                armed[s] = true;                // re-arm once flow has clearly decayed
            }
        }
    }
}
