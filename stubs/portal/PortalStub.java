/*
 * Stand-in for the game portal's server, which can't be had here (see README). One file, JDK only,
 * listening on a loopback port. It serves what the app asks the portal for:
 *   /bootstrap.json     the bootstrap document, built with this server's own address as home and push_bind URL
 *   /, /index.php       the home page (it gives each new browser a "visitor" cookie)
 *   /migrate_login.php  the login with the old app's token (?token=, at least 32 letters or digits)
 *   /push_bind.php      stores what each call tells it and answers the player it knows for the cookie's visitor
 * Every answer is built from what the request carried and what the server stored before.
 * Alone: java stubs/portal/PortalStub.java [port]   (the app's tests and StartApp start it in-process)
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class PortalStub {
    /** The player each visitor cookie is known to belong to (learnt from push_bind calls that name one). */
    public final Map<String, String> playerByVisitor = new ConcurrentHashMap<>();
    /** The migrate token each visitor signed in with. */
    public final Map<String, String> tokenByVisitor = new ConcurrentHashMap<>();
    /** Every push_bind call: its query, plus "visitor", "user_agent" and "cookie" as they arrived. */
    public final List<Map<String, String>> binds = new CopyOnWriteArrayList<>();

    private final AtomicInteger visitorCount = new AtomicInteger();
    private final HttpServer server;

    private PortalStub(HttpServer server) {
        this.server = server;
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on 127.0.0.1 at this port (0: any free one). */
    public static PortalStub start(int port) throws IOException {
        return new PortalStub(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
    }

    /** http://127.0.0.1:port */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        PortalStub portal = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("portal stand-in at " + portal.baseUrl() + " (bootstrap: " + portal.baseUrl() + "/bootstrap.json)");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String visitor = visitorOf(exchange);
        switch (path) {
            case "/bootstrap.json" -> send(exchange, 200, "application/json", bootstrapDocument());
            case "/", "/index.php" -> {
                String player = visitor == null ? "" : playerByVisitor.getOrDefault(visitor, "");
                send(exchange, 200, "text/html", page("Home", player.isEmpty() ? "Welcome! Sign in to play."
                        : "Signed in as player " + escape(player) + ".", player));
            }
            case "/migrate_login.php" -> {
                String token = query.getOrDefault("token", "");
                if (token.length() < 32 || !token.chars().allMatch(Character::isLetterOrDigit)) {
                    send(exchange, 400, "text/html", page("Sign-in failed", "This link is not valid any more.", ""));
                    return;
                }
                if (visitor == null) {
                    visitor = newVisitor(exchange);
                }
                tokenByVisitor.put(visitor, token);
                send(exchange, 200, "text/html", page("Welcome back", "Your account has moved over ("
                        + token.substring(0, 6) + "…).", playerByVisitor.getOrDefault(visitor, "")));
            }
            case "/push_bind.php" -> {
                Map<String, String> call = new LinkedHashMap<>(query);
                call.put("visitor", visitor == null ? "" : visitor);
                call.put("user_agent", String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")));
                call.put("cookie", String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
                binds.add(call);
                String player = query.getOrDefault("player_id", "");
                if (visitor != null && !player.isEmpty()) {
                    playerByVisitor.put(visitor, player);
                }
                String known = visitor == null ? "" : playerByVisitor.getOrDefault(visitor, "");
                long calls = binds.stream().filter(b -> b.get("visitor").equals(call.get("visitor"))).count();
                send(exchange, 200, "application/json", "{\"ok\":true,\"player_id\":\"" + escape(known)
                        + "\",\"subscription_id\":\"" + escape(query.getOrDefault("subscription_id", ""))
                        + "\",\"calls\":" + calls + "}");
            }
            default -> send(exchange, 404, "text/html", page("Not found", escape(path) + " is not here.", ""));
        }
    }

    private String bootstrapDocument() {
        String base = baseUrl();
        return "{\n"
                + "  \"home_url\": \"" + base + "/index.php\",\n"
                + "  \"push_bind_url\": \"" + base + "/push_bind.php\",\n"
                + "  \"allowed_hosts\": [\"127.0.0.1\", \"localhost\"],\n"
                + "  \"force_external_patterns\": [\"/download/\"],\n"
                + "  \"force_inside_patterns\": [],\n"
                + "  \"pull_to_refresh\": true,\n"
                + "  \"quick_actions\": [\n"
                + "    {\"id\": \"home\", \"label\": \"Home\", \"url\": \"__home__\", \"open_mode\": \"internal\", \"emoji\": \"\\uD83C\\uDFE0\", \"order\": 1, \"visible_on\": [\"^/(games|profile)\"]},\n"
                + "    {\"id\": \"games\", \"label\": \"Games\", \"url\": \"/games.php\", \"open_mode\": \"internal\", \"emoji\": \"\\uD83C\\uDFB2\", \"order\": 2, \"visible_on\": [\"^/index\\\\.php$\"]},\n"
                + "    {\"id\": \"support\", \"label\": \"Support\", \"url\": \"https://t.me/portal_support\", \"open_mode\": \"external\", \"emoji\": \"\\uD83D\\uDCAC\", \"order\": 3, \"visible_on\": [\"^/(index\\\\.php|games)\"]}\n"
                + "  ]\n"
                + "}\n";
    }

    private static String page(String title, String text, String player) {
        String meta = player.isEmpty() ? "" : "<meta name=\"player_id\" content=\"" + escape(player) + "\">";
        return "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + title + "</title>" + meta
                + "</head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
    }

    private String visitorOf(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("visitor") && !pair[1].isEmpty()) {
                    return pair[1];
                }
            }
        }
        return exchange.getRequestURI().getPath().equals("/index.php") || exchange.getRequestURI().getPath().equals("/")
                ? newVisitor(exchange) : null;
    }

    private String newVisitor(HttpExchange exchange) {
        String visitor = "v" + visitorCount.incrementAndGet();
        exchange.getResponseHeaders().add("Set-Cookie", "visitor=" + visitor + "; Path=/");
        return visitor;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                String[] pair = part.split("=", 2);
                query.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                        pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "&lt;");
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
