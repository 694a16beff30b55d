package com.fenrerel.flowbook.licensing;

import com.fenrerel.flowbook.core.rules.MiniJson;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The add-on's licence, one client per JVM shared by every chart. Online
 * activation binds this user and computer at the licence server, whose address
 * is the system property {@code ak.licence.url}; a lease the server grants lasts
 * up to 7 days. Nothing but a granted, unexpired lease allows the module to run.
 */
public final class LicenseClient {

    static final long MAX_LEASE_MS = 7L * 24 * 3600 * 1000;
    static final String NOT_CONFIGURED = "Licence server not configured (ak.licence.url)";

    private static LicenseClient shared;

    private final String url;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final AtomicLong generation = new AtomicLong();
    private volatile String status;
    private volatile long leaseUntilMs;

    private LicenseClient(String url) {
        this.url = url == null || url.isBlank() ? null : url.trim().replaceAll("/+$", "");
        this.status = this.url == null ? NOT_CONFIGURED : "Not activated";
    }

    /** The shared client, made on first use; it lives, with its lease and status, as long as the JVM. */
    public static synchronized LicenseClient acquire() {
        if (shared == null) shared = new LicenseClient(System.getProperty("ak.licence.url"));
        return shared;
    }

    /** A module is done with the licence; the shared client is kept, so a reload finds its lease. */
    public void release() {
    }

    /** True only while a lease the licence server granted is unexpired. */
    public boolean allowed() {
        return System.currentTimeMillis() < leaseUntilMs;
    }

    /** Changes whenever the licence state changes. */
    public long generation() {
        return generation.get();
    }

    public String status() {
        return status;
    }

    /** Asks the server for a lease for this key, user and computer; runs {@code done} afterwards. */
    public void activate(String key, Runnable done) {
        request("activate", key, done);
    }

    /** Asks the server to unbind this user and computer; runs {@code done} afterwards. */
    public void deactivate(Runnable done) {
        request("deactivate", null, done);
    }

    private void request(String action, String key, Runnable done) {
        if (url == null) {
            update(NOT_CONFIGURED, leaseUntilMs);
            done.run();
            return;
        }
        Map<String, Object> body = new LinkedHashMap<>();
        if (key != null) body.put("key", key);
        body.put("user", System.getProperty("user.name"));
        body.put("computer", computer());
        HttpRequest req = HttpRequest.newBuilder(URI.create(url + "/" + action))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(MiniJson.write(body)))
                .build();
        String what = action.equals("activate") ? "Activation" : "Deactivation";
        http.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete((r, err) -> {
            try {
                if (err != null) update(what + " failed: licence server unreachable", leaseUntilMs);
                else answer(action, what, r);
            } finally {
                done.run();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void answer(String action, String what, HttpResponse<String> r) {
        Map<String, Object> a;
        try {
            a = (Map<String, Object>) MiniJson.parse(r.body());
        } catch (RuntimeException x) {
            update(what + " failed: HTTP " + r.statusCode(), leaseUntilMs);
            return;
        }
        if (r.statusCode() != 200 || !Boolean.TRUE.equals(a.get("ok"))) {
            update(what + " refused: " + a.getOrDefault("reason", "HTTP " + r.statusCode()),
                    action.equals("activate") ? 0 : leaseUntilMs);
        } else if (action.equals("deactivate")) {
            update("Deactivated on this computer", 0);
        } else {
            long now = System.currentTimeMillis();
            long until = a.get("lease_until_ms") instanceof Number n ? Math.min(n.longValue(), now + MAX_LEASE_MS) : 0;
            update(until > now ? "Licensed until " + Instant.ofEpochMilli(until) : "Activation failed: no lease in the answer", until);
        }
    }

    private void update(String newStatus, long newLeaseUntilMs) {
        status = newStatus;
        leaseUntilMs = newLeaseUntilMs;
        generation.incrementAndGet();
    }

    private static String computer() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return String.valueOf(System.getenv("COMPUTERNAME"));
        }
    }
}
