package com.fenrerel.flowbook.bookmap;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * In-process pub/sub inside one JVM. Every published message is delivered to every
 * subscriber; a subscriber that throws does not stop delivery to the others.
 */
final class CrossBus {

    record Msg(String root, String type, int side, String text, long timeNs) {}

    /**
     * Iteration walks a snapshot of the list, so subscribing or unsubscribing during publish never
     * disturbs a delivery in progress.
     */
    private static final CopyOnWriteArrayList<Consumer<Msg>> SUBS = new CopyOnWriteArrayList<>();

    private CrossBus() {
    }

    static void subscribe(Consumer<Msg> sub) {
        SUBS.add(sub);
    }

    static void unsubscribe(Consumer<Msg> sub) {
        SUBS.remove(sub);
    }

    static void publish(Msg msg) {
        for (Consumer<Msg> s : SUBS) {
            try {
                // Runs on the publisher's thread; only RuntimeException is swallowed, so an Error
                // still aborts delivery to the rest.
                s.accept(msg);
            } catch (RuntimeException ignored) {
                // a failing subscriber is skipped
            }
        }
    }
}
