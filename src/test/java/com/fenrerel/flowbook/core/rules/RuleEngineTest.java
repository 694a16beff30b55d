/*
 * Tests build a RuleEngine from rule JSON, feed it hand-made events and count the SETUP events it
 * emits into out. The Context given to the engine reads the mutable fields last, vwap and now on
 * each call, so a test changes them between events to steer the context filters.
 */
package com.fenrerel.flowbook.core.rules;

import com.fenrerel.flowbook.core.Ev;
import com.fenrerel.flowbook.core.Instruments;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RuleEngineTest {
    static final long S = 1_000_000_000L;
    /** 2026-03-03 14:30 UTC. */
    static final long T = 1_772_548_200L * S;

    /**
     * Values the context reports; tests change them to move price, VWAP and clock between events.
     */
    private int last = 100;
    private Double vwap;
    private long now = T;
    private final List<Ev> out = new ArrayList<>();

    private RuleEngine engine(String rule) {
        // Wraps a single rule object in the rules array the parser expects.
        return parse("{\"rules\": [" + rule + "]}");
    }

    private RuleEngine parse(String json) {
        return RuleEngine.fromJson(json, new RuleEngine.Context() {
            public int lastPrice() { return last; }
            public Double vwap() { return vwap; }
            public Integer vah() { return null; }
            public Integer val() { return null; }
            public long now() { return now; }
        }, out::add);
    }

    private static Ev ev(String type, int side, int price, long knownS) {
        // Both timestamps are T plus knownS seconds, with size 50 and quality TEST.
        return Ev.of(type, side, price, 50, T + knownS * S, T + knownS * S, "TEST");
    }

    private long setups() {
        return out.stream().filter(e -> e.type().equals("SETUP")).count();
    }

    @Test
    void aTwoStepRuleNeedsItsSecondStepInTimeNearAndOnTheSameSide() {
        RuleEngine r = engine("{\"name\": \"two\", \"cooldown_s\": 0, \"steps\": [{\"event\": \"X\"},"
                + " {\"event\": \"Y\", \"side\": \"same\", \"near_ticks\": 2, \"within_s\": 10}]}");
        r.onEvent(ev("X", 1, 100, 0));
        // Ten seconds after X and two ticks away on the same side still matches, so within_s and
        // near_ticks both include their limits.
        r.onEvent(ev("Y", 1, 102, 10));
        assertEquals(1, setups());
        assertEquals("X@100 > Y@102", out.get(0).fields().get("evidence"));
        r.onEvent(ev("X", 1, 100, 100));
        r.onEvent(ev("Y", 1, 101, 111));        // too late
        r.onEvent(ev("X", 1, 100, 200));
        r.onEvent(ev("Y", 1, 103, 201));        // too far
        r.onEvent(ev("X", 1, 100, 300));
        r.onEvent(ev("Y", -1, 100, 301));       // other side
        assertEquals(1, setups());

        RuleEngine vetoed = engine("{\"name\": \"veto\", \"cooldown_s\": 0, \"steps\": [{\"event\": \"X\"}, {\"event\": \"Y\"}],"
                + " \"veto\": [{\"event\": \"V\", \"side\": \"opposite\"}]}");
        vetoed.onEvent(ev("X", 1, 100, 400));
        // An opposite-side V between the two steps cancels the pending match, so the Y at 402 adds
        // no setup.
        vetoed.onEvent(ev("V", -1, 100, 401));
        vetoed.onEvent(ev("Y", 1, 100, 402));
        assertEquals(1, setups());
        vetoed.onEvent(ev("X", 1, 100, 500));
        vetoed.onEvent(ev("V", 1, 100, 501));   // same side: no veto
        vetoed.onEvent(ev("Y", 1, 100, 502));
        assertEquals(2, setups());

        RuleEngine sided = engine("{\"name\": \"sided\", \"cooldown_s\": 0, \"steps\": [{\"event\": \"X\"}, {\"event\": \"Y\", \"side\": \"buy\"}],"
                + " \"veto\": [{\"event\": \"V\", \"side\": \"sell\"}]}");
        // buy and sell name the absolute sides 1 and −1, while same and opposite compare with the
        // first step's side.
        sided.onEvent(ev("X", 1, 100, 600));
        sided.onEvent(ev("Y", -1, 100, 601));   // a sell cannot be the buy step
        assertEquals(2, setups());
        sided.onEvent(ev("V", 1, 100, 602));    // a buy is no sell veto
        sided.onEvent(ev("Y", 1, 100, 603));
        assertEquals(3, setups());
    }

    @Test
    void contextFiltersGateArming() {
        RuleEngine above = engine("{\"name\": \"vwap\", \"cooldown_s\": 0, \"steps\": [{\"event\": \"X\"}],"
                + " \"context\": {\"price_vs_vwap\": \"above\"}}");
        above.onEvent(ev("X", 1, 100, 0));      // no VWAP yet
        vwap = 101.0;
        // The filter compares the context's last price, not the event price, with VWAP: 100 is
        // below 101, so nothing arms.
        above.onEvent(ev("X", 1, 100, 1));
        assertEquals(0, setups());
        last = 102;
        // Raising last to 102 puts price above the VWAP of 101, so this X arms.
        above.onEvent(ev("X", 1, 100, 2));
        assertEquals(1, setups());
        assertEquals("ABOVE", out.get(0).fields().get("vwap_side"));

        RuleEngine window = engine("{\"name\": \"utc\", \"cooldown_s\": 0, \"steps\": [{\"event\": \"X\"}],"
                + " \"context\": {\"utc_from\": \"14:00\", \"utc_to\": \"15:00\"}}");
        // now is still T, inside the 14:00 to 15:00 UTC window, so this fires; the expected count
        // of 2 includes the VWAP rule's setup.
        window.onEvent(ev("X", 1, 100, 3));
        now = T + 3600 * S;                     // 15:30
        window.onEvent(ev("X", 1, 100, 4));
        assertEquals(2, setups());
    }

    @Test
    void cooldownAndMutingSilenceARule() {
        RuleEngine r = engine("{\"name\": \"cool\", \"cooldown_s\": 60, \"steps\": [{\"event\": \"X\", \"min\": {\"lots\": 10}}]}");
        // A lots field of 9 is below the minimum of 10.
        r.onEvent(Ev.of("X", 1, 100, 50, T, T, "TEST", "lots", 9L));
        r.onEvent(ev("X", 1, 100, 0));           // no lots field: fails the minimum
        r.onEvent(Ev.of("X", 1, 100, 50, T, T, "TEST", "lots", 10L));
        // 30 s after the setup at T falls inside the 60 s cooldown; the event at 61 s is past it
        // and gives the second setup.
        r.onEvent(Ev.of("X", 1, 100, 50, T + 30 * S, T + 30 * S, "TEST", "lots", 10L));
        r.onEvent(Ev.of("X", 1, 100, 50, T + 61 * S, T + 61 * S, "TEST", "lots", 10L));
        assertEquals(2, setups());
        r.setMuted(true);
        // Muted, even an event well past the cooldown gives no setup.
        r.onEvent(Ev.of("X", 1, 100, 50, T + 200 * S, T + 200 * S, "TEST", "lots", 10L));
        assertEquals(2, setups());
    }

    @Test
    void perRootCostAndInstrumentListMatchTheRootInAnyCase() {
        // Costs by root override the default; a root missing from the map gets 1, as the GC case
        // below shows.
        RuleEngine r = parse("{\"cost_ticks_by_root\": {\"es\": 3}, \"rules\": ["
                + "{\"name\": \"es only\", \"instruments\": [\"es\"], \"steps\": [{\"event\": \"X\"}]}]}");
        // The Scale argument is the same in both calls, so only the root changes the cost and the
        // active rules.
        r.setInstrument("es", Instruments.Scale.GC);
        assertEquals(3, r.costTicks());
        assertEquals(List.of("es only"), r.activeRuleNames());
        r.setInstrument("GC", Instruments.Scale.GC);
        assertEquals(1, r.costTicks());
        assertEquals(List.of(), r.activeRuleNames());
    }
}
