package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the remote servers the app talks to (a station's stream server with its 7.html
 * status page, a podcast host with its RSS feed and episodes): serves the static files of
 * stubs/server/www on localhost with the JDK's HTTP server. Compiled with the tests.
 */
public final class StandInServer {
    private static final File ROOT = new File(System.getProperty("user.dir"), "stubs/server/www");

    private StandInServer() {
    }

    /** Serves the files on the given port of localhost; 0 takes any free port. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            File file = new File(ROOT, exchange.getRequestURI().getPath());
            if (!file.isFile() || !file.getCanonicalPath().startsWith(ROOT.getCanonicalPath())) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** The URL of a file of a running server, e.g. url(server, "/7.html"). */
    public static String url(HttpServer server, String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private static String contentType(String name) {
        if (name.endsWith(".html")) {
            return "text/html";
        }
        if (name.endsWith(".xml")) {
            return "application/rss+xml";
        }
        // the audio files are WAV; audio/x-wav is the type Android's MIME map (and the media store) knows
        return "audio/x-wav";
    }
}
