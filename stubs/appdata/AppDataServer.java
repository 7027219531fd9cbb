/*
 * A plain stand-in for the appdata.example server, which can't be had here. It runs in-process on
 * the JDK's HttpsServer at 127.0.0.1:443 and serves the four paths that the SDK calls. The JVM
 * reaches it through stubs/hosts (-Djdk.net.hosts.file) and trusts its certificate through
 * stubs/appdata.p12 (-Djavax.net.ssl.trustStore), which it also serves with.
 */
package appdata;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppDataServer {

    private static AppDataServer running;

    /** appKey or link code to {channel, data} */
    private final Map<String, String[]> installs = new ConcurrentHashMap<>();
    private final Map<String, String[]> links = new ConcurrentHashMap<>();
    /** "/unbind/", "/decode/", "/stats/install" or "/stats/wakeup" to the parameters of each request */
    private final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<>();

    /** Starts the server once per JVM; later calls return the running one. */
    public static synchronized AppDataServer start() throws Exception {
        if (running == null) {
            running = new AppDataServer();
        }
        return running;
    }

    private AppDataServer() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/unbind/", exchange -> {
            Map<String, String> params = record("/unbind/", exchange.getRequestURI().getRawQuery());
            String[] install = installs.get(String.valueOf(params.get("appKey")));
            respond(exchange, 200, install == null ? "" : json(install));
        });
        server.createContext("/decode/", exchange -> {
            record("/decode/", exchange.getRequestURI().getRawQuery());
            String code = exchange.getRequestURI().getPath().substring("/decode/".length());
            String[] link = links.get(code);
            if (link == null) {
                respond(exchange, 404, "no link for code " + code);
            } else {
                respond(exchange, 200, json(link));
            }
        });
        server.createContext("/stats/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            record(exchange.getRequestURI().getPath(), body);
            respond(exchange, 200, "");
        });
        server.start();
    }

    public void addInstall(String appKey, String channel, String data) {
        installs.put(appKey, new String[] {channel, data});
    }

    public void addLink(String code, String channel, String data) {
        links.put(code, new String[] {channel, data});
    }

    /** The decoded parameters of each request to path so far, oldest first. */
    public List<Map<String, String>> received(String path) {
        List<Map<String, String>> list = received.get(path);
        if (list == null) {
            return new ArrayList<>();
        }
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    private Map<String, String> record(String path, String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        List<Map<String, String>> list = received.computeIfAbsent(path, p -> new ArrayList<>());
        synchronized (list) {
            list.add(params);
        }
        return params;
    }

    private static String json(String[] channelAndData) {
        try {
            return new JSONObject().put("c", channelAndData[0]).put("d", channelAndData[1]).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
