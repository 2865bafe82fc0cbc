/*
 * Stand-in for the book server, which can't be had here: a small working server for the sample
 * book in stubs/server/book. Start it from the project's root with
 *     java stubs/server/BookServer.java [port]
 * (port 8765 by default, the one that the app's server_url names). It answers the app's protocol:
 *   POST /api   form fields api and cid. api 10 answers the chapter's state, api 4 records a read,
 *               api 2 and 3 record a purchase of the device. Replies are Base64 text of AES
 *               (ECB, PKCS5) of the JSON, keyed by the MD5 of the request's APPCODE header.
 *   POST /ad    records a native ad's report.
 *   GET  /book/<nid>/jsonData_<n>.json, /book/<nid>/res/<file>, /shared/<file>: the book's files.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BookServer {
    private static final String HEADER = "Z-BOOKPAL-COMICS-";

    private final Path root;
    private final String nid;
    private final List<String> unpaid, endings, gacha;
    private final Set<String> paidDevices = new HashSet<>();

    BookServer(Path root) throws IOException {
        this.root = root;
        Properties book = new Properties();
        try (InputStream in = Files.newInputStream(root.resolve("book.properties"))) {
            book.load(in);
        }
        nid = book.getProperty("nid");
        unpaid = list(book, "unpaid");
        endings = list(book, "endings");
        gacha = list(book, "gacha");
    }

    private static List<String> list(Properties book, String key) {
        return Arrays.asList(book.getProperty(key, "").trim().split("\\s*,\\s*"));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path root = Paths.get(args.length > 1 ? args[1] : "stubs/server/book");
        BookServer book = new BookServer(root);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                book.handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("book server: book " + book.nid + " on http://localhost:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (path.contains("..")) {
            send(exchange, 404, new byte[0]);
        } else if (path.equals("/api") && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = form(exchange);
            String json = api(form.getOrDefault("api", ""), form.getOrDefault("cid", ""), header(exchange, "DEVICEID"));
            send(exchange, 200, encrypt(json, header(exchange, "APPCODE")));
        } else if (path.equals("/ad") && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = form(exchange);
            System.out.println("ad report: \"" + form.get("headline") + "\" / " + form.get("cta")
                    + ", shown " + form.get("time") + " ms, page " + form.get("page"));
            send(exchange, 200, encrypt("{\"state\":\"success\"}", header(exchange, "APPCODE")));
        } else {
            Path file = null;
            if (path.startsWith("/book/" + nid + "/"))
                file = root.resolve(nid).resolve(path.substring(("/book/" + nid + "/").length()));
            else if (path.startsWith("/shared/"))
                file = root.resolve("shared").resolve(path.substring("/shared/".length()));
            if (file != null && Files.isRegularFile(file))
                send(exchange, 200, Files.readAllBytes(file));
            else
                send(exchange, 404, new byte[0]);
        }
    }

    String api(String api, String cid, String device) {
        switch (api) {
            case "10": {
                if (!Files.isRegularFile(root.resolve(nid).resolve("jsonData_" + cid + ".json")))
                    return "{\"state\":\"error\",\"episode\":\"" + cid.replaceAll("[^0-9A-Za-z_]", "") + "\"}";
                boolean isCharge = !unpaid.contains(cid) || paidDevices.contains(device);
                return "{\"state\":\"success\",\"episode\":\"" + cid + "\",\"nid\":\"" + nid + "\""
                        + ",\"charge\":\"" + yes(isCharge) + "\",\"isendding\":\"" + yes(endings.contains(cid))
                        + "\",\"isgachaepisode\":\"" + yes(gacha.contains(cid)) + "\"}";
            }
            case "4":
                System.out.println("read log: chapter " + cid + " by " + device);
                return "{\"state\":\"success\"}";
            case "2":
            case "3":
                paidDevices.add(device);
                System.out.println("payment: " + cid + " by " + device);
                return "{\"state\":\"success\"}";
            default:
                return "{\"state\":\"error\"}";
        }
    }

    private static String yes(boolean b) {
        return b ? "Y" : "N";
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(HEADER + name);
        return value == null ? "" : value;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    static byte[] encrypt(String json, String appCode) throws Exception {
        byte[] key = MessageDigest.getInstance("MD5").digest(appCode.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return Base64.getEncoder().encode(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
