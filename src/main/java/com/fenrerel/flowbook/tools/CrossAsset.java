/*
 * Builds a gzipped JSONL dataset that pairs flow events from non-GC roots with GC's signed
 * trailing and forward returns. main first groups the input journals by day and root. For each day
 * it loads GC's trades with gcSeries and writes 5-minute GC BASE rows. It then replays every other
 * root's journal through a fresh FlowCore via replay, keeping events whose type is in TYPES and
 * whose side is non-zero. Each kept event becomes one line from row, which finds GC trades with
 * the binary search in at.
 */
package com.fenrerel.flowbook.tools;

import com.fenrerel.flowbook.core.Ev;
import com.fenrerel.flowbook.core.FlowCore;
import com.fenrerel.flowbook.core.Instruments;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * CrossAsset.java -- cross-asset flow dataset.
 *
 * GC is the reference instrument: every flow event of a non-GC root is
 * written with GC's forward (and trailing 1m) return measured from the
 * event's known-at time, so the direction of the event can be regressed
 * against GC's return.
 *
 * One JSON line per (day, root, event): a GC base row every 5 min (flow-free
 * GC return -- the null) plus one row per STOP_RUN / STOP_VOL / DB2 /
 * BOOK_IMB / SWEEP event with a non-zero side.
 *
 * Usage: java CrossAsset <out.jsonl.gz> <data-dir>...
 */
public final class CrossAsset {

    /**
     * One minute in nanoseconds, the unit of every timestamp compared here.
     */
    static final long MIN = 60_000_000_000L;
    /**
     * Forward horizons for r1m..r30m in ascending order; row stops at the first horizon past the
     * last GC trade, so it relies on this order.
     */
    static final long[] H = {MIN, 5 * MIN, 15 * MIN, 30 * MIN};

    /**
     * args[0] is the output path. Each later argument is either a directory, scanned for .tsv and
     * .tsv.gz journals, or a single journal file.
     */
    public static void main(String[] args) throws IOException {
        List<Path> files = new ArrayList<>();
        for (int a = 1; a < args.length; a++) {
            Path dir = Paths.get(args[a]);
            if (Files.isDirectory(dir))
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.{tsv,tsv.gz}"))
                { for (Path p : ds) { files.add(p); } }
            else files.add(dir);
        }
        files = Backtest.chronological(files);

        // Pass 1: catalog days and the roots present on each day.
        java.util.Map<String, java.util.Map<String, Path>> days = new java.util.TreeMap<>();
        for (Path p : files) {
            Backtest.Header h = Backtest.header(p);
            String alias = h != null ? h.alias() : p.getFileName().toString();
            String day = Backtest.dayOf(p).substring(0, 8);
            // The day key is the first 8 characters of dayOf. If two files give the same day and
            // root, the later one in the list replaces the earlier in the map.
            days.computeIfAbsent(day, k -> new java.util.TreeMap<>())
                    .put(Instruments.root(alias), p);
        }

        long total = 0;
        try (java.io.BufferedWriter out = new java.io.BufferedWriter(new java.io.OutputStreamWriter(
                new java.util.zip.GZIPOutputStream(Files.newOutputStream(Paths.get(args[0])), 65536),
                StandardCharsets.UTF_8), 65536)) {
            for (java.util.Map.Entry<String, java.util.Map<String, Path>> day : days.entrySet()) {
                Path gcFile = day.getValue().get("GC");
                // A day with no GC journal produces no rows, since every row's returns come from
                // GC trades.
                if (gcFile == null) { System.out.println(day.getKey() + ": no GC journal, skipped"); continue; }
                long[][] gc = gcSeries(gcFile);
                long[] gT = gc[0], gPx = gc[1];
                // Days with fewer than 1,000 GC trades are skipped without a message.
                if (gT.length < 1_000) continue;
                // Floors the first GC trade time to a 5-minute boundary: a first trade at 09:32:10
                // gives day0 09:30:00, so the first BASE row is at 09:35:00.
                long day0 = gT[0] - Math.floorMod(gT[0], 5 * MIN);
                int rows = 0;

                // base row every 5 min: the flow-free null e[t] = p[t+H]-p[t]
                for (long b = day0 + 5 * MIN; b + H[3] < gT[gT.length - 1]; b += 5 * MIN) {
                    // The loop keeps b plus 30 minutes before the last GC trade. A horizon can
                    // still be missing when the first trade at or after b comes later than b. Side
                    // +1 leaves GC's return unsigned.
                    out.write(row(day.getKey(), "GC", "BASE", +1, b, gT, gPx, ""));
                    rows++;
                }

                for (java.util.Map.Entry<String, Path> rp : day.getValue().entrySet()) {
                    if (rp.getKey().equals("GC")) continue;
                    List<Ev> evs = new ArrayList<>();
                    // Events are buffered per root and written only after that root's replay has
                    // finished.
                    replay(rp.getValue(), e -> {
                        if (e.side() == 0 || !TYPES.contains(e.type())) return;
                        evs.add(e);
                    });
                    for (Ev e : evs) {
                        String extra = "";
                        // The extra field depends on the type: lots for SWEEP and STOP_RUN, delta
                        // for DB2, value for STOP_VOL, nothing for BOOK_IMB. The field value is
                        // inserted as its string form.
                        if (e.type().equals("SWEEP") || e.type().equals("STOP_RUN"))
                            extra = ",\"lots\":" + e.fields().get("lots");
                        else if (e.type().equals("DB2"))
                            extra = ",\"delta\":" + e.fields().get("delta");
                        else if (e.type().equals("STOP_VOL"))
                            extra = ",\"value\":" + e.fields().get("value");
                        String line = row(day.getKey(), rp.getKey(), e.type(), e.side(),
                                e.knownAtNs(), gT, gPx, extra);
                        // row returns null when the event's known-at time is after the last GC
                        // trade; such events are dropped.
                        if (line != null) { out.write(line); rows++; }
                    }
                }
                total += rows;
                System.out.printf(java.util.Locale.ROOT, "%s: %d rows (%s)%n", day.getKey(), rows,
                        day.getValue().keySet());
            }
        }
        System.out.println("total " + total);
    }

    /**
     * Keeps the timestamp (column 2) and price (column 3) of each "T" line with a positive
     * timestamp. Both arrays start at 65,536 entries, double when full, and are trimmed to the
     * count read.
     */
    static long[][] gcSeries(Path p) throws IOException {
        long[] ts = new long[1 << 16], px = new long[1 << 16]; int w = 0;
        try (java.io.BufferedReader in = Backtest.open(p)) {
            String line;
            while ((line = Backtest.readLine(in)) != null) {
                if (!line.startsWith("T\t")) continue;
                String[] f = line.split("\t", -1);
                long t = Long.parseLong(f[1]);
                if (t <= 0) continue;
                if (w == ts.length) { ts = Arrays.copyOf(ts, w * 2); px = Arrays.copyOf(px, w * 2); }
                ts[w] = t; px[w++] = Long.parseLong(f[2]);
            }
        }
        return new long[][] {Arrays.copyOf(ts, w), Arrays.copyOf(px, w)};
    }

    static final Set<String> TYPES = Set.of("STOP_RUN", "STOP_VOL", "DB2", "BOOK_IMB", "SWEEP");

    /**
     * Uses a default Config and PRESET instrument scaling. core.end() runs after the replay while
     * the same sink is still attached.
     */
    static void replay(Path p, Consumer<Ev> sink) throws IOException {
        Backtest.Header h = Backtest.header(p);
        String alias = h != null ? h.alias() : p.getFileName().toString();
        FlowCore core = new FlowCore(new FlowCore.Config(), sink, x -> {});
        core.setInstrument(alias, Instruments.Mode.PRESET, null);
        Backtest.replay(p, core);
        core.end();
    }

    /** Index of the first timestamp at or after q (T.length if none). */
    static int at(long[] T, long q) { int i = Arrays.binarySearch(T, q);
        // T must be ascending. binarySearch can land on any of several equal entries, so a hit
        // walks back to the first: for T={10,20,20,30}, q=20 gives 1, q=25 gives 3, q=40 gives 4.
        if (i < 0) i = -i - 1; else { while (i > 0 && T[i - 1] == q) i--; } return i; }

    static String row(String day, String root, String type, int side, long t,
                      long[] T, long[] px, String extra) {
        // i0 is the entry trade, the first GC trade at or after t; g0 is its price.
        int i0 = at(T, t);
        if (i0 >= T.length) return null;
        long g0 = px[i0];
        int i1 = at(T, t - MIN);
        // prev1m is the signed move to g0 from the last GC trade before t minus one minute, or
        // from the first trade when i1 is 0. It is 0 when no trade falls in that minute, that is
        // when i1 equals i0.
        long trail = i1 < T.length && i1 < i0 ? side * (g0 - px[Math.max(0, i1 - 1)]) : 0;
        StringBuilder sb = new StringBuilder(String.format(java.util.Locale.ROOT,
                "{\"day\":\"%s\",\"root\":\"%s\",\"type\":\"%s\",\"side\":%d,\"t\":%d," +
                "\"gc\":%d,\"prev1m\":%d", day, root, type, side, t, g0, trail));
        String[] hn = {"r1m", "r5m", "r15m", "r30m"};
        for (int k = 0; k < H.length; k++) {
            // Horizons count from the entry trade's time T[i0], not from t. Multiplying by side
            // makes a move in the event's direction positive: side -1, g0 2000 and 1995 five
            // minutes later give r5m 5.
            int i2 = at(T, T[i0] + H[k]);
            if (i2 >= T.length) break;          // horizon past the recorded day
            sb.append(",\"").append(hn[k]).append("\":").append(side * (px[i2] - g0));
        }
        return sb.append(extra).append("}\n").toString();
    }

}
