/*
 * Tests the practice trades of Trainer from request to exit, and its journal. A request opens a
 * trade at the next print; callbacks report entries as {side, price} and exits as a result with
 * net R, and each finished trade becomes one JSON line in the file, which does not exist yet after
 * the first entry and is read back after close.
 */
package com.fenrerel.flowbook.bookmap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TrainerTest {
    static final long T = 1_772_550_000_000_000_000L, S = 1_000_000_000L;
    @TempDir Path dir;

    @Test
    void practiceTradesEndAtTargetStopOrTime() throws Exception {
        Path file = dir.resolve("training").resolve("GCJ6_1.jsonl");
        List<int[]> entries = new ArrayList<>();
        List<Trainer.Result> exits = new ArrayList<>();
        // The last two arguments collect entries and exits; the 1.0 acts as a one-tick cost, worth
        // 0.1 R against the 10-tick stops below.
        Trainer trainer = new Trainer(file, "GCJ6", 1.0, entries::add, exits::add);

        // Side 1 with a 10-tick stop, a 20-tick target and a time limit of 30.
        trainer.request(1, 10, 20, 30);           // waits for the next print
        trainer.request(-1, 10, 20, 30);          // ignored while one is open
        trainer.trade(1000, T);
        assertArrayEquals(new int[]{1, 1000}, entries.get(0));
        assertFalse(Files.exists(file), "created before a trade finished");
        // 1019 is one tick short of the 1020 target, so the trade stays open until 1021 passes it.
        trainer.trade(1019, T + S);
        trainer.trade(1021, T + 2 * S);
        // 20 ticks over a 10-tick stop is 2 R, less 0.1 R of cost.
        assertEquals(new Trainer.Result("TARGET", 1.9), exits.get(0));

        trainer.request(-1, 10, 20, 30);
        trainer.trade(1000, T + 3 * S);
        // A short from 1000 stopped at 1010 loses 1 R plus the same 0.1 R.
        trainer.trade(1010, T + 4 * S);
        assertEquals("STOP", exits.get(1).result());
        assertEquals(-1.1, exits.get(1).netR(), 1e-9);

        // A time limit of 1: at 60 s after entry the trade is still open, at 61 s it ends by time.
        trainer.request(1, 10, 20, 1);
        trainer.trade(1000, T + 5 * S);
        trainer.trade(1001, T + 65 * S);
        assertEquals(2, exits.size());
        trainer.trade(1001, T + 66 * S);
        assertEquals("TIME", exits.get(2).result());
        // Exiting one tick up earns 0.1 R, which the cost cancels.
        assertEquals(0.0, exits.get(2).netR(), 1e-9);

        // Sum 1.9 - 1.1 + 0.0 = 0.8 R, and 0.8 / 3 rounds to 0.27 R.
        assertEquals("practice: n=3 TP 1 / SL 1 / time 1, net avg +0.27R, sum +0.8R", trainer.statsText());
        trainer.close();
        List<String> lines = Files.readAllLines(file);
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).contains("\"result\":\"TARGET\"") && lines.get(0).contains("\"net_r\":1.9"), lines.get(0));
        assertTrue(lines.get(1).contains("\"side\":-1") && lines.get(1).contains("\"result\":\"STOP\""), lines.get(1));
        assertTrue(lines.get(2).contains("\"result\":\"TIME\"") && lines.get(2).contains("\"exit\":1001"), lines.get(2));
    }
}
