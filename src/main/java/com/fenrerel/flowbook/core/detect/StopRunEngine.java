/*
 * Groups consecutive same-direction aggressive trades into a run and reports it as a "STOP_RUN"
 * event. The first trade carrying an initiator id seeds the run and sets its trigger price without
 * adding volume, and later trades from other initiators that the resting predicate rejects add to
 * it. A run ends on a change of direction, a gap longer than gapNs, time going backward, or an
 * idle time() call. finish() reports it only if volume reached the threshold and the price moved
 * from the first counted trade to the last.
 */
package com.fenrerel.flowbook.core.detect;

import com.fenrerel.flowbook.core.Ev;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** Aggregates a one-sided run of aggressive trades into a stop run. */
public final class StopRunEngine {
    private final long gapNs;
    private long threshold;
    private final Predicate<String> resting;
    private final Consumer<Ev> out;

    private boolean active;
    private boolean buy;
    private String initiator;
    private int trigger;
    private int first;
    private int last;
    private int low;
    private int high;
    private long volume;
    private long noIdLots;
    private long lastTime;
    private long stopTime;
    private final Set<String> ids = new LinkedHashSet<>();
    private boolean lastNoId;

    public StopRunEngine(long gapNs, long threshold, Predicate<String> resting, Consumer<Ev> out) {
        this.gapNs = gapNs;
        this.threshold = threshold;
        this.resting = resting;
        this.out = out;
    }

    /** Returns the volume accepted into the run (0 when ignored). */
    public long trade(int price, int quantity, boolean aggressorBuy, String initiatorId, long time) {
        // Cleared on every call, so lastNoId() describes only the latest trade.
        lastNoId = false;
        if (quantity <= 0) return 0;
        boolean noId = initiatorId == null || initiatorId.isEmpty();

        // The run that ends is reported with the current time as its end, and this same trade may
        // then seed the next run.
        if (active && (aggressorBuy != buy || time - lastTime > gapNs || time < lastTime)) {
            finish(time);
            reset();
        }
        if (!active) {
            // Seeding trade is not counted in volume; only later trades add.
            if (noId) return 0; // never seed a run with no initiator identity
            active = true;
            buy = aggressorBuy;
            trigger = price;
            initiator = initiatorId;
            lastTime = time;
            volume = 0;
            noIdLots = 0;
            return 0;
        }

        // Updated before the initiator filter, so trades that are filtered out still keep the run
        // from timing out.
        lastTime = time;
        // Ignore the seeding initiator and initiators accepted by the resting predicate.
        if (!noId && (initiatorId.equals(initiator) || resting.test(initiatorId))) return 0;
        // The first counted trade sets the range and the start price that finish() compares with
        // the last.
        if (volume == 0) {
            high = price;
            low = price;
            first = price;
        }

        // Trades without an id add volume but no order id, and their lots are tallied apart for
        // the quality flag.
        if (noId) {
            noIdLots += quantity;
            lastNoId = true;
        } else {
            ids.add(initiatorId);
        }
        volume += quantity;
        low = Math.min(low, price);
        high = Math.max(high, price);
        last = price;
        stopTime = time;
        return quantity;
    }

    public boolean lastNoId() {
        return lastNoId;
    }

    public void setThreshold(long threshold) {
        // Floored at 1, which keeps the divisions by threshold in finish() from dividing by zero.
        this.threshold = Math.max(1, threshold);
    }

    public void time(long t) {
        if (active && t - lastTime > gapNs) {
            finish(t);
            reset();
        }
    }

    private void reset() {
        active = false;
        initiator = null;
        volume = 0;
        noIdLots = 0;
        ids.clear();
    }

    private void finish(long t) {
        // Example: threshold 100 and volume 200 gives score min(100, 50 + 50) = 100 and m = 2.0.
        // Buy runs report their high and sell runs their low, timed from the last counted trade.
        if (!active || volume < threshold || first == last) return;
        int side = buy ? 1 : -1;
        out.accept(Ev.of("STOP_RUN", side, buy ? high : low,
                Math.min(100.0, 50.0 + 25.0 * volume / threshold), stopTime, t,
                Ev.mboQuality(noIdLots, volume), "lots", volume,
                "m", Math.round(100.0 * volume / threshold) / 100.0,
                "trigger", trigger,
                "low", low,
                "high", high,
                "orders", ids.size(),
                "no_id_lots", noIdLots));
    }
}
