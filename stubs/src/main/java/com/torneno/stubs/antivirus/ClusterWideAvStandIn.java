// Stand-in for the platform's cluster-wide antivirus service (a host, not rebuilt).
package com.torneno.stubs.antivirus;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fi.solita.clamav.ClamAVClient;
import fi.solita.clamav.ClamAVSizeLimitException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers {@code PUT /api/v2/scan}: streams the body to clamd (INSTREAM) and replies
 * 200 {@code {"contains_virus": bool, "metadata": {"virus_identifier": sig}}}, 503 when clamd cannot be
 * reached, 400 when the body is over clamd's size limit, 500 when clamd answers an error.
 * Run: {@code ClusterWideAvStandIn [port [clamdHost clamdPort [timeoutMs]]]} (defaults 8310 127.0.0.1 3310 90000).
 */
public final class ClusterWideAvStandIn implements Closeable {

    static final String SCAN_PATH = "/api/v2/scan";
    private static final Pattern FOUND = Pattern.compile("^.+:\\s(\\S+)\\sFOUND$");
    private static final Pattern OK = Pattern.compile("^.+:\\sOK$");
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String clamdHost;
    private final int clamdPort;
    private final int timeoutMs;

    private ClusterWideAvStandIn(int port, String clamdHost, int clamdPort, int timeoutMs) throws IOException {
        this.clamdHost = clamdHost;
        this.clamdPort = clamdPort;
        this.timeoutMs = timeoutMs;
        // Binds to the loopback address only, so, unlike a service shared across a cluster, it
        // answers no other machine.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(SCAN_PATH, this::handle);
        server.setExecutor(executor);
    }

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static ClusterWideAvStandIn start(int port, String clamdHost, int clamdPort, int timeoutMs)
            throws IOException {
        ClusterWideAvStandIn standIn = new ClusterWideAvStandIn(port, clamdHost, clamdPort, timeoutMs);
        standIn.server.start();
        return standIn;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream body = exchange.getRequestBody()) {
            if (!SCAN_PATH.equals(exchange.getRequestURI().getPath())) {
                reply(exchange, 404, Collections.singletonMap("error", "not found"));
            } else if (!"PUT".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, Collections.singletonMap("error", "use PUT"));
            } else {
                scan(exchange, body);
            }
        }
    }

    private void scan(HttpExchange exchange, InputStream body) throws IOException {
        String answer;
        try {
            byte[] reply = new ClamAVClient(clamdHost, clamdPort, timeoutMs).scan(body);
            answer = new String(reply, StandardCharsets.US_ASCII).replace("\0", "").trim();
        } catch (ClamAVSizeLimitException e) {
            reply(exchange, 400, Collections.singletonMap("error", e.getMessage()));
            return;
        } catch (IOException e) {
            reply(exchange, 503, Collections.singletonMap("error", "scanner unavailable: " + e.getMessage()));
            return;
        }
        Matcher found = FOUND.matcher(answer);
        Map<String, Object> result = new LinkedHashMap<>();
        if (found.matches()) {
            result.put("contains_virus", true);
            result.put("metadata", Collections.singletonMap("virus_identifier", found.group(1)));
        } else if (OK.matcher(answer).matches()) {
            result.put("contains_virus", false);
        } else {
            reply(exchange, 500, Collections.singletonMap("error", answer));
            return;
        }
        reply(exchange, 200, result);
    }

    private static void reply(HttpExchange exchange, int status, Map<String, ?> json) throws IOException {
        byte[] bytes = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8310;
        String clamdHost = args.length > 2 ? args[1] : "127.0.0.1";
        int clamdPort = args.length > 2 ? Integer.parseInt(args[2]) : 3310;
        int timeoutMs = args.length > 3 ? Integer.parseInt(args[3]) : 90000;
        ClusterWideAvStandIn standIn = start(port, clamdHost, clamdPort, timeoutMs);
        System.out.println("Cluster-wide antivirus stand-in on http://127.0.0.1:" + standIn.getPort() + SCAN_PATH
                + ", scanning with clamd at " + clamdHost + ":" + clamdPort);
    }
}
