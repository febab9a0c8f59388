/*
 * Stand-in for the app's web site, which can't be had here. It is the sign-in that LoginTask posts
 * to (host login.example) and the content server behind R.string.endpoint (host content.example),
 * both answered from the data files beside this one:
 *   users.properties   who may sign in (user name = password); a match gets a new session id
 *   content/*.json     the feeds; the updater list is computed from their last_modification
 *   content/<feed>/    the items that the URL templates fetch by id, e.g. kwaliteit/201.json
 *   content/images/, content/pdf/   the images and PDFs that the content names
 * Member feeds need a session id that this server issued; updater, contact, pijnwijzer, images and
 * PDFs are open. stubs/hosts points the two host names at 127.0.0.1.
 * Run from the project root: java stubs/StubServer.java [port]   (port 80 by default)
 */
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StubServer {
    static final Path DIR = Path.of("stubs");
    static final Path CONTENT = DIR.resolve("content").toAbsolutePath().normalize();
    static final long SESSION_SECONDS = 7 * 24 * 3600;
    static final Pattern LAST_MODIFICATION = Pattern.compile("\"last_modification\"\\s*:\\s*\"([^\"]*)\"");
    static final Pattern SESSION = Pattern.compile("exp_sessionid=([^;\\s]+)");
    static final List<String> OPEN = List.of("/updater/", "/contact/", "/pijnwijzer/");

    /** Issued session ids and their expiry in epoch seconds. */
    static final Map<String, Long> sessions = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("stub server on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
            String path = exchange.getRequestURI().getPath();
            System.out.println(exchange.getRequestMethod() + " " + host + path);
            if (host.startsWith("login.")) {
                login(exchange);
            } else {
                content(exchange, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** Checks the posted user name and password; a match gets a session id and its expiry as cookies. */
    static void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        Properties users = new Properties();
        try (Reader reader = Files.newBufferedReader(DIR.resolve("users.properties"))) {
            users.load(reader);
        }
        String password = users.getProperty(form.getOrDefault("username", ""));
        Headers headers = exchange.getResponseHeaders();
        if (password != null && password.equals(form.get("password"))) {
            String id = UUID.randomUUID().toString().replace("-", "");
            long expiry = Instant.now().getEpochSecond() + SESSION_SECONDS;
            sessions.put(id, expiry);
            headers.set("Login", "success");
            headers.add("Set-Cookie", "exp_sessionid=" + id + "; path=/");
            headers.add("Set-Cookie", "exp_expiration=" + expiry + "; path=/");
        } else {
            headers.set("Login", "not_authorized");
        }
        send(exchange, 200, "text/html; charset=utf-8", "<html><body></body></html>");
    }

    static void content(HttpExchange exchange, String path) throws IOException {
        if (path.equals("/updater/")) {
            send(exchange, 200, "application/json; charset=utf-8", updater());
            return;
        }
        boolean open = OPEN.contains(path) || path.startsWith("/images/") || path.startsWith("/pdf/");
        if (!open && !signedIn(exchange)) {
            send(exchange, 403, "application/json; charset=utf-8", "{\"error\":\"not_authorized\"}");
            return;
        }
        // "/kwaliteit/" is content/kwaliteit.json, "/kwaliteit/201/" content/kwaliteit/201.json
        String name = path.endsWith("/") ? path.substring(1, path.length() - 1) + ".json" : path.substring(1);
        Path file = CONTENT.resolve(name).normalize();
        if (!file.startsWith(CONTENT) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "not found: " + path);
            return;
        }
        String type = name.endsWith(".json") ? "application/json; charset=utf-8"
                : name.endsWith(".pdf") ? "application/pdf" : "image/png";
        send(exchange, 200, type, Files.readAllBytes(file));
    }

    static boolean signedIn(HttpExchange exchange) {
        Matcher m = SESSION.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
        Long expiry = m.find() ? sessions.get(m.group(1)) : null;
        return expiry != null && expiry > Instant.now().getEpochSecond();
    }

    /** The list of feeds with the last_modification that each feed file holds now. */
    static String updater() throws IOException {
        try (Stream<Path> files = Files.list(CONTENT)) {
            List<String> entries = files.filter(f -> f.toString().endsWith(".json")).sorted().map(f -> {
                try {
                    Matcher m = LAST_MODIFICATION.matcher(Files.readString(f));
                    String feed = f.getFileName().toString().replace(".json", "");
                    return m.find() ? "{\"url\":\"/" + feed + "/\",\"last_modification\":\"" + m.group(1) + "\"}" : null;
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }).filter(e -> e != null).collect(Collectors.toList());
            return "{\"data\":[" + String.join(",", entries) + "]}";
        }
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
