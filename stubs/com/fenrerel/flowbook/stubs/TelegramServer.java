/*
 * Stand-in for Telegram's Bot API, which is an outside server: a small HTTP server on
 * loopback. POST /bot<token>/sendMessage answers {"ok":true} and hands on the message's
 * chat_id and text; any other path answers 404. Not packaged into the add-on jar.
 *
 * Usage: TelegramServer <port>, then start the add-on with -Dak.telegram.url=http://127.0.0.1:<port>
 */
package com.fenrerel.flowbook.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public final class TelegramServer {

    private TelegramServer() {
    }

    /** Starts on 127.0.0.1 at {@code port} (0 = any free port); each message goes to {@code messages} as (chat_id, text). */
    public static HttpServer start(int port, BiConsumer<String, String> messages) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean ok = ex.getRequestMethod().equals("POST")
                    && ex.getRequestURI().getPath().matches("/bot[^/]+/sendMessage");
            if (ok) {
                Map<String, String> form = new HashMap<>();
                for (String pair : body.split("&")) {
                    String[] kv = pair.split("=", 2);
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
                messages.accept(form.get("chat_id"), form.get("text"));
            }
            byte[] out = (ok ? "{\"ok\":true}" : "{\"ok\":false,\"error_code\":404,\"description\":\"Not Found\"}")
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(ok ? 200 : 404, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]),
                (chat, text) -> System.out.println("chat_id=" + chat + " text=" + text));
        System.err.println("Telegram Bot API stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
