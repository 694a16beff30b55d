package com.fenrerel.flowbook.core.book;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Order-level book for one symbol, built from a per-order feed. Orders queue
 * at their price level in arrival order, and a level's total is the sum of its
 * members' sizes.
 * <p>
 * Book updates do not say whether a reduction was a fill or a pull, and trade
 * messages may arrive before or after the update they explain. Reductions and
 * removed orders are therefore held for a reconciliation window; whatever size
 * no fill accounts for by then counts as pulled.
 */
public final class L3Book {

    // Live orders by id.
    private final Map<String, Order> orders = new HashMap<>();
    // Bids descend, asks ascend, each level in queue (creation) order.
    private final TreeMap<Integer, Level> bids = new TreeMap<>(Comparator.reverseOrder());
    private final TreeMap<Integer, Level> asks = new TreeMap<>();

    // Cumulative flow per (side, price). Outlives the orders that created it.
    private final Map<Long, Flow> flows = new HashMap<>();

    // Reductions awaiting a matching fill, oldest first. Unmatched ones become
    // pulls once the reconciliation window lapses.
    private final ArrayDeque<Order> reductions = new ArrayDeque<>();
    // Orders that vanished but are held for trade reconciliation, by id.
    private final Map<String, Gone> gone = new HashMap<>();
    /**
     * Vanished orders in cancel order; it may hold entries already settled, which are recognized
     * because the map no longer points to them.
     */
    private final ArrayDeque<Gone> goneQueue = new ArrayDeque<>();

    private final long reconcileNs;
    /**
     * A no-op default, so event calls need no null check.
     */
    private Listener listener = new Listener() {
    };

    /**
     * One counter stamps both new orders and requeues, so stamps are unique and increasing across
     * the book.
     */
    private long seq;
    private long tradeFirst;
    private long bookFirst;
    private long unknownFill;
    private long unknownUpdate;

    /**
     * {@code reconcileNs} is how long a vanished or reduced order waits for a
     * matching fill before what is left counts as pulled.
     */
    public L3Book(long reconcileNs) {
        this.reconcileNs = reconcileNs;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    // ---- identity ----

    /** The live order by id, else null. */
    public Order order(String id) {
        return orders.get(id);
    }

    /** Whether this id names an order currently resting on this book. */
    public boolean wasResting(String id) {
        return id != null && orders.containsKey(id);
    }

    public int orderCount() {
        return orders.size();
    }

    // ---- inference counters ----

    /** Fills whose trade arrived before the book update that reflected them. */
    public long tradeFirst() {
        return tradeFirst;
    }

    /** Fills whose book update arrived before the trade that explained them. */
    public long bookFirst() {
        return bookFirst;
    }

    /** Fill trades naming no resting or recently-vanished order; never guessed against. */
    public long unknownFill() {
        return unknownFill;
    }

    /** Update lines naming no resting order. */
    public long unknownUpdate() {
        return unknownUpdate;
    }

    // ---- level queries ----

    public NavigableMap<Integer, Level> side(boolean bid) {
        return bid ? bids : asks;
    }

    public Level level(boolean bid, int price) {
        return (bid ? bids : asks).get(price);
    }

    /** Cumulative flow at a level, created on first touch. */
    public Flow flow(boolean bid, int price) {
        return flows.computeIfAbsent(key(bid, price), k -> new Flow());
    }

    public Integer bestBid() {
        return bids.isEmpty() ? null : bids.firstKey();
    }

    public Integer bestAsk() {
        return asks.isEmpty() ? null : asks.firstKey();
    }

    /**
     * The sequence and the inference counters are not reset.
     */
    public void clear() {
        orders.clear();
        bids.clear();
        asks.clear();
        reductions.clear();
        flows.clear();
        gone.clear();
        goneQueue.clear();
    }

    // ---- book updates ----

    /** An order appears: newly, at a vanished id, or as an exact replay of a live one. */
    public void send(String id, boolean bid, int price, int size, long timeNs) {
        // Settling first emits the old order's pull and removal before the new order's add.
        Gone held = gone.get(id);
        if (held != null) {
            // The id is reused: settle the held order before the new one takes it.
            settle(held, timeNs);
        }
        Order existing = orders.get(id);
        if (existing != null) {
            // An exact replay keeps its queue position and creates no flow.
            if (existing.bid == bid && existing.price == price && existing.size == size) {
                return; // exact replay: the state is already true
            }
            // The old entry leaves its level without any pull or removal event; the map entry is
            // overwritten below.
            detach(existing); // conflicting re-announcement: drop it whole
        }
        Order o = new Order(id, bid, price, size, timeNs, ++seq);
        orders.put(id, o);
        attach(o);
        flow(bid, price).added += size;
        listener.onAdd(o, timeNs);
    }

    /**
     * A size update for a resting order. A drop is held as a pending reduction
     * until a matching fill arrives or the reconciliation window lapses. A
     * price change is a move: the live remainder at the old price counts as
     * pulled, and the order re-enters at the new price at the back of the
     * queue with its size and cycle state reset; the move count is kept.
     */
    public void replace(String id, int price, int size, long timeNs) {
        Order o = orders.get(id);
        // A negative size is counted like an unknown id and changes nothing.
        if (o == null || size < 0) {
            unknownUpdate++;
            return;
        }
        // Size the book still shows, less fills already traded but not yet reflected; e.g. size 10
        // with 3 pending fill is live 7. Floored at zero when pending fills exceed the size.
        long live = Math.max(0, o.size - o.pendingFill);
        if (price != o.price) {
            int fromPrice = o.price;
            // Listeners see moving as true during the onPull, onAdd and onMove of this move.
            o.moving = true; // set while the move is being applied
            // The order is leaving this price, so reductions no fill has matched are settled as
            // pulled here instead of waiting for the window.
            live += o.pendingReduce; // unmatched reductions are pulled with it
            if (live > 0) {
                flow(o.bid, o.price).pulled += live;
                listener.onPull(o, live, timeNs);
            }
            // Must run before the price changes, because detach finds the level by the order's
            // current price.
            detach(o);
            o.price = price;
            o.size = size;
            o.firstSize = size;
            o.fills = 0;
            o.refills = 0;
            o.pendingFill = 0;
            o.pendingReduce = 0;
            o.cycleFills = 0;
            o.displayed = size;
            o.moves++;
            o.queueSeq = ++seq;
            attach(o);
            flow(o.bid, price).added += size;
            listener.onAdd(o, timeNs);
            listener.onMove(o, fromPrice, price, timeNs);
            o.moving = false;
            return;
        }
        Level lvl = levelOf(o);
        if (o.pendingFill > 0) {
            // Fills seen on the trade feed are now reflected in the book.
            tradeFirst++;
        }
        // This update reflects every fill seen so far, so nothing stays pending.
        o.pendingFill = 0;
        if (size > live) {
            // Growth beyond the live size: a refill when the cycle's displayed
            // size has been filled, otherwise newly added size.
            int extra = (int) (size - live);
            // A refill needs a nonzero cycle fill that covers the displayed size; e.g. displayed
            // 5, cycle fills 5, then a rise is a refill, but after only 3 filled it is new size.
            boolean refill = o.cycleFills > 0 && o.cycleFills >= o.displayed;
            // Uses the old size, so it must precede the size assignment below.
            lvl.total += size - o.size;
            o.size = size;
            o.pendingReduce = 0;
            if (refill) {
                o.refills++;
                o.lifeRefills++;
                o.displayed = size;
                o.cycleFills = 0;
                flow(o.bid, price).refilled += extra;
                listener.onRefill(o, extra, timeNs);
            } else {
                o.displayed += extra;
                flow(o.bid, price).added += extra;
            }
            // Any growth sends the order to the back of its level.
            requeue(o, lvl);
        } else {
            // Fills not yet reflected explain part of a drop; e.g. size 10, 3 pending fill, update
            // to 4: live 7, so 3 is held as a reduction and the level falls by 6.
            long delta = live - size;
            lvl.total += size - o.size;
            o.size = size;
            if (delta > 0) {
                o.pendingReduce += delta;
                o.reduceTimeNs = timeNs;
                // ArrayDeque removal scans the deque, so this is linear in pending reductions.
                reductions.remove(o); // re-queued at its newest time, keeping the queue in time order
                reductions.add(o);
            }
        }
    }

    // ---- trades ----

    /** Remove an order whose query showed it gone, holding it for reconciliation. */
    public void cancel(String id, long timeNs) {
        Order o = orders.remove(id);
        if (o == null) {
            unknownUpdate++;
            return;
        }
        long unfilled = Math.max(0, o.size - o.pendingFill);
        if (o.pendingFill > 0) {
            tradeFirst++; // the fill trade arrived before the cancel reflected it
        }
        unfilled += o.pendingReduce; // unmatched reductions are still unaccounted for
        o.pendingReduce = 0;
        detach(o);
        // Nothing is left to reconcile, so the removal is final now and counts as filled.
        if (unfilled == 0) {
            listener.onRemove(o, true, timeNs);
        } else {
            Gone g = new Gone(o, unfilled, timeNs);
            gone.put(id, g);
            goneQueue.add(g);
        }
    }

    private void settle(Gone g, long timeNs) {
        // Identity check: a re-add or a newer vanish of the same id has already replaced or
        // settled this entry, and settling it again would pull twice.
        if (gone.get(g.o.id) != g) {
            return;
        }
        gone.remove(g.o.id);
        if (g.remaining > 0) {
            flow(g.o.bid, g.o.price).pulled += g.remaining;
            listener.onPull(g.o, g.remaining, timeNs);
        }
        listener.onRemove(g.o, g.remaining == 0, timeNs);
    }

    /** A fill trade: attribute against a resting or recently-vanished order. */
    public boolean fill(String fillId, int size, long timeNs) {
        Order o = fillId == null ? null : orders.get(fillId);
        if (o == null) {
            Gone g = fillId == null ? null : gone.get(fillId);
            if (g == null) {
                // A fill for neither a resting nor a recent order: counted,
                // never assigned elsewhere.
                unknownFill++;
                return false;
            }
            // The remainder never goes below zero; a trade larger than it just brings it to zero.
            long take = Math.min(size, g.remaining);
            g.remaining -= take; // the pull inferred against it shrinks by the same amount
            bookFirst++; // the book showed the removal before this trade
            o = g.o;
            o.fills += size;
            o.lifeFills += size;
            o.cycleFills += size;
            flow(o.bid, o.price).filled += size;
            listener.onFill(o, size, timeNs);
            if (g.remaining == 0) {
                settle(g, timeNs); // fully accounted for by fills
            }
            return true;
        }
        // A pending reduction is matched by this fill first; any excess is a
        // fill the book has not reflected yet.
        long matched = Math.min(size, o.pendingReduce);
        if (matched > 0) {
            o.pendingReduce -= matched;
            bookFirst++; // the trade confirmed, not caused, the reduce
        }
        o.pendingFill += size - matched;
        o.fills += size;
        o.lifeFills += size;
        o.cycleFills += size;
        flow(o.bid, o.price).filled += size;
        listener.onFill(o, size, timeNs);
        return true;
    }

    /** Advance clocks: lapsed vanished orders settle as pulled, lapsed reductions as pull-inferred. */
    public void time(long nowNs) {
        // Strictly greater, so an entry exactly reconcileNs old still waits. Relies on cancel
        // times arriving in nondecreasing order.
        while (!goneQueue.isEmpty() && nowNs - goneQueue.peek().t > reconcileNs) {
            settle(goneQueue.poll(), nowNs);
        }
        // Only the head is purged; stale entries further back are skipped when they reach it.
        while (!goneQueue.isEmpty() && gone.get(goneQueue.peek().o.id) != goneQueue.peek()) {
            goneQueue.poll(); // stale: already settled by a re-add or re-vanish
        }
        while (!reductions.isEmpty()) {
            Order o = reductions.peek();
            // A different object under the id means the order was canceled or the id reused.
            if (orders.get(o.id) != o || o.pendingReduce == 0) {
                reductions.poll();
                continue; // settled or canceled already
            }
            if (nowNs - o.reduceTimeNs <= reconcileNs) {
                break; // queue is in time order: later entries are newer
            }
            reductions.poll();
            flow(o.bid, o.price).pulled += o.pendingReduce;
            listener.onPull(o, o.pendingReduce, nowNs);
            // The displayed size shrinks by the pulled amount but never below this cycle's fills;
            // e.g. displayed 10, cycle fills 4, pulled 8 gives 4.
            o.displayed = Math.max(o.cycleFills, o.displayed - o.pendingReduce);
            o.pendingReduce = 0;
        }
    }

    /** Size queued ahead of an order at its level. O(level depth). */
    public long sizeAhead(Order o) {
        long ahead = 0;
        for (Order q : levelOf(o).queue.values()) {
            if (q == o) {
                break;
            }
            ahead += q.size;
        }
        return ahead;
    }

    /**
     * Structural self-check: every order's size, side and price agree with the
     * level holding it, each level's total is the sum of its queue, and every
     * live order is queued.
     */
    public boolean consistent() {
        long counted = 0;
        for (NavigableMap<Integer, Level> side : List.of(bids, asks)) {
            for (Level lvl : side.values()) {
                long sum = 0;
                for (Order o : lvl.queue.values()) {
                    if (o.size < 0 || o.price != lvl.price || o.bid != lvl.bid) {
                        return false;
                    }
                    sum += o.size;
                    counted++;
                }
                if (sum != lvl.total) {
                    return false;
                }
            }
        }
        // Matching the count shows that every live order is queued.
        return counted == orders.size();
    }

    // ---- internals ----

    static long key(boolean bid, int price) {
        // The price goes in the high bits and the side in the low bit, so bid and ask at one price
        // never collide; e.g. price 100 gives 201 for a bid and 200 for an ask.
        return ((long) price << 1) | (bid ? 1 : 0);
    }

    private Level levelOf(Order o) {
        return (o.bid ? bids : asks).get(o.price);
    }

    private void attach(Order o) {
        Level lvl = (o.bid ? bids : asks).computeIfAbsent(o.price, p -> new Level(o.bid, p));
        lvl.queue.put(o.id, o);
        lvl.total += o.size;
    }

    private void detach(Order o) {
        NavigableMap<Integer, Level> side = o.bid ? bids : asks;
        Level lvl = side.get(o.price);
        if (lvl == null) {
            return;
        }
        if (lvl.queue.remove(o.id) != null) {
            lvl.total -= o.size;
        }
        // Empty levels are dropped, so bestBid and bestAsk only return levels that hold orders.
        if (lvl.queue.isEmpty()) {
            side.remove(o.price);
        }
    }

    private void requeue(Order o, Level lvl) {
        // Putting an existing key into a LinkedHashMap keeps its position, so the remove is what
        // moves the order to the back.
        lvl.queue.remove(o.id);
        o.queueSeq = ++seq;
        lvl.queue.put(o.id, o);
    }

    private static final class Gone {
        final Order o;
        long remaining;
        final long t;

        Gone(Order o, long remaining, long t) {
            this.o = o;
            this.remaining = remaining;
            this.t = t;
        }
    }

    public static final class Order {
        public final String id;
        public final boolean bid;
        public int price;
        public int size;
        /** The size at the most recent (re)entry. */
        public int firstSize;
        /** The order's creating message time; a move does not reset it. */
        public long addTimeNs;
        /** Queue position stamp, renewed on every requeue and move. */
        public long queueSeq;
        /** Fill quantity since the most recent (re)entry. */
        public long fills;
        /** Fill quantity in the current refill cycle. */
        public long cycleFills;
        /** Size displayed in the current cycle. */
        public long displayed;
        /** Refills since the most recent (re)entry. */
        public int refills;
        /** Cumulative fill quantity over the order's life. */
        public long lifeFills;
        /** Cumulative refills over the order's life. */
        public int lifeRefills;
        /** Price changes so far. */
        public int moves;
        /** Set while a price change is being applied. */
        public boolean moving;
        /** Filled quantity not yet reflected in a book update. */
        long pendingFill;
        /** Reduction not yet matched by a fill. */
        long pendingReduce;
        /** When the latest reduction was seen. */
        long reduceTimeNs;

        Order(String id, boolean bid, int price, int size, long addTimeNs, long queueSeq) {
            this.id = id;
            this.bid = bid;
            this.price = price;
            this.size = size;
            this.firstSize = size;
            this.addTimeNs = addTimeNs;
            this.queueSeq = queueSeq;
            this.displayed = size;
        }
    }

    public static final class Level {
        public final boolean bid;
        public final int price;
        /** Queued size. */
        public long total;
        // LinkedHashMap iterates in insertion order — the queue's
        // price-time priority — and removes by key in O(1).
        final LinkedHashMap<String, Order> queue = new LinkedHashMap<>();

        Level(boolean bid, int price) {
            this.bid = bid;
            this.price = price;
        }

        public int orderCount() {
            return queue.size();
        }

        /** Orders in queue order. */
        public Collection<Order> orders() {
            return Collections.unmodifiableCollection(queue.values());
        }
    }

    public static final class Flow {
        public long added;
        public long pulled;
        public long filled;
        public long refilled;
    }

    /**
     * Receives order events from the book. Methods default to no-op so
     * observers implement only what they use.
     */
    public interface Listener {
        default void onAdd(Order o, long timeNs) {
        }

        /** A trade took {@code size} from the order. */
        default void onFill(Order o, long size, long timeNs) {
        }

        /** A vanish's unaccounted remainder settled, or a reduce resolved not to have filled. */
        default void onPull(Order o, long size, long timeNs) {
        }

        /** The order was replenished by {@code size} after its displayed size filled. */
        default void onRefill(Order o, int size, long timeNs) {
        }

        /** The removal is final; filled is true when no size was pulled. */
        default void onRemove(Order o, boolean filled, long timeNs) {
        }

        /** A price change, reported after onAdd. */
        default void onMove(Order o, int fromPrice, int toPrice, long timeNs) {
        }
    }
}
