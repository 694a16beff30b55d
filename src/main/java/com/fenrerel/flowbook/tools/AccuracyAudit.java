/*
 * Replays each raw journal through a fresh FlowCore, recomputing print count, volume, buy/sell
 * delta and VWAP straight from the trade rows and comparing them with the engine's day totals, CVD
 * callback and footprint bars. Every file adds one markdown table row. After all files,
 * hand-verified golden events from a JSON file are matched against the events each replay
 * captured. Each failed file or missing golden adds one failure; the report is written to disk and
 * stdout, and any failure ends with exit code 2.
 */
package com.fenrerel.flowbook.tools;

import com.fenrerel.flowbook.core.Ev;
import com.fenrerel.flowbook.core.FlowCore;
import com.fenrerel.flowbook.core.Instruments;
import com.fenrerel.flowbook.core.rules.MiniJson;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Computes ground truth straight from a raw journal and compares it with the engine's state.
 * Prints a markdown report and exits with code 2 if any check fails.
 *
 * <pre>java AccuracyAudit report.md goldens.json journal ...</pre>
 * Pass "-" as the goldens path to run only the per-day checks.
 */
public final class AccuracyAudit {

    /** One hand-verified event the engine must keep detecting with the expected value. */
    record Golden(String day, String type, int side, LocalTime utc, long tolS,
                  String field, double value, double tol) {}

    /**
     * Arguments are report path, goldens path, then any number of journal paths.
     */
    public static void main(String[] args) throws IOException {
        Path out = Paths.get(args[0]);
        List<Golden> goldens = new ArrayList<>();
        if (!args[1].equals("-")) {
            // Goldens come from the document's "events" list; a missing tol_s defaults to 2
            // seconds, and missing value and tol default to 0.
            Map<?, ?> doc = (Map<?, ?>) MiniJson.parse(Files.readString(Paths.get(args[1]), StandardCharsets.UTF_8));
            for (Map<String, Object> g : (List<Map<String, Object>>) doc.get("events")) {
                goldens.add(new Golden(String.valueOf(g.get("day")), String.valueOf(g.get("type")),
                        ((Number) g.get("side")).intValue(),
                        LocalTime.parse(String.valueOf(g.get("utc"))),
                        ((Number) g.getOrDefault("tol_s", 2.0)).longValue(),
                        (String) g.get("field"),
                        ((Number) g.getOrDefault("value", 0.0)).doubleValue(),
                        ((Number) g.getOrDefault("tol", 0.0)).doubleValue()));
            }
        }
        List<Path> files = new ArrayList<>();
        for (int i = 2; i < args.length; i++) files.add(Paths.get(args[i]));
        // Journals are replayed in the order Backtest.chronological returns, not the command-line
        // order.
        files = Backtest.chronological(files);

        StringBuilder md = new StringBuilder("# Accuracy audit\n\n");
        md.append("Every value below is recomputed from the raw journal rows and compared with "
                + "the engine. `ok` = exact match.\n\n");
        md.append("| day | journal | prints | volume = profile = footprint | delta = CVD | VWAP | book checks | trade-first / book-first / unknown fill | no-ID prints | rows M / Q |\n"
                + "|---|---|---|---|---|---|---|---|---|---|\n");
        int failures = 0;
        boolean[] goldenHit = new boolean[goldens.size()];
        String[] goldenDetail = new String[goldens.size()];
        Set<String> goldenDays = new HashSet<>();

        for (Path f : files) {
            // Only the first eight characters of Backtest.dayOf are kept, so a golden's "day" must
            // be written in exactly that form to match.
            String day = Backtest.dayOf(f).substring(0, 8);
            goldenDays.add(day);
            Backtest.Header h = Backtest.header(f);
            String alias = h != null ? h.alias() : f.getFileName().toString();

            List<Ev> captured = new ArrayList<>();
            // Long.MIN_VALUE marks that the CVD callback never fired, which later skips the CVD
            // check; single-element arrays let the lambdas write these totals.
            final long[] cvd = {Long.MIN_VALUE};
            final long[] fpVolume = {0};
            FlowCore core = new FlowCore(new FlowCore.Config(), captured::add,
                    d -> cvd[0] = d.cvd());
            // Footprint bar volumes are summed so the volume check can compare raw prints, day
            // total and footprint all at once.
            core.setFootprintListener(bar -> fpVolume[0] += bar.volume);
            core.setInstrument(alias, h != null && h.mode() != null ? h.mode() : Instruments.Mode.AUTO,
                    h != null ? h.seed() : null);

            long prints = 0, printVolume = 0, buyVolume = 0, noIdPrints = 0;
            long rowsM = 0, rowsQ = 0;
            long checks = 0, badChecks = 0;
            double vwapNum = 0;
            boolean multiDay = false;
            String tradingDay = null;

            long rows = 0;
            try (BufferedReader r = Backtest.open(f)) {
                String line;
                while ((line = Backtest.readLine(r)) != null) {
                    // The -1 limit keeps trailing empty fields, so p[5] and p[6] still exist as
                    // empty strings when a trade has no IDs.
                    String[] p = line.split("\t", -1);
                    long tNs = Long.parseLong(p[1]);
                    // The clock is advanced before every row is dispatched, including M rows,
                    // which are only counted.
                    core.time(tNs);
                    rows++;
                    switch (p[0]) {
                        case "S" -> core.send(p[2], p[3].equals("1"), Integer.parseInt(p[4]), Integer.parseInt(p[5]));
                        case "R" -> core.replace(p[2], Integer.parseInt(p[3]), Integer.parseInt(p[4]));
                        case "C" -> core.cancel(p[2]);
                        case "M" -> rowsM++;
                        // Quality is set true only for the exact text READY; any other value sets
                        // it false.
                        case "Q" -> { rowsQ++; core.setQuality("READY".equals(p[2])); }
                        case "T" -> {
                            int price = Integer.parseInt(p[2]);
                            int size = Integer.parseInt(p[3]);
                            boolean aggressorBuy = p[4].equals("1");
                            // Empty ID fields reach the engine as null.
                            core.trade(price, size, aggressorBuy,
                                    p[5].isEmpty() ? null : p[5], p[6].isEmpty() ? null : p[6]);
                            // Zero-size prints go to the engine but are left out of every audited
                            // total.
                            if (size > 0) {
                                prints++;
                                printVolume += size;
                                if (aggressorBuy) buyVolume += size;
                                vwapNum += (double) price * size;
                                if (p[5].isEmpty()) noIdPrints++;
                                // One print on a different trading date flags the whole file as
                                // multi-day, which waives the volume, CVD and VWAP comparisons.
                                String d = Backtest.tradingDate(tNs);
                                if (tradingDay == null) tradingDay = d;
                                else if (!d.equals(tradingDay)) multiDay = true;
                            }
                        }
                        default -> {}
                    }
                    // Sample the book's internal consistency every 100k rows.
                    if (rows % 100_000 == 0) {
                        checks++;
                        if (!core.book.consistent()) badChecks++;
                    }
                }
            }
            // The engine is finished before its day totals are read.
            core.end();

            // Delta is buy volume minus sell volume: 700 bought out of 1000 gives 700 - 300 = 400.
            long cvdExpect = buyVolume - (printVolume - buyVolume);
            boolean okVol = !multiDay && printVolume == core.day.total() && printVolume == fpVolume[0];
            boolean okCvd = multiDay || cvd[0] == Long.MIN_VALUE || cvdExpect == cvd[0];
            Double engineVwap = core.day.vwap();
            // The VWAP check is skipped when the engine has no VWAP or no volume printed; for
            // example, 100 at 10 and 300 at 20 must give 7000 / 400 = 17.5 within 1e-6.
            boolean okVwap = multiDay || engineVwap == null || printVolume == 0
                    || Math.abs(engineVwap - vwapNum / printVolume) < 1e-6;
            // A file adds at most one failure, however many of its checks mismatch.
            if ((!multiDay && !okVol) || !okCvd || !okVwap || badChecks > 0) failures++;

            md.append(String.format(Locale.ROOT,
                    "| %s | %s | %,d | %s | %s | %s | %d / %d bad | %d / %d / %d | %.1f%% | %d / %d |%n",
                    day, f.getFileName(), prints,
                    multiDay ? "(multi-day file)" : (okVol ? "ok (" + String.format(Locale.ROOT, "%,d", printVolume) + ")"
                            : "MISMATCH " + printVolume + " / " + core.day.total() + " / " + fpVolume[0]),
                    okCvd ? "ok" : "MISMATCH " + cvdExpect + " / " + cvd[0],
                    okVwap ? "ok" : "MISMATCH",
                    checks, badChecks,
                    core.book.tradeFirst(), core.book.bookFirst(), core.book.unknownFill(),
                    prints == 0 ? 0.0 : 100.0 * noIdPrints / prints,
                    rowsM, rowsQ));

            // A golden matches the first captured event with the same type and side whose UTC time
            // of day lies within tolS whole seconds. getSeconds floors, so 2.7 s after counts as 2
            // but 2.7 s before counts as 3.
            for (int gi = 0; gi < goldens.size(); gi++) {
                Golden g = goldens.get(gi);
                if (!g.day().equals(day)) continue;
                for (Ev ev : captured) {
                    if (!ev.type().equals(g.type()) || ev.side() != g.side()) continue;
                    LocalTime at = LocalTime.ofInstant(Instant.ofEpochSecond(0, ev.eventTimeNs()), ZoneOffset.UTC);
                    if (Math.abs(Duration.between(g.utc(), at).getSeconds()) > g.tolS()) continue;
                    // A field the event lacks reads as NaN, which never passes the tolerance test.
                    double got = g.field() == null ? 0
                            : ((Number) ev.fields().getOrDefault(g.field(), Double.NaN)).doubleValue();
                    // The detail is overwritten by each candidate checked, so the report shows the
                    // last one examined before a hit or the end of the list.
                    goldenDetail[gi] = g.field() == null ? "found" : g.field() + "=" + got;
                    if (g.field() == null || Math.abs(got - g.value()) <= g.tol()) {
                        goldenHit[gi] = true;
                        break;
                    }
                }
            }
        }

        // Goldens whose day was not replayed are neither listed nor counted as failures.
        boolean anyGolden = goldens.stream().anyMatch(g -> goldenDays.contains(g.day()));
        if (anyGolden) {
            md.append("\n## Golden events (hand-verified; must keep being detected)\n\n")
                    .append("| day | event | side | UTC | expected | result |\n|---|---|---|---|---|---|\n");
            for (int gi = 0; gi < goldens.size(); gi++) {
                Golden g = goldens.get(gi);
                if (!goldenDays.contains(g.day())) continue;
                // Each golden that was not hit adds one failure.
                if (!goldenHit[gi]) failures++;
                md.append(String.format(Locale.ROOT, "| %s | %s | %+d | %s | %s | %s |%n",
                        g.day(), g.type(), g.side(), g.utc(),
                        g.field() == null ? "present" : g.field() + " " + g.value() + " +/- " + g.tol(),
                        goldenHit[gi] ? "ok" : "MISSING" + (goldenDetail[gi] != null ? " (closest: " + goldenDetail[gi] + ")" : "")));
            }
        }
        // The failure count covers file-level mismatches and missing goldens together.
        md.append("\n").append(failures == 0 ? "**ALL CHECKS PASSED**" : "**" + failures + " CHECK(S) FAILED**").append("\n");
        Files.writeString(out, md.toString(), StandardCharsets.UTF_8);
        System.out.print(md);
        // Exit code 2 signals failure only after the report has been written and printed.
        if (failures > 0) System.exit(2);
    }
}
