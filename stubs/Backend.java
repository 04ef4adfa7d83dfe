package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the restaurant's backend, which can't be had here: the JSON-RPC endpoint that
 * ReportCallTask posts ReportPhoneCallState to, and a server for the fetch action. It listens on
 * the loopback address only.
 *
 * A POST of a JSON-RPC request is recorded (the request, with its params, and the Authorization
 * and X-App-* headers), printed, and answered with a result built from it under the same id; a
 * POST without a method answers 400 with a JSON-RPC error. A GET answers the calls recorded so
 * far as a JSON array. Any path but / answers 404 with no body.
 *
 * Alone: java stubs/Backend.java PORT. In-process: Backend.start(port), then url() and calls().
 */
public class Backend {
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*(\"[^\"]*\"|-?\\d+)");
    private static final Pattern METHOD = Pattern.compile("\"method\"\\s*:\\s*\"([^\"]*)\"");

    private final HttpServer server;
    private final List<String> calls = new ArrayList<>();

    private Backend(HttpServer server) {
        this.server = server;
    }

    /** Starts listening on the loopback address; port 0 takes a free one. */
    public static Backend start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        Backend backend = new Backend(server);
        server.createContext("/", backend::handle);
        server.start();
        return backend;
    }

    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    /** Each call so far as {"headers": {...}, "request": {...}}. */
    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher method = METHOD.matcher(body);
        int status = 200;
        String answer;
        if (exchange.getRequestMethod().equals("GET")) {
            answer = "[" + String.join(",", calls()) + "]";
        } else if (exchange.getRequestMethod().equals("POST") && method.find()) {
            Matcher id = ID.matcher(body);
            answer = "{\"jsonrpc\":\"2.0\",\"id\":" + (id.find() ? id.group(1) : "null")
                    + ",\"result\":{\"method\":\"" + method.group(1) + "\",\"recorded\":" + record(exchange, body) + "}}";
        } else {
            status = 400;
            answer = "{\"jsonrpc\":\"2.0\",\"id\":null,\"error\":{\"code\":-32600,\"message\":\"Invalid Request\"}}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Records the call and answers how many are recorded. */
    private synchronized int record(HttpExchange exchange, String body) {
        List<String> headers = new ArrayList<>();
        exchange.getRequestHeaders().forEach((name, values) -> {
            if (name.equalsIgnoreCase("Authorization") || name.toLowerCase().startsWith("x-app-")) {
                headers.add(quote(name.toLowerCase()) + ":" + quote(values.get(0)));
            }
        });
        String call = "{\"headers\":{" + String.join(",", headers) + "},\"request\":" + body + "}";
        calls.add(call);
        System.out.println("backend got " + call);
        return calls.size();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        System.out.println("backend stand-in listening on " + start(Integer.parseInt(args[0])).url());
    }
}
