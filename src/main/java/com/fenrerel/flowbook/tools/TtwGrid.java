/*
 * Replays raw order and trade logs through FlowCore, one file at a time, and writes one gzipped
 * JSON line per signal with forward price outcomes. The signals are tracked FlowCore events,
 * triggers from its own trade-stream detectors, and 5-minute BASE samples. Every signal becomes a
 * Track in pending, and a later trade at or after its known time moves it to open with that
 * trade's price as entry. Each later trade fills horizon returns and first-touch excursion times
 * until every horizon is reached, and then the record is written. Only the prior-day map outlives
 * a file, so the input order decides which profile seeds each day.
 */
package com.fenrerel.flowbook.tools;

import com.fenrerel.flowbook.core.FlowCore;
import com.fenrerel.flowbook.core.Instruments;
import com.fenrerel.flowbook.core.book.L3Book;
import com.fenrerel.flowbook.core.profile.Profile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

/**
 * Detector grid + results. Records tracked FlowCore events and its own
 * trade-stream detectors (vspike, abs, mvi, nsv, obi) plus {@code BASE}
 * 5-min sample records; each record carries first-touch up/dn excursion
 * times and multi-horizon returns.
 *
 * Stream: {@code TtwGrid <out.jsonl.gz> <raws…>}
 *
 * <p>Detectors (streaming):
 * <ul>
 *   <li>vspike — traded volume in a sliding window reaching a level
 *   <li>abs — repeated same-side trades at one price that did not move past it
 *   <li>mvi — decaying signed volume, half-life {20s, 60s}, crossing levels;
 *       re-armed on sign change
 *   <li>nsv — decaying buy/sell volume crossing levels; re-armed below 90%
 *   <li>obi — imbalance sampled 1×/s at ±{0.2..0.6}, dom ±10/±40
 * </ul>
 */
public final class TtwGrid {

    /**
     * Excursion levels, horizons and horizon names come from EventGrid. Horizons are compared
     * against nanosecond timestamp differences.
     */
    static final int[] LEVELS = EventGrid.LEVELS;
    static final long[] H = EventGrid.H;
    static final String[] HN = EventGrid.HN;
    /**
     * Traded-lot thresholds for vspike, each with its own Spike state, so one burst can fire
     * several levels.
     */
    static final long[] VS_LEVELS = {60, 100, 150, 200, 300, 400, 600, 800};
    static final long[] MVI_LEVELS = {50, 75, 100, 150, 200, 300, 400, 500, 700, 1000, 1500};
    /**
     * Two half-lives in seconds, giving two independent MVI accumulators, each with its own armed
     * flags and sign.
     */
    static final double[] MVI_HALF = {20, 60};
    static final long[] NSV_LEVELS = {20, 30, 50, 75, 100, 150, 200, 300};
    static final double NSV_HALF = 10;
    /**
     * Absolute imbalance levels, checked for each depth in OBI_DOM (price ticks either side of the
     * trade).
     */
    static final double[] OBI_LEVELS = {0.2, 0.3, 0.4, 0.5, 0.6};
    static final int[] OBI_DOM = {10, 40};

    /**
     * One pending or open signal: the JSON body without outcomes, side (+1/-1) used to sign price
     * moves, and the time from which it may enter.
     */
    private static final class Track {
        final String json;
        final int side;
        final long known;
        /**
         * Entry price and time, set when the track moves from pending to open.
         */
        int entry; long entryT;
        /**
         * Seconds from entry to the first favourable (up) or adverse (dn) move of at least each
         * LEVELS value; -1 means not reached yet.
         */
        final int[] up = new int[LEVELS.length], dn = new int[LEVELS.length];
        final long[] ret = new long[H.length];
        /**
         * Count of horizons already filled in ret; it is also the write order, since horizons fill
         * from index 0 upward.
         */
        int h;
        Track(String json, int side, long known) {
            this.json = json; this.side = side; this.known = known;
            Arrays.fill(up, -1); Arrays.fill(dn, -1);
        }
    }

    /** Volume trigger; only trades after the last firing count toward the next one. */
    private static final class Spike {
        final long trigger;
        /**
         * MIN_VALUE lets every window entry count before the first firing.
         */
        long since = Long.MIN_VALUE;
        Spike(long trigger) { this.trigger = trigger; }
    }
    /** Decaying impulse accumulator. */
    private static final class Decay {
        /**
         * t is the time of the last update; 0 means unset, so the first call applies no decay.
         */
        final double halfNs; double v; long t;
        Decay(double halfSec) { this.halfNs = halfSec * 1e9; }
        /**
         * Decays v by half per half-life since t and moves t to now. For example, v=100 with a 20s
         * half-life reads 50 after 20s. If now is not after t, no decay is applied, but t still
         * becomes now.
         */
        double at(long now) {
            if (t != 0 && now > t) v *= Math.pow(0.5, (now - t) / halfNs);
            t = now; return v;
        }
        /**
         * Decays to now first, so x is added at full weight.
         */
        void add(long now, double x) { at(now); v += x; }
    }

    /**
     * Arguments are the output path followed by raw files. System properties ak.loose, ak.spikeSec
     * and ak.absSec tune the instrument scale, the spike window and the absorption period.
     */
    public static void main(String[] args) throws IOException {
        double loose = Double.parseDouble(System.getProperty("ak.loose", "0.5"));
        // Seconds are converted to nanoseconds to match the trade timestamps; for example, 1.5
        // becomes 1_500_000_000.
        final long SPIKE_NS = (long) (Double.parseDouble(System.getProperty("ak.spikeSec", "1")) * 1e9);
        final long ABS_NS = (long) (Double.parseDouble(System.getProperty("ak.absSec", "1")) * 1e9);
        ArrayList<Path> raws = new ArrayList<>();
        for (int i = 1; i < args.length; i++) raws.add(Paths.get(args[i]));
        // Files are replayed in chronological order so that each day can read the profile saved by
        // its previous day for the same root.
        raws = Backtest.chronological(raws);
        long total = 0;
        try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
                new GZIPOutputStream(Files.newOutputStream(Paths.get(args[0])), 1 << 16),
                StandardCharsets.UTF_8), 1 << 16)) {
            // Keyed by instrument root; each file overwrites its root's entry when its day profile
            // has a 70% value area.
            HashMap<String, FlowCore.PriorDay> prior = new HashMap<>();
            for (Path raw : raws) {
                String day = Backtest.dayOf(raw).substring(0, 8);
                Backtest.Header h = Backtest.header(raw);
                String alias = h != null ? h.alias() : raw.getFileName().toString();
                String root = Instruments.root(alias);
                // Ends with a comma and replaces a record's opening brace, so day and root become
                // its first fields.
                String prefix = "{\"day\":\"" + day + "\",\"root\":\"" + root + "\",";
                // pending holds signals not yet known; open holds entered signals awaiting
                // horizons. Both are reset per file.
                ArrayList<Track> open = new ArrayList<>();
                ArrayList<Track> pending = new ArrayList<>();

                FlowCore core = new FlowCore(new FlowCore.Config(), ev -> {
                    if (ev.side() == 0) return;
                    String t = ev.type();
                    // && binds tighter than ||, so the life check applies to ICE alone: ICE is
                    // tracked only when its life is FINAL or CANCELED.
                    boolean track = t.equals("STOP_RUN") || t.equals("BLOCK")
                        || t.equals("SWEEP") || t.equals("ABS")
                        || t.equals("BIG_ADD") || t.equals("DB2") || t.equals("IMB2")
                        || t.equals("ICE") && ("FINAL".equals(ev.fields().get("life"))
                            || "CANCELED".equals(ev.fields().get("life")));
                    if (!track) return;
                    // entry is taken once the event is known
                    pending.add(new Track(OfflineReplay.evJson(ev).replaceFirst("\\{", prefix),
                        ev.side(), ev.knownAtNs()));
                }, sum -> {});
                FlowCore.PriorDay pd = prior.get(root);
                if (pd != null) core.setPriorDay(pd);
                // The loose factor fills the first three scale values.
                core.setInstrument(alias, Instruments.Mode.MANUAL, new Instruments.Scale(loose, loose, loose, 1, "loose"));
                L3Book book = core.book;
                // Trades within SPIKE_NS of the newest trade, each stored as {t, price, qty, buy
                // flag}.
                ArrayDeque<long[]> window = new ArrayDeque<>(); // t,price,qty,buy
                Spike[] spikes = new Spike[VS_LEVELS.length];
                for (int i = 0; i < spikes.length; i++) spikes[i] = new Spike(VS_LEVELS[i]);
                Decay[] mviD = new Decay[MVI_HALF.length];
                for (int i = 0; i < mviD.length; i++) mviD[i] = new Decay(MVI_HALF[i]);
                // A level fires once, then stays disarmed until the accumulator's sign flips.
                boolean[][] mviArmed = new boolean[mviD.length][MVI_LEVELS.length];
                for (var a : mviArmed) Arrays.fill(a, true);
                int[] mviSign = new int[mviD.length];
                // Buy and sell volume are kept as separate non-negative magnitudes, each with its
                // own armed flags per level.
                Decay nsvBuy = new Decay(NSV_HALF), nsvSell = new Decay(NSV_HALF); // magnitudes
                boolean[][] nsvArmed = new boolean[2][NSV_LEVELS.length];
                for (var a : nsvArmed) Arrays.fill(a, true);
                boolean[][] obiArmed = new boolean[OBI_DOM.length][OBI_LEVELS.length];
                for (var a : obiArmed) Arrays.fill(a, true);
                int[] obiSign = new int[OBI_DOM.length];
                // Next time an OBI sample may be taken; it starts at 0, so the first trade with
                // positive time samples.
                long[] nextSample = {0};
                // current same-side trade run, decides which volume feeds NSV
                boolean[] runActive = {false}, runBuy = {false};
                String[] runId = {null};
                long[] lastTs = {0};
                // Open absorption period as {active, aggressor buy flag, price, summed volume,
                // start time}.
                long[] absPeriod = new long[]{0, 0, 0, 0, 0}; // active,buy,price,vol,lastT
                long n = 0;
                // -1 means the first 5-minute boundary has not been set; the first qualifying
                // trade sets it.
                long nextBase = -1;
                try (BufferedReader rd = Backtest.open(raw)) {
                    String line;
                    while ((line = Backtest.readLine(rd)) != null) {
                        // Limit -1 keeps trailing empty fields, so f[5] and f[6] exist even when
                        // blank.
                        String[] f = line.split("\t", -1);
                        long ts = Long.parseLong(f[1]);
                        // The clock is advanced for every record type before it is applied.
                        core.time(ts);
                        switch (f[0]) {
                            case "S" -> core.send(f[2], f[3].equals("1"), Integer.parseInt(f[4]), Integer.parseInt(f[5]));
                            case "C" -> core.cancel(f[2]);
                            case "R" -> core.replace(f[2], Integer.parseInt(f[3]), Integer.parseInt(f[4]));
                            case "Q" -> core.setQuality("READY".equals(f[2]));
                            case "T" -> {
                                int price = Integer.parseInt(f[2]), vol = Integer.parseInt(f[3]);
                                boolean buy = f[4].equals("1");
                                String aggressorId = f[5].isEmpty() ? null : f[5];
                                // A trade with no aggressor id counts as take.
                                boolean take = aggressorId == null;
                                // A side change, a gap over 5 ms or a timestamp going backwards
                                // ends the current run.
                                if (runActive[0] && (buy != runBuy[0]
                                        || ts - lastTs[0] > 5_000_000L || ts < lastTs[0])) {
                                    runActive[0] = false;   // run broken
                                }
                                boolean nsvAdd = false;
                                // Only a trade with an aggressor id can start a run, and the
                                // starting trade itself never feeds NSV.
                                if (!runActive[0]) { if (!take) { runActive[0] = true; runBuy[0] = buy; runId[0] = aggressorId; lastTs[0] = ts; } }
                                else { lastTs[0] = ts; if (take || !aggressorId.equals(runId[0]) && !book.wasResting(aggressorId)) nsvAdd = true; }
                                // The trade goes to FlowCore before the detectors run, so the OBI
                                // sample reads the book after this trade.
                                core.trade(price, vol, buy, aggressorId, f[6].isEmpty() ? null : f[6]);
                                // detectors only on positive time and volume
                                if (ts <= 0 || vol <= 0) break;
                                long sv = buy ? 1 : -1;
                                window.addLast(new long[]{ts, price, vol, buy ? 1 : 0});
                                while (!window.isEmpty() && ts - window.peekFirst()[0] > SPIKE_NS) window.pollFirst();
                                for (var s : spikes) {
                                    long bv = 0, av = 0; int hi = Integer.MIN_VALUE, lo = Integer.MAX_VALUE;
                                    for (var e : window) {
                                        // Only trades strictly after this level's last firing
                                        // count, including the firing trade's own timestamp being
                                        // excluded.
                                        if (e[0] <= s.since) continue;
                                        if (e[3] == 1) bv += e[2]; else av += e[2];
                                        hi = Math.max(hi, (int) e[1]); lo = Math.min(lo, (int) e[1]);
                                    }
                                    if (bv + av >= s.trigger) {
                                        // Inclusive span of traded prices, e.g. hi 105 and lo 101
                                        // give 5.
                                        int bins = hi - lo + 1;
                                        int side = bv >= av ? 1 : -1;
                                        // Larger side over smaller side, with a divisor of at
                                        // least 1 and a cap of 99: bv=90, av=30 gives 3.00;
                                        // bv=120, av=0 gives 99.
                                        double ratio = Math.min(99, (double) Math.max(bv, av) / Math.max(1, Math.min(bv, av)));
                                        pending.add(new Track(String.format(Locale.ROOT,
                                            "%s\"type\":\"TTW_VSPIKE\",\"side\":%d,\"price\":%d,\"t\":%d,\"known\":%d,"
                                          + "\"trig\":%d,\"lots\":%d,\"range\":%d,\"ratio\":%.2f}",
                                            prefix, side, price, ts, ts, s.trigger, bv + av, bins, ratio), side, ts));
                                        // Resets the count, so the next firing of this level needs
                                        // fresh trades after ts.
                                        s.since = ts;
                                    }
                                }
                                // ABS — own period detection on the trade stream
                                if (absPeriod[0] == 1 && (absPeriod[1] == 1) == buy
                                        && price == absPeriod[2] && ts - absPeriod[4] <= ABS_NS) {
                                    // The period continues only for same side, same price and ts
                                    // within ABS_NS of the period's start, since index 4 is
                                    // written only when a period begins.
                                    absPeriod[3] += vol;
                                } else {
                                    if (absPeriod[0] == 1) {
                                        // period closed: emit unless price moved past the absorbed level
                                        boolean moved = absPeriod[1] == 1 ? price > absPeriod[2] : price < absPeriod[2];
                                        // The closing trade decides: a buy period at 100 followed
                                        // by a sell at 100 emits; a buy at 101 counts as moved. At
                                        // least 20 lots are needed.
                                        if (!moved && absPeriod[3] >= 20) {
                                            // Side is opposite to the aggressors, the side that
                                            // absorbed them. The record is stamped with the
                                            // closing trade's time.
                                            int bs = absPeriod[1] == 1 ? -1 : 1;
                                            pending.add(new Track(String.format(Locale.ROOT,
                                                "%s\"type\":\"TTW_ABS\",\"side\":%d,\"price\":%d,\"t\":%d,\"known\":%d,\"lots\":%d}",
                                                prefix, bs, absPeriod[2], ts, ts, absPeriod[3]), bs, ts));
                                        }
                                    }
                                    // Every trade that does not extend a period opens a new one.
                                    absPeriod[0] = 1; absPeriod[1] = buy ? 1 : 0; absPeriod[2] = price;
                                    absPeriod[3] = vol; absPeriod[4] = ts;
                                }
                                // MVI
                                for (int i = 0; i < mviD.length; i++) {
                                    // Buys add and sells subtract, giving signed decayed volume.
                                    mviD[i].add(ts, sv * vol);
                                    double v = mviD[i].v;
                                    int sgn = v > 0 ? 1 : v < 0 ? -1 : 0;
                                    // A new nonzero sign re-arms every level; a zero value keeps
                                    // the previous sign and flags.
                                    if (sgn != 0 && sgn != mviSign[i]) { Arrays.fill(mviArmed[i], true); mviSign[i] = sgn; }
                                    for (int j = 0; j < MVI_LEVELS.length; j++)
                                        if (mviArmed[i][j] && Math.abs(v) >= MVI_LEVELS[j]) {
                                            // The level fires once, with side equal to the current
                                            // sign.
                                            mviArmed[i][j] = false;
                                            pending.add(new Track(String.format(Locale.ROOT,
                                                "%s\"type\":\"TTW_MVI\",\"side\":%d,\"price\":%d,\"t\":%d,\"known\":%d,"
                                              + "\"half\":%.0f,\"level\":%d}",
                                                prefix, sgn, price, ts, ts, MVI_HALF[i], MVI_LEVELS[j]), sgn, ts));
                                        }
                                }
                                // NSV — decaying buy/sell volume crossing levels, re-armed below 90%
                                if (nsvAdd) (buy ? nsvBuy : nsvSell).add(ts, vol);
                                // Both sides are decayed to ts on every trade, even when no volume
                                // was added, so falling values can re-arm.
                                for (int b = 0; b < 2; b++) {
                                    double nv = (b == 0 ? nsvBuy : nsvSell).at(ts);
                                    // Hysteresis: level 50 fires at 50 or above and re-arms only
                                    // after dropping below 45.
                                    for (int j = 0; j < NSV_LEVELS.length; j++)
                                        if (nsvArmed[b][j] && nv >= NSV_LEVELS[j]) {
                                            nsvArmed[b][j] = false;
                                            int sgn = b == 0 ? 1 : -1;
                                            pending.add(new Track(String.format(Locale.ROOT,
                                                "%s\"type\":\"TTW_NSV\",\"side\":%d,\"price\":%d,\"t\":%d,\"known\":%d,\"level\":%d}",
                                                prefix, sgn, price, ts, ts, NSV_LEVELS[j]), sgn, ts));
                                        } else if (!nsvArmed[b][j] && nv < NSV_LEVELS[j] * 0.9) nsvArmed[b][j] = true;
                                }
                                // OBI — sampled 1×/s
                                if (ts >= nextSample[0]) {
                                    // Sampling is driven by trades, so after a quiet spell the
                                    // next trade samples at once and the next sample is 1s after
                                    // it.
                                    nextSample[0] = ts + 1_000_000_000L;
                                    for (int dd = 0; dd < OBI_DOM.length; dd++) {
                                        long bq = 0, aq = 0;
                                        // Sums bid quantity from the trade price down to
                                        // price-dom; the loop stops at the first bid below that
                                        // bound.
                                        for (var lv : book.side(true).values()) {
                                            if (lv.price < price - OBI_DOM[dd]) break;
                                            if (lv.price <= price) bq += lv.total;
                                        }
                                        // Sums ask quantity from the trade price up to price+dom;
                                        // levels at exactly the trade price count on both sides.
                                        for (var lv : book.side(false).values()) {
                                            if (lv.price > price + OBI_DOM[dd]) break;
                                            if (lv.price >= price) aq += lv.total;
                                        }
                                        // An empty book in range gives no sample and leaves sign
                                        // and flags unchanged.
                                        if (bq + aq == 0) continue;
                                        // Imbalance lies in [-1, 1]; for example bid 300 and ask
                                        // 100 give 0.5, which fires levels 0.2 through 0.5 on the
                                        // buy side.
                                        double imb = (double) (bq - aq) / (bq + aq);
                                        int sgn = imb > 0 ? 1 : imb < 0 ? -1 : 0;
                                        if (sgn != 0 && sgn != obiSign[dd]) { Arrays.fill(obiArmed[dd], true); obiSign[dd] = sgn; }
                                        for (int j = 0; j < OBI_LEVELS.length; j++)
                                            if (obiArmed[dd][j] && Math.abs(imb) >= OBI_LEVELS[j]) {
                                                obiArmed[dd][j] = false;
                                                pending.add(new Track(String.format(Locale.ROOT,
                                                    "%s\"type\":\"TTW_OBI\",\"side\":%d,\"price\":%d,\"t\":%d,\"known\":%d,"
                                                  + "\"dom\":%d,\"level\":%.2f}",
                                                    prefix, sgn, price, ts, ts, OBI_DOM[dd], OBI_LEVELS[j]), sgn, ts));
                                            }
                                    }
                                }
                                // 5-min BASE samples
                                if (nextBase < 0) nextBase = ts - Math.floorMod(ts, 300_000_000_000L) + 300_000_000_000L;
                                // One BASE per crossing. The next boundary is set from ts, so a
                                // gap over several boundaries yields a single sample: a trade at
                                // 12 min after a 10 min boundary sets the next one to 15 min.
                                if (ts >= nextBase) {
                                    pending.add(new Track(prefix + "\"type\":\"BASE\",\"side\":1}", 1, ts));
                                    nextBase = ts - Math.floorMod(ts, 300_000_000_000L) + 300_000_000_000L;
                                }
                                // publish due-known pending into excursion-tracked
                                Iterator<Track> pit = pending.iterator();
                                while (pit.hasNext()) { var p = pit.next();
                                    // Detector tracks have known equal to ts, so they enter on
                                    // their own trigger trade; FlowCore events enter on the first
                                    // trade at or after knownAtNs.
                                    if (ts >= p.known) { p.entry = price; p.entryT = ts; open.add(p); pit.remove(); } }
                                // path measurement, first-touch dedupe
                                var it = open.iterator();
                                while (it.hasNext()) {
                                    Track tr = it.next();
                                    if (ts == tr.entryT) continue;    // never on the entry print
                                    // One late trade can fill several horizons, all with the same
                                    // price.
                                    while (tr.h < H.length && ts - tr.entryT >= H[tr.h]) {
                                        tr.ret[tr.h] = tr.side * (long) (price - tr.entry); tr.h++; }
                                    // A finished record is written and removed without updating
                                    // excursions for this trade.
                                    if (tr.h == H.length) { write(out, tr); n++; it.remove(); continue; }
                                    long excur = tr.side * (long) (price - tr.entry);
                                    // Elapsed time is truncated to whole seconds, so a touch 1.9s
                                    // after entry records 1.
                                    int el = (int) ((ts - tr.entryT) / 1_000_000_000L);
                                    for (int i = 0; i < LEVELS.length; i++) {
                                        // Only the first touch is kept per level; later touches
                                        // leave the value unchanged.
                                        if (tr.up[i] < 0 && excur >= LEVELS[i]) tr.up[i] = el;
                                        if (tr.dn[i] < 0 && -excur >= LEVELS[i]) tr.dn[i] = el;
                                    }
                                }
                            }
                        }
                    }
                }
                core.end();
                // flush still-open tracks as partial records
                for (Track tr : open) { write(out, tr); n++; }
                total += n;
                // The prior day is stored only when the core saw a value and the 70% value area
                // exists.
                if (core.lastValue() != null) {
                    Profile.Value v70 = core.day.value(0.70);
                    if (v70 != null) {
                        prior.put(root, new FlowCore.PriorDay(core.day.high(), core.day.low(),
                            core.lastPrice(), v70.poc(), v70.vah(), v70.val(), v70.vwap()));
                    }
                }
                // Reports the number of records written for this file.
                System.out.printf(Locale.ROOT, "%s %s: %d events%n", day, root, n);
            }
        }
        System.out.println("total " + total);
    }

    /**
     * Adds outcome fields to the stored JSON and writes one line.
     */
    private static void write(Writer out, Track tr) {
        // Drops the last character, the closing brace, so fields can be appended.
        StringBuilder sb = new StringBuilder(tr.json.substring(0, tr.json.length() - 1));
        // Arrays are written without spaces, e.g. [-1,3,12].
        sb.append(",\"up\":").append(Arrays.toString(tr.up).replace(" ", ""))
          .append(",\"dn\":").append(Arrays.toString(tr.dn).replace(" ", ""));
        // One "r" field per filled horizon, named r plus the horizon name; partial records carry
        // fewer.
        for (int i = 0; i < tr.h; i++)
            sb.append(",\"r").append(HN[i]).append("\":").append(tr.ret[i]);
        sb.append("}\n");
        // Rethrown unchecked; the exception leaves main, and try-with-resources closes the output.
        try { out.write(sb.toString()); } catch (IOException e) { throw new UncheckedIOException(e); }
    }
}
