/*
 * Tracks named price levels and judges how price behaves around them, and checks each finished bar
 * for CVD divergence against recent bars. level() sets or moves a level, trade() on every trade
 * detects a touch within one tick of an armed level, and bar() on every finished bar counts the
 * bars since that touch and reports acceptance or rejection. cvdDivergence runs before the new bar
 * is appended, so its reference window holds only earlier bars. newDay() clears bars and levels.
 */
package com.fenrerel.flowbook.core.detect;

import com.fenrerel.flowbook.core.Ev;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/** Level tests and one-bar CVD divergence. */
public final class BarContextEngine {
    public static final class Params {
        public int cvdLookback = 5;
        public long cvdTol = 10;
        public int armTicks = 5;
        public int acceptTicks = 2;
        public int rejectTicks = 8;
        public int rejectBars = 3;
    }

    /** One finished bar; closeNs is the bar's time, knownNs the time it became known. */
    public record Bar(long closeNs, long knownNs, int open, int high, int low, int close, long cvd) {}

    /**
     * State of one named level: touchSide is the direction price came from, +1 from below and -1
     * from above, and barsSinceTouch is -1 while no touch is being judged.
     */
    private static final class Lv {
        final String name;
        int price;
        boolean armed = true;
        int touchSide;
        int lastSide;
        int barsSinceTouch = -1;
        int beyond;

        Lv(String name, int price) {
            this.name = name;
            this.price = price;
        }
    }

    private final Params p;
    private final Consumer<Ev> out;
    private final ArrayDeque<Bar> bars = new ArrayDeque<>();
    private final Map<String, Lv> levels = new LinkedHashMap<>();

    public BarContextEngine(Params p, Consumer<Ev> out) {
        this.p = p;
        this.out = out;
    }

    public void newDay() {
        bars.clear();
        levels.clear();
    }

    public void level(String name, int price) {
        // An existing level keeps its arming and touch state and only takes the new price.
        levels.computeIfAbsent(name, key -> new Lv(key, price)).price = price;
    }

    public void trade(int price, long t) {
        for (Lv lv : levels.values()) {
            int distance = Math.abs(price - lv.price);
            int side = Integer.signum(price - lv.price);
            // Re-arms once price is armTicks away and touches only within one tick, so between
            // those distances nothing changes and a level fires once per approach.
            if (distance >= p.armTicks) {
                lv.armed = true;
            } else if (lv.armed && distance <= 1) {
                lv.armed = false;
                // A trade above the level means price came from above. A trade exactly at the
                // level uses the last non-zero side, and with none yet it counts as from below.
                lv.touchSide = side != 0 ? -side : (lv.lastSide != 0 ? -lv.lastSide : 1);
                lv.barsSinceTouch = 0;
                lv.beyond = 0;
                out.accept(Ev.of("LEVEL_TOUCH", -lv.touchSide, lv.price, 50.0, t, t, "EXACT_FP",
                        "level", lv.name, "from", lv.touchSide > 0 ? "BELOW" : "ABOVE"));
            }
            // Updated after the touch check, so a touch at the level sees the side from before
            // this trade, and trades at the level leave it unchanged.
            if (side != 0) lv.lastSide = side;
        }
    }

    public void bar(Bar bar) {
        cvdDivergence(bar);
        for (Lv lv : levels.values()) {
            // Only levels touched and not yet judged are evaluated.
            if (lv.barsSinceTouch < 0) continue;
            lv.barsSinceTouch++;
            int rejectedSide = -lv.touchSide;
            // Positive when the close has crossed the level in the direction of travel, e.g.
            // touched from below at 100 with close 103 gives 3, which meets acceptTicks 2.
            int beyondTicks = lv.touchSide * (bar.close() - lv.price);
            // Acceptance needs two consecutive closes beyond the level, and any close short of
            // acceptTicks resets the count.
            lv.beyond = beyondTicks >= p.acceptTicks ? lv.beyond + 1 : 0;
            if (lv.beyond >= 2) {
                out.accept(Ev.of("LEVEL_ACCEPT", lv.touchSide, lv.price, 60.0,
                        bar.closeNs(), bar.knownNs(), "EXACT_FP", "level", lv.name));
                lv.barsSinceTouch = -1;
            } else if (-beyondTicks >= p.rejectTicks) {
                out.accept(Ev.of("LEVEL_REJECT", rejectedSide, lv.price, 60.0,
                        bar.closeNs(), bar.knownNs(), "EXACT_FP", "level", lv.name));
                lv.barsSinceTouch = -1;
            } else if (lv.barsSinceTouch >= p.rejectBars) {
                lv.barsSinceTouch = -1;
            }
        }
        bars.addLast(bar);
        while (bars.size() > p.cvdLookback) bars.removeFirst();
    }

    private void cvdDivergence(Bar bar) {
        // Divergence is checked only once the window is full.
        if (bars.size() < p.cvdLookback) return;

        Bar referenceHigh = null;
        Bar referenceLow = null;
        for (Bar historical : bars) {
            // Ties pick the later bar, because of >= and <=.
            if (referenceHigh == null || historical.high() >= referenceHigh.high()) referenceHigh = historical;
            if (referenceLow == null || historical.low() <= referenceLow.low()) referenceLow = historical;
        }

        // Bearish case: the bar makes a new high above the window's highest bar but closes back
        // below it, while its CVD is at most cvdTol above that bar's CVD. Score is 52 plus 5 per
        // tick of overshoot, e.g. 3 ticks gives 67.
        if (bar.high() > referenceHigh.high() && bar.close() < referenceHigh.high()
                && bar.cvd() <= referenceHigh.cvd() + p.cvdTol) {
            out.accept(Ev.of("CVD_DIV", -1, bar.high(),
                    Math.min(100.0, 52.0 + 5.0 * (bar.high() - referenceHigh.high())),
                    bar.closeNs(), bar.knownNs(), "EXACT_FP",
                    "ref_high", referenceHigh.high(),
                    "cvd", bar.cvd(),
                    "ref_cvd", referenceHigh.cvd()));
        }
        // Bullish mirror on the lowest bar, with CVD at most cvdTol below the reference.
        if (bar.low() < referenceLow.low() && bar.close() > referenceLow.low()
                && bar.cvd() >= referenceLow.cvd() - p.cvdTol) {
            out.accept(Ev.of("CVD_DIV", 1, bar.low(),
                    Math.min(100.0, 52.0 + 5.0 * (referenceLow.low() - bar.low())),
                    bar.closeNs(), bar.knownNs(), "EXACT_FP",
                    "ref_low", referenceLow.low(),
                    "cvd", bar.cvd(),
                    "ref_cvd", referenceLow.cvd()));
        }
    }
}
