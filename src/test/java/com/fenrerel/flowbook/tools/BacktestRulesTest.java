/*
 * Writes small journals into a temporary folder and checks that Backtest.chronological keeps one
 * journal per root and day, warns about incomplete or skipped files and honours the ak.from and
 * ak.to properties, and that a cut gzip journal still replays in part.
 */
package com.fenrerel.flowbook.tools;

import com.fenrerel.flowbook.Journal;
import com.fenrerel.flowbook.core.FlowCore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static com.fenrerel.flowbook.Journal.DAY;
import static com.fenrerel.flowbook.Journal.S;
import static com.fenrerel.flowbook.Journal.T0;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** How Backtest picks, orders and reads journals; every tool relies on it. */
class BacktestRulesTest {
    @TempDir Path dir;

    private Path journal(String name, String alias, long start, int trades) throws Exception {
        Journal j = new Journal(alias);
        // One buy print per second, prices cycling 1000 to 1002, with no aggressor id.
        for (int i = 0; i < trades; i++) j.trade(start + i * S, 1000 + i % 3, 1, true, null);
        return j.write(dir.resolve(name));
    }

    @Test
    void chronologicalKeepsOneSessionPerRootAndDay() throws Exception {
        Path a = journal("a.tsv", "GCJ6", T0 + 10 * S, 3);
        // A .INCOMPLETE file beside a.tsv marks that journal as having dropped rows.
        Files.writeString(dir.resolve("a.tsv.INCOMPLETE"), "dropped=5 failed=false\n");
        Path b = journal("b.tsv", "GCJ6", T0 + 20 * S, 10);
        journal("c.tsv", "GCM6", T0 + 100 * S, 1);
        Path d = journal("d.tsv.gz", "GCJ6", T0 + DAY, 3);
        String out = Journal.printed(() -> {
            // a and b share root and day, so only b is kept; c is another contract on that same
            // day; d, gzipped, is the next day.
            assertEquals(List.of(b, d), Backtest.chronological(List.of(dir)));
            return null;
        });
        assertTrue(out.contains("WARNING incomplete journal (dropped rows): a.tsv"), out);
        assertTrue(out.contains("duplicate day, skipped: a.tsv"), out);
        assertTrue(out.contains("other contract that day, skipped: c.tsv"), out);

        try {
            // Bounds are day stamps: from d's day keeps only d and to b's day keeps only b, so
            // each bound includes its own day.
            System.setProperty("ak.from", "20260304");
            assertEquals(List.of(d), Backtest.chronological(List.of(b, d)));
            System.clearProperty("ak.from");
            System.setProperty("ak.to", "20260303");
            assertEquals(List.of(b), Backtest.chronological(List.of(b, d)));
        } finally {
            System.clearProperty("ak.from");
            System.clearProperty("ak.to");
        }
    }

    @Test
    void aTruncatedGzipJournalIsReadUpToTheCut() throws Exception {
        Path whole = journal("whole.tsv.gz", "GCJ6", T0, 20_000);
        Path cut = dir.resolve("cut.tsv.gz");
        byte[] bytes = Files.readAllBytes(whole);
        // Keeping the first half of the bytes leaves a gzip stream with no proper end.
        Files.write(cut, java.util.Arrays.copyOf(bytes, bytes.length / 2));

        assertEquals("GCJ6", Backtest.header(cut).alias());
        FlowCore core = new FlowCore(new FlowCore.Config(), e -> {}, b -> {});
        // The replay reads up to the cut without failing, so the day's total lies between 1,000
        // and the 20,000 prints written.
        Backtest.replay(cut, core);
        assertTrue(core.day.total() > 1000 && core.day.total() < 20_000, "read " + core.day.total());
    }
}
