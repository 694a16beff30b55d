/*
 * Runs six checks over each closed, non-empty footprint bar and returns the events they produce;
 * empty bars yield nothing and are not remembered. After the checks the bar is pushed onto a
 * history of up to 32 bars, so exhaustion compares only against earlier bars. Each event carries
 * the bar's close time and the given event time, and every confidence is capped at 100.
 */
package com.fenrerel.flowbook.core.bars;

import com.fenrerel.flowbook.core.Ev;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** DB2/IMB2/DL2/ABS2/EXH2/UA2 detectors for one closed footprint bar. */
public final class FootprintDetectors {
    /**
     * Thresholds for the checks; the fields are public and read on each call, so changes apply
     * from the next bar.
     */
    public static final class Params {
        public long deltaMin = 180, imbMinVol = 25, ladderRowDelta = 15;
        public long absFillMin = 73, uaMinAbs = 5;
        public double imbRatio = 4.5, absFillFrac = .08, uaPocFrac = .10;
        public double exhTailFrac = .10, exhPocFrac = .25;
        public int imbStackEvent = 2, ladderMinRows = 4;
        public int absCloseTicks = 3, exhNewHighBars = 5, exhCloseTicks = 3;
    }

    private final Params p;
    private final ArrayDeque<FootprintBar> prior = new ArrayDeque<>();

    public FootprintDetectors(Params p) { this.p = p; }

    public List<Ev> onClose(FootprintBar bar, long eventNs) {
        ArrayList<Ev> out = new ArrayList<>();
        if (bar.empty()) return out;
        long known = bar.closeNs;
        long delta = bar.delta();
        // Confidence rises by 22 per multiple of deltaMin above 45: with the defaults, a delta of
        // -360 gives direction -1 and 45 + 2*22 = 89.
        if (Math.abs(delta) >= p.deltaMin) out.add(Ev.of(
            "DB2", Long.signum(delta), bar.close,
            Math.min(100, 45 + (double)Math.abs(delta) / p.deltaMin * 22),
            known, eventNs, "EXACT_FP", "delta", delta));

        imbalance(bar, known, eventNs, out);
        ladder(bar, known, eventNs, out);
        absorption(bar, known, eventNs, out);
        exhaustion(bar, known, eventNs, out);
        unfinished(bar, known, eventNs, out);

        // Most recent bar first; only the last 32 are kept.
        prior.addFirst(bar);
        while (prior.size() > 32) prior.removeLast();
        return out;
    }

    private void imbalance(FootprintBar bar, long known, long event, List<Ev> out) {
        for (int side : new int[]{1, -1}) {
            int best = 0, start = 0, run = 0, bestStart = 0, bestEnd = 0;
            long bestVol = 0, volume = 0, bestMax = 0, rowMax = 0;
            // One tick past the high so a run reaching the top is still closed out.
            for (int tick = bar.low; tick <= bar.high + 1; tick++) {
                boolean imb = false;
                long vol = 0;
                FootprintBar.Row row = bar.row(tick);
                if (row != null && tick <= bar.high) {
                    // Buy imbalance compares a row's ask with the bid one tick lower, so the bar's
                    // lowest tick never qualifies. With the defaults, an ask of 30 over a lower
                    // bid of 6 passes, since 30 >= 25 and 30 >= 4.5*6 = 27.
                    if (side > 0 && tick - 1 >= bar.low) {
                        FootprintBar.Row lower = bar.row(tick - 1);
                        long sell = lower == null ? 0 : lower.bid;
                        vol = row.ask;
                        imb = row.ask >= p.imbMinVol && (sell == 0 || row.ask >= p.imbRatio * sell);
                    }
                    // Sell imbalance mirrors this, comparing the bid with the ask one tick higher,
                    // so the top tick never qualifies.
                    if (side < 0 && tick + 1 <= bar.high) {
                        FootprintBar.Row upper = bar.row(tick + 1);
                        long buy = upper == null ? 0 : upper.ask;
                        vol = row.bid;
                        imb = row.bid >= p.imbMinVol && (buy == 0 || row.bid >= p.imbRatio * buy);
                    }
                }
                if (imb) {
                    if (run == 0) start = tick;
                    run++;
                    volume += vol;
                    rowMax = Math.max(rowMax, vol);
                } else if (run > 0) {
                    // The longest run wins, and runs of equal length go to the larger volume.
                    if (run > best || run == best && volume > bestVol) {
                        best = run;
                        bestVol = volume;
                        bestMax = rowMax;
                        bestStart = start;
                        bestEnd = start + run - 1;
                    }
                    run = 0;
                    volume = 0;
                    rowMax = 0;
                }
            }
            // Buy events are placed at the run's bottom and sell events at its top. Example: 3
            // levels with 90 volume and a largest row of 40 score 66 + 15 + 10.7 = 91.7.
            if (best >= p.imbStackEvent) out.add(Ev.of("IMB2", side,
                side > 0 ? bestStart : bestEnd, Math.min(100, 22 * best
                    + 2.5 * bestVol / 15 + 4.0 * bestMax / 15), known, event,
                "EXACT_FP", "levels", best, "volume", bestVol, "low", bestStart, "high", bestEnd));
        }
    }

    private void ladder(FootprintBar bar, long known, long event, List<Ev> out) {
        for (int side : new int[]{1, -1}) {
            int best = 0, start = 0, run = 0, bestStart = 0;
            long bestDelta = 0, delta = 0;
            for (int tick = bar.low; tick <= bar.high + 1; tick++) {
                FootprintBar.Row row = bar.row(tick);
                // A missing tick inside the range breaks a run, just like a row whose signed delta
                // is below ladderRowDelta.
                boolean aligned = row != null && tick <= bar.high && side * row.delta() >= p.ladderRowDelta;
                if (aligned) {
                    if (run == 0) {
                        start = tick;
                        delta = 0;
                    }
                    run++;
                    delta += row.delta();
                } else {
                    // Runs of equal length go to the larger absolute delta summed over the run.
                    if (run > best || run == best && Math.abs(delta) > Math.abs(bestDelta)) {
                        best = run;
                        bestDelta = delta;
                        bestStart = start;
                    }
                    run = 0;
                }
            }
            // Example: 4 rows summing to a delta of 120 score 80 + 20 = 100.
            if (best >= p.ladderMinRows) out.add(Ev.of("DL2", side,
                side > 0 ? bestStart : bestStart + best - 1,
                Math.min(100, 20 * best + 2.5 * Math.abs(bestDelta) / 15),
                known, event, "EXACT_FP", "rows", best, "delta", bestDelta));
        }
    }

    private void absorption(FootprintBar bar, long known, long event, List<Ev> out) {
        // The fill must reach the larger of absFillMin and absFillFrac of bar volume: with 2000
        // volume that is max(73, 160) = 160.
        double threshold = Math.max(p.absFillMin, p.absFillFrac * bar.volume);
        double bidConfidence = -1, askConfidence = -1;
        int bidTick = 0, askTick = 0;
        long bidVolume = 0, askVolume = 0;
        ArrayList<Integer> ticks = new ArrayList<>(bar.rows.keySet());
        if (ticks.size() < 1) return;

        // Bid fill in the two lowest rows.
        long volume = 0, largest = -1;
        for (int i = 0; i < Math.min(2, ticks.size()); i++) {
            FootprintBar.Row row = bar.row(ticks.get(i));
            volume += row.bid;
            if (row.bid > largest) {
                largest = row.bid;
                bidTick = ticks.get(i);
            }
        }
        // Bid absorption also needs the close at least absCloseTicks above the low. Example: a
        // fill of 240 against a threshold of 160 scores 50 + 50*0.5 = 75.
        if (volume >= threshold && bar.close >= bar.low + p.absCloseTicks) {
            bidVolume = volume;
            bidConfidence = Math.min(100, 50 + 50 * (volume / threshold - 1));
        }

        // Ask fill in the two highest rows.
        volume = 0;
        largest = -1;
        for (int i = ticks.size() - 1; i >= Math.max(0, ticks.size() - 2); i--) {
            FootprintBar.Row row = bar.row(ticks.get(i));
            volume += row.ask;
            if (row.ask > largest) {
                largest = row.ask;
                askTick = ticks.get(i);
            }
        }
        // The ask side mirrors this: the close must sit at least absCloseTicks below the high.
        if (volume >= threshold && bar.close <= bar.high - p.absCloseTicks) {
            askVolume = volume;
            askConfidence = Math.min(100, 50 + 50 * (volume / threshold - 1));
        }

        // Both sides about equally strong: ambiguous, no event.
        if (bidConfidence >= 0 && askConfidence >= 0
            && Math.abs(bidConfidence - askConfidence) <= 0.10 * Math.max(bidConfidence, askConfidence)) {
            // Example: scores of 75 and 70 differ by 5, which is within 10% of 75 = 7.5, so
            // neither side is reported.
            return;
        }
        if (bidConfidence >= askConfidence && bidConfidence >= 0) out.add(Ev.of(
            "ABS2", 1, bidTick, bidConfidence, known, event, "EXACT_FP",
            "fill", bidVolume, "threshold", threshold));
        else if (askConfidence >= 0) out.add(Ev.of(
            "ABS2", -1, askTick, askConfidence, known, event, "EXACT_FP",
            "fill", askVolume, "threshold", threshold));
    }

    private void exhaustion(FootprintBar bar, long known, long event, List<Ev> out) {
        // Needs exhNewHighBars earlier bars and at least three rows; the row count guarantees that
        // the two next calls on each row iterator below succeed.
        if (prior.size() < p.exhNewHighBars || bar.rows.size() < 3) return;
        int priorHigh = Integer.MIN_VALUE, priorLow = Integer.MAX_VALUE, used = 0;
        for (FootprintBar old : prior) {
            // Scans only the most recent exhNewHighBars bars for their combined range.
            if (used++ == p.exhNewHighBars) break;
            if (old.empty()) return;
            priorHigh = Math.max(priorHigh, old.high);
            priorLow = Math.min(priorLow, old.low);
        }
        long pocVolume = bar.row(bar.poc()).total();
        double topConfidence = -1, lowConfidence = -1;

        if (bar.high > priorHigh) {
            Iterator<FootprintBar.Row> it = bar.rows.descendingMap().values().iterator();
            FootprintBar.Row top = it.next();
            FootprintBar.Row second = it.next();
            long ask = top.ask + second.ask;
            long tailVolume = top.total() + second.total();
            // A top exhaustion needs a new high, ask volume in the top two rows of at most
            // exhTailFrac of bar buying, a top row that is thin against the POC row, and a close
            // at least exhCloseTicks below the high.
            if (ask <= p.exhTailFrac * bar.buy && top.total() <= p.exhPocFrac * pocVolume
                && bar.close <= bar.high - p.exhCloseTicks) {
                // Example: tail volume 20 against a POC volume of 200 gives 0.9*60 = 54, plus 5
                // per tick of wick capped at 25; a 4-tick wick adds 20, for 74.
                topConfidence = Math.min(100, (1 - Math.min(1, (double)tailVolume / Math.max(1, pocVolume))) * 60
                    + Math.min(25, 5 * (bar.high - bar.close)));
            }
        }
        if (bar.low < priorLow) {
            Iterator<FootprintBar.Row> it = bar.rows.values().iterator();
            FootprintBar.Row bottom = it.next();
            FootprintBar.Row second = it.next();
            // The bottom case mirrors the top, with bid volume measured against bar selling and
            // the close required above the low.
            long bid = bottom.bid + second.bid;
            long tailVolume = bottom.total() + second.total();
            if (bid <= p.exhTailFrac * bar.sell && bottom.total() <= p.exhPocFrac * pocVolume
                && bar.close >= bar.low + p.exhCloseTicks) {
                lowConfidence = Math.min(100, (1 - Math.min(1, (double)tailVolume / Math.max(1, pocVolume))) * 60
                    + Math.min(25, 5 * (bar.close - bar.low)));
            }
        }
        // Equal scores count as ambiguous; otherwise the higher side wins, with direction -1 at
        // the high and 1 at the low.
        if (topConfidence >= 0 && lowConfidence >= 0 && topConfidence == lowConfidence) return;
        if (topConfidence > lowConfidence) out.add(Ev.of(
            "EXH2", -1, bar.high, topConfidence, known, event, "EXACT_FP",
            "wick", bar.high - bar.close));
        else if (lowConfidence >= 0) out.add(Ev.of(
            "EXH2", 1, bar.low, lowConfidence, known, event, "EXACT_FP",
            "wick", bar.close - bar.low));
    }

    private void unfinished(FootprintBar bar, long known, long event, List<Ev> out) {
        long pocVolume = bar.row(bar.poc()).total();
        // Both sides of an extreme row must trade at least the larger of uaMinAbs and uaPocFrac of
        // POC volume. With a POC volume of 300 the threshold is 30, and a high row with bid 40 and
        // ask 35 scores 100*35/300 = 11.7.
        double threshold = Math.max(p.uaMinAbs, p.uaPocFrac * pocVolume);
        FootprintBar.Row high = bar.row(bar.high);
        FootprintBar.Row low = bar.row(bar.low);
        if (high != null && Math.min(high.bid, high.ask) >= threshold) out.add(Ev.of(
            "UA2", 1, bar.high, Math.min(100, 100.0 * Math.min(high.bid, high.ask) / Math.max(1, pocVolume)),
            known, event, "EXACT_FP"));
        // Skipped on a one-tick bar so the same row isn't reported twice.
        if (bar.low != bar.high && low != null && Math.min(low.bid, low.ask) >= threshold) out.add(Ev.of(
            "UA2", -1, bar.low, Math.min(100, 100.0 * Math.min(low.bid, low.ask) / Math.max(1, pocVolume)),
            known, event, "EXACT_FP"));
    }
}
