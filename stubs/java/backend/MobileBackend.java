/*
 * Stand-in for the app's mobile backend, which can't be had here: a small server on the JDK's
 * com.sun.net.httpserver that answers the login call (POST .../account/login/login_app.json)
 * against the accounts in stubs/users.txt. Run on its own from the project root:
 *     java stubs/java/backend/MobileBackend.java 8080 [users file]
 * and point WEBDefine.URL at http://127.0.0.1:8080/mobile/.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MobileBackend {
    public static final String LOGIN_PATH = "/account/login/login_app.json";

    private final HttpServer server;
    private final Path usersFile;

    public MobileBackend(int port, Path usersFile) throws IOException {
        this.usersFile = usersFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod()) || !path.endsWith(LOGIN_PATH)) {
            answer(exchange, 404, "{\"flag\":\"E0404\"}");
            return;
        }
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String id = form.get("uInfo_ID");
        String password = readUsers().get(id);
        System.out.println("login " + id + " from " + form.get("app_linkMobileOS"));
        if (password == null) {
            answer(exchange, 200, "{\"flag\":\"E0103\"}");
        } else if (!password.equals(form.get("uInfo_pw"))) {
            answer(exchange, 200, "{\"flag\":\"E0101\"}");
        } else {
            answer(exchange, 200, "{\"flag\":\"true\",\"ltk\":\"" + UUID.randomUUID().toString().replace("-", "") + "\"}");
        }
    }

    private Map<String, String> readUsers() throws IOException {
        Map<String, String> users = new HashMap<>();
        for (String line : Files.readAllLines(usersFile, StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2 && !parts[0].startsWith("#")) {
                users.put(parts[0], parts[1]);
            }
        }
        return users;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path users = Paths.get(args.length > 1 ? args[1] : "stubs/users.txt");
        new MobileBackend(port, users);
        System.out.println("mobile backend stand-in on http://127.0.0.1:" + port + "/mobile/");
    }
}
