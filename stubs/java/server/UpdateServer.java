/*
 * Stand-in for the game's update server and the SDK's token verification server, which can't be
 * had here. GET serves the files under a folder, ignoring the query; POST /verify answers a token
 * verification request with the ssoid and token it got, and refuses an empty token.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateServer {
    public static final int DEFAULT_PORT = 18631;
    public static final String DEFAULT_FOLDER = "stubs/update-server";

    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    if ("POST".equals(exchange.getRequestMethod()) && "/verify".equals(exchange.getRequestURI().getPath())) {
                        verify(exchange);
                    } else {
                        serveFile(exchange, folder);
                    }
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return server;
    }

    static void serveFile(HttpExchange exchange, File folder) throws IOException {
        File root = folder.getCanonicalFile();
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!"GET".equals(exchange.getRequestMethod()) || !file.isFile() || !file.toPath().startsWith(root.toPath())) {
            send(exchange, 404, "not found: " + exchange.getRequestURI().getPath());
            return;
        }
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    static void verify(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String token = form.get("token");
        if (token == null || token.isEmpty()) {
            send(exchange, 403, "empty token");
            return;
        }
        try {
            JSONObject pdata = new JSONObject(form.containsKey("pdata") ? form.get("pdata") : "{}");
            JSONObject answer = new JSONObject();
            answer.put("ssoid", pdata.optString("access_token_secret"));
            answer.put("token", token);
            send(exchange, 200, answer.toString());
        } catch (JSONException e) {
            send(exchange, 400, "bad pdata: " + e.getMessage());
        }
    }

    static void send(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File folder = new File(args.length > 1 ? args[1] : DEFAULT_FOLDER);
        start(port, folder);
        System.out.println("Stand-in server on http://localhost:" + port + "/ serving " + folder.getAbsolutePath());
    }
}
