/*
 * Tests TelegramAlerter against its config file and a local stub of the bot API. alerter() writes
 * a JSON config into the temp directory and builds an alerter on it with a consumer that ignores
 * what it gets. The second test starts TelegramServer on a free port and points the alerter at it
 * through the ak.telegram.url property, then checks filtering by listed type, the minimum
 * interval, and whether alerts not flagged realtime are sent.
 */
package com.fenrerel.flowbook.bookmap;

import com.fenrerel.flowbook.stubs.TelegramServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TelegramAlerterTest {
    static final long T = 1_772_550_000_000_000_000L, S = 1_000_000_000L;
    @TempDir Path dir;

    private TelegramAlerter alerter(String json) throws Exception {
        Path file = dir.resolve("telegram.json");
        Files.writeString(file, json);
        return new TelegramAlerter(file, w -> {});
    }

    @Test
    void withoutAConfigTheTemplateIsWrittenAndAlertsAreOff() throws Exception {
        // The config sits in a directory that does not exist yet, so the constructor must create
        // it as well as the template.
        Path file = dir.resolve("AK_FlowBook").resolve("telegram.json");
        TelegramAlerter alerter = new TelegramAlerter(file, w -> {});
        assertTrue(Files.readString(file).contains("\"enabled\": false"));
        assertEquals("off (enable in telegram.json)", alerter.status());
        // Enabled with a blank bot token still reports off, naming the missing keys.
        assertEquals("off (bot_token / chat_id missing in telegram.json)",
                alerter("{\"enabled\": true, \"bot_token\": \"\", \"chat_id\": \"42\"}").status());
    }

    @Test
    void realtimeAlertsOfListedTypesArriveOncePerInterval() throws Exception {
        LinkedBlockingQueue<String> arrived = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port; each message lands in the queue as chat: text.
        HttpServer server = TelegramServer.start(0, (chat, text) -> arrived.add(chat + ": " + text));
        // The property points the alerter at the stub; it is cleared in finally so it does not
        // leak into later tests.
        System.setProperty("ak.telegram.url", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            // %s takes in_replay: false for the live alerter, true for the replay one.
            String config = "{\"enabled\": true, \"bot_token\": \"123:abc\", \"chat_id\": \"42\","
                    + " \"events\": [\"STOP_RUN\"], \"min_interval_s\": 30, \"in_replay\": %s}";
            TelegramAlerter live = alerter(String.format(config, "false"));
            // The boolean marks a realtime event and the last argument is its time in nanoseconds.
            live.send("STOP_RUN", "AK GCJ6 | STOP RUN BUY 200 lots", true, T);
            assertEquals("42: AK GCJ6 | STOP RUN BUY 200 lots", arrived.poll(10, TimeUnit.SECONDS));
            // These three are dropped: inside the 30 s interval, a type not in events, and a
            // non-realtime alert with in_replay false.
            live.send("STOP_RUN", "again within 30 s", true, T + 10 * S);
            live.send("DB2", "not listed", true, T + 60 * S);
            live.send("STOP_RUN", "from history", false, T + 60 * S);
            // 61 s after the first alert the interval has passed; the dropped sends at 10 s and 60
            // s did not restart it, or this one would be blocked too.
            live.send("STOP_RUN", "after the interval", true, T + 61 * S);
            assertEquals("42: after the interval", arrived.poll(10, TimeUnit.SECONDS));

            // With in_replay true a fresh alerter sends even a non-realtime alert.
            alerter(String.format(config, "true")).send("STOP_RUN", "replayed", false, T);
            assertEquals("42: replayed", arrived.poll(10, TimeUnit.SECONDS));
            // A short wait that finds nothing proves no dropped alert was sent late.
            assertNull(arrived.poll(300, TimeUnit.MILLISECONDS));
        } finally {
            System.clearProperty("ak.telegram.url");
            server.stop(0);
        }
    }
}
