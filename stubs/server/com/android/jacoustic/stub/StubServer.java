package com.android.jacoustic.stub;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in of the app's server (not part of the app): answers the paths of HttpUrl on 127.0.0.1 from
 * the catalogue in catalogue.json and from what users do, kept in memory ({@link Store}). Service calls
 * ("/services/X.aspx", GET query or UTF-8 form body) answer {"State":1,"Message":..,"Data":..}, or
 * State 0 with a message for a refusal. It also serves the chapter audio (a silent WAV it makes),
 * uploaded pictures and voices, placeholder pictures, the share page and the download page.
 */
public final class StubServer {

    /** A refusal: answered as State 0 with this message. */
    static final class Refusal extends RuntimeException {
        Refusal(String message) {
            super(message, null, false, false);
        }
    }

    /** Data with its own message. */
    static final class Reply {
        final String msg;
        final Object data;

        Reply(String msg, Object data) {
            this.msg = msg;
            this.data = data;
        }
    }

    interface Api {
        Object call(Params p);
    }

    /** Request parameters, names matched without regard to case as the app's server did. */
    static final class Params {
        final Map<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

        /** The value, or null when missing, empty or "null". */
        String get(String key) {
            String v = map.get(key);
            return v == null || v.trim().isEmpty() || v.equals("null") ? null : v.trim();
        }

        String need(String key, String refusal) {
            String v = get(key);
            if (v == null) {
                throw new Refusal(refusal);
            }
            return v;
        }

        int num(String key, int def) {
            try {
                return (int) Double.parseDouble(get(key));
            } catch (Exception e) {
                return def;
            }
        }
    }

    private final Map<String, Api> mApis = new HashMap<String, Api>();
    private Store mStore;
    private HttpServer mHttp;
    private ExecutorService mPool;

    /** Starts a stand-in with a fresh catalogue and no users on 127.0.0.1:port. */
    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer();
        s.mStore = new Store("http://127.0.0.1:" + port);
        AccountApi.register(s.mApis, s.mStore);
        BookApi.register(s.mApis, s.mStore);
        SocialApi.register(s.mApis, s.mStore);
        s.mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.mHttp.createContext("/", s::handle);
        s.mPool = Executors.newFixedThreadPool(4);
        s.mHttp.setExecutor(s.mPool);
        s.mHttp.start();
        return s;
    }

    public void stop() {
        mHttp.stop(0);
        mPool.shutdownNow();
    }

    /** The address it answers at, e.g. "http://127.0.0.1:18080". */
    public String baseUrl() {
        return mStore.base;
    }

    /** The last code made for this phone (by IdentifyCode), or null. */
    public String lastCode(String phone) {
        synchronized (mStore) {
            return mStore.lastCodes.get(phone);
        }
    }

    /** Makes CheckUpdate offer this version to apps whose VersionCode is lower. */
    public void setNewerVersion(int versionCode, String description) {
        synchronized (mStore) {
            mStore.version.put("VersionCode", String.valueOf(versionCode));
            mStore.version.put("VersionDESC", description);
        }
    }

    /** Marks an order (from GetOrderId) paid, as a payment notice would; for tests only. */
    public void payOrder(String orderId) {
        synchronized (mStore) {
            JSONObject o = mStore.orders.get(orderId);
            if (o != null) {
                o.put("Paid", true);
            }
        }
    }

    /** The audio address of every chapter it serves. */
    public List<String> audioUrls() {
        synchronized (mStore) {
            List<String> list = new ArrayList<String>();
            for (JSONObject b : mStore.books) {
                for (JSONObject c : Store.chapters(b)) {
                    list.add(mStore.audioUrl(c));
                }
            }
            return list;
        }
    }

    /** The suggestions sent so far, oldest first. */
    public List<String> suggestions() {
        synchronized (mStore) {
            List<String> list = new ArrayList<String>();
            for (JSONObject s : mStore.suggestions) {
                list.add(s.getString("Content"));
            }
            return list;
        }
    }

    /** The user's coin balance, or -1 for an unknown user name. */
    public int balance(String userName) {
        synchronized (mStore) {
            Store.User u = mStore.byName(userName);
            return u == null ? -1 : u.balance;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        start(port);
        System.out.println("server stand-in listening on http://127.0.0.1:" + port);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Params p = params(ex);
            if (path.startsWith("/services/") && path.endsWith(".aspx")) {
                Api api = mApis.get(path.substring(10, path.length() - 5).toLowerCase());
                if (api == null) {
                    send(ex, 404, "text/plain; charset=utf-8", "no such service".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                JSONObject env = new JSONObject(true);
                try {
                    Object r;
                    synchronized (mStore) {
                        r = api.call(p);
                    }
                    Reply reply = r instanceof Reply ? (Reply) r : new Reply("成功", r);
                    env.put("State", 1);
                    env.put("Message", reply.msg);
                    env.put("Data", reply.data);
                } catch (Refusal e) {
                    env.put("State", 0);
                    env.put("Message", e.getMessage());
                }
                send(ex, 200, "application/json; charset=utf-8", env.toJSONString().getBytes(StandardCharsets.UTF_8));
            } else {
                file(ex, path, p);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void file(HttpExchange ex, String path, Params p) throws IOException {
        byte[] body = null;
        String type = "text/html; charset=utf-8";
        synchronized (mStore) {
            if (path.startsWith("/Audio/") && path.endsWith(".wav")
                    && mStore.chapter(path.substring(7, path.length() - 4)) != null) {
                body = silentWav(20);
                type = "audio/wav";
            } else if (path.startsWith("/Images/") && path.endsWith(".png")) {
                body = png(path);
                type = "image/png";
            } else if (mStore.files.containsKey(path)) {
                body = mStore.files.get(path);
                type = path.endsWith(".jpg") ? "image/jpeg" : "audio/amr";
            } else if (path.equals("/Player/index.aspx")) {
                JSONObject b = mStore.book(p.get("bookid"));
                if (b != null) {
                    JSONObject c = mStore.chapter(p.get("chapterid"));
                    String audio = c == null ? "" : "<audio controls src=\"" + mStore.audioUrl(c) + "\"></audio>";
                    body = page(b.getString("BookName"), "<h1>" + b.getString("BookName") + "</h1><p>"
                            + b.getString("Introduction") + "</p>" + (c == null ? "" : "<h2>" + c.getString("ChapterName") + "</h2>") + audio
                            + "<p><a href=\"/AppDownLoad/index.html\">下载听书客户端</a></p>");
                }
            } else if (path.equals("/AppDownLoad/index.html")) {
                body = page("听书下载", "<h1>听书</h1><p>当前版本 " + mStore.version.getString("VersionCode") + "</p>");
            }
        }
        if (body == null) {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, type, body);
        }
    }

    private static byte[] page(String title, String body) {
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body
                + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private static Params params(HttpExchange ex) throws IOException {
        Params p = new Params();
        parse(ex.getRequestURI().getRawQuery(), p);
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            try (InputStream in = ex.getRequestBody()) {
                parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), p);
            }
        }
        return p;
    }

    private static void parse(String s, Params p) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            p.map.put(k, v);
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A silent 8 kHz 8-bit mono WAV of the given length. */
    static byte[] silentWav(int seconds) {
        int n = 8000 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        while (b.hasRemaining()) {
            b.put((byte) 0x80);
        }
        return b.array();
    }

    /** A small picture of one colour, picked by its name. */
    private static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(0x404040 | (name.hashCode() & 0xBFBFBF)).getRGB();
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The prices of the orders (from GetOrderId) of a user, oldest first, and whether each is paid ("25 unpaid"). */
    public List<String> orders(String userName) {
        synchronized (mStore) {
            List<String> list = new ArrayList<String>();
            Store.User u = mStore.byName(userName);
            for (JSONObject o : mStore.orders.values()) {
                if (u != null && u.id.equals(o.getString("UserID"))) {
                    list.add(o.getIntValue("Price") + (o.getBooleanValue("Paid") ? " paid" : " unpaid"));
                }
            }
            return list;
        }
    }
}
