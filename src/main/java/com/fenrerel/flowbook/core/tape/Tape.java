package com.fenrerel.flowbook.core.tape;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.function.Consumer;

/**
 * Builds aggressive orders from the tape. Prints carrying the same aggressor
 * id form one order; prints without an id join the open no-id order of the
 * same side at the same timestamp, an estimate. An order is sealed and handed
 * on once no print has joined it for longer than the seal window, at the end
 * of data, or early when too many orders are open.
 */
public final class Tape {

    /** One print. {@code buyer} is true when the aggressor bought. */
    public record Print(long timeNs, int price, int size, boolean buyer, String aggId, String restId) {}

    /** One aggressive order, read by the consumer once it is sealed. */
    public static final class AggOrder {
        private final String id;
        private final int side;
        private final boolean exactId;
        private final int p0;
        private final long firstNs;
        private int p1;
        private int high;
        private int low;
        private long volume;
        private int prints;
        private double notional;
        private long lastNs;
        private long sealedNs = -1;

        AggOrder(String id, boolean exactId, Print p) {
            this.id = id;
            this.side = p.buyer() ? 1 : -1;
            this.exactId = exactId;
            this.p0 = p.price();
            this.high = p.price();
            this.low = p.price();
            this.firstNs = p.timeNs();
        }

        void add(Print p) {
            p1 = p.price();
            high = Math.max(high, p.price());
            low = Math.min(low, p.price());
            volume += p.size();
            prints++;
            notional += (double) p.price() * p.size();
            lastNs = p.timeNs();
        }

        /** The aggressor id; null for an estimated order. */
        public String id() { return id; }
        /** +1 buyer, -1 seller. */
        public int side() { return side; }
        /** True when the prints carried the aggressor id, false for an estimate. */
        public boolean exactId() { return exactId; }
        /** First print's price. */
        public int p0() { return p0; }
        /** Last print's price. */
        public int p1() { return p1; }
        public int high() { return high; }
        public int low() { return low; }
        /** Price levels touched, high - low + 1. */
        public int levels() { return high - low + 1; }
        /** Lots. */
        public long volume() { return volume; }
        public int prints() { return prints; }
        public double vwap() { return volume == 0 ? p0 : notional / volume; }
        public long firstNs() { return firstNs; }
        public long lastNs() { return lastNs; }
        /** When the order was sealed. */
        public long sealedNs() { return sealedNs; }
    }

    private final long sealNs;
    private final int maxOpen;
    private final Consumer<AggOrder> out;
    // Open orders by aggressor id, or by side and timestamp for no-id prints; oldest first.
    private final LinkedHashMap<String, AggOrder> open = new LinkedHashMap<>();

    public Tape(long sealNs, int maxOpen, Consumer<AggOrder> out) {
        this.sealNs = sealNs;
        this.maxOpen = maxOpen;
        this.out = out;
    }

    public void print(Print p) {
        boolean exact = p.aggId() != null && !p.aggId().isEmpty();
        String key = exact ? "#" + p.aggId() : (p.buyer() ? "B@" : "S@") + p.timeNs();
        AggOrder o = open.get(key);
        if (o == null) {
            o = new AggOrder(exact ? p.aggId() : null, exact, p);
            open.put(key, o);
        }
        o.add(p);
        while (open.size() > maxOpen) {
            Iterator<AggOrder> oldest = open.values().iterator();
            AggOrder early = oldest.next();
            oldest.remove();
            seal(early, p.timeNs());
        }
    }

    /** Seals every order no print has joined for longer than the seal window. */
    public void time(long now) {
        ArrayList<AggOrder> due = new ArrayList<>();
        for (Iterator<AggOrder> it = open.values().iterator(); it.hasNext();) {
            AggOrder o = it.next();
            if (now - o.lastNs > sealNs) {
                it.remove();
                due.add(o);
            }
        }
        for (AggOrder o : due) seal(o, now);
    }

    /** Seals every open order (end of data). */
    public void end(long now) {
        ArrayList<AggOrder> all = new ArrayList<>(open.values());
        open.clear();
        for (AggOrder o : all) seal(o, now);
    }

    private void seal(AggOrder o, long now) {
        o.sealedNs = now;
        out.accept(o);
    }
}
