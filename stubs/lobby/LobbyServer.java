/*
 * Stand-in for the game's lobby and update server (a game's server, which can't be had here).
 * It serves the files of a folder: GET /NAME answers the file NAME whatever the query, with each
 * "{host}" in a text file replaced by the request's Host header; GET /activate answers a redirect
 * to /activate?data= followed by the URL-encoded text of activate.json, the page that the
 * activation view reads its answer from.
 *
 * Alone: java stubs/lobby/LobbyServer.java [port] [folder]   (port 80, folder stubs/lobby/sample)
 */
package lobby;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public class LobbyServer {

    private final File folder;
    private final HttpServer server;

    public LobbyServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String host = exchange.getRequestHeaders().getFirst("Host");
        try {
            if (path.equals("/activate") && (query == null || !query.contains("data="))) {
                String answer = new String(read("activate.json", host), StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Location", "/activate?data=" + URLEncoder.encode(answer.trim(), "UTF-8"));
                exchange.sendResponseHeaders(302, -1);
            } else if (path.equals("/activate")) {
                send(exchange, 200, "<html><body>activated</body></html>".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, read(path.substring(1), host));
            }
        } catch (IOException e) {
            send(exchange, 404, ("not found: " + path).getBytes(StandardCharsets.UTF_8));
        }
        exchange.close();
    }

    private byte[] read(String name, String host) throws IOException {
        File file = new File(folder, name);
        if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
            throw new IOException(name);
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        for (byte b : bytes) {
            if (b == 0) {
                return bytes;
            }
        }
        return new String(bytes, StandardCharsets.UTF_8).replace("{host}", host == null ? "" : host).getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        File folder = new File(args.length > 1 ? args[1] : "stubs/lobby/sample");
        new LobbyServer(port, folder).start();
        System.out.println("LobbyServer: serving " + folder.getAbsolutePath() + " on port " + port);
    }
}
