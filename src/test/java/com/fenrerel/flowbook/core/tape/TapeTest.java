/*
 * Tests push prints through FlowCore by advancing its clock and then trading, and read the BLOCK
 * and SWEEP events it emits into events. Prints sharing an aggressor id form one order, prints
 * without an id group only on an identical timestamp, and an order is emitted once time passes its
 * seal window or end() is called.
 */
package com.fenrerel.flowbook.core.tape;

import com.fenrerel.flowbook.core.Ev;
import com.fenrerel.flowbook.core.FlowCore;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Aggressive orders as FlowCore builds them from the tape, at GC defaults. */
class TapeTest {
    /**
     * All times are nanoseconds; MS and S are one millisecond and one second.
     */
    static final long T = 1_772_550_000_000_000_000L, MS = 1_000_000L, S = 1_000_000_000L;

    private final List<Ev> events = new ArrayList<>();
    private final FlowCore core = new FlowCore(new FlowCore.Config(), events::add, b -> {});

    private void trade(long t, int price, int size, boolean buyer, String aggId) {
        // The clock moves before each print so the core handles the print at time t.
        core.time(t);
        core.trade(price, size, buyer, aggId, null);
    }

    private List<Ev> of(String type) {
        return events.stream().filter(e -> e.type().equals(type)).toList();
    }

    @Test
    void oneAggressorIdIsOneBlockSealedAfterTheWindow() {
        trade(T, 1000, 20, true, "A");
        trade(T + 1 * MS, 1001, 30, true, "A");
        core.time(T + 1 * MS + S);
        assertTrue(of("BLOCK").isEmpty(), "sealed before the seal window passed");
        // One nanosecond past last print + 1 s seals the order, and its knownAt is that sealing
        // time, not a print time.
        core.time(T + 1 * MS + S + 1);
        List<Ev> blocks = of("BLOCK");
        assertEquals(1, blocks.size());
        Ev b = blocks.get(0);
        assertEquals(1, b.side());
        assertEquals(1000, b.priceTicks());
        assertEquals("EXACT_TAPE", b.quality());
        assertEquals(50L, b.fields().get("lots"));
        assertEquals(2, b.fields().get("prints"));
        assertEquals(2, b.fields().get("levels"));
        // vwap = (20 × 1000 + 30 × 1001) / 50 = 1000.6, while the price stays at the first print,
        // 1000.
        assertEquals(1000.6, b.fields().get("vwap"));
        assertEquals(T + 1 * MS + S + 1, b.knownAtNs());
    }

    @Test
    void anOrderAcrossThreeLevelsIsASweep() {
        trade(T, 1000, 30, false, "B");
        trade(T, 999, 30, false, "B");
        trade(T, 998, 20, false, "B");
        core.time(T + 2 * S);
        // A sell across three levels reports the last level reached, 998, and 30 + 30 + 20 = 80
        // lots.
        Ev sweep = of("SWEEP").get(0);
        assertEquals("SINGLE", sweep.fields().get("kind"));
        assertEquals(-1, sweep.side());
        assertEquals(998, sweep.priceTicks());
        assertEquals(3, sweep.fields().get("levels"));
        assertEquals(80L, sweep.fields().get("lots"));
    }

    @Test
    void noIdPrintsGroupOnlyAtOneTimestamp() {
        trade(T, 1000, 30, true, null);
        trade(T, 1000, 20, true, null);
        // These two prints are 1 ns apart, so they do not group; only the pair at T makes the
        // 50-lot block, marked ESTIMATED rather than EXACT_TAPE.
        trade(T + 10 * S, 1000, 30, true, null);
        trade(T + 10 * S + 1, 1000, 20, true, null);
        // end() flushes whatever is still unsealed.
        core.end();
        List<Ev> blocks = of("BLOCK");
        assertEquals(1, blocks.size());
        assertEquals(50L, blocks.get(0).fields().get("lots"));
        assertEquals("ESTIMATED", blocks.get(0).quality());
    }
}
