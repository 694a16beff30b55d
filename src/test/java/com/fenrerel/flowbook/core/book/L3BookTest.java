/*
 * Tests how L3Book matches book updates with trade fills inside a reconciliation window of W
 * nanoseconds. The listener records each callback as a short string in seen, so tests compare the
 * exact sequence of fills, pulls, refills, removals and moves; flow and level queries then check
 * per-price counters and resting totals, and consistent() is asserted after the busier cases.
 */
package com.fenrerel.flowbook.core.book;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Fill and pull reconciliation between book updates and trades. */
class L3BookTest {
    static final long W = 250_000_000L; // reconciliation window
    /**
     * Callbacks in arrival order; each entry names the callback, the order id and a size or flag.
     */
    private final List<String> seen = new ArrayList<>();
    private final L3Book book = new L3Book(W);

    L3BookTest() {
        book.setListener(new L3Book.Listener() {
            @Override public void onFill(L3Book.Order o, long size, long t) { seen.add("fill " + o.id + " " + size); }
            @Override public void onPull(L3Book.Order o, long size, long t) { seen.add("pull " + o.id + " " + size); }
            @Override public void onRefill(L3Book.Order o, int size, long t) { seen.add("refill " + o.id + " " + size); }
            @Override public void onRemove(L3Book.Order o, boolean filled, long t) { seen.add("remove " + o.id + " " + filled); }
            @Override public void onMove(L3Book.Order o, int from, int to, long t) { seen.add("move " + o.id + " " + from + ">" + to); }
        });
    }

    @Test
    void fillsReconcileWhicheverSideArrivesFirst() {
        book.send("tf", true, 100, 10, 0);
        book.fill("tf", 4, 1);                 // trade first
        // The drop from 10 to 6 is explained by the earlier 4-lot fill, so it is not a pull.
        book.replace("tf", 100, 6, 2);
        book.send("bf", false, 101, 10, 0);
        book.replace("bf", 101, 7, 3);         // book first
        // This fill matches the earlier drop from 10 to 7, so that drop is a fill too.
        book.fill("bf", 3, 4);
        book.send("gone", false, 102, 5, 0);
        book.cancel("gone", 5);                // vanished, then its fill arrives
        book.fill("gone", 5, 6);
        // Moving time well past the window settles anything still pending.
        book.time(10 * W);
        assertEquals(List.of("fill tf 4", "fill bf 3", "fill gone 5", "remove gone true"), seen);
        // tf counts as trade first; bf and gone count as book first.
        assertEquals(1, book.tradeFirst());
        assertEquals(2, book.bookFirst());
        // No pull is left at 101 and the 7 remaining lots still rest there.
        assertEquals(0, book.flow(false, 101).pulled);
        assertEquals(7, book.level(false, 101).total);
        assertTrue(book.consistent());
    }

    @Test
    void aReduceNoFillExplainsBecomesAPullAfterTheWindow() {
        book.send("o", true, 100, 10, 0);
        // A reduction with no fill waits one window before it is judged.
        book.replace("o", 100, 5, 1);
        // At W + 1 the reduction made at 1 is exactly W old and still pending; one nanosecond more
        // turns it into a pull.
        book.time(W + 1);
        assertTrue(seen.isEmpty());
        book.time(W + 2);
        assertEquals(List.of("pull o 5"), seen);
        assertEquals(5, book.flow(true, 100).pulled);
        assertEquals(5, book.level(true, 100).total);
    }

    @Test
    void aRefillAfterTheDisplayedSizeFilledIsAnIceberg() {
        book.send("ice", true, 100, 5, 0);
        // The whole displayed 5 fills, then the order shows 5 again, which counts as a refill.
        book.fill("ice", 5, 1);
        book.replace("ice", 100, 5, 2);
        book.replace("ice", 100, 8, 3);        // growth before the new display filled: added size
        assertEquals(List.of("fill ice 5", "refill ice 5"), seen);
        L3Book.Order o = book.order("ice");
        assertEquals(1, o.lifeRefills);
        // Added holds the original 5 plus the 3-lot growth, while refilled holds only the 5 that
        // came back.
        assertEquals(5, book.flow(true, 100).refilled);
        assertEquals(5 + 3, book.flow(true, 100).added);
        assertEquals(8, book.level(true, 100).total);
    }

    @Test
    void aMovePullsTheOldPriceAndQueuesAtTheBackOfTheNew() {
        book.send("first", false, 106, 2, 0);
        book.send("mover", false, 105, 8, 0);
        // The same order at a new price is first pulled from 105 in full, then reported as a move.
        book.replace("mover", 106, 8, 1);
        assertEquals(List.of("pull mover 8", "move mover 105>106"), seen);
        assertNull(book.level(false, 105));
        // The moved order queues behind first, so the 2 lots of first stand ahead of it.
        assertEquals(List.of("first", "mover"), book.level(false, 106).orders().stream().map(o -> o.id).toList());
        assertEquals(2, book.sizeAhead(book.order("mover")));
        assertEquals(1, book.order("mover").moves);
        assertTrue(book.consistent());
    }
}
