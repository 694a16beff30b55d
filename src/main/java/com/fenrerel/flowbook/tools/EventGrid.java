/*
 * Replays each journal through FlowCore and tracks the signed price path from an entry trade for
 * every flow event, plus a BASE mark every 5 minutes. main walks the files in order and carries a
 * PriorDay per root from one file to the next. The core's sink turns qualifying events into Track
 * objects in open. Each trade line moves tracks from open to done and then updates done, and write
 * emits a track once all four horizons are filled. At the end of a file, tracks left in done are
 * written with the horizons reached so far, and tracks never entered are dropped.
 */
package com.fenrerel.flowbook.tools;

import com.fenrerel.flowbook.core.FlowCore;
import com.fenrerel.flowbook.core.Instruments;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * EventGrid.java -- every independent event x a stop-distance grid.
 *
 * One replay per (day, root) records every flow event as a JSONL line with
 * the trailing feature vector (the Ev fields) plus, for each adverse-stop
 * distance D in {4..80}: seconds to the first +D move in the flow direction
 * and to the first -D move against it, and the entry-to-h returns h in
 * {5m,15m,30m,60m}.
 *
 * Usage: java EventGrid <out.jsonl.gz> <dir>...
 */
public final class EventGrid {

    /**
     * Distances in price units, matched by index to Track.up and Track.dn.
     */
    static final int[] LEVELS = {4, 6, 8, 10, 12, 15, 20, 25, 30, 40, 50, 60, 80};
    /**
     * Horizons in nanoseconds from the entry trade, ascending; the loop that fills ret relies on
     * that order.
     */
    static final long[] H = {5 * 60_000_000_000L, 15 * 60_000_000_000L,
                             30 * 60_000_000_000L, 60 * 60_000_000_000L};
    static final String[] HN = {"5m", "15m", "30m", "60m"};

    /**
     * h counts the horizons filled so far. up and dn hold the seconds to the first hit of each
     * level, and stay -1 while it is not hit.
     */
    private static final class Track {
        final String json; final int side; final long known; int entry; long entryT;
        int h; final int[] up = new int[LEVELS.length], dn = new int[LEVELS.length];
        final long[] ret = new long[H.length];
        Track(String json, int side, long known) {
            this.json = json; this.side = side; this.known = known;
            Arrays.fill(up, -1); Arrays.fill(dn, -1);
        }
    }

    public static void main(String[] args) throws IOException {
        // ak.loose supplies the first three arguments of the MANUAL Scale given to every core.
        double loose = Double.parseDouble(System.getProperty("ak.loose", "0.5"));
        List<Path> files = new ArrayList<>();
        // Each argument is used as given as a journal file; directories are not expanded here.
        for (int a = 1; a < args.length; a++) files.add(Paths.get(args[a]));
        files = Backtest.chronological(files);
        long total = 0;
        try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
                new GZIPOutputStream(Files.newOutputStream(Paths.get(args[0])), 65536),
                StandardCharsets.UTF_8), 65536)) {
            // Filled after each file, so the next file of the same root starts with the previous
            // one's high, low, last price and 0.7 value area.
            HashMap<String, FlowCore.PriorDay> prior = new HashMap<>();
            for (Path p : files) {
                String day = Backtest.dayOf(p).substring(0, 8);
                Backtest.Header h = Backtest.header(p);
                String alias = h != null ? h.alias() : p.getFileName().toString();
                String root = Instruments.root(alias);
                List<Track> done = new ArrayList<>(), open = new ArrayList<>();
                // ak.set: config overrides for this replay's engine.
                String set = System.getProperty("ak.set", "");
                // ak.set is read again for every file and applied to a fresh Config before the
                // core is built.
                FlowCore.Config cfg = new FlowCore.Config();
                ConfigOverrides.apply(cfg, set);
                FlowCore core = new FlowCore(cfg, e -> {
                    // Zero-side events and the SETUP, ENTRY and OUTCOME types never become tracks.
                    if (e.side() == 0 || e.type().equals("SETUP") || e.type().equals("ENTRY")
                            || e.type().equals("OUTCOME")) return;
                    // ICE counts only once its life is FINAL or CANCELED.
                    if (e.type().equals("ICE") && !"FINAL".equals(e.fields().get("life"))
                            && !"CANCELED".equals(e.fields().get("life"))) {
                        return;
                    }
                    // Day and root are spliced in after the event JSON's first brace; write later
                    // strips the closing brace to append fields.
                    String json = OfflineReplay.evJson(e).replaceFirst("\\{",
                            "{\"day\":\"" + day + "\",\"root\":\"" + root + "\",");
                    // A track opened here, during core.trade, is entered later in the same T
                    // branch if its known-at is not after that trade's time.
                    open.add(new Track(json, e.side(), e.knownAtNs()));
                }, x -> {});
                if (prior.get(root) != null) {
                    core.setPriorDay(prior.get(root));
                }
                core.setInstrument(alias, Instruments.Mode.MANUAL,
                        new Instruments.Scale(loose, loose, loose, 1.0, "loose"));
                // The overrides are applied a second time after setInstrument, so they are the
                // last values this tool writes into cfg.
                ConfigOverrides.apply(cfg, set);
                // base rows every 5 min: the flow-free return of THIS instrument
                // at the event stream's cadence. Per-event returns minus the
                // same-instrument baseline isolate each event's contribution.
                long baseT = -1;
                long n = 0, ts;
                try (BufferedReader in = Backtest.open(p)) {
                String line;
                while ((line = Backtest.readLine(in)) != null) {
                    String[] f = line.split("\t", -1);
                    ts = Long.parseLong(f[1]);
                    // Every line's second column is parsed as its timestamp and passed to
                    // core.time before dispatch; record kinds not listed only advance the clock.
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
                            // A trade with a non-positive timestamp still reaches the core but is
                            // not used for BASE marks or tracking.
                            if (ts <= 0) break;
                            // The first usable trade sets baseT to the next 5-minute boundary: a
                            // trade at 09:32:10 gives 09:35:00. After a mark, the boundary is
                            // recomputed from ts, so a gap spanning several boundaries yields one
                            // mark.
                            if (baseT < 0) { baseT = ts - Math.floorMod(ts, 5 * 60_000_000_000L)
                                    + 5 * 60_000_000_000L; }
                            if (ts >= baseT) {
                                open.add(new Track("{\"day\":\"" + day + "\"" + ",\"root\":\"" + root
                                        + "\",\"type\":\"BASE\",\"side\":1}", 1, ts));
                                baseT = ts - Math.floorMod(ts, 5 * 60_000_000_000L) + 5 * 60_000_000_000L;
                            }
                            // enter the first trade at-or-after a mark's own time
                            for (Iterator<Track> it = open.iterator(); it.hasNext();) {
                                Track t = it.next();
                                // A BASE track's known time equals ts, so it enters on the trade
                                // that created it.
                                if (ts >= t.known) {
                                    t.entry = px; t.entryT = ts; done.add(t); it.remove();
                                }
                            }
                            for (Iterator<Track> it = done.iterator(); it.hasNext();) {
                                Track t = it.next();
                                // The check compares times, so later trades that share the entry
                                // timestamp are skipped too.
                                if (ts == t.entryT) continue; // entry tick: excursions next tick
                                // After a gap, one trade can fill several horizons. Each takes
                                // side times (px - entry) at the first trade at or after entryT
                                // plus that horizon.
                                while (t.h < H.length && ts - t.entryT >= H[t.h]) {
                                    t.ret[t.h] = (long) t.side * (px - t.entry); t.h++;
                                }
                                // The trade that fills the last horizon writes the track before
                                // the level check, so that trade does not update up or dn.
                                if (t.h == H.length) { write(out, t); n++; it.remove(); continue; }
                                long pnl = (long) t.side * (px - t.entry);
                                // Truncated: a hit 2.9 s after entry records 2.
                                int sec = (int) ((ts - t.entryT) / 1_000_000_000L);
                                for (int d = 0; d < LEVELS.length; d++) {
                                    // Example: side -1, entry 2000, trade at 1992 gives pnl 8,
                                    // setting up for levels 4, 6 and 8; dn fills once the price
                                    // rises 4 above entry.
                                    if (t.up[d] < 0 && pnl >= LEVELS[d]) t.up[d] = sec;
                                    if (t.dn[d] < 0 && -pnl >= LEVELS[d]) t.dn[d] = sec;
                                }
                            }
                        }
                        default -> { }
                    }
                }
                }
                // Anything the core emits from end() lands in open and is never entered or
                // written.
                core.end();
                for (Track t : done) { write(out, t); n++; } // unfinished at day end: horizons reached so far
                total += n;
                // prior is updated only when the core has a last value and a 0.7 value area.
                if (core.lastValue() != null) {
                    var v = core.day.value(0.7);
                    if (v != null) {
                        prior.put(root, new FlowCore.PriorDay(core.day.high(), core.day.low(),
                                core.lastPrice(), v.poc(), v.vah(), v.val(), v.vwap()));
                    }
                }
                System.out.printf(java.util.Locale.ROOT, "%s %s: %d events%n", day, root, n);
            }
        }
        System.out.println("total " + total);
    }

    /**
     * Expects json to end with "}", which it strips. It appends up and dn as JSON arrays without
     * spaces, plus r fields for filled horizons only. IOException is rethrown unchecked.
     */
    private static void write(Writer out, Track t) {
        StringBuilder sb = new StringBuilder(t.json.substring(0, t.json.length() - 1));
        sb.append(",\"up\":").append(Arrays.toString(t.up).replace(" ", ""));
        sb.append(",\"dn\":").append(Arrays.toString(t.dn).replace(" ", ""));
        for (int i = 0; i < t.h; i++) sb.append(",\"r").append(HN[i]).append("\":").append(t.ret[i]);
        try { out.write(sb.append("}\n").toString()); } catch (IOException e) { throw new java.io.UncheckedIOException(e); }
    }

}
