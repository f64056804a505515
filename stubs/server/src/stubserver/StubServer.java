// A stand-in of the app's backend, for tests and tries (not the real service): a small HTTP server
// on 127.0.0.1 that answers the app's requests by funcid from the data set in stubs/server/data and
// serves the files in stubs/server/data/files. See stubs/server/README.md.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    /** One part of the data set with its own requests (a module of the app), in its own file. */
    public interface Module {
        /** The reply body for this request, or null when the module does not answer it. */
        String reply(String funcid, String path, Map<String, String> p);
    }

    final File dataDir;
    final File filesDir;
    private final List<Module> modules = new ArrayList<>();
    private final JsonObject app;     // app.json: settings, adverts, hwkey, orders, market apps
    private final JsonObject books;   // books.json: categories, noBook, books (book, store, units)
    private final Map<String, String> overrides = new ConcurrentHashMap<>();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private HttpServer server;
    private ExecutorService pool;

    private StubServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        filesDir = new File(dataDir, "files");
        app = readJson(new File(dataDir, "app.json"));
        books = readJson(new File(dataDir, "books.json"));
        // The modules of the data set, each answering its own requests.
        modules.add(new PhoneticModule(this));
        modules.add(new SpeechModule(this));
        modules.add(new SongModule(this));
        modules.add(new HuibenModule(this));
        modules.add(new ExerciseModule(this));
        modules.add(new GanhuoModule(this));
        modules.add(new WordModule(this));
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port. */
    public static StubServer start(File dataDir, int port) {
        try {
            StubServer s = new StubServer(dataDir);
            s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            s.pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            });
            s.server.setExecutor(s.pool);
            s.server.createContext("/", s::handle);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** A test's own reply body for funcid from now on; null removes it. */
    public void setReply(String funcid, String json) {
        if (json == null) overrides.remove(funcid);
        else overrides.put(funcid, json);
    }

    /** Removes every reply a test set. */
    public void clearReplies() {
        overrides.clear();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: StubServer dataDir [port]");
            System.exit(2);
        }
        StubServer s = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(s.baseUrl());
        System.out.flush();
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/files/")) {
                serveFile(ex, path.substring("/files/".length()));
                return;
            }
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            if ("POST".equals(ex.getRequestMethod())) {
                try (InputStream in = ex.getRequestBody()) {
                    parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), p);
                }
            }
            String body = reply(p.get("funcid"), path, p).replace("{base}", baseUrl());
            send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        File f = new File(filesDir, name);
        if (!validName(name) || !f.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, contentType(name), Files.readAllBytes(f.toPath()));
    }

    static boolean validName(String name) {
        return !name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.contains("..");
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        if (n.endsWith(".json") || n.endsWith(".txt")) return "text/plain; charset=utf-8";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    // ---- replies ----

    private String reply(String funcid, String path, Map<String, String> p) {
        String own = funcid == null ? null : overrides.get(funcid);
        if (own != null) return own;
        for (Module m : modules) {
            String body = m.reply(funcid, path, p);
            if (body != null) return body;
        }
        if (funcid == null) return fail("no funcid");
        int bookId = toInt(p.get("bookid"));
        long now = System.currentTimeMillis();
        switch (funcid) {
            case "50": {  // launcher: settings, the saved book, adverts
                JsonArray d = new JsonArray();
                d.add(app.get("settings").deepCopy());
                JsonObject b = book(bookId);
                d.add(b == null ? books.get("noBook").deepCopy() : b.get("book").deepCopy());
                d.add(app.get("adverts").deepCopy());
                return ok(d);
            }
            case "52":
                return ok(app.get("hwkey"));
            case "100": {  // units of the book
                JsonObject b = book(bookId);
                JsonArray d = new JsonArray();
                if (b != null) {
                    for (JsonElement e : b.getAsJsonArray("units")) {
                        JsonObject u = e.getAsJsonObject().deepCopy();
                        if (!u.has("photourl")) u.addProperty("photourl", "{base}/files/" + u.get("photo").getAsString());
                        d.add(u);
                    }
                }
                return ok(d);
            }
            case "61":  // book categories: rows [category title, tile name]
                return ok(books.get("categories"));
            case "62": {  // books of one tile: rows [id, series, version, cover, coverUrl, title, price fen]
                String tile = p.getOrDefault("bookname", "");
                JsonArray d = new JsonArray();
                for (JsonElement e : books.getAsJsonArray("books")) {
                    JsonObject b = e.getAsJsonObject().getAsJsonObject("book");
                    JsonObject st = e.getAsJsonObject().getAsJsonObject("store");
                    if (tile.isEmpty() || !tile.equals(str(st, "tile"))) continue;
                    d.add(row(b.get("bookId").getAsInt(), str(st, "series"), str(st, "version"), str(b, "coverImage"),
                            "{base}/files/" + str(b, "coverImage"), str(b, "subtitle"), st.get("price").getAsInt()));
                }
                return ok(d);
            }
            case "5": {  // book detail; never bought
                JsonObject b = book(bookId);
                if (b == null) return ok(row(0, 0, 0, "", "", -1, "", ""));
                JsonObject st = b.getAsJsonObject("store");
                return ok(row(1, st.get("oldprice").getAsInt(), st.get("price").getAsInt(), str(st, "detail"),
                        str(st, "contents"), -1, "", ""));
            }
            case "7": {  // order history (other, past purchases)
                JsonArray d = new JsonArray();
                for (JsonElement e : app.getAsJsonArray("orders")) {
                    JsonObject o = e.getAsJsonObject();
                    d.add(row(str(o, "name"), str(o, "subname"), str(o, "face"), str(o, "tradeNo"), str(o, "payDate"),
                            str(o, "validDate"), o.get("salePrice").getAsInt(), o.get("score").getAsInt(),
                            o.get("payType").getAsInt(), o.get("bookId").getAsInt(), "{base}/files/" + str(o, "face")));
                }
                return ok(d);
            }
            case "6": {  // WeChat pay order; the payment never completes
                JsonObject b = book(bookId);
                if (b == null) return ok(row(-1, "no such book", "", new JsonObject()));
                String tradeNo = "WX" + now;
                JsonObject o = new JsonObject();
                o.addProperty("return_code", "SUCCESS");
                o.addProperty("result_code", "SUCCESS");
                o.addProperty("appid", str(app, "wechatAppId"));
                o.addProperty("noncestr", Long.toHexString(now * 31 + bookId));
                o.addProperty("package", "Sign=WXPay");
                o.addProperty("partnerid", "1900000000");
                o.addProperty("prepayid", "wx" + now);
                o.addProperty("timestamp", String.valueOf(now / 1000));
                // The sign here is two String hash codes in hex, not a WeChat Pay signature made
                // with a merchant key, so WeChat Pay would refuse this order rather than start a
                // payment.
                o.addProperty("sign", hex(tradeNo + bookId + p.getOrDefault("saleprice", "")));
                return ok(row(0, "success", tradeNo, o));
            }
            case "10": {  // Alipay order; never completes
                JsonObject b = book(bookId);
                if (b == null) return ok(row("", "FAIL"));
                String tradeNo = "ALI" + now;
                int fen = toInt(p.get("saleprice"));
                String biz = "{\"out_trade_no\":\"" + tradeNo + "\",\"total_amount\":\"" + (fen / 100) + "."
                        + String.format("%02d", fen % 100) + "\",\"subject\":\"" + str(b.getAsJsonObject("book"), "bookName")
                        + "\",\"product_code\":\"QUICK_MSECURITY_PAY\"}";
                String order = "app_id=2021000000000000&biz_content=" + URLEncoder.encode(biz, StandardCharsets.UTF_8)
                        + "&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&timestamp="
                        + (now / 1000) + "&version=1.0";
                // The order names sign_type RSA2, but its sign is the same hash-code hex and not
                // an RSA2 signature of the order string, so Alipay, which checks that signature
                // before any payment, would reject it.
                return ok(row(tradeNo, order + "&sign=" + hex(order)));
            }
            case "34": {  // market apps: rows [appId, title, "", "", qr file, download url, names ##, urls ##]
                JsonArray d = new JsonArray();
                for (JsonElement e : app.getAsJsonArray("market")) {
                    JsonObject a = e.getAsJsonObject();
                    StringBuilder names = new StringBuilder(), urls = new StringBuilder();
                    for (JsonElement n : a.getAsJsonArray("images")) {
                        if (names.length() > 0) { names.append("##"); urls.append("##"); }
                        names.append(n.getAsString());
                        urls.append("{base}/files/").append(n.getAsString());
                    }
                    d.add(row(str(a, "appId"), str(a, "title"), "", "", str(a, "qr"), "{base}/files/" + str(a, "apk"),
                            names.toString(), urls.toString()));
                }
                return ok(d);
            }
            case "101": case "102": case "108": {  // policy / licence / children's policy: [url of file p1]
                String name = p.getOrDefault("p1", "");
                if (!validName(name) || !new File(filesDir, name).isFile()) return fail("no such file");
                return ok(row("{base}/files/" + name));
            }
            case "95":  // WeChat scan login start
                return ok(row(str(app, "wechatAppId"), "snsapi_login", "state" + now));
            case "96":  // sign-in never signs anybody in
                return fail("not signed in");
            default:
                return fail("unknown funcid");
        }
    }

    JsonObject book(int id) {
        for (JsonElement e : books.getAsJsonArray("books")) {
            JsonObject b = e.getAsJsonObject();
            if (b.getAsJsonObject("book").get("bookId").getAsInt() == id) return b;
        }
        return null;
    }

    String ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "OK");
        o.add("data", data);
        return gson.toJson(o);
    }

    String fail(String status) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.add("data", null);
        return gson.toJson(o);
    }

    /** A JSON array of the given strings, numbers and JSON values. */
    static JsonArray row(Object... values) {
        JsonArray a = new JsonArray();
        for (Object v : values) {
            if (v instanceof JsonElement) a.add((JsonElement) v);
            else if (v instanceof Number) a.add((Number) v);
            else a.add(String.valueOf(v));
        }
        return a;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static int toInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String hex(String s) {
        return String.format("%08X%08X", s.hashCode(), new StringBuilder(s).reverse().toString().hashCode());
    }

    static JsonObject readJson(File f) throws IOException {
        try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }
}
