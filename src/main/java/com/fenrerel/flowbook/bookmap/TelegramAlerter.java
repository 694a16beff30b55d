/*
 * Sends chosen signal events as Telegram messages, driven by a JSON config file. The constructor
 * calls reload, which writes a disabled template if the file is absent, then parses it into the
 * enabled flag, credentials, event set, rate limit and a status text. send applies four gates in
 * order: enabled, configured type, realtime or in_replay, and the per-type interval. It then posts
 * a form-encoded sendMessage request asynchronously and reports failures only through warn. reload
 * can be called again at any time to pick up edits.
 */
package com.fenrerel.flowbook.bookmap;

import com.fenrerel.flowbook.core.rules.MiniJson;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Telegram alerts via the Bot API, configured from a local JSON file: enabled flag, bot
 * credentials, event types, per-type min interval, realtime-only unless in_replay is set.
 * Failures are only reported through the warn callback, without the token.
 */
final class TelegramAlerter {

    /** Written when the config file is missing. */
    private static final String TEMPLATE = """
            {
              "enabled": false,
              "bot_token": "",
              "chat_id": "",
              "events": ["STOP_RUN", "STOP_VOL", "BOOK_IMB", "DB2", "ICE", "SETUP"],
              "min_interval_s": 30,
              "in_replay": false
            }
            """;

    private final Path file;
    private final Consumer<String> warn;
    private boolean enabled;
    private boolean inReplay;
    private String token = "";
    private String chat = "";
    private Set<String> events = Set.of();
    private long minIntervalNs;
    /**
     * The timestamp is recorded before the request goes out, so a send that later fails still uses
     * up that type's interval.
     */
    private final Map<String, Long> last = new HashMap<>(); // type → last send
    private HttpClient http; // built lazily once enabled
    private String status = "off";

    TelegramAlerter(Path file, Consumer<String> warn) {
        this.file = file;
        this.warn = warn;
        reload();
    }

    /** (Re)reads the config file; creates the disabled template on first run. */
    void reload() {
        try {
            if (!Files.exists(file)) {
                Files.createDirectories(file.getParent());
                Files.writeString(file, TEMPLATE, StandardCharsets.UTF_8);
            }
            Map<String, Object> cfg = (Map<String, Object>) MiniJson.parse(
                    Files.readString(file, StandardCharsets.UTF_8));
            enabled = Boolean.TRUE.equals(cfg.get("enabled"));
            inReplay = Boolean.TRUE.equals(cfg.get("in_replay"));
            token = String.valueOf(cfg.getOrDefault("bot_token", "")).trim();
            chat = String.valueOf(cfg.getOrDefault("chat_id", "")).trim();
            // A fresh set replaces the old one; if events is missing or is not a list, the set
            // stays empty and nothing is sent.
            events = new HashSet<>();
            if (cfg.get("events") instanceof List<?> l) {
                for (Object o : l) {
                    events.add(String.valueOf(o));
                }
            }
            // Seconds may be fractional; for example 30 becomes 30,000,000,000 ns and 0.5 becomes
            // 500,000,000 ns. A non-number value throws and lands in the catch below.
            minIntervalNs = (long) (((Number) cfg.getOrDefault("min_interval_s", 30.0)).doubleValue()
                    * 1_000_000_000L);
            // Enabling without both credentials is overridden to off, with a status naming the
            // file.
            if (enabled && (token.isEmpty() || chat.isEmpty())) {
                enabled = false;
                status = "off (bot_token / chat_id missing in " + file.getFileName() + ")";
            } else {
                status = enabled ? "on (" + events.size() + " signal types"
                        + (inReplay ? ", replay too" : ", realtime only") + ")"
                        : "off (enable in " + file.getFileName() + ")";
            }
            // The client is created once and kept across later reloads, even if they disable
            // sending.
            if (enabled && http == null) {
                http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
            }
        } catch (Exception e) {
            // Any read, parse or cast failure disables sending; fields already set by this attempt
            // keep their new values, but send returns early while enabled is false.
            enabled = false;
            status = "off (config error: " + e.getMessage() + ")";
        }
    }

    String status() {
        return status;
    }

    /** Sends iff enabled, the type is configured, the window is realtime (or in_replay), and
     *  the per-type rate limit allows. */
    void send(String type, String text, boolean realtime, long nowNs) {
        if (!enabled || !events.contains(type) || (!realtime && !inReplay)) {
            return;
        }
        Long prev = last.get(type);
        // With a 30 s interval and a previous send at 100 s, a call at 120 s is dropped and a call
        // at 130 s goes through.
        if (prev != null && nowNs - prev < minIntervalNs) {
            return;
        }
        last.put(type, nowNs);
        String body = "chat_id=" + URLEncoder.encode(chat, StandardCharsets.UTF_8)
                + "&text=" + URLEncoder.encode(text, StandardCharsets.UTF_8);
        HttpRequest req = HttpRequest.newBuilder(
                        URI.create(System.getProperty("ak.telegram.url", "https://api.telegram.org") + "/bot" + token + "/sendMessage"))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        // sendAsync does not block the caller, and a non-200 reply is only warned about, never
        // retried.
        http.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .whenComplete((r, err) -> {
                    if (err != null) {
                        warn.accept("telegram failed: " + err.getMessage()); // never the token
                    } else if (r.statusCode() != 200) {
                        warn.accept("telegram HTTP " + r.statusCode());
                    }
                });
    }
}
