/*
 * Stand-in for the theme download server (not the real server): a small HTTP file server that
 * serves downloads/<theme>_bg.png from this folder. It answers both plain requests
 * ("GET /downloads/wood_bg.png") and requests sent to it as an HTTP proxy
 * ("GET http://www.themes.example/downloads/wood_bg.png"), so the keyboard's own download URL
 * reaches it when the JVM's http.proxyHost/http.proxyPort point at it.
 *
 * Run: java stubs/theme-server/ThemeServer.java [port]   (port 0 picks a free one)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ThemeServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        // Run from the project's folder or from this one.
        File folder = new File("stubs/theme-server/downloads");
        final File downloads = (folder.isDirectory() ? folder : new File("downloads")).getCanonicalFile();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/downloads/", exchange -> {
            String name = new File(exchange.getRequestURI().getPath()).getName();
            File file = new File(downloads, name);
            if (!name.endsWith("_bg.png") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] data = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, data.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(data);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("Theme server listening on port " + server.getAddress().getPort()
                + ", serving " + downloads);
    }
}
