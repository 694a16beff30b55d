package com.fenrerel.flowbook.tools;

import com.fenrerel.flowbook.core.FlowCore;
import com.fenrerel.flowbook.core.Instruments;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Replays journals through the rule engine and prints the per-rule P&L report.
 *
 * Usage: Backtest <rules.json> <out-dir> <journal-dir-or-file> [more...]
 *   -Dak.mode=RECORDED|AUTO|MANUAL|...   launch mode for every session (default RECORDED)
 *   -Dak.scale="1,1,1,1"                 agg,passive,volume,dist manual scale
 *   -Dak.from / -Dak.to = YYYYMMDD       inclusive trading-date range
 */
public final class Backtest {

    /**
     * One scored OUTCOME event. r is the rule's R, net the net_r, dir the event side, and context
     * is "vwap_side/va_side" (a missing field prints as "null").
     */
    record Trade(String rule, String day, String result, double r, double net,
                 long risk, int dir, String context) {}

    public static void main(String[] args) throws IOException {
        // The first two arguments are required; missing ones fail here before any output is
        // written.
        String rulesJson = Files.readString(Paths.get(args[0]), StandardCharsets.UTF_8);
        Path outDir = Paths.get(args[1]);
        Files.createDirectories(outDir);
        java.util.ArrayList<Path> inputs = new java.util.ArrayList<>();
        for (int i = 2; i < args.length; i++) inputs.add(Paths.get(args[i]));
        var files = chronological(inputs);

        /* Raw event stream: one JSON object per event and line, with the
         * session added as the first field. */
        var eventCounts = new java.util.TreeMap<String, Long>();
        List<Trade> trades;
        java.util.List<String> ruleNames;

        // The writer closes before summarize runs, so events.jsonl is complete even if replay
        // throws.
        try (var rawOut = Files.newBufferedWriter(
                outDir.resolve("events.jsonl"), StandardCharsets.UTF_8)) {
            ruleNames = new java.util.ArrayList<>();
            trades = run(rulesJson, files, ruleNames, (session, ev) -> {
                eventCounts.merge(ev.type(), 1L, Long::sum);
                // Inserts the session day key as the first JSON field; this relies on evJson
                // output starting with '{'.
                write(rawOut, OfflineReplay.evJson(ev)
                        .replaceFirst("\\{", "{\"session\":\"" + session + "\","));
            });
        }
        System.out.println("event counts: " + eventCounts);
        String json = summarize(ruleNames, trades);
        Files.writeString(outDir.resolve("summary.json"), json, StandardCharsets.UTF_8);
    }

    /** Replays the sessions in order and collects the scored trades. */
    static List<Trade> run(String rulesJson, List<Path> files, List<String> ruleNames,
                                  java.util.function.BiConsumer<String, com.fenrerel.flowbook.core.Ev> rawSink)
            throws IOException {
        List<Trade> trades = new java.util.ArrayList<>();
        // Prior-day levels per root, carried to that root's next session.
        java.util.Map<String, FlowCore.PriorDay> pd = new java.util.HashMap<>();
        // Last calibrated AUTO scale per root, used when a journal has no seed of its own.
        java.util.Map<String, Instruments.Scale> autoScale = new java.util.HashMap<>();
        /* The launch mode applies to every session of the run. "RECORDED" (the
         * default) uses each journal's own header mode. */
        String mode = System.getProperty("ak.mode", "RECORDED").trim().toUpperCase(java.util.Locale.ROOT);
        if (mode.isEmpty()) mode = "RECORDED"; // a blank -Dak.mode must not crash valueOf()
        for (Path f : files) {
            String day = dayOf(f);
            Header h = header(f);
            String alias = h != null ? h.alias() : f.getFileName().toString();
            // Prior-day levels and AUTO scales are keyed by root, so they carry across a contract
            // roll.
            String key = Instruments.root(alias); // carry by root
            // The sink collects only OUTCOME events flagged scored; their r, net_r and risk_ticks
            // must be present numbers or the cast fails.
            FlowCore core = new FlowCore(new FlowCore.Config(),
                    ev -> {
                        if (rawSink != null) rawSink.accept(day, ev);
                        if (ev.type().equals("OUTCOME")
                                && Boolean.TRUE.equals(ev.fields().get("scored"))) {
                            trades.add(new Trade((String) ev.fields().get("rule"), day,
                                    (String) ev.fields().get("result"),
                                    ((Number) ev.fields().get("r")).doubleValue(),
                                    ((Number) ev.fields().get("net_r")).doubleValue(),
                                    ((Number) ev.fields().get("risk_ticks")).longValue(),
                                    ev.side(),
                                    ev.fields().get("vwap_side") + "/" + ev.fields().get("va_side")));
                        }
                    },
                    ch -> {});
            // The carried prior day must be set before replay so the first events already see it.
            FlowCore.PriorDay carried = pd.get(key);
            if (carried != null) core.setPriorDay(carried);
            /* Mode: the launch mode, else the header's mode, else AUTO.
             * Seed: the journal header's scale, else the root's carried scale. */
            boolean recordedMode = mode.equals("RECORDED");
            // An unknown -Dak.mode throws IllegalArgumentException here and aborts the whole run.
            var m = !recordedMode
                    ? Instruments.Mode.valueOf(mode)
                    : (h != null && h.mode() != null
                            ? h.mode() : Instruments.Mode.AUTO);
            Instruments.Scale replaySeed = m
                    == Instruments.Mode.MANUAL
                    // MANUAL: a recorded header seed in RECORDED mode, otherwise -Dak.scale.
                    ? (recordedMode && h != null && h.seed() != null ? h.seed() : manualScale())
                    // otherwise: this journal's own recorded scale, else the carried one.
                    : (h != null && h.seed() != null ? h.seed() : autoScale.get(key));
            core.setInstrument(alias, m, replaySeed);
            // Rule names reported are those loaded by the last session of the run.
            var engine = core.loadRules(rulesJson);
            // Cleared every session, so only the last session's rule list survives.
            ruleNames.clear();
            ruleNames.addAll(engine.ruleNames());
            replay(f, core);
            core.end();
            // freeze falls back to carried, so a session with an empty profile keeps the earlier
            // levels.
            if (core.priorDay() != null || core.lastValue() != null)
                pd.put(key, freeze(core, carried)); // becomes the next session's prior day
            /* Carry only a calibrated AUTO scale; GC scales are never carried. */
            if (m == Instruments.Mode.AUTO
                    && core.calibrated() && !Instruments.isGc(key)) {
                autoScale.put(key, core.scale().with("carried from previous " + key + " session"));
            }
            System.out.printf(java.util.Locale.ROOT, "session %s: events=%d  [%s %s]%n",
                    day, core.eventCount(), key, core.calibrationStatus());
        }
        return trades;
    }

    /** A journal header: alias, recorded seed scale and recorded mode. */
    record Header(String alias, Instruments.Scale seed, Instruments.Mode mode) {}

    /** The journal's I-row header, or null if there is none or the file cannot be read. */
    static Header header(Path f) {
        try (BufferedReader br = open(f)) {
            String first = readLine(br);
            // A header exists only when the first valid row starts with "I" and a tab. Fields: 2
            // alias, 3 mode, 4..7 scale, 8 seed flag ("1"), 9 label.
            if (first == null || !first.startsWith("I\t")) return null;
            String[] t = first.split("\t", -1);
            // Any unparsable scale number ends in the catch below, which drops the alias and mode
            // as well.
            Instruments.Scale seed = t.length > 8 && t[8].equals("1")
                    ? new Instruments.Scale(Double.parseDouble(t[4]), Double.parseDouble(t[5]),
                                Double.parseDouble(t[6]), Double.parseDouble(t[7]),
                                t.length > 9 ? t[9] : "journal header")
                    : null;
            // t[3] is the recorded mode; short headers have none.
            Instruments.Mode mode = null;
            if (t.length > 3) {
                try {
                    mode = Instruments.Mode.valueOf(t[3].trim().toUpperCase(java.util.Locale.ROOT));
                } catch (IllegalArgumentException ignored) {}
            }
            // A two-field I-row has no t[2], so it also yields null.
            return new Header(t[2], seed, mode);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The manual replay scale from -Dak.scale (agg,passive,volume,dist), default 1,1,1,1. */
    static Instruments.Scale manualScale() {
        // Needs at least four comma-separated numbers; extra values are ignored.
        String[] s = System.getProperty("ak.scale", "1,1,1,1").split(",");
        return new Instruments.Scale(Double.parseDouble(s[0]), Double.parseDouble(s[1]),
                         Double.parseDouble(s[2]), Double.parseDouble(s[3]), "manual");
    }

    /** Cached first timestamp per journal. */
    private static final java.util.Map<Path, Long> FIRST = new java.util.HashMap<>();

    /** Day key: "YYYYMMDD_file", with 00000000 when the journal has no timestamp. */
    static String dayOf(Path f) {
        long ts = firstTime(f);
        // firstTime returns only positive stamps or MAX_VALUE, so 00000000 marks a journal without
        // a timestamp.
        String date = ts > 0 && ts != Long.MAX_VALUE
                ? tradingDate(ts) : "00000000";
        // Strips every ".gz" and ".tsv" in the name: "x.tsv.gz" becomes "x".
        String name = f.getFileName().toString().replace(".gz", "").replace(".tsv", "");
        return date + "_" + name;
    }

    /** Trading date, nanos → YYYYMMDD (from 16:00 Chicago time on = next day). */
    static String tradingDate(long ts) {
        java.time.ZonedDateTime z = java.time.Instant
                .ofEpochSecond(0, ts).atZone(java.time.ZoneId.of("America/Chicago"));
        // 15:59 Chicago time keeps the calendar date; 16:00 and later count as the next day. The
        // zone applies daylight saving.
        java.time.LocalDate d = z.toLocalTime().isBefore(java.time.LocalTime.of(16, 0))
                ? z.toLocalDate() : z.toLocalDate().plusDays(1);
        return java.time.format.DateTimeFormatter.BASIC_ISO_DATE.format(d);
    }

    /** Resolves files/dirs to a chronological file list. A directory contributes every *.tsv and *.tsv.gz. */
    static java.util.ArrayList<Path> chronological(List<Path> inputs) {
        java.util.ArrayList<Path> found = new java.util.ArrayList<>();
        for (Path in : inputs) {
            if (Files.isDirectory(in)) {
                // Not recursive. Directory order is unspecified; the list is sorted by time later.
                try (var s = Files.newDirectoryStream(in, "*.{tsv,tsv.gz}")) {
                    for (Path p : s) found.add(p);
                } catch (IOException e) { throw new java.io.UncheckedIOException(e); }
            } else {
                found.add(in);
            }
        }
        // A journal with a sibling ".INCOMPLETE" marker dropped rows; it is still
        // replayed, but with a warning.
        for (Path f : found) {
            if (Files.exists(f.resolveSibling(f.getFileName() + ".INCOMPLETE")))
                System.out.println("WARNING incomplete journal (dropped rows): " + f.getFileName());
        }
        /* Group by root + trading date. Within a group only one contract is kept:
         * the alias whose largest file is biggest; the others are reported and skipped. */
        var groups = new java.util.LinkedHashMap<String, List<Path>>();
        for (Path f : found) {
            String alias = header(f) != null ? header(f).alias() : f.getFileName().toString();
            String date = dayOf(f).substring(0, 8);
            // Group key: "root|YYYYMMDD".
            groups.computeIfAbsent(Instruments.root(alias) + "|" + date,
                                   k -> new java.util.ArrayList<>()).add(f);
        }
        java.util.ArrayList<Path> out = new java.util.ArrayList<>();
        for (List<Path> g : groups.values()) {
            var aliases = new java.util.LinkedHashMap<String, List<Path>>();
            // Files without a header all share the alias "?" here, unlike elsewhere, where the
            // file name is used.
            for (Path f : g) aliases.computeIfAbsent(
                    header(f) != null ? header(f).alias() : "?",
                    k -> new java.util.ArrayList<>()).add(f);
            // On a tie, max keeps the alias met first. A group is never empty, so orElseThrow
            // cannot throw.
            List<Path> real = aliases.values().stream()
                    .max(java.util.Comparator.comparingLong(xs -> xs.stream()
                            .mapToLong(Backtest::size).max().orElse(0)))
                    .orElseThrow();
            for (var entry : aliases.entrySet()) {
                // The identity comparison works because real is one of the map's own lists.
                if (entry.getValue() != real)
                    for (Path skipped : entry.getValue())
                        System.out.println("other contract that day, skipped: "
                                + skipped.getFileName());
            }
            g = new java.util.ArrayList<>(real);
            // Files with no positive timestamp are dropped here without a message.
            g.removeIf(p -> firstTime(p) == Long.MAX_VALUE);
            if (g.isEmpty()) continue;
            /* Files starting within 30 seconds of the first file of a run are
             * duplicates of one session; only the largest of them is kept. */
            g.sort(java.util.Comparator.comparingLong(Backtest::firstTime));
            List<Path> room = new java.util.ArrayList<>();
            for (Path f : g) {
                // 30_000_000_000 ns = 30 s, measured from the room's first file rather than the
                // previous one. With starts at 0 s, 20 s and 40 s, the 0 and 20 files share a room
                // and 40 opens a new one.
                if (!room.isEmpty() && firstTime(f) - firstTime(room.get(0)) > 30_000_000_000L) {
                    out.add(keepLargest(room));
                    room = new java.util.ArrayList<>();
                }
                room.add(f);
            }
            if (!room.isEmpty()) out.add(keepLargest(room));
        }
        // The global time order interleaves roots; each root's prior-day and scale carry depend on
        // its sessions arriving in this order.
        out.sort(java.util.Comparator.comparingLong(Backtest::firstTime));
        // Range filter: -Dak.from / -Dak.to = YYYYMMDD (inclusive). Empty = no limit.
        String from = System.getProperty("ak.from", "");
        String to = System.getProperty("ak.to", "");
        if (!from.isEmpty() || !to.isEmpty()) {
            out.removeIf(f -> {
                String d = dayOf(f).substring(0, 8);
                // Plain string comparison is correct only because both sides are eight-digit
                // YYYYMMDD.
                return (!from.isEmpty() && d.compareTo(from) < 0)
                        || (!to.isEmpty() && d.compareTo(to) > 0);
            });
        }
        return out;
    }

    private static long size(Path p) {
        // An unreadable file counts as size 0, so it loses to any readable one.
        try { return Files.size(p); } catch (IOException e) { return 0; }
    }

    private static Path keepLargest(List<Path> g) {
        Path keep = g.get(0);
        // Strictly greater, so among equal sizes the earliest-starting file is kept.
        for (Path p : g) if (size(p) > size(keep)) keep = p;
        for (Path p : g) if (p != keep)
            System.out.println("duplicate day, skipped: " + p.getFileName());
        return keep;
    }

    /** Recorded timestamp of the first event-carrying row, Long.MAX_VALUE if none. */
    static long firstTime(Path f) {
        return FIRST.computeIfAbsent(f, p -> {
            try (BufferedReader br = open(p)) {
                String line;
                while ((line = readLine(br)) != null) {
                    String[] t = line.split("\t", -1);
                    if (t.length > 1) {
                        try {
                            long nanos = Long.parseLong(t[1]);
                            // Only the first row whose second field parses as a positive long
                            // counts.
                            if (nanos > 0) return nanos;
                        } catch (NumberFormatException e) { /* I-row etc. */ }
                    }
                }
            } catch (IOException e) { /* empty or unreadable file */ }
            return Long.MAX_VALUE;
        });
    }

    /** Freezes the session's day profile as the next session's prior day. */
    private static FlowCore.PriorDay freeze(
            FlowCore core, FlowCore.PriorDay prev) {
        com.fenrerel.flowbook.core.profile.Profile.Value v =
                core.day.empty() ? null : core.day.value(0.70);
        if (v == null) return prev; // empty session: previous levels persist
        // Argument order: high, low, last price, POC, VAH, VAL, VWAP.
        return new FlowCore.PriorDay(
                core.day.high(), core.day.low(), core.lastPrice(),
                v.poc(), v.vah(), v.val(), v.vwap());
    }

    /** Feeds a journal's rows into the core; unknown row types are ignored. */
    static void replay(Path f, FlowCore core) throws IOException {
        try (BufferedReader br = open(f)) {
            String line;
            while ((line = readLine(br)) != null) {
                String[] t = line.split("\t", -1);
                // The clock advances before dispatch, including for row types the switch ignores.
                core.time(Long.parseLong(t[1]));
                switch (t[0]) {
                    case "S" -> core.send(t[2], t[3].equals("1"),
                            Integer.parseInt(t[4]), Integer.parseInt(t[5]));
                    case "R" -> core.replace(t[2],
                            Integer.parseInt(t[3]), Integer.parseInt(t[4]));
                    case "C" -> core.cancel(t[2]);
                    case "Q" -> core.setQuality("READY".equals(t[2]));
                    case "T" -> core.trade(Integer.parseInt(t[2]), Integer.parseInt(t[3]),
                            t[4].equals("1"),
                            t[5].isEmpty() ? null : t[5],
                            t[6].isEmpty() ? null : t[6]);
                }
            }
        }
    }

    /** Next row with at least two tab-separated fields. Blank and malformed rows
        are skipped; a truncated gzip stream ends the file. */
    static String readLine(BufferedReader br) throws IOException {
        try {
            String line = br.readLine();
            if (line != null && !line.isEmpty() && line.split("\t", -1).length >= 2) return line;
            // A null from br.readLine() ends the file; any other skipped row reads on.
            return line == null ? null : readLine(br); // recursion over bad lines
        } catch (java.io.EOFException e) {
            return null;
        }
    }

    /** gzip journals streamed through the decompressor — any size, no temp file. */
    static BufferedReader open(Path f) throws IOException {
        java.io.InputStream in = Files.newInputStream(f);
        if (f.toString().endsWith(".gz"))
            try {
                in = new java.util.zip.GZIPInputStream(in, 64 * 1024);
            } catch (IOException e) {
                // The caller never receives a reader when the header read fails, so the raw stream
                // is closed here.
                in.close(); // an empty or truncated gzip header
                throw e;
            }
        return new BufferedReader(
                new java.io.InputStreamReader(in, StandardCharsets.UTF_8), 64 * 1024);
    }

    static String summarize(List<String> rules, List<Trade> scored) {
        StringBuilder json = new StringBuilder("{\"rules\":[");
        System.out.println();
        System.out.printf(java.util.Locale.ROOT,
                "%-22s %4s %4s %4s %4s %7s %8s %8s %7s %17s %s%n",
                "rule", "n", "TP", "SL", "TO", "win%", "avgNetR", "sumNetR",
                "maxDD", "95%CI(avgNet)", "per-session net");
        // A fixed seed makes the intervals repeat across runs. It is shared across rules, so each
        // rule's draws depend on the rules before it.
        java.util.Random rng = new java.util.Random(7);
        boolean firstOut = true;
        for (String rule : rules) {
            List<Trade> ts = scored.stream()
                    .filter(tr -> tr.rule().equals(rule)).toList();
            int n = ts.size();
            long tp = ts.stream().filter(tr -> tr.result().equals("TARGET")).count();
            long sl = ts.stream().filter(tr -> tr.result().equals("STOP")).count();
            double sum = ts.stream().mapToDouble(Trade::net).sum(); // net R
            double avg = n == 0 ? 0 : sum / n;

            // max drawdown on the R equity curve (cumulative sum)
            double peak = 0, maxDd = 0, cum = 0;
            for (Trade tr : ts) {
                cum += tr.net();
                peak = Math.max(peak, cum);
                maxDd = Math.min(maxDd, cum - peak);
            }

            // bootstrap 95% CI on avg net R, only from n>=5
            double lo = 0, hi = 0;
            if (n >= 5) {
                double[] boots = new double[2000];
                for (int b = 0; b < boots.length; b++) {
                    double s = 0;
                    for (int i = 0; i < n; i++) s += ts.get(rng.nextInt(n)).net();
                    boots[b] = s / n;
                }
                java.util.Arrays.sort(boots);
                // With 2000 samples, lo is index 50 and hi is index 1949.
                lo = boots[(int)(0.025 * boots.length)];
                hi = boots[(int)(0.975 * boots.length) - 1];
            }

            // per-session net buckets
            java.util.TreeMap<String, Double> buckets = new java.util.TreeMap<>();
            // Keyed by the full day key; only its date part is printed, so two files on one date
            // show the same label.
            for (Trade tr : ts) buckets.merge(tr.day(), tr.net(), Double::sum);
            StringBuilder cells = new StringBuilder();
            buckets.forEach((d, v) -> cells.append(
                    String.format(java.util.Locale.ROOT, "%s:%+.1f ", d.substring(0, 8), v)));

            System.out.printf(java.util.Locale.ROOT,
                    "%-22s %4d %4d %4d %4d %6.1f%% %+8.2f %+8.1f %7.1f %17s %s%n",
                    rule, n, tp, sl, n - tp - sl, n == 0 ? 0 : 100.0 * tp / n,
                    avg, sum, maxDd,
                    n >= 5 ? String.format(java.util.Locale.ROOT, "[%+.2f, %+.2f]", lo, hi) : "n<5",
                    cells);

            if (!firstOut) json.append(',');
            firstOut = false;
            json.append(String.format(java.util.Locale.ROOT,
                    "{\"rule\":\"%s\",\"n\":%d,\"targets\":%d,\"stops\":%d,"
                            + "\"avg_net_r\":%.3f,\"sum_net_r\":%.2f,\"max_dd_r\":%.2f,"
                            + "\"ci95\":[%.3f,%.3f]}",
                    rule, n, tp, sl, avg, sum, maxDd, lo, hi));
        }
        double all = scored.stream().mapToDouble(Trade::net).sum();
        System.out.printf(java.util.Locale.ROOT, "%nALL: n=%d sumNetR=%+.1f avgNetR=%+.3f%n",
                scored.size(), all, scored.isEmpty() ? 0 : all / scored.size());
        return json.append("]}").toString();
    }

    private static void write(java.io.Writer w, String line) {
        try { w.write(line); w.write('\n'); } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
