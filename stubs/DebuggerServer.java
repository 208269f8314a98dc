/*
 * A stand-in for the debugger service, which can't be had here: the load-balancer API, the token
 * and the report, as the library reads them. Run: java stubs/DebuggerServer.java [port]
 * (127.0.0.1, port 2020 by default). The token's rft, ri and rs come from the system properties
 * of the same names (defaults 90, 5000 and 15).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class DebuggerServer {

    // what it received: "GET /api/v1/token?..." for each call, and each kept report's body by its id
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final Map<String, String> reports = Collections.synchronizedMap(new LinkedHashMap<>());

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final AtomicInteger ids = new AtomicInteger();
    private final HttpServer server;

    public DebuggerServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/lb", ex -> answer(ex, 200, "{\"debuggers\":[\"" + address() + "\"]}"));
        server.createContext("/api/v1/token", ex -> {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            answer(ex, 200, "{\"token\":\"" + token + "\",\"rft\":" + Integer.getInteger("rft", 90)
                    + ",\"ri\":" + Integer.getInteger("ri", 5000) + ",\"rs\":" + Integer.getInteger("rs", 15) + "}");
        });
        server.createContext("/api/v1/report", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String query = ex.getRequestURI().getRawQuery();
            if (query == null || !query.startsWith("token=") || !tokens.contains(query.substring(6))) {
                answer(ex, 403, null);
                return;
            }
            String id = "report-" + ids.incrementAndGet();
            reports.put(id, body);
            System.out.println("report id=" + id + " " + body);
            answer(ex, 200, "{\"id\":\"" + id + "\"}");
        });
        server.start();
    }

    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // logs the call and answers {"data":...}, or the status alone when data is null
    private void answer(HttpExchange ex, int status, String data) throws IOException {
        String call = ex.getRequestMethod() + " " + ex.getRequestURI();
        requests.add(call);
        System.out.println(status + " " + call);
        byte[] body = data == null ? new byte[0] : ("{\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, data == null ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        DebuggerServer server = new DebuggerServer(args.length > 0 ? Integer.parseInt(args[0]) : 2020);
        System.out.println("debugger service stand-in on " + server.address());
    }
}
