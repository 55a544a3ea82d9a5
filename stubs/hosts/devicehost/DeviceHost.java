package devicehost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a device on the local network, for runs and tests on loopback. Not part of the app build. It answers GET requests with Basic auth: a path set
 * with {@link #answer} returns that JSON, any other path (a command such as /relay/0?turn=toggle)
 * returns {"ok":true}, and wrong credentials return 401. Every request is recorded.
 * Run alone: java devicehost.DeviceHost PORT LOGIN PASSWORD (answers /settings and /status).
 */
public class DeviceHost {

    private final HttpServer server;
    private final String expectedAuth;
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public DeviceHost(int port, String login, String password) throws IOException {
        expectedAuth = "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** host:port, as the app writes it in place of a device IP. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The JSON answered for a path with its query, e.g. "/status" or "/describe?getAllIP=true". */
    public void answer(String pathAndQuery, String json) {
        answers.put(pathAndQuery, json);
    }

    public List<String> requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String target = exchange.getRequestURI().toString();
        requests.add(target);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String body;
        int code;
        if (!expectedAuth.equals(auth)) {
            code = 401;
            body = "{\"error\":\"unauthorized\"}";
        } else {
            code = 200;
            body = answers.getOrDefault(target, "{\"ok\":true}");
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        DeviceHost host = new DeviceHost(Integer.parseInt(args[0]), args[1], args[2]);
        host.answer("/settings", "{\"device\":{\"hostname\":\"shelly1-0000AA\",\"mac\":\"AABBCC0000AA\"}}");
        host.answer("/status", "{\"mac\":\"AABBCC0000AA\",\"relays\":[{\"ison\":true}],\"update\":{\"has_update\":false,\"old_version\":\"1.0\"}}");
        System.out.println("device at " + host.address());
    }
}
