/*
 * Stand-in for the collector server that tagent's Uploader posts to, which can't be had here.
 * A small working replacement: HTTPS on localhost with the self-signed key in
 * stubs/collector.p12, path /collect. It checks chk, gunzips the body and prints each record as
 * its 21 fields and the log line. Run: java stubs/Collector.java [port] (8443 when none), from the
 * project root. Tests start it in-process with Collector.start(0).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Collector {
    public static final String KEYSTORE = "stubs/collector.p12";
    public static final String PASSWORD = "tagent-collector";
    static final String[] FIELDS = {"app_id", "app_name", "app_ch", "imei", "android_id", "ip_ua",
            "mac", "user_id", "prd_pkg", "prd_ver", "sdk_ver", "rom", "asdk", "ml", "bd", "fr",
            "tsdk", "cpu", "apn", "ap", "tmem"};

    /** Every record received, as its 21 fields then the log line. */
    public static final List<String[]> RECORDS = Collections.synchronizedList(new ArrayList<String[]>());

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        HttpsServer server = start(port);
        System.out.println("collector listening on https://localhost:" + server.getAddress().getPort() + "/collect");
    }

    public static HttpsServer start(int port) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/collect", Collector::handle);
        server.start();
        return server;
    }

    /** TLS with the key in stubs/collector.p12, for the collector and for a test's own server. */
    public static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            if (!"/collect".equals(ex.getRequestURI().getPath())) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String qid = query.getOrDefault("qid", "");
            String chk = qid + "YOUR_APP_CHECK_SALT";
            if (!md5Hex(chk.substring(3) + chk.substring(0, 3)).equals(query.get("chk"))) {
                answer(ex, "{\"status\":1,\"msg\":\"wrong chk\"}");
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            String text;
            try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(body))) {
                // Uploader writes the text in the platform default charset.
                text = new String(gz.readAllBytes());
            } catch (IOException e) {
                answer(ex, "{\"status\":1,\"msg\":\"body does not unzip\"}");
                return;
            }
            for (String line : text.split("\n")) {
                String[] record = line.split("\t", FIELDS.length + 1);
                RECORDS.add(record);
                StringBuilder sb = new StringBuilder("record:");
                for (int i = 0; i < record.length; i++) {
                    sb.append("\n  ").append(i < FIELDS.length ? FIELDS[i] : "line").append(" = ").append(record[i]);
                }
                System.out.println(sb);
            }
            answer(ex, "{\"status\":0}");
        } finally {
            ex.close();
        }
    }

    private static void answer(HttpExchange ex, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String md5Hex(String s) throws IOException {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
