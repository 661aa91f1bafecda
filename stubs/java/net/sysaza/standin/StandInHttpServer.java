// Stand-in for the servers the PSR code calls over HTTP: the AppDynamics controller and the stack's API server, answering from the stand-in store.
package net.sysaza.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bson.Document;

public final class StandInHttpServer implements AutoCloseable {

    public static final String CONTROLLER_PATH = "/controller";
    private static final String APPLICATIONS_PATH = CONTROLLER_PATH + "/rest/applications/";
    private static final String PERFORMANCE_METRICS_PATH = "/v2/PerformanceMetrics/";

    private final HttpServer server;

    /** Serves on the loopback address at the port; port 0 takes a free one. */
    public StandInHttpServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(APPLICATIONS_PATH, this::controller);
        server.createContext("/", this::apiServer);
        server.start();
    }

    /** The base URL, e.g. http://127.0.0.1:18080. */
    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * GET {app}/metric-data answers the AppDMetricData values of the metric path, stamped evenly
     * inside the asked window; DELETE {app}/transactiondetection/auto records the clearing of the
     * application's automatic detection rules in AppDClearedRules.
     */
    private void controller(HttpExchange exchange) throws IOException {
        // Controller requests are answered here without checking any credentials, unlike the
        // AppDynamics controller, whose REST API answers only an authenticated user.
        final String[] parts = exchange.getRequestURI().getPath().substring(APPLICATIONS_PATH.length()).split("/", 2);
        final String request = exchange.getRequestMethod() + " " + (parts.length > 1 ? parts[1] : "");
        if (request.equals("DELETE transactiondetection/auto")) {
            StandInStore.get().insert("AppDClearedRules",
                new Document("Application", parts[0]).append("ClearedAt", Instant.now().toString()));
            respond(exchange, 204, null);
        } else if (request.equals("GET metric-data")) {
            final Map<String, String> query = query(exchange);
            final String path = query.get("metric-path");
            final long start = Long.parseLong(query.get("start-time"));
            final long end = Long.parseLong(query.get("end-time"));
            final StringBuilder metrics = new StringBuilder("[");
            for (Document data : StandInStore.get().find("AppDMetricData", new Document("MetricPath", path), null, null)) {
                final List<Number> values = data.getList("Values", Number.class);
                final List<Document> points = new ArrayList<>();
                for (int i = 0; i < values.size(); i++) {
                    // Each point carries only startTimeInMillis and value, whereas the metric
                    // values of the AppDynamics controller also carry fields such as min, max,
                    // count and sum.
                    points.add(new Document("startTimeInMillis", start + (end - start) * i / Math.max(1, values.size() - 1))
                        .append("value", values.get(i)));
                }
                metrics.append(metrics.length() > 1 ? "," : "")
                    .append(new Document("metricPath", path).append("metricValues", points).toJson());
            }
            respond(exchange, 200, metrics.append("]").toString());
        } else {
            respond(exchange, 404, null);
        }
    }

    /**
     * GET .../v2/PerformanceMetrics/{instance}/{metric} with a bearer token answers
     * { metric: { serverId: [values] } } from PerformanceMetricData.
     */
    private void apiServer(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final int at = path.indexOf(PERFORMANCE_METRICS_PATH);
        final String[] parts = at < 0 ? new String[0] : path.substring(at + PERFORMANCE_METRICS_PATH.length()).split("/");
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (!exchange.getRequestMethod().equals("GET") || parts.length != 2) {
            respond(exchange, 404, null);
        } else if (authorization == null || !authorization.startsWith("Bearer ") || authorization.substring(7).isBlank()) {
            respond(exchange, 401, null);
        } else {
            final Document byServer = new Document();
            for (Document data : StandInStore.get().find("PerformanceMetricData", new Document("Metric", parts[1]), null, null)) {
                byServer.put(data.getString("ServerId"), data.getList("Values", Number.class).stream()
                    .map(Number::doubleValue).collect(Collectors.toList()));
            }
            respond(exchange, 200, new Document(parts[1], byServer).toJson());
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        final Map<String, String> query = new HashMap<>();
        final String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            final String[] keyValue = pair.split("=", 2);
            query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        final byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
