// Starts the replacements in stubs/ in this process, on localhost, at the ports that the app's
// conf_* strings and stubs/regions.xml name. The HTTPS ones use the keystore that the build makes
// (target/stubs.p12), which the runs also trust as their trust store.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Stubs {
    public static final int CLOC_PORT = 18080;
    public static final int GEOCODING_PORT = 18081;
    public static final int S3_PORT = 18443;
    public static final int COGNITO_PORT = 18444;
    private static boolean started;

    private Stubs() {
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        ClocServer.load(new File("stubs/cloc-data.json"));
        GeocodingServer.load(new File("stubs/places.txt"));
        serve(HttpServer.create(new InetSocketAddress("localhost", CLOC_PORT), 0), "/cloc/localizaciones", ClocServer::handle);
        serve(HttpServer.create(new InetSocketAddress("localhost", GEOCODING_PORT), 0), "/maps/api/geocode/json", GeocodingServer::handle);
        SSLContext tls = tls();
        serve(https(S3_PORT, tls), "/", S3Server::handle);
        serve(https(COGNITO_PORT, tls), "/", CognitoServer::handle);
        started = true;
    }

    private static HttpsServer https(int port, SSLContext tls) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return server;
    }

    private static void serve(HttpServer server, String path, HttpHandler handler) {
        server.createContext(path, handler);
        server.start();
    }

    private static SSLContext tls() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        return tls;
    }

    /**
     * Decodes a raw path or query as UTF-8, whether its letters come %-encoded (as a device sends
     * them) or as raw bytes, which the JDK's server reads as ISO-8859-1 (as this JVM sends them).
     */
    static String decode(String raw) throws IOException {
        return URLDecoder.decode(new String(raw.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), "UTF-8");
    }

    static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try (InputStream in = exchange.getRequestBody()) {
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
