// Stand-in for the app's server, which is not in this repository: it takes the purchases that
// com.example.yessma.Transaction records (POST /transaction) and keeps them in memory. JDK only.
// Run by hand: java stubs/AppServer.java [port], and point the app at it with -Dserver.url=http://localhost:PORT/
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppServer {

    public final List<Map<String, String>> purchases = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public AppServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/transaction", this::transaction);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void transaction(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        String userId = form.getOrDefault("user_id", "");
        String planId = form.getOrDefault("plan_id", "");
        String paymentId = form.getOrDefault("payment_id", "");
        String refusal = userId.isEmpty() ? "No user is signed in"
                : planId.isEmpty() ? "No plan was chosen"
                : paymentId.isEmpty() ? "The payment has no id"
                : purchases.stream().anyMatch(p -> paymentId.equals(p.get("payment_id"))) ? "Payment " + paymentId + " was recorded before"
                : null;
        if (refusal == null) {
            purchases.add(form);
            System.out.println("purchase " + form);
        }
        String msg = refusal != null ? refusal : "Plan " + planId + " is now active for user " + userId;
        byte[] body = ("{\"success\": " + (refusal == null) + ", \"msg\": \""
                + msg.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        AppServer server = new AppServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("App server stand-in on http://localhost:" + server.port() + "/");
    }
}
