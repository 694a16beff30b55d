/*
 * Tests the text report of SessionSummary and delivery on CrossBus. The first test feeds trades, a
 * CVD value, detector events and a cross-market line, then checks every line of the report: the
 * largest stop runs first, only the finished iceberg, signal counts per side, spoof-like pulls in
 * a ten-minute window and other markets. The second test checks that one subscriber throwing does
 * not stop delivery to the next.
 */
package com.fenrerel.flowbook.bookmap;

import com.fenrerel.flowbook.core.Ev;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SessionSummaryTest {
    /** 2026-03-03 15:00:00 UTC. */
    static final long T = 1_772_550_000_000_000_000L, MIN = 60_000_000_000L;

    /**
     * Builds an event with score 50, equal event and known times and quality TEST; fields are
     * name/value pairs.
     */
    private static Ev ev(String type, int side, int price, long t, Object... fields) {
        return Ev.of(type, side, price, 50, t, t, "TEST", fields);
    }

    @Test
    void theSummaryListsTopEventsCountsPullsAndOtherMarkets() {
        SessionSummary s = new SessionSummary();
        // With no data the report has no lines at all, not even a header.
        assertTrue(s.lines("20260303", String::valueOf).isEmpty());
        s.trade(1000, 5);
        s.trade(1010, 3);
        s.cvd(-2);
        // Four stop runs, only the 300-lot one a sell; the report keeps three, largest first, so
        // the 100-lot run drops out.
        for (long lots : new long[]{150, 300, 200, 100}) s.event(ev("STOP_RUN", lots == 300 ? -1 : 1, 1005, T, "lots", lots), 75);
        // Of the three icebergs only the FINAL one is listed; the CANCELED and UPDATED ones are
        // left out even when larger.
        s.event(ev("ICE", 1, 1000, T, "life", "FINAL", "executed", 200L), 75);
        s.event(ev("ICE", 1, 1001, T, "life", "CANCELED", "executed", 50L), 75);
        s.event(ev("ICE", -1, 1009, T, "life", "UPDATED", "executed", 500L), 75);
        s.event(ev("STOP_VOL", 1, 1000, T), 75);
        s.event(ev("STOP_VOL", -1, 1000, T), 75);
        s.event(ev("DB2", 1, 1000, T), 75);
        s.event(ev("BOOK_IMB", -1, 1000, T), 75);
        // Two bid pulls at T and one ask pull 11 minutes later: the ten-minute count shows only
        // the ask pull, and the pull that is not spoof-like is never counted.
        s.event(ev("BIG_PULL", 1, 999, T, "spoof_like", true), 75);
        s.event(ev("BIG_PULL", 1, 999, T, "spoof_like", false), 75);
        s.event(ev("BIG_PULL", -1, 1011, T + 11 * MIN, "spoof_like", true), 75);
        s.cross("ES SR BUY 300 15:00:00");
        // Vol 8 is 5 + 3 lots, H and L are the two trade prices, and String::valueOf prints prices
        // as plain ticks.
        assertEquals(List.of(
                "AK SESSION 20260303  H 1010  L 1000  Vol 8  CVD -2",
                "Stop runs: 300 S @1005 15:00:00   200 B @1005 15:00:00   150 B @1005 15:00:00",
                "Icebergs: 200 bid @1000 15:00:00",
                "Signals (buy/sell): OBI 0/1   DELTA 1/0   STOPVOL 1/1",
                "Spoof-like pulls 10m: bid 0 / ask 1",
                "Other markets: ES SR BUY 300 15:00:00"), s.lines("20260303", String::valueOf));
    }

    @Test
    void theBusDeliversPastAFailingSubscriber() {
        List<CrossBus.Msg> got = new ArrayList<>();
        Consumer<CrossBus.Msg> failing = m -> { throw new IllegalStateException("closed chart"); };
        Consumer<CrossBus.Msg> working = got::add;
        // The failing subscriber is registered first, so publish must get past its exception to
        // reach the second.
        CrossBus.subscribe(failing);
        CrossBus.subscribe(working);
        try {
            CrossBus.publish(new CrossBus.Msg("ES", "STOP_RUN", 1, "SR BUY 300 lots", T));
            assertEquals("SR BUY 300 lots", got.get(0).text());
        } finally {
            CrossBus.unsubscribe(failing);
            CrossBus.unsubscribe(working);
        }
    }
}
