/*
 * Stand-in for every remote server the app calls: the Songkick API and songkick.com user pages,
 * Last.fm, the Rdio API and OAuth, Twitter OAuth, the Foursquare API and OAuth, the app's own
 * *.example servers, and the image and audio URLs their answers hand out.
 *
 * One JDK HttpServer on 127.0.0.1:80 and one HttpsServer on 127.0.0.1:443 route each request by
 * its Host header; stubs/server/hosts (passed as -Djdk.net.hosts.file) maps the names to
 * 127.0.0.1. The TLS key is the keystore the build makes (-Dgigbeat.stub.keystore), which the
 * JVM trusts through -Djavax.net.ssl.trustStore. Answers are computed from the data set in
 * stubs/server/data/ and the request. start() runs once per JVM and sets the gigbeat.key.*
 * System properties, which the key library stand-in (stubs/native) hands to the app; the
 * servers require those values.
 */
package stubs.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServers {

    /** The key names the app's key library has getters for (gigbeat.key.<name>). */
    private static final String[] KEYS = { "songkick", "lastfm", "lastfm.secret", "rdio", "rdio.secret",
            "twitter", "twitter.secret", "foursquare", "foursquare.secret", "soundcloud", "google.api",
            "google.client", "analytics" };

    private static final String STARTED = "gigbeat.stub.started";

    private StandInServers() {
    }

    /**
     * Starts the servers unless this JVM already did (Robolectric loads this class once per
     * sandbox, so the flag is a System property). When another process holds the ports, its
     * servers are used.
     */
    public static void start() {
        synchronized (System.getProperties()) {
            if (System.getProperty(STARTED) != null) {
                return;
            }
            for (String name : KEYS) {
                System.setProperty("gigbeat.key." + name, key(name));
            }
            HttpServer http = null;
            try {
                Path data = Path.of(System.getProperty("gigbeat.stub.data", "stubs/server/data"));
                Songkick.load(read(data, "songkick.json"));
                Services.load(read(data, "lastfm.json"), read(data, "foursquare.json"), read(data, "gigbeat.json"));
                OAuth.load(read(data, "oauth.json"));
                SSLContext tls = tls(System.getProperty("gigbeat.stub.keystore", "target/stubs/server.p12"));
                InetAddress loopback = InetAddress.getByName("127.0.0.1");
                http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
                HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(tls));
                for (HttpServer server : new HttpServer[] { http, https }) {
                    server.createContext("/", StandInServers::handle);
                    server.setExecutor(Executors.newCachedThreadPool(r -> {
                        Thread t = new Thread(r, "stand-in-server");
                        t.setDaemon(true);
                        return t;
                    }));
                    server.start();
                }
            } catch (BindException e) {
                if (http != null) http.stop(0);
                System.err.println("stand-in servers: ports 80/443 are taken, using the servers there");
            } catch (Exception e) {
                throw new IllegalStateException("stand-in servers did not start", e);
            }
            System.setProperty(STARTED, "true");
        }
    }

    /** The fixed stand-in value of a key, e.g. "stand-in-lastfm-secret"; not a real key. */
    static String key(String name) {
        return "stand-in-" + name.replace('.', '-');
    }

    private static Map<String, Object> read(Path dir, String file) throws IOException {
        return Json.map(Json.parse(Files.readString(dir.resolve(file), StandardCharsets.UTF_8)));
    }

    /** The TLS context, made once here: its engine must exist before Robolectric changes providers. */
    private static SSLContext tls(String keystore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        context.createSSLEngine();
        return context;
    }

    private static void handle(HttpExchange x) {
        try {
            Resp resp;
            try {
                resp = route(new Req(x));
            } catch (Fail f) {
                resp = f.resp;
            } catch (RuntimeException e) {
                e.printStackTrace();
                resp = text(500, "Internal error: " + e);
            }
            if (resp.location != null) x.getResponseHeaders().set("Location", resp.location);
            x.getResponseHeaders().set("Content-Type", resp.type);
            x.sendResponseHeaders(resp.code, resp.body.length == 0 ? -1 : resp.body.length);
            x.getResponseBody().write(resp.body);
        } catch (IOException e) {
            // The client went away.
        } finally {
            x.close();
        }
    }

    private static Resp route(Req r) {
        switch (r.host) {
            case "api.songkick.com":
                return Songkick.api(r);
            case "songkick.com":
            case "www.songkick.com":
                return Songkick.userPage(r);
            case "ws.audioscrobbler.com":
                return Services.lastfm(r);
            case "foursquare.com":
            case "api.foursquare.com":
                return Services.foursquare(r);
            case "api.rdio.com":
            case "www.rdio.com":
                return OAuth.serve(r, "rdio");
            case "api.twitter.com":
                return OAuth.serve(r, "twitter");
            case "img.example":
                // Unlike a real image host, any path ending in .png gets a generated 16x16 picture
                // of one colour taken from the path's hash, so the same URL always gives the same
                // colour.
                return r.path.endsWith(".png") ? png(r.path) : text(404, "Not Found");
            case "audio.example":
                if (!key("soundcloud").equals(r.param("client_id"))) return text(401, "Invalid client_id");
                // Every audio URL with the right client_id gets the same half second of silence,
                // whatever track it names, where a real stream would carry that track's sound.
                return new Resp(200, "audio/wav", wav(), null);
            case "gigbeat.example":
            case "callback.example":
                // Both hosts answer every path and method with the same fixed page, and no sign-in
                // state is checked or kept here.
                return new Resp(200, "text/html", "<html><body>Signed in.</body></html>".getBytes(), null);
            default:
                return Services.gigbeat(r);
        }
    }

    /** One request: host without port, path, and the query and form parameters in order. */
    static final class Req {
        final String method, host, path;
        final boolean https;
        final Headers headers;
        final List<String[]> params = new ArrayList<>();

        Req(HttpExchange x) throws IOException {
            method = x.getRequestMethod();
            headers = x.getRequestHeaders();
            String host = headers.getFirst("Host");
            this.host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase();
            path = x.getRequestURI().getPath();
            https = x instanceof HttpsExchange;
            addParams(x.getRequestURI().getRawQuery());
            String type = headers.getFirst("Content-Type");
            byte[] body = x.getRequestBody().readAllBytes();
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                addParams(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void addParams(String query) {
            if (query == null) return;
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                params.add(new String[] { decode(eq < 0 ? pair : pair.substring(0, eq)),
                        decode(eq < 0 ? "" : pair.substring(eq + 1)) });
            }
        }

        String param(String name) {
            for (String[] p : params) {
                if (p[0].equals(name)) return p[1];
            }
            return null;
        }

        int number(String name, int otherwise, Resp whenBad) {
            String value = param(name);
            try {
                return value == null ? otherwise : Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw new Fail(whenBad);
            }
        }
    }

    static final class Resp {
        final int code;
        final String type;
        final byte[] body;
        final String location;

        Resp(int code, String type, byte[] body, String location) {
            this.code = code;
            this.type = type;
            this.body = body;
            this.location = location;
        }
    }

    /** Ends a handler early with the answer it carries. */
    static final class Fail extends RuntimeException {
        final Resp resp;

        Fail(Resp resp) {
            super(null, null, false, false);
            this.resp = resp;
        }
    }

    static Resp json(int code, Object body) {
        return new Resp(code, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8), null);
    }

    static Resp text(int code, String body) {
        return new Resp(code, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8), null);
    }

    static Resp redirect(String location) {
        return new Resp(302, "text/html", new byte[0], location);
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A 16x16 PNG of one colour, taken from the path. */
    private static Resp png(String path) {
        try {
            int rgb = path.hashCode();
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                for (int y = 0; y < 16; y++) {
                    z.write(0);
                    for (int x = 0; x < 16; x++) {
                        z.write(rgb >> 16);
                        z.write(rgb >> 8);
                        z.write(rgb);
                    }
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(png);
            out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
            chunk(out, "IHDR", new byte[] { 0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0 });
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return new Resp(200, "image/png", png.toByteArray(), null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    /** Half a second of silence: 8 kHz, 8-bit mono WAV. */
    private static byte[] wav() {
        int n = 4000;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int[] header = { 'R' | 'I' << 8 | 'F' << 16 | 'F' << 24, 36 + n, 'W' | 'A' << 8 | 'V' << 16 | 'E' << 24,
                'f' | 'm' << 8 | 't' << 16 | ' ' << 24, 16, 1 | 1 << 16, 8000, 8000, 1 | 8 << 16,
                'd' | 'a' << 8 | 't' << 16 | 'a' << 24, n };
        for (int word : header) {
            for (int i = 0; i < 4; i++) bytes.write(word >> (8 * i));
        }
        for (int i = 0; i < n; i++) bytes.write(0x80);
        return bytes.toByteArray();
    }
}
