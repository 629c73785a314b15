/*
 * Runs one HTTP server on loopback for the tests, shared by every caller in the JVM and started by
 * the first call to url. page stores HTML under a path and hands back its address. Each request is
 * logged to s_requests and then answered from the stored pages or by the built-in /echo and /slow
 * paths.
 */
package com.eldatra.webbrowser.browser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves the tests' pages on 127.0.0.1, on a port the system picks. /echo answers with the
 * request's method, body and X-Test header; /slow answers after 20 seconds.
 */
class TestServer {
    private static HttpServer s_server;
    private static final Map<String, String> s_pages = new ConcurrentHashMap<>();
    /** One line a request: "METHOD path Pragma=value body=text". */
    static final List<String> s_requests = new CopyOnWriteArrayList<>();

    /**
     * Synchronized so that two threads asking first at the same time start only one server; later
     * calls reuse it.
     */
    static synchronized String url(String path) {
        if (s_server == null) {
            try {
                s_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            s_server.createContext("/", TestServer::handle);
            // Daemon threads keep the server from holding the JVM open after the tests. The cached
            // pool lets a /slow request run beside others.
            s_server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r);
                thread.setDaemon(true);
                return thread;
            }));
            s_server.start();
        }
        // Port 0 asked the system for a free port, so the real one is read back here.
        return "http://127.0.0.1:" + s_server.getAddress().getPort() + path;
    }

    /**
     * The page is stored before the URL is returned, so it is served from the first request. A
     * second call for the same path replaces the HTML.
     */
    static String page(String path, String html) {
        s_pages.put(path, html);
        return url(path);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        s_requests.add(exchange.getRequestMethod() + " " + path + " Pragma=" + exchange.getRequestHeaders().getFirst("Pragma")
                + " body=" + body);
        String html = s_pages.get(path);
        // These two paths answer in place of any page stored under the same path.
        if (path.equals("/echo")) {
            html = "<html><body><p id='method'>" + exchange.getRequestMethod() + "</p><p id='body'>" + body
                    + "</p><p id='header'>" + exchange.getRequestHeaders().getFirst("X-Test") + "</p></body></html>";
        } else if (path.equals("/slow")) {
            try {
                Thread.sleep(20000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            html = "<html><body>slow</body></html>";
        }
        // An unknown path gets status 404 with the body "missing".
        byte[] bytes = (html == null ? "missing" : html).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(html == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        } catch (IOException e) {
            // the browser stopped the load
        }
    }
}
