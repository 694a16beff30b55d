/*
 * Replays each journal through FlowCore and records, for every flow event plus a BASE mark every 5
 * minutes, the signed return and the running best and worst P&L from an entry trade. These are
 * taken at four horizons counted from the event's known-at time. main carries a PriorDay per root
 * between files. The sink adds Track objects to open; each trade moves tracks whose known-at has
 * passed into done, updates their extremes and snapshots them as horizons pass. write emits a
 * track once all four horizons are filled.
 */
package com.fenrerel.flowbook.tools;

import com.fenrerel.flowbook.core.FlowCore;
import com.fenrerel.flowbook.core.Instruments;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * EventStudy.java — dissects WHICH flow events endure.
 *
 * For every non-scaffold event it records, at fixed horizons past the
 * event's known-at, the return from entry (r) and the favorable (MFE, f)
 * and adverse (MAE, a) excursion made before each horizon. Entry is the
 * first trade at-or-after the known-at time.
 *
 * Output: gzipped JSONL, one event per line; horizons are suffixed by the
 * horizon's own label (r1m, r5m, ...) so the file is self-describing.
 *
 * Usage: java EventStudy <out.jsonl.gz> <dir>...
 *   ak.loose (default 0.5)
 */
public final class EventStudy {

    /**
     * Horizons in nanoseconds from known-at, ascending, as the loop that fills them requires.
     */
    static final long[] H =
            {60_000_000_000L, 5 * 60_000_000_000L, 15 * 60_000_000_000L, 30 * 60_000_000_000L};
    static final String[] HN = {"1m", "5m", "15m", "30m"};

    /**
     * mfe and mae start at 0, so a recorded f is never below 0 and a is never above 0; h counts
     * the horizons filled.
     */
    private static final class Track {
        final String json; final int side; final long known;
        int entry; boolean entered; long mfe, mae; int h;
        final long[] ret = new long[H.length], fav = new long[H.length], adv = new long[H.length];
        Track(String json, int side, long known) { this.json = json; this.side = side; this.known = known; }
    }

    public static void main(String[] args) throws IOException {
        double loose = Double.parseDouble(System.getProperty("ak.loose", "0.5"));
        List<Path> files = new ArrayList<>();
        // Each argument is taken as a journal file; directories are not expanded.
        for (int a = 1; a < args.length; a++) files.add(Paths.get(args[a]));
        files = Backtest.chronological(files);

        long total = 0;
        try (java.io.BufferedWriter out = new java.io.BufferedWriter(new java.io.OutputStreamWriter(
                new java.util.zip.GZIPOutputStream(Files.newOutputStream(Paths.get(args[0])), 65536),
                StandardCharsets.UTF_8), 65536)) {
            // Root to PriorDay from that root's previous file, passed to the next core for the
            // same root.
            HashMap<String, FlowCore.PriorDay> prior = new HashMap<>();
            for (Path p : files) {
                String day = Backtest.dayOf(p).substring(0, 8);
                Backtest.Header h = Backtest.header(p);
                String alias = h != null ? h.alias() : p.getFileName().toString();
                String root = Instruments.root(alias);
                List<Track> done = new ArrayList<>(), open = new ArrayList<>();
                // Uses a default Config with no overrides. Zero-side and SETUP, ENTRY and OUTCOME
                // events are skipped; every other type, ICE at any life stage included, becomes a
                // track.
                FlowCore core = new FlowCore(new FlowCore.Config(), e -> {
                    if (e.side() == 0 || e.type().equals("SETUP") || e.type().equals("ENTRY")
                            || e.type().equals("OUTCOME")) return;
                    String json = OfflineReplay.evJson(e).replaceFirst("\\{",
                            "{\"day\":\"" + day + "\",\"root\":\"" + root + "\",");
                    open.add(new Track(json, e.side(), e.knownAtNs()));
                }, x -> {});
                if (prior.get(root) != null) core.setPriorDay(prior.get(root));
                core.setInstrument(alias, Instruments.Mode.MANUAL,
                        new Instruments.Scale(loose, loose, loose, 1.0, "loose"));
                // BASE rows every 5 min: the flow-free return for THIS root, so
                // per-event returns can be demeaned by same-instrument baseline.
                long[] baseT = {-1};
                long n = 0, ts;
                try (java.io.BufferedReader in = Backtest.open(p)) {
                String line;
                while ((line = Backtest.readLine(in)) != null) {
                    String[] f = line.split("\t", -1);
                    ts = Long.parseLong(f[1]);
                    // The clock advances before the record is dispatched; record kinds not listed
                    // only move the clock.
                    core.time(ts);
                    switch (f[0]) {
                        case "S" -> core.send(f[2], f[3].equals("1"), Integer.parseInt(f[4]), Integer.parseInt(f[5]));
                        case "R" -> core.replace(f[2], Integer.parseInt(f[3]), Integer.parseInt(f[4]));
                        case "C" -> core.cancel(f[2]);
                        case "Q" -> core.setQuality("READY".equals(f[2]));
                        case "T" -> {
                            int px = Integer.parseInt(f[2]);
                            core.trade(px, Integer.parseInt(f[3]), f[4].equals("1"),
                                    f[5].isEmpty() ? null : f[5], f[6].isEmpty() ? null : f[6]);
                            // Non-positive timestamps reach the core but skip BASE marks and
                            // tracking.
                            if (ts <= 0) break;
                            if (baseT[0] < 0)
                                baseT[0] = ts - Math.floorMod(ts, 5 * 60_000_000_000L) + 5 * 60_000_000_000L;
                            if (ts >= baseT[0]) {
                                open.add(new Track("{\"day\":\"" + day + "\",\"root\":\"" + root
                                        + "\",\"type\":\"BASE\",\"side\":1}", 1, ts));
                                baseT[0] = ts - Math.floorMod(ts, 5 * 60_000_000_000L)
                                        + 5 * 60_000_000_000L;
                            }
                            for (Iterator<Track> it = open.iterator(); it.hasNext();) {
                                Track t = it.next();
                                // Entry is the first trade at or after known-at. That same trade
                                // is then scored below with pnl 0.
                                if (ts >= t.known) { t.entered = true; t.entry = px; done.add(t); it.remove(); }
                            }
                            for (Iterator<Track> it = done.iterator(); it.hasNext();) {
                                Track t = it.next();
                                long pnl = (long) t.side * (px - t.entry);
                                // Extremes update before the horizon check, so the trade that
                                // crosses a horizon counts toward that horizon's f and a.
                                t.mfe = Math.max(t.mfe, pnl); t.mae = Math.min(t.mae, pnl);
                                // Counted from known, not entry: known 10:00:00 with entry at
                                // 10:00:03 fills the 1-minute horizon at the first trade at or
                                // after 10:01:00. After a gap, one trade fills several horizons
                                // with the same values.
                                while (t.h < H.length && ts - t.known >= H[t.h]) {
                                    t.ret[t.h] = pnl; t.fav[t.h] = t.mfe; t.adv[t.h] = t.mae; t.h++;
                                }
                                if (t.h == H.length) { write(out, t); n++; it.remove(); }
                            }
                        }
                        default -> { }
                    }
                }
                }
                core.end();
                // Tracks that reached no horizon, and tracks still in open, are not written.
                for (Track t : done) if (t.h > 0) { write(out, t); n++; } // partially seen
                total += n;
                // prior is replaced only when the core has a last value and a 0.7 value area.
                if (core.lastValue() != null) {
                    var v = core.day.value(0.7);
                    if (v != null) prior.put(root, new FlowCore.PriorDay(core.day.high(), core.day.low(),
                            core.lastPrice(), v.poc(), v.vah(), v.val(), v.vwap()));
                }
                System.out.printf(java.util.Locale.ROOT, "%s %s: %d events written%n", day, root, n);
            }
        }
        System.out.println("total " + total);
    }

    /**
     * Strips json's closing brace and appends r, f and a for each filled horizon, e.g. r1m, f1m,
     * a1m. IOException is rethrown unchecked.
     */
    private static void write(Writer out, Track t) {
        StringBuilder sb = new StringBuilder(t.json.substring(0, t.json.length() - 1));
        for (int i = 0; i < t.h; i++) {
            sb.append(",\"r").append(HN[i]).append("\":").append(t.ret[i])
              .append(",\"f").append(HN[i]).append("\":").append(t.fav[i])
              .append(",\"a").append(HN[i]).append("\":").append(t.adv[i]);
        }
        try { out.write(sb.append("}\n").toString()); } catch (IOException e) { throw new java.io.UncheckedIOException(e); }
    }
}
