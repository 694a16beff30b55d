/*
 * Tests one closed-bar detector per event type of FootprintDetectors at default parameters.
 * close() builds a one-minute bar from prints, moves start on so each bar follows the previous
 * one, runs onClose at the bar's close time and keeps only events of the requested type; fired()
 * then requires exactly one event with the given side and price. Each test pairs a bar that fires
 * with a nearly identical one that does not.
 */
package com.fenrerel.flowbook.core.bars;

import com.fenrerel.flowbook.core.Ev;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One closed bar per detector family, at GC defaults. */
class FootprintDetectorsTest {
    static final long M = 60_000_000_000L;
    /**
     * Shared across the bars of one test, so detectors that look back see every earlier close().
     */
    private final FootprintDetectors fp = new FootprintDetectors(new FootprintDetectors.Params());
    private long start;

    /** Closes a bar of prints {price, lots, 1 = at the ask}; the last print is the close. */
    private List<Ev> close(String type, int[]... prints) {
        FootprintBar bar = new FootprintBar(start, start + M);
        // Each call moves on one minute so consecutive bars do not overlap.
        start += M;
        for (int[] p : prints) bar.add(p[0], p[1], p[2] == 1);
        return fp.onClose(bar, bar.closeNs).stream().filter(e -> e.type().equals(type)).toList();
    }

    private static void fired(List<Ev> events, int side, int price) {
        assertEquals(1, events.size(), events.toString());
        assertEquals(side, events.get(0).side());
        assertEquals(price, events.get(0).priceTicks());
    }

    @Test
    void bigDelta() {
        // 180 lots at the ask fire a buy; 179 lots, this time at the bid, fire nothing.
        fired(close("DB2", new int[]{100, 180, 1}), 1, 100);
        assertTrue(close("DB2", new int[]{100, 179, 0}).isEmpty());
    }

    @Test
    void stackedImbalance() {
        // 45 at the ask over 10 at the bid one tick below is a 4.5 ratio; with 11 lots at 100 and
        // no print at 103 the second bar fires nothing.
        fired(close("IMB2", new int[]{100, 10, 0}, new int[]{101, 45, 1}, new int[]{102, 50, 1}, new int[]{103, 5, 1}), 1, 101);
        assertTrue(close("IMB2", new int[]{100, 11, 0}, new int[]{101, 45, 1}, new int[]{102, 50, 1}).isEmpty());
    }

    @Test
    void deltaLadder() {
        // One bid level at 14 instead of 15 is the difference between a sell at 103 and no event.
        fired(close("DL2", new int[]{100, 15, 0}, new int[]{101, 15, 0}, new int[]{102, 20, 0}, new int[]{103, 15, 0}), -1, 103);
        assertTrue(close("DL2", new int[]{100, 15, 0}, new int[]{101, 14, 0}, new int[]{102, 20, 0}, new int[]{103, 15, 0}).isEmpty());
    }

    @Test
    void absorptionAtTheLow() {
        // 80 lots sold at the low of 100 fire a buy there; closing at 102 instead of 103 fires
        // nothing.
        fired(close("ABS2", new int[]{100, 80, 0}, new int[]{101, 10, 0}, new int[]{103, 5, 1}), 1, 100);
        assertTrue(close("ABS2", new int[]{100, 80, 0}, new int[]{101, 10, 0}, new int[]{102, 5, 1}).isEmpty());
    }

    @Test
    void exhaustionAtANewHigh() {
        // Five earlier bars with a high of 102 come first, so the next bar's 104 is a new high.
        for (int i = 0; i < 5; i++) close("EXH2", new int[]{100, 1, 1}, new int[]{102, 1, 0});
        fired(close("EXH2", new int[]{104, 3, 0}, new int[]{103, 2, 0}, new int[]{102, 10, 0}, new int[]{101, 100, 1}), -1, 104);
        // The same bar closing at 102 instead of 101 fires nothing.
        assertTrue(close("EXH2", new int[]{104, 3, 0}, new int[]{103, 2, 0}, new int[]{102, 10, 0}, new int[]{102, 100, 1}).isEmpty());
    }

    @Test
    void unfinishedAuctionAtTheHigh() {
        // Prints on both sides at the high of 101, 5 against 5, fire a buy there; with 4 at the
        // ask nothing fires.
        fired(close("UA2", new int[]{100, 50, 1}, new int[]{101, 5, 0}, new int[]{101, 5, 1}), 1, 101);
        assertTrue(close("UA2", new int[]{100, 50, 1}, new int[]{101, 5, 0}, new int[]{101, 4, 1}).isEmpty());
    }
}
