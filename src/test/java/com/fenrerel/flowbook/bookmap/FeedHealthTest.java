/*
 * Tests the feed-health state machine and the quality gate in FlowCore. The first two tests drive
 * a FeedHealth through data arrival, snapshot end, stalls and book-match samples; evaluate is
 * expected to return a state only on the call that enters it and null otherwise, while reason()
 * gives the latest problem. The third test turns quality off on a FlowCore and checks that the
 * event from the big order is counted as withheld while the trade's event still goes out.
 */
package com.fenrerel.flowbook.bookmap;

import com.fenrerel.flowbook.core.Ev;
import com.fenrerel.flowbook.core.FlowCore;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static com.fenrerel.flowbook.bookmap.FeedHealth.State.DEGRADED;
import static com.fenrerel.flowbook.bookmap.FeedHealth.State.READY;
import static com.fenrerel.flowbook.bookmap.FeedHealth.State.WARMUP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class FeedHealthTest {
    /**
     * T is a base timestamp in nanoseconds and S one second in the same unit, so T + 30 * S is
     * thirty seconds later.
     */
    static final long T = 1_772_550_000_000_000_000L, S = 1_000_000_000L;

    @Test
    void theFeedWarmsUpDegradesOnAStallAndRecoversAfterAMinuteOfGoodMatch() {
        FeedHealth h = new FeedHealth();
        h.data(T);
        assertEquals(WARMUP, h.evaluate(T, 0));
        // Null means no change: the WARMUP just reported is not reported again.
        assertNull(h.evaluate(T + S, 0));
        h.snapshotEnd();
        assertNull(h.evaluate(T + 29 * S, 0));
        // With snapshot end seen, READY arrives 30 s after the first data; at 29 s it is still too
        // early.
        assertEquals(READY, h.evaluate(T + 30 * S, 0));
        assertNull(h.evaluate(T + 31 * S, 0));
        // A second argument of 31 s degrades the ready feed, and the next line checks that the
        // stall is the reason.
        assertEquals(DEGRADED, h.evaluate(T + 40 * S, 31 * S));
        assertEquals("MBO stalled", h.reason());
        // Sixty good samples at 98 % match, one per second from 41 to 100, must not yet restore
        // READY; the message says after how many seconds it wrongly did.
        for (int s = 41; s < 101; s++) {
            h.sample(T + s * S, 98, 100);
            assertNull(h.evaluate(T + s * S, 0), "recovered after " + (s - 41) + " s");
        }
        // At 101 s, a full minute after the good samples began, the feed is READY again.
        assertEquals(READY, h.evaluate(T + 101 * S, 0));
    }

    @Test
    void aBookMatchUnder90PercentDegrades() {
        FeedHealth h = new FeedHealth();
        h.data(T);
        // Evaluating once at T consumes the WARMUP transition, so later calls report only further
        // changes.
        h.evaluate(T, 0);
        sampleWhenDue(h, 0, 10, 94);
        assertNull(h.evaluate(T + 120 * S, 0));  // no snapshot end: started, but the match is under 95%
        assertEquals("book match 94.0%", h.reason());
        // A minute at 96 % lifts the match over 95 %, so READY follows at 181 s even without a
        // snapshot end.
        sampleWhenDue(h, 121, 60, 96);
        assertEquals(READY, h.evaluate(T + 181 * S, 0));
        // A minute at 85 % then degrades the ready feed, and the reason changes to a drift
        // message.
        sampleWhenDue(h, 182, 60, 85);
        assertEquals(DEGRADED, h.evaluate(T + 242 * S, 0));
        assertEquals("book drift: match 85.0%", h.reason());
    }

    /** Offers a sample every half second from {@code fromS}; takes it only when due, as AkFlowBookMbo.onTimestamp does. */
    private static void sampleWhenDue(FeedHealth h, int fromS, int seconds, int matched) {
        // Two offers per second: half counts half-seconds and half * S / 2 turns it into
        // nanoseconds, so half = 3 is 1.5 s after fromS.
        for (int half = 0; half < 2 * seconds; half++) {
            long t = T + fromS * S + half * S / 2;
            if (h.dueSample(t)) h.sample(t, matched, 100);
        }
    }

    @Test
    void aDirtyFeedWithholdsBookDependentEvents() {
        List<Ev> events = new ArrayList<>();
        FlowCore core = new FlowCore(new FlowCore.Config(), events::add, b -> {});
        // Quality is off before any data, so the orders and trades below are judged as coming from
        // a dirty feed.
        core.setQuality(false);
        core.time(T);
        core.send("big", true, 1000, 60);
        core.trade(1001, 50, true, "A", null);
        // After two seconds only BLOCK has been emitted; the event for the big order was held back
        // and counted instead.
        core.time(T + 2 * S);
        assertEquals(List.of("BLOCK"), events.stream().map(Ev::type).toList());
        assertEquals(1, core.withheld());
        // With quality restored, a new big order produces BIG_ADD as the second event.
        core.setQuality(true);
        core.send("big2", true, 1000, 60);
        assertEquals("BIG_ADD", events.get(1).type());
    }
}
