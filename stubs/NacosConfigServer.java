/*
 * Stand-in for a Nacos config server (no registry serves the real server). It keeps configs in
 * memory and answers only what nacos-client 1.4.2 calls over HTTP, plus the publish call a user
 * makes with curl:
 *   POST /nacos/v1/cs/configs           form dataId, group, content[, tenant] -> "true"
 *   GET  /nacos/v1/cs/configs           ?dataId&group[&tenant] -> content, or 404
 *   POST /nacos/v1/cs/configs/listener  form Listening-Configs -> changed keys (long polling)
 * Start: java stubs/NacosConfigServer.java [port]   (port 8848 by default)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class NacosConfigServer {

    private static final String WORD_SEPARATOR = "\u0002";
    private static final String LINE_SEPARATOR = "\u0001";
    private static final long TIMEOUT_MARGIN_MS = 500;

    /** content by dataId + WORD_SEPARATOR + group + WORD_SEPARATOR + tenant */
    private static final Map<String, String> CONFIGS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8848;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/nacos/v1/cs/configs", NacosConfigServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Nacos config stand-in listening on port " + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.endsWith("/listener") && "POST".equals(method)) {
                listen(exchange, params);
            } else if ("POST".equals(method)) {
                synchronized (CONFIGS) {
                    CONFIGS.put(key(params.get("dataId"), params.get("group"), params.get("tenant")), params.getOrDefault("content", ""));
                    CONFIGS.notifyAll();
                }
                reply(exchange, 200, "true");
            } else {
                String content = CONFIGS.get(key(params.get("dataId"), params.get("group"), params.get("tenant")));
                reply(exchange, content == null ? 404 : 200, content == null ? "config data not exist" : content);
            }
        } catch (Exception e) {
            reply(exchange, 500, String.valueOf(e));
        }
    }

    private static void listen(HttpExchange exchange, Map<String, String> params) throws Exception {
        String timeout = exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout");
        boolean noHangup = "true".equals(exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout-No-Hangup"));
        long deadline = System.currentTimeMillis() + (timeout == null ? 30000 : Long.parseLong(timeout)) - TIMEOUT_MARGIN_MS;
        String changed;
        synchronized (CONFIGS) {
            changed = changed(params.getOrDefault("Listening-Configs", ""));
            long wait;
            while (changed.isEmpty() && !noHangup && (wait = deadline - System.currentTimeMillis()) > 0) {
                CONFIGS.wait(wait);
                changed = changed(params.getOrDefault("Listening-Configs", ""));
            }
        }
        reply(exchange, 200, URLEncoder.encode(changed, "UTF-8"));
    }

    /** Entries are dataId^2group^2md5[^2tenant]^1; answers dataId^2group[^2tenant]^1 of those whose md5 differs. */
    private static String changed(String listeningConfigs) throws NoSuchAlgorithmException {
        StringBuilder changed = new StringBuilder();
        for (String entry : listeningConfigs.split(LINE_SEPARATOR)) {
            String[] words = entry.split(WORD_SEPARATOR, -1);
            if (words.length < 3) {
                continue;
            }
            String tenant = words.length > 3 ? words[3] : null;
            if (!md5(CONFIGS.get(key(words[0], words[1], tenant))).equals(words[2])) {
                changed.append(words[0]).append(WORD_SEPARATOR).append(words[1]);
                if (tenant != null && !tenant.isEmpty()) {
                    changed.append(WORD_SEPARATOR).append(tenant);
                }
                changed.append(LINE_SEPARATOR);
            }
        }
        return changed.toString();
    }

    private static String md5(String content) throws NoSuchAlgorithmException {
        if (content == null) {
            return "";
        }
        byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static String key(String dataId, String group, String tenant) {
        return dataId + WORD_SEPARATOR + (group == null || group.isEmpty() ? "DEFAULT_GROUP" : group)
                + WORD_SEPARATOR + (tenant == null ? "" : tenant);
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
