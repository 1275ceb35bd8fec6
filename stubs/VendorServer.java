/*
 * Stand-in for the vendor's servers behind Api.DOMAIN (update check and APK download) and ReportApi.DOMAIN
 * (run report), which can't be had here. It listens on loopback; the app reaches it through the JVM's proxy
 * settings (http.proxyHost=127.0.0.1, http.proxyPort=PORT), so no domain in the app changes.
 *
 *   java stubs/VendorServer.java PORT [APK VERSION_CODE]
 *
 * GET /cms/h5/update.php?pname&version&mid&sign  checks the sign (MD5 of the other parameters sorted by name as
 *     name=value joined with &); given an APK whose version code is higher than `version`, answers code 0 with
 *     data.downLoadUrl on this server, else code 0 and no data; a bad or missing sign or parameter: code 1.
 * GET /download/NAME  the APK's bytes; 404 for another name.
 * GET /h5game?...     prints the report's parameters and answers {}.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

public class VendorServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File apk = args.length > 2 ? new File(args[1]) : null;
        int apkVersion = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/cms/h5/update.php", exchange -> {
            Map<String, String> params = query(exchange);
            String sign = params.remove("sign");
            String version = params.get("version");
            String json;
            if (sign == null || !params.containsKey("pname") || !params.containsKey("mid")
                    || version == null || !version.matches("-?\\d+")) {
                json = "{\"code\":1,\"message\":\"missing parameter\"}";
            } else if (!sign.equals(sign(params))) {
                json = "{\"code\":1,\"message\":\"bad sign\"}";
            } else if (apk != null && Integer.parseInt(version) < apkVersion) {
                String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/download/" + apk.getName();
                json = "{\"code\":0,\"message\":\"ok\",\"data\":{\"downLoadUrl\":\"" + url + "\"}}";
            } else {
                json = "{\"code\":0,\"message\":\"ok\"}";
            }
            System.out.println("update check " + params + " -> " + json);
            send(exchange, 200, json.getBytes(StandardCharsets.UTF_8), "application/json");
        });
        server.createContext("/download/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/download/".length());
            if (apk != null && apk.getName().equals(name)) {
                System.out.println("download " + name);
                send(exchange, 200, Files.readAllBytes(apk.toPath()), "application/vnd.android.package-archive");
            } else {
                send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
            }
        });
        server.createContext("/h5game", exchange -> {
            System.out.println("report " + query(exchange));
            send(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8), "application/json");
        });
        server.start();
        System.out.println("vendor stand-in listening on 127.0.0.1:" + port + (apk != null ? ", serving " + apk + " as version " + apkVersion : ""));
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new TreeMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static String sign(Map<String, String> sortedParams) throws IOException {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : sortedParams.entrySet()) {
            text.append(text.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
        }
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, md5));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
