/*
 * Runs each tool's main on journals written into a temporary folder and parses its output files
 * back: the backtest summary and event log, the parameter sweep, the accuracy audit report, three
 * event datasets and the cross-asset dataset. sessionOne and sessionTwo are consecutive GC days
 * shared by several tests.
 */
package com.fenrerel.flowbook.tools;

import com.fenrerel.flowbook.Journal;
import com.fenrerel.flowbook.core.rules.MiniJson;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import static com.fenrerel.flowbook.Journal.DAY;
import static com.fenrerel.flowbook.Journal.S;
import static com.fenrerel.flowbook.Journal.T0;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each tool run through its main on journals written here, as the README runs it. */
class ToolsTest {
    /**
     * One BLOCK step, a stop 2 ticks away, a 2R target and a cost of 1 tick; for a buy at 1000
     * that puts the stop at 998 and the target at 1004.
     */
    static final String RULES = "{\"cost_ticks\": 1, \"rules\": [{\"name\": \"blk\", \"steps\": [{\"event\": \"BLOCK\"}],"
            + " \"stop\": {\"ticks\": 2}, \"target_rr\": 2}]}";
    @TempDir Path dir;

    /**
     * A GC session: a 50-lot buy block at 1000 that reaches its target (1004), another at 1005
     * two minutes later that is stopped (1003), then a 1-lot print every 30 s for 20 minutes.
     */
    private Path sessionOne() throws Exception {
        Journal j = new Journal("GCJ6")
                .trade(T0 + 10 * S, 1000, 50, true, "A1")
                .trade(T0 + 12 * S, 1000, 1, true, null)
                .trade(T0 + 13 * S, 1005, 1, true, null)
                .trade(T0 + 130 * S, 1005, 50, true, "A2")
                .trade(T0 + 132 * S, 1005, 1, true, null)
                .trade(T0 + 133 * S, 1003, 1, false, null);
        // From 300 s to 1,500 s a print every 30 s alternates 1004 with a buyer (even i) and 1003
        // with a seller (odd i).
        for (int i = 10; i <= 50; i++) j.trade(T0 + i * 30 * S, 1004 - i % 2, 1, i % 2 == 0, null);
        return j.write(dir.resolve("gc1.tsv"));
    }

    /** The next day's GC session, trading at the first session's high. */
    private Path sessionTwo() throws Exception {
        return new Journal("GCJ6").trade(T0 + DAY + 10 * S, 1005, 1, true, null)
                .trade(T0 + DAY + 20 * S, 1006, 1, true, null).write(dir.resolve("gc2.tsv.gz"));
    }

    private static List<String> gzLines(Path file) throws Exception {
        // Reads a whole gzipped text file as UTF-8 lines; the try closes it.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new GZIPInputStream(Files.newInputStream(file)), StandardCharsets.UTF_8))) {
            return r.lines().toList();
        }
    }

    @Test
    void backtestReportsEachRuleAndCarriesPriorDayLevels() throws Exception {
        Path rules = Files.writeString(dir.resolve("rules.json"), RULES);
        Path out = dir.resolve("out");
        Backtest.main(new String[]{rules.toString(), out.toString(), sessionOne().toString(), sessionTwo().toString()});
        // MiniJson gives numbers back as doubles, hence 2.0 and 1.0 for the counts.
        Map<?, ?> summary = (Map<?, ?>) MiniJson.parse(Files.readString(out.resolve("summary.json")));
        Map<?, ?> blk = (Map<?, ?>) ((List<?>) summary.get("rules")).get(0);
        assertEquals("blk", blk.get("rule"));
        assertEquals(2.0, blk.get("n"));
        assertEquals(1.0, blk.get("targets"));
        assertEquals(1.0, blk.get("stops"));
        assertEquals(-0.5, blk.get("sum_net_r"));   // +1.5R, then -2.0R stopped with a tick of slip

        List<String> events = Files.readAllLines(out.resolve("events.jsonl"));
        // Each event line starts with its session, the day joined to the journal's file stem, so
        // the two sessions are told apart.
        assertTrue(events.stream().allMatch(l -> l.startsWith("{\"session\":\"20260303_gc1\",")
                || l.startsWith("{\"session\":\"20260304_gc2\",")));
        // The second day trades at 1005, the first session's high, and reports a PD_HIGH level
        // touch, which needs the levels carried over from the first session.
        assertTrue(events.stream().anyMatch(l -> l.startsWith("{\"session\":\"20260304_gc2\",\"type\":\"LEVEL_TOUCH\"")
                && l.contains("\"level\":\"PD_HIGH\"")), String.join("\n", events));
    }

    @Test
    void sweepRunsEveryVariantOfTheGrid() throws Exception {
        Path rules = Files.writeString(dir.resolve("rules.json"), RULES);
        Path grid = Files.writeString(dir.resolve("sweep.json"),
                "{\"sweeps\": [{\"rule\": \"blk\", \"grid\": {\"stop.ticks\": [2, 3]}}]}");
        Path out = dir.resolve("out");
        Sweep.main(new String[]{rules.toString(), grid.toString(), out.toString(),
                sessionOne().toString(), sessionTwo().toString()});
        Map<?, ?> variants = (Map<?, ?>) MiniJson.parse(Files.readString(out.resolve("variants.json")));
        List<?> rules2 = (List<?>) variants.get("rules");
        // Each variant is named after the rule with its grid value in braces, in grid order.
        assertEquals(List.of("blk{stop=2}", "blk{stop=3}"), rules2.stream().map(r -> ((Map<?, ?>) r).get("name")).toList());
        // The second variant's stop.ticks is 3, read back as a double.
        assertEquals(3.0, ((Map<?, ?>) ((Map<?, ?>) rules2.get(1)).get("stop")).get("ticks"));
        List<String> csv = Files.readAllLines(out.resolve("sweep.csv"));
        // A header line plus one row per variant.
        assertEquals(3, csv.size());
        assertTrue(csv.get(1).startsWith("\"blk{stop=") && csv.get(2).startsWith("\"blk{stop="));

        Map<String, Object> rule = new LinkedHashMap<>();
        SweepAccess.set(rule, "steps", new ArrayList<>(List.of(new LinkedHashMap<>())));
        // A numeric segment indexes into the list and the missing min map is created on the way;
        // 50.0 is written as 50.
        SweepAccess.set(rule, "steps.0.min.lots", 50.0);
        assertEquals("{\"steps\":[{\"min\":{\"lots\":50}}]}", MiniJson.write(rule));
    }

    @Test
    void accuracyAuditPassesAConsistentJournalAndReportsAMissingGolden() throws Exception {
        Path journal = sessionOne();
        Path report = dir.resolve("report.md");
        // A dash in the goldens position means no goldens file, and a consistent journal passes
        // every check.
        AccuracyAudit.main(new String[]{report.toString(), "-", journal.toString()});
        assertTrue(Files.readString(report).contains("**ALL CHECKS PASSED**"));

        Path goldens = Files.writeString(dir.resolve("goldens.json"),
                "{\"events\": [{\"day\": \"20260303\", \"type\": \"SWEEP\", \"side\": 1, \"utc\": \"15:00:10\"}]}");
        // The failing audit runs in a child JVM on this test's class path so its exit status, 2,
        // can be read; its output goes to audit.out.
        Process audit = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), AccuracyAudit.class.getName(),
                report.toString(), goldens.toString(), journal.toString())
                .redirectOutput(new File(dir.resolve("audit.out").toString())).redirectErrorStream(true).start();
        assertEquals(2, audit.waitFor());
        String md = Files.readString(report);
        // The golden SWEEP does not occur in the journal, so its row is marked MISSING and one
        // check fails.
        assertTrue(md.contains("| 20260303 | SWEEP | +1 | 15:00:10 | present | MISSING |"), md);
        assertTrue(md.contains("**1 CHECK(S) FAILED**"), md);
    }

    @Test
    void eventDatasetsHoldBaseAndEventRowsWithTheirHorizons() throws Exception {
        Path journal = sessionOne();
        Path study = dir.resolve("study.jsonl.gz"), grid = dir.resolve("grid.jsonl.gz"), ttw = dir.resolve("ttw.jsonl.gz");
        EventStudy.main(new String[]{study.toString(), journal.toString()});
        EventGrid.main(new String[]{grid.toString(), journal.toString()});
        TtwGrid.main(new String[]{ttw.toString(), journal.toString()});
        for (Path out : List.of(study, grid, ttw)) {
            List<String> rows = gzLines(out);
            // EventStudy rows carry the one-minute horizon r1m, the two grid tools r5m.
            String horizon = out == study ? "\"r1m\":" : "\"r5m\":";
            assertTrue(rows.stream().anyMatch(l -> l.startsWith("{\"day\":\"20260303\",\"root\":\"GC\",\"type\":\"BASE\"")
                    && l.contains(horizon)), out + ": " + rows);
            assertTrue(rows.stream().anyMatch(l -> l.contains("\"type\":\"BLOCK\"") && l.contains(horizon)
                    && (out == study || l.contains("\"up\":["))), out + ": " + rows);
        }

        // ak.set applies config overrides inside the tool; a 1,000-lot minimum leaves out the
        // 50-lot blocks, and the rerun overwrites the grid file.
        System.setProperty("ak.set", "blockMinLots=1000");
        try {
            EventGrid.main(new String[]{grid.toString(), journal.toString()});
        } finally {
            System.clearProperty("ak.set");
        }
        assertFalse(gzLines(grid).stream().anyMatch(l -> l.contains("\"type\":\"BLOCK\"")));
    }

    @Test
    void crossAssetGivesOtherRootsFlowWithGcReturns() throws Exception {
        Journal gc = new Journal("GCJ6");
        // 1,100 GC prints every 2 s at 1000 + i % 7, alternating buyer and seller.
        for (int i = 0; i < 1100; i++) gc.trade(T0 + i * 2 * S, 1000 + i % 7, 1, i % 2 == 0, null);
        gc.write(dir.resolve("gc.tsv"));
        // An ES journal with a 600-lot buy at 60 s and a 1-lot sell at 200 s.
        new Journal("ESM6").trade(T0 + 60 * S, 5000, 600, true, null)
                .trade(T0 + 200 * S, 5000, 1, false, null).write(dir.resolve("es.tsv"));
        Path out = dir.resolve("cross.jsonl.gz");
        CrossAsset.main(new String[]{out.toString(), dir.toString()});
        List<String> rows = gzLines(out);
        // At 300 s the GC print is i = 150, so gc is 1000 + 150 % 7 = 1003; r1m is 1005 at i = 180
        // less 1003 = 2, r5m 1006 at i = 300 less 1003 = 3, r15m 1005 at i = 600 less 1003 = 2,
        // and r30m 1000 at i = 1050 less 1003 = −3.
        assertTrue(rows.contains("{\"day\":\"20260303\",\"root\":\"GC\",\"type\":\"BASE\",\"side\":1,\"t\":"
                + (T0 + 300 * S) + ",\"gc\":1003,\"prev1m\":3,\"r1m\":2,\"r5m\":3,\"r15m\":2,\"r30m\":-3}"), String.join("\n", rows));
        // The ES row keeps its own root and type, carries GC returns up to r30m, and ends with a
        // delta of 600.
        assertTrue(rows.stream().anyMatch(l -> l.startsWith("{\"day\":\"20260303\",\"root\":\"ES\",\"type\":\"DB2\",\"side\":1,")
                && l.contains("\"r30m\":") && l.endsWith(",\"delta\":600}")), String.join("\n", rows));
    }
}
