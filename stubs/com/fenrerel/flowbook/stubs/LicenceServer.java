/*
 * Stand-in for the AK FlowBook licence server, which is an outside server: a small HTTP
 * server on loopback that logs each request and refuses every activation and deactivation
 * with a reason. It never grants a lease. Not packaged into the add-on jar.
 *
 * Usage: LicenceServer <port>, then start the add-on with -Dak.licence.url=http://127.0.0.1:<port>
 */
package com.fenrerel.flowbook.stubs;

import com.fenrerel.flowbook.core.rules.MiniJson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class LicenceServer {

    private LicenceServer() {
    }

    /** Starts on 127.0.0.1 at {@code port} (0 = any free port). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/activate", ex -> refuse(ex, "no licence can be activated on this licence server stand-in"));
        server.createContext("/deactivate", ex -> refuse(ex, "this licence server stand-in holds no activation"));
        server.start();
        return server;
    }

    private static void refuse(HttpExchange ex, String reason) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object who;
        try {
            Map<?, ?> request = (Map<?, ?>) MiniJson.parse(body);
            who = request.get("user") + "@" + request.get("computer");
        } catch (RuntimeException e) {
            who = "unreadable request";
        }
        System.err.println("licence stand-in: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " from " + who
                + " -> refused");
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ok", false);
        answer.put("reason", reason);
        byte[] out = MiniJson.write(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.err.println("licence server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + " (refuses everything)");
    }
}
