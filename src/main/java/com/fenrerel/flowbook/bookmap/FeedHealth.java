package com.fenrerel.flowbook.bookmap;

import java.util.ArrayDeque;
import java.util.Locale;

/**
 * Feed-quality tracker for the MBO book: WARMUP, READY or DEGRADED. Detectors:
 * <ul>
 *   <li><b>book match</b> — matched/sampled counts over the last 60 samples (~1/s, via
 *       {@link #sample}). Leaving warm-up needs ≥ 95% (once at least 10 samples exist),
 *       DEGRADED below 90%, and ≥ 97% continuously for 60 s to recover.</li>
 *   <li><b>no-ID prints</b> — share of traded lots without an id over a trailing 5-min
 *       window; reported in {@link #text} only.</li>
 *   <li><b>stall / startup</b> — MBO silent for > 30 s ⇒ DEGRADED; warm-up ends 30 s after
 *       the first data once the snapshot has ended, or after 120 s regardless.</li>
 * </ul>
 * Pure logic on caller-supplied timestamps; not thread-safe.
 */
final class FeedHealth {

    enum State { WARMUP, READY, DEGRADED }

    /**
     * One second in ns; every timestamp in this class is in ns.
     */
    static final long S = 1_000_000_000L;
    private static final long MATCH_READY_NS = 60 * S; // ≥ 97% this long ⇒ READY
    private static final long WARMUP_MIN_NS = 30 * S;  // after snapshot-end
    private static final long WARMUP_MAX_NS = 120 * S; // without snapshot-end
    private static final long STALL_NS = 30 * S;
    private static final long PRINT_WINDOW_NS = 5 * 60 * S;

    private State state = State.WARMUP;
    private boolean announced;
    private boolean snapshotEnded;
    private long startT = -1;
    /**
     * Sentinel so the first dueSample call is always true.
     */
    private long lastSampleT = Long.MIN_VALUE;
    private long goodSince = -1; // start of the current uninterrupted match ≥ 97% run

    /** {matched, sampled} for each of the last 60 samples, plus their sums. */
    private final ArrayDeque<int[]> samples = new ArrayDeque<>();
    /**
     * Running sums over the kept samples, adjusted on every add and evict so match() needs no
     * loop.
     */
    private int sumMatch;
    private int sumTotal;

    /** trailing print window: {t, lots, noIdLots} + running sums. */
    private final ArrayDeque<long[]> prints = new ArrayDeque<>();
    private long winLots;
    private long winNoId;

    private String reason = "";

    void data(long t) {
        if (startT < 0) {
            startT = t;
        }
    }

    void snapshotEnd() {
        snapshotEnded = true;
    }

    boolean dueSample(long nowNs) {
        return lastSampleT == Long.MIN_VALUE || nowNs - lastSampleT >= S;
    }

    /** Records one book-match check; samples with nothing sampled are not kept. */
    void sample(long nowNs, int matched, int sampled) {
        // Stamped even for empty checks, so an empty check still defers the next sample by a
        // second.
        lastSampleT = nowNs;
        if (sampled <= 0) {
            return;
        }
        samples.addLast(new int[]{matched, sampled});
        sumMatch += matched;
        sumTotal += sampled;
        // Caps the window at 60 samples, about 60 s at one sample per second.
        while (samples.size() > 60) {
            int[] old = samples.pollFirst();
            sumMatch -= old[0];
            sumTotal -= old[1];
        }
    }

    void print(long nowNs, int lots, boolean noId) {
        // The third slot repeats the lots only for no-ID prints, so eviction can subtract from
        // both sums.
        prints.addLast(new long[]{nowNs, lots, noId ? lots : 0});
        winLots += lots;
        if (noId) {
            winNoId += lots;
        }
        while (!prints.isEmpty() && nowNs - prints.peekFirst()[0] > PRINT_WINDOW_NS) {
            long[] old = prints.pollFirst();
            winLots -= old[1];
            winNoId -= old[2];
        }
    }

    /** Book-match rate over the last 60 samples (1.0 before the first sample). */
    double match() {
        // 1.0 with no samples, so an empty window never blocks READY or recovery.
        return sumTotal == 0 ? 1.0 : sumMatch / (double) sumTotal;
    }

    /** Share of traded lots without an id over the trailing 5 minutes. */
    double noIdShare() {
        return winLots == 0 ? 0 : (double) winNoId / winLots;
    }

    State state() {
        return state;
    }

    /**
     * Re-evaluates. Returns the new state iff it changed, and the current state once on the
     * first evaluation; otherwise null.
     */
    State evaluate(long nowNs, long mboSilenceNs) {
        State prev = state;
        while (!prints.isEmpty() && nowNs - prints.peekFirst()[0] > PRINT_WINDOW_NS) {
            long[] old = prints.pollFirst(); // prints older than the window, also while none arrive
            winLots -= old[1];
            winNoId -= old[2];
        }
        boolean stalled = mboSilenceNs > STALL_NS;
        // Below 10 kept samples the match rate is ignored both for leaving warm-up and for drift.
        boolean sampled = samples.size() >= 10;
        switch (state) {
            case WARMUP -> {
                boolean started = (snapshotEnded && nowNs - startT >= WARMUP_MIN_NS)
                        || nowNs - startT >= WARMUP_MAX_NS;
                // Warm-up ends only once started, not stalled, and with the match rate either not
                // yet counted or at least 95%.
                if (started && (!sampled || match() >= 0.95) && !stalled) {
                    state = State.READY;
                    reason = "";
                } else {
                    // Reason precedence: warming up, then stall, then low match.
                    reason = !started ? "warming up"
                            : stalled ? "MBO stalled"
                            : "book match " + pct(match());
                }
            }
            case READY -> {
                if (stalled) {
                    state = State.DEGRADED;
                    reason = "MBO stalled";
                } else if (sampled && match() < 0.90) {
                    state = State.DEGRADED;
                    reason = "book drift: match " + pct(match());
                }
            }
            case DEGRADED -> {
                // No minimum sample count here, so an empty window counts as good.
                boolean good = !stalled && match() >= 0.97;
                if (good) {
                    if (goodSince < 0) {
                        goodSince = nowNs;
                    }
                    if (nowNs - goodSince >= MATCH_READY_NS) {
                        state = State.READY;
                        reason = "";
                    }
                } else {
                    // Any bad evaluation restarts the 60 s recovery clock.
                    goodSince = -1;
                }
            }
        }
        if (state == prev) {
            if (!announced) {
                announced = true;
                return state; // first evaluation: announce the starting state
            }
            return null;
        }
        announced = true;
        // Clearing the run start whenever DEGRADED is left makes the next recovery start from
        // zero.
        if (state != State.DEGRADED) {
            goodSince = -1;
        }
        return state;
    }

    /** Why the current state holds ("" when fine). */
    String reason() {
        return reason;
    }

    /** One-line status text. */
    String text() {
        return String.format(Locale.ROOT,
                "feed %s%s | book match %s (60 s) | no-ID prints %s (5 min)",
                state, reason.isEmpty() ? "" : " (" + reason + ")", pct(match()), pct(noIdShare()));
    }

    private static String pct(double share) {
        return String.format(Locale.ROOT, "%.1f%%", 100 * share);
    }
}
