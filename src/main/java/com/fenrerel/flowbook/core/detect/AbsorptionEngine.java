/*
 * Groups passive fills at one side and price into episodes and emits an "ABS" event when an
 * episode has enough lots, was never traded through, and then stayed quiet for the hold period.
 * fill() opens or extends the episode for its side and price, trade() marks episodes broken once
 * price trades past their level, and time() settles or drops them. All three share the open map,
 * so time() has to be called regularly for quiet episodes to be reported.
 */
package com.fenrerel.flowbook.core.detect;

import com.fenrerel.flowbook.core.Ev;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;

/** Absorption: passive size gets hit at one price without breaking. */
public final class AbsorptionEngine {
    public static final class Params {
        public long minLots = 99;
        public long episodeGapNs = 5_000_000_000L;
        public long holdNs = 10_000_000_000L;
    }

    private static final class Episode {
        final boolean bid;
        final int price;
        long lots;
        long first;
        long last;
        int fills;
        boolean broken;

        Episode(boolean bid, int price, long last) {
            this.bid = bid;
            this.price = price;
            this.last = last;
            this.first = last;
        }
    }

    private final Params p;
    private final Consumer<Ev> out;
    private final Map<Long, Episode> open = new HashMap<>();

    public AbsorptionEngine(Params p, Consumer<Ev> out) {
        this.p = p;
        this.out = out;
    }

    /**
     * Packs the price shifted left one bit with the side in the low bit, so a bid at 4500 maps to
     * 9001 and an ask at 4500 to 9000, keeping the two sides apart in one map.
     */
    private static long key(boolean bid, int price) {
        return (((long) price) << 1) | (bid ? 1 : 0);
    }

    public void fill(boolean bid, int price, long lots, long t) {
        long key = key(bid, price);
        Episode episode = open.get(key);
        // A fill after more than episodeGapNs of silence closes the old episode first; settle
        // still emits only if that gap also reaches holdNs.
        if (episode != null && t - episode.last > p.episodeGapNs) {
            settle(episode, t);
            open.remove(key);
            episode = null;
        }
        if (episode == null) {
            episode = new Episode(bid, price, t);
            open.put(key, episode);
        }
        episode.lots += lots;
        episode.fills++;
        episode.last = t;
    }

    public void trade(int tradePrice, long t) {
        for (Episode episode : open.values()) {
            if (episode.broken) continue;
            // A trade through the level breaks the episode.
            boolean broke = episode.bid ? tradePrice < episode.price : tradePrice > episode.price;
            if (broke) episode.broken = true;
        }
    }

    public void time(long now) {
        Iterator<Episode> iterator = open.values().iterator();
        while (iterator.hasNext()) {
            Episode episode = iterator.next();
            if (episode.broken) {
                // Broken episodes stay in the map until quiet for episodeGapNs, so further fills
                // at that level extend the broken episode rather than starting a fresh one.
                if (now - episode.last > p.episodeGapNs) iterator.remove();
                continue;
            }
            // An unbroken episode settles once no fill has arrived for holdNs, and settle's own
            // checks then decide whether it is reported.
            if (now - episode.last >= p.holdNs) {
                settle(episode, now);
                iterator.remove();
            }
        }
    }

    private void settle(Episode episode, long now) {
        if (episode.broken || episode.lots < p.minLots || now - episode.last < p.holdNs) return;
        // Score starts at 50 when lots equal minLots and rises by 50 for each further multiple,
        // e.g. minLots 99 and 198 lots gives 100, the cap. The event spans the last fill to the
        // end of the hold.
        out.accept(Ev.of("ABS", episode.bid ? 1 : -1, episode.price,
                Math.min(100.0, 50.0 + 50.0 * ((double) episode.lots / p.minLots - 1.0)),
                episode.last, episode.last + p.holdNs, "EXACT_MBO",
                "lots", episode.lots,
                "fills", episode.fills,
                "duration_ms", (episode.last - episode.first) / 1_000_000));
    }
}
