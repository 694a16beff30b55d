package com.fenrerel.flowbook.bookmap;

import com.fenrerel.flowbook.core.book.L3Book;
import com.fenrerel.flowbook.core.profile.Profile;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DomTrackerTest {
    static final long T = 1_772_550_000_000_000_000L, S = 1_000_000_000L;
    private final L3Book book = new L3Book(250_000_000L);

    @Test
    void theLadderShowsQueuesFlagsVolumeAndRecentFlow() {
        book.send("a", true, 100, 5, T);
        book.send("big", true, 100, 60, T + S);
        book.send("ice", true, 99, 5, T);
        book.fill("ice", 5, T + S);
        book.replace("ice", 99, 5, T + 2 * S);
        book.send("ask", false, 101, 7, T);
        Profile day = new Profile();
        day.add(100, 4, false);
        day.add(100, 6, true);
        DomTracker dom = new DomTracker();
        dom.trade(100, 3, T - 400 * S);
        dom.trade(100, 4, T + 5 * S);

        Snapshots.Ladder first = dom.build(book, day, T + 10 * S, 10, 50, List.of());
        assertTrue(first.mbo());
        assertEquals(List.of(100, 99, 101), first.levels().stream().map(Snapshots.LadderLevel::price).toList());
        Snapshots.LadderLevel top = first.levels().get(0);
        assertArrayEquals(new long[]{5, 60}, top.sizes());
        assertArrayEquals(new int[]{10_000, 9_000}, top.ageMs());
        assertArrayEquals(new byte[]{0, Snapshots.BIG}, top.flags());
        assertEquals(Snapshots.ICEBERG, first.levels().get(1).flags()[0]);
        assertEquals(10, top.vol());
        assertEquals(2, top.delta());
        assertEquals(4, top.recent());
        assertEquals(0, top.added10());

        book.send("c", true, 100, 7, T + 11 * S);
        book.replace("a", 100, 2, T + 11 * S);
        book.time(T + 12 * S);
        Snapshots.LadderLevel later = dom.build(book, day, T + 15 * S, 10, 50, List.of()).levels().get(0);
        assertEquals(7, later.added10());
        assertEquals(3, later.pulled10());
    }

    @Test
    void withoutMboTheLadderComesFromAggregatedDepth() {
        TreeMap<Integer, Integer> bids = new TreeMap<>(), asks = new TreeMap<>();
        bids.put(99, 3);
        bids.put(100, 5);
        asks.put(101, 4);
        asks.put(102, 6);
        Snapshots.Ladder l = Snapshots.mbpLadder(bids, asks, T, 1);
        assertFalse(l.mbo());
        assertEquals(List.of(100, 101), l.levels().stream().map(Snapshots.LadderLevel::price).toList());
        assertArrayEquals(new long[]{5}, l.levels().get(0).sizes());
    }

    @Test
    void theQueueAheadOfAnOwnOrderOnlyShrinks() {
        OwnOrders own = new OwnOrders();
        book.send("x", true, 100, 10, T);
        book.send("mine", true, 100, 2, T);
        own.update("me", true, 100, 2, true);
        assertEquals(10, own.snapshot(book).get(0).ahead());
        own.trade(100, 3, false);
        own.trade(100, 5, true);                // a buyer lifts the ask: not ahead of a bid
        book.send("y", true, 100, 50, T + S);
        assertEquals(7, own.snapshot(book).get(0).ahead());
        own.update("me", true, 100, 2, false);
        assertTrue(own.snapshot(book).isEmpty());
    }
}
