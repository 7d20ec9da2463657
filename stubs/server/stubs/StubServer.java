package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the internet hosts that the app's remote tracks come from: a small HTTP server on
 * 127.0.0.1 over the files in stubs/www (a podcast feed, audio files, a live stream's status
 * page; the stream at /live/stream plays stubs/www/audio/tone.wav over and over, a chunk every
 * tenth of a second, for at most a minute). Run it with `java stubs/server/stubs/StubServer.java [port]`; the port defaults to 8765,
 * the one that the tracks' addresses name. Tests start it in process.
 */
public final class StubServer {
    public static final int DEFAULT_PORT = 8765;

    private final HttpServer server;

    private StubServer(HttpServer server) {
        this.server = server;
    }

    /** Serves stubs/www (relative to the working directory) on 127.0.0.1; port 0 picks a free one. */
    public static StubServer start(int port) throws IOException {
        return start(port, new File("stubs/www"));
    }

    public static StubServer start(int port, File root) throws IOException {
        // No executor is set, so the JDK server runs every handler on the thread that start()
        // creates: while a client plays /live/stream, other requests wait, unlike real hosts,
        // which serve many at once.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> serve(exchange, root));
        server.start();
        return new StubServer(server);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + "/" + path;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The request method and headers such as Range are never read, so every request gets the whole
     * file with status 200 and never a partial reply.
     */
    private static void serve(HttpExchange exchange, File root) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/live/stream")) {
            stream(exchange, Files.readAllBytes(new File(root, "audio/tone.wav").toPath()));
            return;
        }
        File file = new File(root, path).getCanonicalFile();
        if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
            send(exchange, 404, "text/plain", ("Not found: " + path).getBytes("UTF-8"));
            return;
        }
        send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void stream(HttpExchange exchange, byte[] audio) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        long end = System.currentTimeMillis() + 60_000;
        try (OutputStream out = exchange.getResponseBody()) {
            for (int offset = 0; System.currentTimeMillis() < end; offset = (offset + 1024) % audio.length) {
                out.write(audio, offset, Math.min(1024, audio.length - offset));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException closed) {
            // The client went away.
        }
    }

    static String contentType(String name) {
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".xml")) return "application/rss+xml";
        if (name.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StubServer server = start(port);
        System.out.println("Serving stubs/www on " + server.url(""));
    }
}
