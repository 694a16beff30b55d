/*
 * Runs a local HTTP licence server on a free port, points the client at it through the
 * ak.licence.url property, and checks that a refused activation shows in status and generation and
 * is still in force after a release and a fresh acquire.
 */
package com.fenrerel.flowbook.licensing;

import com.fenrerel.flowbook.stubs.LicenceServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The licence stays in force: the stand-in server refuses, and nothing else grants a lease. */
class LicenseClientTest {

    @Test
    void aRefusedActivationAtTheStandInOutlivesAReload() throws Exception {
        HttpServer server = LicenceServer.start(0);
        // The property is set before acquire so the client talks to this server, and cleared in
        // finally so later tests do not see it.
        System.setProperty("ak.licence.url", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            LicenseClient licence = LicenseClient.acquire();
            long before = licence.generation();
            CountDownLatch done = new CountDownLatch(1);
            licence.activate("AKFB-TEST1-TEST2-TEST3-TEST4", done::countDown);
            // activate reports back through its callback; the latch bounds the wait at 20 s.
            assertTrue(done.await(20, TimeUnit.SECONDS), "done never ran");
            assertFalse(licence.allowed());
            assertTrue(licence.status().startsWith("Activation refused: no licence can be activated"), licence.status());
            // The refusal counts as a change, so the generation moves.
            assertNotEquals(before, licence.generation());

            licence.release(); // a reload: stop() releases, the new module's initialize() acquires
            LicenseClient reloaded = LicenseClient.acquire();
            // The reacquired client has the same status and generation, so the refused state
            // carries across release and acquire.
            assertEquals(licence.status(), reloaded.status());
            assertEquals(licence.generation(), reloaded.generation());
            assertFalse(reloaded.allowed());
        } finally {
            System.clearProperty("ak.licence.url");
            server.stop(0);
        }
    }
}
