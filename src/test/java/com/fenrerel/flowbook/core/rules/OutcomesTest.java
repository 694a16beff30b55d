/*
 * Tests drive an Outcomes tracker by hand: a signal is armed, prints passed to trade carry it from
 * entry to exit, and time alone expires what never finished. Every emitted event lands in the
 * shared out list, so a test reads the entry as the first event and the result from the first
 * OUTCOME event, clearing the list before reusing it.
 */
package com.fenrerel.flowbook.core.rules;

import com.fenrerel.flowbook.core.Ev;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class OutcomesTest {
    static final long S = 1_000_000_000L;
    private final List<Ev> out = new ArrayList<>();

    /** A long armed at 0 with its stop at 97 and a 2R target, entered by a print at 100. */
    private Outcomes longAt100(boolean conservative) {
        // With both quote suppliers returning null, the entry is taken at the print itself; the
        // target is 100 + 2.0 × (100 − 97) = 106.
        Outcomes o = new Outcomes(1, out::add);
        o.setFill(conservative, 2, () -> null, () -> null);
        o.arm("s1", "r", 1, 97, -1, 2.0, 60 * S, 0, Map.of());
        o.trade(100, 0);
        return o;
    }

    private Ev outcome() {
        // orElseThrow makes the test fail at once when no outcome was emitted.
        return out.stream().filter(e -> e.type().equals("OUTCOME")).findFirst().orElseThrow();
    }

    @Test
    void conservativeFillsNeedATickThroughTheTargetAndSlipTheStop() {
        Outcomes o = longAt100(true);
        assertEquals(106, out.get(0).fields().get("target"));
        // A print exactly at 106 leaves the trade open under conservative fills; the exit at 106
        // comes only once 107 trades through it.
        o.trade(106, S);
        assertEquals(1, o.openCount());
        o.trade(107, 2 * S);
        assertEquals("TARGET", outcome().fields().get("result"));
        assertEquals(106, outcome().priceTicks());
        assertEquals(2.0, outcome().fields().get("r"));
        // 1.67 equals (6 − 1) / 3: the 6-tick gain less one tick, over the 3-tick risk.
        assertEquals(1.67, outcome().fields().get("net_r"));

        out.clear();
        longAt100(true).trade(97, S);
        assertEquals("STOP", outcome().fields().get("result"));
        // The stop at 97 fills two ticks worse at 95, so r is −5 / 3 = −1.67.
        assertEquals(95, outcome().fields().get("exit"));
        assertEquals(-1.67, outcome().fields().get("r"));
    }

    @Test
    void touchFillsExitAtTheLevels() {
        longAt100(false).trade(106, S);
        assertEquals("TARGET", outcome().fields().get("result"));
        assertEquals("TOUCH", outcome().fields().get("fill"));
        out.clear();
        longAt100(false).trade(97, S);
        // With touch fills the exit is the stop level itself, so r is −3 / 3 = −1.0.
        assertEquals(97, outcome().fields().get("exit"));
        assertEquals(-1.0, outcome().fields().get("r"));
    }

    @Test
    void unfinishedSignalsTimeOut() {
        Outcomes o = longAt100(true);
        // A short armed at 100 s with a 10-second window and an evidence field; no print follows,
        // so it can only expire.
        o.arm("s2", "r", -1, 103, -1, 2.0, 10 * S, 100 * S, Map.of("evidence", "X@103"));
        o.time(60 * S);
        assertEquals(2, o.openCount());
        // The first signal, armed at 0 with 60 s, expires only strictly after 60 s, and having
        // entered it is scored.
        o.time(60 * S + 1);
        assertEquals("TIMEOUT", outcome().fields().get("result"));
        assertEquals(true, outcome().fields().get("scored"));
        // 110 s + 1 ns is past the second signal's 100 + 10 s; never entered, it ends NO_ENTRY,
        // unscored, and keeps the evidence it was armed with.
        o.time(110 * S + 1);
        Ev noEntry = out.get(out.size() - 1);
        assertEquals("NO_ENTRY", noEntry.fields().get("result"));
        assertEquals(false, noEntry.fields().get("scored"));
        assertEquals("X@103", noEntry.fields().get("evidence"));
    }

    @Test
    void conservativeEntryBuysAtTheAsk() {
        Outcomes o = new Outcomes(1, out::add);
        o.setFill(true, 1, () -> 99, () -> 101);
        // Stop price 0 with 3 stop ticks: from the ask entry of 101 the stop is 98 and the target
        // 101 + 2 × 3 = 107.
        o.arm("s1", "r", 1, 0, 3, 2.0, 60 * S, 0, Map.of());
        o.trade(100, 0);
        Ev entry = out.get(0);
        assertEquals(101, entry.priceTicks());
        assertEquals(98, entry.fields().get("stop"));
        assertEquals(107, entry.fields().get("target"));
    }
}
