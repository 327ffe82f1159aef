// Stand-in for the Landadex game's server (test code, not the real server): its HTTP side on
// loopback, the client's APIInterface endpoints (themes, logs, game meta, the message fallback,
// test players) plus the files the client downloads (theme atlas, thumbnails, the update).
package com.zendeto.landadex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

class Http {
    static final long DAY = 24 * 3600;
    /** id, name, price, premium, font colour, background colour, popularity. Price 0 is free for everyone. */
    static final Object[][] THEMES = {
            {1L, "Classic Green", 0, false, "#ffffff", 0x1b5e20, 40},
            {2L, "Savanna Sunset", 1000, false, "#ffe0b2", 0xbf360c, 25},
            {3L, "Midnight Gold", 2000, true, "#ffd54f", 0x1a237e, 10}};

    final GameServer s;
    final long created = System.currentTimeMillis() / 1000 - 30 * DAY;
    final Map<Long, byte[]> atlases = new HashMap<>();
    final List<JsonObject> httpMessages = new ArrayList<>(), gameMeta = new ArrayList<>(), logs = new ArrayList<>();
    HttpServer server;
    ExecutorService executor;

    Http(GameServer s) { this.s = s; }

    void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "landadex-server-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
    }

    void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    static Map<String, String> form(String q) {
        Map<String, String> m = new HashMap<>();
        if (q == null) return m;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        ex.close();
    }

    static void json(HttpExchange ex, int code, Object body) throws IOException {
        String text = body instanceof JsonElement ? body.toString() : GameServer.GSON.toJson(body);
        reply(ex, code, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (GameServer.VERBOSE) System.err.println("server http <- " + ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body);
            route(ex, path, q, body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            json(ex, 500, GameServer.obj("error", String.valueOf(e)));
        }
    }

    void route(HttpExchange ex, String path, Map<String, String> q, String body) throws IOException {
        GameServer.Account me;
        synchronized (s) {
            me = null;
            for (GameServer.Account a : s.accounts.values()) if (a.token.equals(q.get("token"))) me = a;
        }
        if (path.equals("players/get-test-players")) {
            JsonArray list = new JsonArray();
            int n = Math.max(0, Math.min(500, Integer.parseInt(q.getOrDefault("count", "10"))));
            for (GameServer.Account a : s.testPlayers(n))
                list.add(GameServer.obj("id", a.id, "nickname", a.nickname, "phoneNumber", a.phone, "email", a.email));
            json(ex, 200, list);
        } else if (path.equals("logs/storeGameLogs")) {
            JsonObject data = JsonParser.parseString(form(body).getOrDefault("data", "{}")).getAsJsonObject();
            JsonArray ids = new JsonArray();
            synchronized (s) {
                if (data.has("logs")) for (JsonElement e : data.getAsJsonArray("logs")) {
                    logs.add(e.getAsJsonObject());
                    if (s.logsConfirmed) ids.add(GameServer.num(e.getAsJsonObject(), "id", 0));
                }
            }
            json(ex, 200, ids);
        } else if (path.equals("games/update_meta")) {
            synchronized (s) {
                gameMeta.add(GameServer.GSON.toJsonTree(form(body)).getAsJsonObject());
            }
            reply(ex, 200, "text/plain; charset=utf-8", "Game meta saved".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("messages/create")) {
            JsonObject nm = JsonParser.parseString(body).getAsJsonObject();
            synchronized (s) {
                httpMessages.add(nm);
            }
            try {
                String data = GameServer.str(JsonParser.parseString(GameServer.str(nm, "message")).getAsJsonObject(), "data");
                s.handle(null, JsonParser.parseString(s.decrypt(data)).getAsJsonObject());
            } catch (Exception e) {
                json(ex, 400, GameServer.obj("error", "unreadable message"));
                return;
            }
            json(ex, 200, new JsonObject());
        } else if (path.startsWith("messages/get_pending_message/")) {
            JsonObject m = null;
            GameServer.Account to;
            synchronized (s) {
                to = s.byNickname(URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), StandardCharsets.UTF_8));
                if (to != null) m = to.pending.poll();
            }
            if (m == null) {
                json(ex, 404, GameServer.obj("error", "no pending message"));
                return;
            }
            // The app decrypts "data" once in NetworkMessage and once more in processMessage.
            String data = to.plain || to.test ? s.encrypt(m.toString()) : s.encrypt(s.encrypt(m.toString()));
            json(ex, 200, GameServer.obj("message", GameServer.obj("data", data).toString(), "uuid", GameServer.str(m, "uuid"),
                    "to", to.nickname, "from", GameServer.str(m, "nickname"), "sent", System.currentTimeMillis() / 1000));
        } else if (path.equals("themes/v2/get-themes")) {
            JsonArray list = new JsonArray();
            synchronized (s) {
                for (Object[] t : THEMES) list.add(theme(t, me));
            }
            json(ex, 200, list);
        } else if (path.equals("themes/purchase")) {
            purchase(ex, me, q.getOrDefault("theme_id", ""));
        } else if (path.equals("themes/v2/download")) {
            Object[] t = null;
            for (Object[] x : THEMES) if (uuid(x).equals(q.get("uuid"))) t = x;
            if (t == null || me == null) json(ex, 404, GameServer.obj("error", "unknown theme"));
            else reply(ex, 200, "image/png", atlas(t));
        } else if (path.matches("themes/thumbnail/\\d+\\.png")) {
            int color = 0x444444;
            for (Object[] t : THEMES) if (path.endsWith("/" + t[0] + ".png")) color = (int) t[5];
            reply(ex, 200, "image/png", png(160, 96, new int[][]{{0, 0, 160, 96, color}}));
        } else if (path.startsWith("updates/")) {
            reply(ex, 200, "application/vnd.android.package-archive", ("Landadex update " + path).getBytes(StandardCharsets.UTF_8));
        } else {
            json(ex, 404, GameServer.obj("error", "not found: " + path));
        }
    }

    static String uuid(Object[] t) { return UUID.nameUUIDFromBytes(("theme-" + t[0]).getBytes(StandardCharsets.UTF_8)).toString(); }

    /** A Theme as the client's Theme class reads it, is_purchased and expires for this account. */
    JsonObject theme(Object[] t, GameServer.Account me) {
        long id = (long) t[0];
        boolean free = (int) t[2] <= 0;
        long expires = free ? created + 400 * DAY : me != null && me.themes.containsKey(id) ? me.themes.get(id) : 0;
        return GameServer.obj("id", id, "name", t[1], "uuid", uuid(t), "price", t[2], "premium", t[3],
                "is_purchased", free || expires > 0, "purchase_code", expires > 0 ? "P" + id : "", "thumbnail_url",
                s.getHttpUrl() + "themes/thumbnail/" + id + ".png", "font_color", t[4], "expires", expires,
                "created", created + id * DAY, "popularity", t[6]);
    }

    void purchase(HttpExchange ex, GameServer.Account me, String id) throws IOException {
        Object[] t = null;
        for (Object[] x : THEMES) if (String.valueOf(x[0]).equals(id)) t = x;
        JsonObject result = null;
        int code;
        String error = null;
        synchronized (s) {
            int price = t == null ? 0 : (int) t[2];
            if (me == null) { code = 401; error = "Unknown token"; }
            else if (t == null) { code = 404; error = "Unknown theme"; }
            else if (price > 0 && !s.paid.contains(GameServer.Billing.THEME)) { code = 402; error = "Payment required"; }
            else if (price > me.balance) { code = 402; error = "Insufficient balance"; }
            else {
                code = 200;
                if (price > 0) {
                    me.balance -= price;
                    me.themes.put((long) t[0], System.currentTimeMillis() / 1000 + 30 * DAY);
                    s.ledger(me, -price, "Theme " + t[1]);
                }
                result = theme(t, me);
            }
        }
        json(ex, code, result != null ? result : GameServer.obj("error", error));
    }

    /** The theme's 1024x1024 atlas: solid areas where Theme.loadResources cuts its regions. */
    synchronized byte[] atlas(Object[] t) {
        int c = (int) t[5];
        return atlases.computeIfAbsent((long) t[0], id -> png(1024, 1024, new int[][]{
                {0, 0, 800, 480, c}, {0, 488, 254, 64, 0x263238}, {405, 485, 85, 119, c ^ 0x808080},
                {498, 486, 62, 62, 0xffc107}, {498, 548, 62, 62, 0x03a9f4}}));
    }

    /** A PNG, transparent but for the given opaque rectangles {x, y, w, h, rgb}. */
    static byte[] png(int w, int h, int[][] rects) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int[] r : rects)
            for (int y = r[1]; y < r[1] + r[3]; y++)
                for (int x = r[0]; x < r[0] + r[2]; x++) img.setRGB(x, y, 0xff000000 | r[4]);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
