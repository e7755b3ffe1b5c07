/*
 * Stand-in for the theme download server (not the real server): a small file server that
 * serves downloads/<theme>_bg.png from this folder, over HTTP and HTTPS.
 * Its HTTP port answers both plain requests ("GET /downloads/wood_bg.png") and requests sent to
 * it as an HTTP proxy ("GET http://www.themes.example/downloads/wood_bg.png"), so the keyboard's
 * own download URL reaches it when the JVM's http.proxyHost/http.proxyPort point at it.
 * Its HTTPS proxy port answers a CONNECT and then speaks TLS with the self-signed certificate
 * for www.themes-download.example in themes-download.p12, so the tablet picker's https URL
 * reaches it when the JVM's https.proxyHost/https.proxyPort point at that port and
 * truststore.p12 (that certificate alone) is the JVM's trust store. Both files have the
 * password "stand-in".
 *
 * Run: java stubs/theme-server/ThemeServer.java [port] [https-proxy-port]   (0 picks a free one)
 */
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ThemeServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int httpsProxyPort = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
        // Run from the project's folder or from this one.
        File folder = new File("stubs/theme-server");
        final File home = (folder.isDirectory() ? folder : new File(".")).getCanonicalFile();
        final File downloads = new File(home, "downloads");
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpHandler files = exchange -> {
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
        };
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        server.createContext("/downloads/", files);
        server.start();

        char[] password = "stand-in".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(home, "themes-download.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/downloads/", files);
        https.start();
        ServerSocket proxy = new ServerSocket(httpsProxyPort, 50, loopback);
        new Thread(() -> {
            while (true) {
                try {
                    Socket client = proxy.accept();
                    new Thread(() -> tunnel(client, https.getAddress())).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        System.out.println("Theme server listening on port " + server.getAddress().getPort()
                + ", HTTPS proxy port " + proxy.getLocalPort() + ", serving " + downloads);
    }

    /** Reads the CONNECT request up to its blank line, answers it, then relays both ways to TLS. */
    private static void tunnel(Socket client, InetSocketAddress tls) {
        try (Socket in = client; Socket out = new Socket(tls.getAddress(), tls.getPort())) {
            InputStream request = in.getInputStream();
            for (int last = 0, b; last != 0x0d0a0d0a; last = last << 8 | b) {
                if ((b = request.read()) < 0) return;
            }
            in.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
            Thread back = new Thread(() -> relay(out, in));
            back.start();
            relay(in, out);
            back.join();
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    private static void relay(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side closed
        }
    }
}
