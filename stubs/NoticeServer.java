/*
 * Stand-in for the site's notice API, which can't be had here: a small HTTP server on 127.0.0.1
 * that keeps notices queued per session cookie. GET /api/push/next with a known session's Cookie
 * answers 200 {"items":[...]} with that session's queued notices and drains them; a missing or
 * unknown session gets 401.
 */
package kr.co.draranix.agrisurvey;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** 사이트 알림 API 대역. 세션 쿠키별로 알림을 쌓아 두었다가 내준다. */
public class NoticeServer {

    private final Map<String, List<String>> queues = new ConcurrentHashMap<>();
    private final HttpServer server;

    private NoticeServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/push/next", new HttpHandler() {
            @Override public void handle(HttpExchange ex) throws IOException {
                String cookie = ex.getRequestHeaders().getFirst("Cookie");
                List<String> q = cookie == null ? null : queues.get(cookie);
                byte[] body = new byte[0];
                if (q == null) {
                    ex.sendResponseHeaders(401, -1);
                } else {
                    synchronized (q) {
                        body = ("{\"items\":[" + String.join(",", q) + "]}")
                                .getBytes(StandardCharsets.UTF_8);
                        q.clear();
                    }
                    ex.getResponseHeaders().set("Content-Type", "application/json");
                    ex.sendResponseHeaders(200, body.length);
                }
                try (OutputStream os = ex.getResponseBody()) { os.write(body); }
            }
        });
        server.start();
    }

    /** 빈 포트에서 띄운다. */
    static NoticeServer start() throws Exception { return new NoticeServer(); }

    /** "http://127.0.0.1:포트/" */
    String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    /** 쿠키 헤더 값이 cookie 인 세션에 JSON 항목 하나를 쌓는다. */
    void queue(String cookie, String itemJson) {
        queues.putIfAbsent(cookie, new ArrayList<String>());
        List<String> q = queues.get(cookie);
        synchronized (q) { q.add(itemJson); }
    }

    void stop() { server.stop(0); }
}
