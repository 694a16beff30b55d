/*
 * Accumulates one session's summary from separate feeds and renders it as text lines. trade keeps
 * the high, low and volume, cvd stores the latest cumulative delta as given, cross keeps the
 * latest other-market lines, and event sorts signal events into top-3 lists, buy/sell counters and
 * a 10-minute pull window. lines renders all of this using a caller-supplied tick-to-text
 * function. reset clears everything except the cross lines, which persist across rollovers.
 */
package com.fenrerel.flowbook.bookmap;

import com.fenrerel.flowbook.core.Ev;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.IntFunction;

/**
 * "What happened this session" accumulator producing the <b>AK SESSION</b> summary lines,
 * including the "other markets" line.
 */
final class SessionSummary {

    private static final DateTimeFormatter HM =
            DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneOffset.UTC);

    /** Top 3 of the session. */
    private final List<long[]> stopRuns = new ArrayList<>(); // lots, side(+B), tick, knownAtNs
    /**
     * Same layout as stopRuns, but the first element is the executed lots.
     */
    private final List<long[]> icebergs = new ArrayList<>();
    /**
     * Event type to {buy, sell} counts; the TreeMap makes lines list the types alphabetically, so
     * BOOK_IMB, DB2 and STOP_VOL print as OBI, DELTA and STOPVOL.
     */
    private final Map<String, int[]> counts = new TreeMap<>();
    /** Spoof-like pulls over a trailing 10-minute window: {knownAt, side, lots}. */
    private final ArrayDeque<long[]> spoof = new ArrayDeque<>();
    /**
     * Newest first, capped at four entries by cross.
     */
    private final ArrayDeque<String> cross = new ArrayDeque<>();
    /**
     * These sentinels stay in place until the first trade, which is why lines prints nothing while
     * volume is zero.
     */
    private int high = Integer.MIN_VALUE;
    private int low = Integer.MAX_VALUE;
    private long volume;
    private long cvd;

    /** Session rollover. */
    void reset() {
        stopRuns.clear();
        icebergs.clear();
        counts.clear();
        spoof.clear();
        high = Integer.MIN_VALUE;
        low = Integer.MAX_VALUE;
        cvd = 0;
        volume = 0;
    }

    void trade(int px, int lots) {
        high = Math.max(high, px);
        low = Math.min(low, px);
        volume += lots;
    }

    void cvd(long cvd) {
        this.cvd = cvd;
    }

    void cross(String line) {
        cross.addFirst(line);
        while (cross.size() > 4) {
            cross.removeLast();
        }
    }

    /**
     * Folds one event: stop runs and finished icebergs (at least {@code showIceLots} executed)
     * into the top lists, signal types into buy/sell counts, spoof-like pulls into the 10-minute
     * window.
     */
    void event(Ev e, long showIceLots) {
        switch (e.type()) {
            // A positive side means buy/bid here and in lines.
            case "STOP_RUN" -> top(stopRuns, new long[]{num(e, "lots"), e.side(), e.priceTicks(), e.knownAtNs()});
            case "ICE" -> {
                Object life = e.fields().get("life");
                // Only closed icebergs count, so a live one is not ranked before its total is
                // known.
                if ("FINAL".equals(life) || "CANCELED".equals(life)) {
                    if (num(e, "executed") >= showIceLots) {
                        top(icebergs, new long[]{num(e, "executed"), e.side(), e.priceTicks(), e.knownAtNs()});
                    }
                }
            }
            case "STOP_VOL", "BOOK_IMB", "DB2" ->
                    counts.computeIfAbsent(e.type(), k -> new int[2])[e.side() > 0 ? 0 : 1]++;
            case "BIG_PULL" -> {
                if (Boolean.TRUE.equals(e.fields().get("spoof_like"))) {
                    spoof.addLast(new long[]{e.knownAtNs(), e.side(), num(e, "lots")});
                }
            }
            default -> {}
        }
        // Pruning uses the incoming event's time as the clock and runs for every event type: an
        // entry at 0 ns drops once an event is more than 600 s later.
        while (!spoof.isEmpty() && e.knownAtNs() - spoof.peekFirst()[0] > 600_000_000_000L) {
            spoof.pollFirst();
        }
    }

    private static void top(List<long[]> into, long[] cand) {
        into.add(cand);
        // List.sort is stable, so on equal size the earlier entry stays ahead: 50, 40, 30 plus a
        // new 40 becomes 50, 40, 40, and the 30 is dropped.
        into.sort((a, b) -> Long.compare(b[0], a[0]));
        while (into.size() > 3) {
            into.remove(into.size() - 1);
        }
    }

    private static long num(Ev e, String key) {
        // A missing or non-numeric field reads as 0.
        return e.fields().get(key) instanceof Number n ? n.longValue() : 0;
    }

    /** The summary lines (empty while no volume has traded). */
    List<String> lines(String dayUtc, IntFunction<String> priceText) {
        List<String> out = new ArrayList<>();
        if (volume == 0) {
            return out;
        }
        out.add(String.format(Locale.ROOT, "AK SESSION %s  H %s  L %s  Vol %,d  CVD %+,d",
                dayUtc, priceText.apply(high), priceText.apply(low), volume, cvd));
        out.add("Stop runs: " + list(stopRuns, priceText, "B", "S"));
        out.add("Icebergs: " + list(icebergs, priceText, "bid", "ask"));
        StringBuilder signals = new StringBuilder();
        counts.forEach((type, c) -> signals.append(type.equals("DB2") ? "DELTA" :
                (type.equals("BOOK_IMB") ? "OBI" : "STOPVOL"))
                .append(" ").append(c[0]).append("/").append(c[1]).append("   "));
        out.add("Signals (buy/sell): " + (signals.length() == 0 ? "none" : signals.toString().trim()));
        // Pulls with a positive side are bid pulls; the rest, including side zero, are counted as
        // ask.
        long bidPulls = spoof.stream().filter(s -> s[1] > 0).count();
        out.add("Spoof-like pulls 10m: bid " + bidPulls + " / ask " + (spoof.size() - bidPulls));
        if (!cross.isEmpty()) {
            out.add("Other markets: " + String.join("  |  ", cross));
        }
        return out;
    }

    private static String list(List<long[]> rows, IntFunction<String> priceText,
                               String bidTag, String askTag) {
        if (rows.isEmpty()) {
            return "none";
        }
        StringBuilder sb = new StringBuilder();
        for (long[] r : rows) {
            sb.append(r[0]).append(" ").append(r[1] > 0 ? bidTag : askTag)
                    .append(" @").append(priceText.apply((int) r[2]))
                    .append(" ").append(HM.format(Instant.ofEpochSecond(0, r[3])))
                    .append("   ");
        }
        // Trimming removes the three trailing spaces after the last entry.
        return sb.toString().trim();
    }
}
