// Stand-in for the Landadex game's server (test code, not the real server). It runs in-process on
// loopback: a WebSocket server speaking the client's AES-encrypted protocol and an HTTP server for
// the REST endpoints (Http.java). It keeps accounts, online players and games in memory, relays
// what one player sends to another, plays one bot opponent itself and computes every reply from
// what it was sent. Payments (deposit, redeem, theme purchase) answer unpaid unless markPaid.
package com.zendeto.landadex.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class GameServer {
    public static final String BOT_NICKNAME = "LandaBot";
    public static final long BOT_ID = 1;
    public enum Billing { DEPOSIT, REDEEM, THEME }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final boolean VERBOSE = Boolean.getBoolean("landadex.server.verbose");
    /** Server messages kept for the HTTP poll while the player has no open socket. */
    static final Set<Integer> QUEUED = Set.of(2, 7, 46, 49, 51, 52);

    /** A player account. Public fields are for tests to read. */
    public static class Account {
        public long id;
        public String nickname, email, token, phone = "", pendingPhone = "", verifyCode = "", pushId = "";
        public int avatar = 1, balance, loan, games, wins, version, onlineStake = -1;
        public boolean bot, test;
        public Game game;
        public final List<JsonObject> ledger = new ArrayList<>();
        public final Map<Long, Long> themes = new HashMap<>();
        final Deque<JsonObject> pending = new ArrayDeque<>();
        WebSocket conn;
        boolean plain;
    }

    final byte[] key;
    final Map<Long, Account> accounts = new LinkedHashMap<>();
    final Map<Integer, Game> games = new HashMap<>();
    final Set<String> seen = new HashSet<>(), acks = new HashSet<>();
    final Set<WebSocket> plainConns = java.util.concurrent.ConcurrentHashMap.newKeySet();
    final Map<String, Object> settings = new LinkedHashMap<>();
    final List<JsonObject> gameLogs = new ArrayList<>();
    final Map<String, JsonObject> lastSent = new HashMap<>();
    /** Emojis (Emojie names) players sent the bot in chat (49). */
    public final List<String> botChats = new ArrayList<>();
    final ScheduledExecutorService timers = Executors.newScheduledThreadPool(1, r -> {
        Thread t = new Thread(r, "landadex-server-timer");
        t.setDaemon(true);
        return t;
    });
    final Account bot;
    final Http http;
    Random random = new Random();
    long nextId = 100;
    int nextGameId = 1000;
    long botDelay = 1000;
    boolean botAccepts = true, verifyPhones = true, logsConfirmed = true;
    volatile boolean framesLost;
    final Set<Billing> paid = new HashSet<>();
    int updateVersion;
    boolean updateForced;
    WebSocketServer ws;

    public GameServer() {
        this(new File(System.getProperty("landadex.cert", "target/debug.cer")));
    }

    /** @param cert the app's signing certificate (DER or PEM); the AES key derives from it. */
    public GameServer(File cert) {
        try {
            byte[] der = Files.readAllBytes(cert.toPath());
            String text = new String(der, StandardCharsets.ISO_8859_1);
            if (text.contains("-----BEGIN")) der = Base64.getMimeDecoder().decode(text.replaceAll("-----[^-]*-----", ""));
            key = Base64.getEncoder().encodeToString(der).substring(8, 40).getBytes(StandardCharsets.US_ASCII);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Object[] defaults = {"timeout_threshold", 20, "cutting_threshold", 50, "refresh_game_list_interval", 5,
                "http_message_threshold", 3600, "logs_batch", 50, "log_level", "info,warning,error",
                "log_message_acknowledgements", false, "reveal_cards_enabled", true, "show_champions_button", true,
                "champions_button_label", "Champions", "champions_title_label", "Champions this Month",
                "show_statement_button", true, "show_position_threshold", 50, "bonus_period", "THIS WEEK",
                "referral_credit", 2000, "min_withdrawal_balance", 3000, "whatsapp_group_chat_link", "",
                "free_games_enabled", true, "ad_interval", 5, "upload_logs_interval", 30,
                "upload_logs_after_game", false, "show_network_warning", true, "manual_disconnection_enabled", false,
                "connection_dead_threshold", 15, "connection_timeout", 3000, "ping_interval", 3};
        for (int i = 0; i < defaults.length; i += 2) settings.put((String) defaults[i], defaults[i + 1]);
        bot = new Account();
        bot.id = BOT_ID;
        bot.nickname = BOT_NICKNAME;
        bot.email = "bot@landadex.invalid";
        bot.token = uuid();
        bot.avatar = 3;
        bot.balance = 1_000_000;
        bot.bot = true;
        accounts.put(bot.id, bot);
        http = new Http(this);
    }

    // ---------------------------------------------------------------- public API

    public void start() throws IOException {
        CountDownLatch started = new CountDownLatch(1);
        ws = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onOpen(WebSocket c, ClientHandshake h) {
                String nick = h.getFieldValue("nickname");
                if (!nick.isEmpty()) {  // testing.Device: plain JSON replies, identity from headers
                    plainConns.add(c);
                    synchronized (GameServer.this) {
                        bind(c, testAccount(nick, h.getFieldValue("email"), h.getFieldValue("phone")));
                    }
                }
            }

            @Override
            public void onClose(WebSocket c, int code, String reason, boolean remote) {
                plainConns.remove(c);
                synchronized (GameServer.this) {
                    Account a = c.getAttachment();
                    if (a != null && a.conn == c) {
                        a.conn = null;
                        a.onlineStake = -1;
                    }
                }
            }

            @Override
            public void onMessage(WebSocket c, String text) { onFrame(c, text); }

            @Override
            public void onError(WebSocket c, Exception e) {
                if (c == null) started.countDown();
                if (VERBOSE) e.printStackTrace();
            }

            @Override
            public void onStart() { started.countDown(); }
        };
        ws.setReuseAddr(true);
        ws.setDaemon(true);
        ws.start();
        try {
            if (!started.await(10, TimeUnit.SECONDS)) throw new IOException("WebSocket server did not start");
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        http.start();
    }

    public void stop() {
        try {
            if (ws != null) ws.stop(1000);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        http.stop();
        timers.shutdownNow();
    }

    public String getWebsocketUrl() { return "ws://127.0.0.1:" + ws.getPort(); }

    public String getHttpUrl() { return http.url(); }

    /** Marks every kind of payment paid (true) or unpaid (false, the default). */
    public synchronized void markPaid(boolean isPaid) {
        for (Billing b : Billing.values()) markPaid(b, isPaid);
    }

    public synchronized void markPaid(Billing kind, boolean isPaid) {
        if (isPaid) paid.add(kind); else paid.remove(kind);
    }

    public synchronized void setBotAccepts(boolean accepts) { botAccepts = accepts; }

    /** Milliseconds the bot waits before its move. */
    public synchronized void setBotDelay(long ms) { botDelay = ms; }

    /** False: a phone change applies at once instead of waiting for the verification code. */
    public synchronized void setVerifyPhones(boolean verify) { verifyPhones = verify; }

    /** True: WebSocket text frames get lost both ways (HTTP still works); game messages wait for the poll. */
    public synchronized void loseFrames(boolean lose) { framesLost = lose; }

    /** False: logs/storeGameLogs takes the rows it is sent but confirms none of their ids. */
    public synchronized void confirmLogs(boolean confirm) { logsConfirmed = confirm; }

    /** Sends the account's last message of this action again, as a server does when its ack is lost. */
    public synchronized void resend(String email, int action) { send(account(email), lastSent.get(email + ":" + action)); }

    /** Seeds the shuffles, for repeatable deals. */
    public synchronized void setSeed(long seed) { random = new Random(seed); }

    /** Overrides (or adds) a setting sent in action 11. */
    public synchronized void setSetting(String key, Object value) { settings.put(key, value); }

    /** From now on action 11 offers this update; the HTTP server serves the file at its url. */
    public synchronized void offerUpdate(int version, boolean forced) {
        updateVersion = version;
        updateForced = forced;
    }

    public synchronized Account account(String email) {
        for (Account a : accounts.values()) if (a.email.equalsIgnoreCase(email)) return a;
        return null;
    }

    public synchronized Account accountByNickname(String nickname) { return byNickname(nickname); }

    /** The running game of the account with this email, or null. */
    public synchronized Game game(String email) {
        Account a = account(email);
        return a == null ? null : a.game;
    }

    /** What came by HTTP: "logs" (rows stored by logs/storeGameLogs), "meta" (games/update_meta), else messages/create bodies. */
    public synchronized List<JsonObject> received(String kind) {
        return new ArrayList<>(kind.equals("logs") ? http.logs : kind.equals("meta") ? http.gameMeta : http.httpMessages);
    }

    /** The bot sends a game request (19) to a player; false if that player is not connected. */
    public synchronized boolean botSendGameRequest(String toNickname, int amount) {
        Account to = byNickname(toNickname);
        if (to == null || !connected(to)) return false;
        send(to, obj("action", 19, "nickname", BOT_NICKNAME, "opponent", to.nickname, "betAmount", amount,
                "avatar", bot.avatar, "opponent_id", BOT_ID, "opponent_version", 1, "from_notification", false));
        return true;
    }

    /** The bot sends an emoji (49, an Emojie name) to everyone it is playing with. */
    public synchronized boolean botSendChat(String emojie) {
        boolean sent = false;
        for (Game g : games.values()) {
            if (g.over || !g.has(bot)) continue;
            Account o = g.other(bot);
            send(o, obj("action", 49, "emojie", emojie, "nickname", BOT_NICKNAME, "opponent", o.nickname, "game_id", g.id));
            sent = true;
        }
        return sent;
    }

    public static void main(String[] args) throws Exception {
        GameServer s = args.length > 0 ? new GameServer(new File(args[0])) : new GameServer();
        s.start();
        System.out.println(s.getWebsocketUrl() + " " + s.getHttpUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- helpers

    static String uuid() { return UUID.randomUUID().toString(); }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    static int num(JsonObject o, String k, int dflt) {
        try {
            return o.get(k).getAsInt();
        } catch (Exception e) {
            return dflt;
        }
    }

    static String str(JsonObject o, String k) {
        try {
            return o.get(k).isJsonNull() ? "" : o.get(k).getAsString();
        } catch (Exception e) {
            return "";
        }
    }

    String encrypt(String plain) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec("a2xhcgAAAAAAAAAA".getBytes(StandardCharsets.US_ASCII)));
            return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String decrypt(String b64) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec("a2xhcgAAAAAAAAAA".getBytes(StandardCharsets.US_ASCII)));
        return new String(c.doFinal(Base64.getMimeDecoder().decode(b64)), StandardCharsets.UTF_8);
    }

    /** Validates a Ugandan number as the client's Utils.validatePhoneNumber does; null if invalid. */
    static String phone(String p) {
        p = p == null ? "" : p.replaceAll("\\s+", "");
        if (p.startsWith("256")) p = p.substring(3);
        if (p.startsWith("0")) p = p.substring(1);
        return p.length() == 9 && p.matches("(70|74|75|76|77|78|79|39)\\d+") ? "0" + p : null;
    }

    static int fee(int amount) { return amount == 200 ? 25 : (int) (amount * 0.05); }

    Account byNickname(String n) {
        for (Account a : accounts.values()) if (a.nickname.equalsIgnoreCase(n == null ? "" : n.trim())) return a;
        return null;
    }

    /** Finds an account by nickname, id or phone number (pairing, sending credit). */
    Account lookup(String q) {
        Account a = byNickname(q);
        if (a == null && q.matches("\\d{1,12}")) a = accounts.get(Long.parseLong(q));
        String p = phone(q);
        if (a == null && p != null) for (Account x : accounts.values()) if (p.equals(x.phone)) return x;
        return a;
    }

    boolean connected(Account a) { return a.bot || (a.conn != null && a.conn.isOpen()); }

    /** Binds a socket to an account; game messages kept for the HTTP poll are dropped (55 restores a game). */
    void bind(WebSocket c, Account a) {
        if (a.conn != c && a.conn != null && a.conn.getAttachment() == a) a.conn.setAttachment(null);
        Account before = c.getAttachment();
        if (before != null && before != a && before.conn == c) before.conn = null;
        a.pending.clear();
        a.conn = c;
        a.plain = plainConns.contains(c);
        c.setAttachment(a);
    }

    Account newAccount(String email, String name, boolean test) {
        String base = name.replaceAll("[^A-Za-z0-9]", "");
        if (base.length() < 3) base = email.replaceAll("@.*", "").replaceAll("[^A-Za-z0-9]", "");
        if (base.length() < 3) base = "player";
        if (base.length() > 15) base = base.substring(0, 15);
        String nick = base;
        for (int i = 2; byNickname(nick) != null; i++) nick = base + i;
        Account a = new Account();
        a.id = nextId++;
        a.nickname = nick;
        a.email = email;
        a.token = uuid().replace("-", "");
        a.test = test;
        accounts.put(a.id, a);
        return a;
    }

    Account testAccount(String nickname, String email, String phone) {
        Account a = account(email.isEmpty() ? nickname + "@test.invalid" : email);
        if (a == null) {
            a = newAccount(email.isEmpty() ? nickname + "@test.invalid" : email, nickname, true);
            a.balance = 100_000;
            a.phone = phone(phone) == null ? "" : phone(phone);
        }
        return a;
    }

    void ledger(Account a, int amount, String description) {
        a.ledger.add(obj("date", new SimpleDateFormat("dd MMM yy hh:mm a", Locale.ENGLISH).format(new Date()),
                "amount", amount, "description", description, "balance", a.balance));
    }

    /** Accounts that have played, best first: most wins, then most games. */
    List<Account> ranking() {
        List<Account> list = new ArrayList<>();
        for (Account a : accounts.values()) if (!a.bot && a.games > 0) list.add(a);
        list.sort((x, y) -> x.wins != y.wins ? y.wins - x.wins : y.games - x.games);
        return list;
    }

    JsonObject player(Account a) {
        String code = a.nickname.toUpperCase(Locale.ROOT);
        JsonObject p = obj("id", a.id, "nickname", a.nickname, "email", a.email, "token", a.token,
                "phoneNumber", a.phone, "pending_phone", a.pendingPhone, "avatar_id", a.avatar, "balance", a.balance,
                "loan_balance", a.loan, "min_deposit", 200, "win_charge", 5, "lose_charge", 5, "referral_code", code,
                "referral_link", getHttpUrl() + "r/" + code, "referrals_link", getHttpUrl() + "referrals",
                "last_week_champion", false);
        List<Account> rank = ranking();
        int i = rank.indexOf(a);
        p.addProperty("position", i < 0 ? "N/A" : Integer.toString(i + 1));
        p.addProperty("games_to_next", i > 0 ? Integer.toString(rank.get(i - 1).wins - a.wins + 1) : "N/A");
        p.addProperty("games_from_behind", i >= 0 && i + 1 < rank.size() ? Integer.toString(a.wins - rank.get(i + 1).wins) : "N/A");
        return p;
    }

    /** Sends to the player's socket (encrypted, or plain JSON for testing.Device); keeps game messages for the HTTP poll. */
    synchronized void send(Account a, JsonObject m) {
        if (a == null || a.bot) return;
        lastSent.put(a.email + ":" + num(m, "action", 0), m);
        String json = m.toString();
        if (VERBOSE) System.err.println("server -> " + a.nickname + ": " + json);
        WebSocket c = a.conn;
        if (c != null && c.isOpen() && !framesLost) {
            try {
                c.send(a.plain ? json : encrypt(json));
                return;
            } catch (RuntimeException ignored) {
                // closed meanwhile: keep it below
            }
        }
        if (QUEUED.contains(num(m, "action", 0))) a.pending.add(m);
    }

    JsonObject relayCopy(Account from, JsonObject m) {
        JsonObject out = m.deepCopy();
        for (String k : List.of("serverAction", "token", "email", "device_id", "push_id")) out.remove(k);
        out.addProperty("nickname", from.nickname);
        return out;
    }

    void later(long ms, Runnable r) {
        timers.schedule(() -> {
            try {
                synchronized (this) {
                    r.run();
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }, ms, TimeUnit.MILLISECONDS);
    }

    // ---------------------------------------------------------------- messages

    void onFrame(WebSocket c, String text) {
        if (framesLost) return;
        JsonObject m;
        try {
            JsonObject frame = JsonParser.parseString(text).getAsJsonObject();
            m = JsonParser.parseString(decrypt(str(frame, "data"))).getAsJsonObject();
        } catch (Exception e) {
            if (VERBOSE) System.err.println("server: unreadable frame " + text);
            return;
        }
        handle(c, m);
    }

    /** Handles one client message; c is null when it came by HTTP (messages/create). */
    synchronized void handle(WebSocket c, JsonObject m) {
        if (VERBOSE) System.err.println("server <- " + m);
        int sa = num(m, "serverAction", -1);
        if (sa == 42) {
            signIn(c, m);
            return;
        }
        Account me = null;
        String token = str(m, "token");
        if (!token.isEmpty()) for (Account a : accounts.values()) if (token.equals(a.token)) me = a;
        if (me == null && c != null) me = c.getAttachment();
        if (me == null && token.isEmpty()) me = account(str(m, "email"));
        if (me == null || me.bot) return;
        if (c != null && me.conn != c) bind(c, me);
        me.version = num(m, "version", me.version);
        switch (sa) {
            case 0: register(me, m); break;
            case 33: send(me, obj("action", 45, "player", player(me))); break;
            case 41:
                if (me.game != null && !me.game.over) {
                    Game g = me.game;
                    long left = g.turnStarted + timeout() - System.currentTimeMillis();
                    send(me, g.state(me, 55, (int) Math.max(1, left / 1000 - 5)));
                }
                break;
            case 6: me.onlineStake = num(m, "betAmount", 0); break;
            case 12: onlinePlayers(me, num(m, "betAmount", Math.max(me.onlineStake, 0))); break;
            case 4: toOther(me, m); break;
            case 2: accept(me, m); break;
            case 5: acks.add(str(m, "uuid")); break;
            case 16: changeNickname(me, str(m, "newNickname").trim()); break;
            case 40: changePhone(me, phone(str(m, "phone")), str(m, "code")); break;
            case 28: deposit(me, num(m, "amount", 0)); break;
            case 27: redeem(me, num(m, "amount", 0)); break;
            case 31: sendCredit(me, num(m, "amount", 0), str(m, "account_id").trim()); break;
            case 39: pair(me, str(m, "opponent").trim(), num(m, "betAmount", 200)); break;
            case 38: champions(me); break;
            case 36: statement(me, num(m, "limit", 50)); break;
            case 35:
                gameLogs.add(m);
                send(me, obj("action", 48, "log_id", m.has("log_id") ? m.get("log_id") : 0));
                break;
            default: break;
        }
    }

    void signIn(WebSocket c, JsonObject m) {
        String email = str(m, "email").trim();
        if (str(m, "auth_code").isEmpty() || email.isEmpty()) {
            String reply = obj("action", 38, "error", 1, "message", "Google sign in failed. Please try again.").toString();
            if (c != null && c.isOpen()) c.send(plainConns.contains(c) ? reply : encrypt(reply));
            return;
        }
        Account a = account(email);
        if (a == null) {
            a = newAccount(email, str(m, "name"), false);
            a.balance = 500;
            a.loan = 500;
            ledger(a, 500, "Free credit for new players");
        }
        if (c != null) bind(c, a);
        send(a, obj("action", 38, "error", 0, "player", player(a)));
    }

    void register(Account me, JsonObject m) {
        int avatar = num(m, "avatar_id", 0);
        if (avatar >= 1 && avatar <= 6) me.avatar = avatar;
        if (!str(m, "push_id").isEmpty()) me.pushId = str(m, "push_id");
        JsonObject reply = obj("action", 11, "nickname", me.nickname, "server_time", System.currentTimeMillis());
        for (Map.Entry<String, Object> e : settings.entrySet()) reply.add(e.getKey(), GSON.toJsonTree(e.getValue()));
        if (updateVersion > 0) reply.add("update", obj("url", getHttpUrl() + "updates/landadex-" + updateVersion + ".apk",
                "version", updateVersion, "forced", updateForced));
        reply.add("player", player(me));
        send(me, reply);
    }

    void onlinePlayers(Account me, int stake) {
        JsonArray list = new JsonArray();
        list.add(obj("id", bot.id, "nickname", bot.nickname, "betAmount", stake, "version", 1));
        for (Account a : accounts.values()) {
            if (a != me && !a.bot && connected(a) && a.onlineStake == stake && a.game == null)
                list.add(obj("id", a.id, "nickname", a.nickname, "betAmount", a.onlineStake, "version", a.version));
        }
        send(me, obj("action", 25, "players", list));
    }

    /** serverAction 4: relays to the player named in "opponent"; 46 is a move in a game. */
    void toOther(Account me, JsonObject m) {
        int action = num(m, "action", 0);
        if (action == 46) {
            batch(me, m);
            return;
        }
        if (action == 47 || action == 10) return;
        Account to = byNickname(str(m, "opponent"));
        if (to == null || to == me || !connected(to)) {
            if (action == 19) send(me, obj("action", 21, "nickname", to == null ? str(m, "opponent") : to.nickname));
            return;
        }
        if (!to.bot) send(to, relayCopy(me, m));
        else if (action == 49) botChats.add(str(m, "emojie"));
        else if (action == 19) {
            int amount = num(m, "betAmount", 0);
            later(300, () -> {
                if (botAccepts) createGame(me, bot, amount);
                else send(me, obj("action", 21, "nickname", BOT_NICKNAME, "opponent", me.nickname));
            });
        }
    }

    /** serverAction 2: the acceptor of a request; the server deals the game to both. */
    void accept(Account me, JsonObject m) {
        String uuid = str(m, "uuid");
        send(me, obj("action", 47, "uuid", uuid));
        if (!uuid.isEmpty() && !seen.add(uuid)) return;
        Account challenger = byNickname(str(m, "opponent"));
        if (challenger != null && challenger != me) createGame(challenger, me, num(m, "amount", 0));
    }

    void createGame(Account challenger, Account acceptor, int amount) {
        Account human = acceptor.bot ? challenger : acceptor;
        for (Account p : List.of(challenger, acceptor)) {
            if (p.game != null && !p.game.over) {
                if (!p.game.has(challenger) || !p.game.has(acceptor)) send(human, obj("action", 21, "nickname", (human == acceptor ? challenger : acceptor).nickname));
                return;
            }
            if (!p.bot && p.balance < (amount == 200 ? 225 : (int) (amount * 1.05))) {
                send(human, obj("action", 50, "errorMessage", p.nickname + " has insufficient balance for this game", "abort", true));
                return;
            }
        }
        Game g = new Game(nextGameId++, challenger, acceptor, amount, random);
        games.put(g.id, g);
        for (Account p : List.of(challenger, acceptor)) {
            if (p.bot) continue;
            p.game = g;
            p.onlineStake = -1;
            send(p, g.state(p, 2, 0));
        }
        startTurn(g);
    }

    /**
     * A turn's time, for either player: the client counts timeout_threshold - 5 s, and a pick restarts its
     * countdown at timeout_threshold + 5 (toggleTurn), so a turn may take twice the threshold; 5 s more for the network.
     */
    long timeout() {
        Object t = settings.get("timeout_threshold");
        return ((t instanceof Number ? ((Number) t).intValue() : 30) * 2 + 5) * 1000L;
    }

    void startTurn(Game g) {
        int seq = ++g.seq;
        g.turnStarted = System.currentTimeMillis();
        if (g.turn.bot) later(botDelay, () -> botMove(g, seq));
        later(timeout(), () -> {
            if (!g.over && g.seq == seq) finish(g, g.other(g.turn), true);
        });
    }

    /** serverAction 4, action 46: one player's turn; applied to the game and relayed with the deck. */
    void batch(Account me, JsonObject m) {
        String uuid = str(m, "uuid");
        send(me, obj("action", 47, "uuid", uuid));
        if (!uuid.isEmpty() && !seen.add(uuid)) return;
        Game g = games.get(num(m, "game_id", 0));
        JsonArray entries = m.has("batch") && m.get("batch").isJsonArray() ? m.getAsJsonArray("batch") : new JsonArray();
        if (g == null || g.over || !g.has(me)) {
            if (num(m, "game_id", 0) != 0) return;  // a late batch of a game that has ended
            Account to = byNickname(str(m, "opponent"));  // no server game (testing.Device): plain relay
            if (to != null && to != me) send(to, relayCopy(me, m));
            return;
        }
        Account other = g.other(me);
        Account winner = g.apply(me, entries);
        boolean refilled = false;
        if (winner == null) {
            g.turn = other;
            refilled = g.refillIfLow();
        }
        JsonObject out = relayCopy(me, m);
        out.addProperty("uuid", uuid());
        out.add("cards", GSON.toJsonTree(g.deck));
        out.add("r", GSON.toJsonTree(g.r));
        send(other, out);
        if (refilled) for (Account p : List.of(me, other)) send(p, g.reset());
        if (winner != null) finish(g, winner, false);
        else startTurn(g);
    }

    /** The bot's turn: it picks (one card, or the pending missiles) and passes. */
    void botMove(Game g, int seq) {
        if (g.over || g.seq != seq || !g.turn.bot) return;
        Account human = g.other(bot);
        JsonArray entries = new JsonArray();
        boolean refilled = false;
        for (int i = 0; i < Math.max(1, g.pendingMissiles); i++) {
            if (g.deck.isEmpty()) refilled |= g.refillIfLow();
            if (g.deck.isEmpty()) break;
            String card = g.deck.remove(0);
            g.hand(bot).add(card);
            entries.add(obj("action", 4, "card", card));
        }
        entries.add(obj("action", 5));
        g.pendingMissiles = 0;
        g.turn = human;
        refilled |= g.refillIfLow();
        send(human, obj("action", 46, "uuid", uuid(), "game_id", g.id, "nickname", BOT_NICKNAME, "opponent", human.nickname,
                "switch_turn", 1, "betAmount", g.amount, "batch", entries, "cards", g.deck, "r", g.r));
        if (refilled) send(human, g.reset());
        startTurn(g);
    }

    /** Ends a game: 51/52 on a timeout (a normal end is seen by both clients), then settles the stake. */
    void finish(Game g, Account winner, boolean timeout) {
        g.over = true;
        games.remove(g.id);
        Account loser = g.other(winner);
        if (timeout) {
            send(loser, obj("action", 51, "game_id", g.id));
            send(winner, obj("action", 52, "game_id", g.id));
        }
        int fee = fee(g.amount);
        winner.balance += g.amount - fee;
        loser.balance -= g.amount + fee;
        for (Account p : List.of(winner, loser)) {
            if (p.game == g) p.game = null;
            p.games++;
            if (p == winner) p.wins++;
            if (g.amount > 0) ledger(p, p == winner ? g.amount - fee : -(g.amount + fee), (p == winner ? "Won against " : "Lost to ") + g.other(p).nickname);
        }
        for (Account p : List.of(winner, loser)) {
            JsonObject pl = player(p);
            send(p, obj("action", 43, "player", obj("position", pl.get("position"), "games_to_next", pl.get("games_to_next"), "games_from_behind", pl.get("games_from_behind"))));
        }
    }

    void changeNickname(Account me, String nick) {
        Account other = byNickname(nick);
        if (nick.length() < 3 || nick.length() > 20 || !nick.matches("[A-Za-z0-9_.-]+") || (other != null && other != me)) {
            send(me, obj("action", 33, "error", 1, "message", "Nickname has already been taken"));
            return;
        }
        me.nickname = nick;
        send(me, obj("action", 33, "player", player(me)));
    }

    void changePhone(Account me, String phone, String code) {
        boolean prompt = false;
        if (phone != null && code.isEmpty() && !verifyPhones) {
            me.phone = phone;
            me.pendingPhone = "";
        } else if (phone != null && code.isEmpty()) {
            me.pendingPhone = phone;
            me.verifyCode = String.format("%04d", random.nextInt(10000));
            prompt = true;
        } else if (phone != null && phone.equals(me.pendingPhone)) {
            prompt = !code.equals(me.verifyCode);
            if (!prompt) {
                me.phone = phone;
                me.pendingPhone = "";
                me.verifyCode = "";
            }
        }
        send(me, obj("action", 45, "player", player(me), "show_verification_prompt", prompt));
    }

    void deposit(Account me, int amount) {
        if (paid.contains(Billing.DEPOSIT) && amount > 0) {
            me.balance += amount;
            ledger(me, amount, "Deposit from " + me.phone);
        }
        send(me, obj("action", 41, "player", player(me)));
    }

    void redeem(Account me, int amount) {
        // Charges as the client's Utils.getTransactionCharges: 490 (077/078/076/079) or 300, plus 3%.
        String p = me.phone.length() > 1 ? me.phone.substring(1) : "";
        int charges = (int) ((p.matches("(76|77|78|79).*") ? 490 : 300) + 0.03f * amount);
        String error = !paid.contains(Billing.REDEEM) ? "Payment service unavailable. Please try again later."
                : phone(me.phone) == null ? "Please verify your phone number first"
                : amount <= 0 ? "Invalid amount"
                : amount + charges > me.balance ? "Insufficient balance for UGX " + amount + " plus charges of UGX " + charges : null;
        if (error != null) {
            send(me, obj("action", 40, "error", 1, "message", error));
            return;
        }
        me.balance -= amount + charges;
        ledger(me, -(amount + charges), "Withdrawal to " + me.phone);
        send(me, obj("action", 40, "error", 0, "player", player(me)));
    }

    void sendCredit(Account me, int amount, String accountId) {
        Account to = accountId.isEmpty() ? null : lookup(accountId);
        String error = to == null || to.bot ? "No account found for \"" + accountId + "\""
                : to == me ? "You cannot send credit to yourself"
                : amount <= 0 ? "Invalid amount"
                : amount > me.balance ? "Insufficient balance" : null;
        if (error != null) {
            send(me, obj("action", 44, "error", 1, "message", error));
            return;
        }
        me.balance -= amount;
        to.balance += amount;
        ledger(me, -amount, "Sent to " + to.nickname);
        ledger(to, amount, "Received from " + me.nickname);
        send(me, obj("action", 44, "error", 0, "player", player(me)));
        if (to.game == null) send(to, obj("action", 45, "player", player(to)));
    }

    void pair(Account me, String q, int stake) {
        Account to = q.isEmpty() ? null : lookup(q);
        if (to == null || to == me) send(me, obj("action", 65, "error", 1, "message", "No player found for \"" + q + "\""));
        else if (!connected(to)) send(me, obj("action", 65, "error", 1, "message", to.nickname + " is not online"));
        else send(me, obj("action", 65, "error", 0, "opponent", obj("id", to.id, "nickname", to.nickname,
                "betAmount", to.onlineStake >= 0 ? to.onlineStake : stake)));
    }

    void champions(Account me) {
        List<Account> rank = ranking();
        JsonArray list = new JsonArray();
        for (int i = 0; i < Math.min(10, rank.size()); i++)
            list.add(obj("rank", i + 1, "games", rank.get(i).wins, "nickname", rank.get(i).nickname));
        send(me, obj("action", 63, "players", list, "rank", rank.indexOf(me) + 1));
    }

    void statement(Account me, int limit) {
        JsonArray list = new JsonArray();
        for (int i = me.ledger.size() - 1; i >= 0 && list.size() < limit; i--) list.add(me.ledger.get(i));
        send(me, obj("action", 59, "statement", list));
    }

    /** Ensures n test accounts exist (players/get-test-players) and returns the first n. */
    synchronized List<Account> testPlayers(int n) {
        List<Account> list = new ArrayList<>();
        for (Account a : accounts.values()) if (a.test && list.size() < n) list.add(a);
        for (int i = 1; list.size() < n; i++)
            if (account("tester" + i + "@test.invalid") == null)
                list.add(testAccount("tester" + i, "tester" + i + "@test.invalid", String.format("0770%06d", i)));
        return list;
    }
}
