/*
 * Stand-in for the Bingo app's web service (the real service is not served here).
 *
 * A plain HTTP server on a loopback port (127.0.0.1) that keeps everything in memory: users
 * (passwords are kept as the AES hex text the app sends and compared as text; nothing is
 * decrypted), each user's latest GCM token, friendships, games with their players and cards, and
 * chat messages. The app posts multipart/form-data to url() (its index.php); the field "tag" names
 * the request and the reply is the JSON the app's readers parse, computed from the request and
 * that state. A request that carries a gcmtoken other than its sender's latest registered token is
 * answered with success 500 (the app then shows "logged on elsewhere"). Uploaded photos are kept
 * and served back with GET /images/NAME. Where the real service would send a GCM push, the push's
 * data (the Bundle keys MyGcmListenerService reads: "message" holding the JSON text) goes to an
 * outbox for the recipient's token; takePushes(token) hands it over.
 */
package bingoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class BingoServer {
    private static final String PATH = "/bingo/includes/index.php";
    private static final String IMAGES = "/images/";

    // Friend status as the app stores it: 0 request pending, 1 friends, 2 declined (99 = no relation).
    // Game status: 0 waiting, 1 declined, 2 playing, 3 over.
    // Player status in a game: 1 accepted, 2 declined, 3 not reachable (no token), 6 invited (pushed).

    private static final class User {
        int id;
        String username, email, password, image, token;
    }

    private static final class Friendship {
        int status, actionId;
    }

    private static final class Player {
        int id, status;
        String card = "";
    }

    private static final class Game {
        int id, initiator, startingId, status, winner;
        long modified;
        final List<Player> players = new ArrayList<>();
    }

    private static final class Message {
        int gameId, userId;
        String text;
        long time;
    }

    private record Upload(String filename, byte[] bytes) { }

    private final HttpServer server;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Friendship> friendships = new LinkedHashMap<>();
    private final Map<Integer, Game> games = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, List<Map<String, String>>> outbox = new HashMap<>();
    private int nextUserId = 1, nextGameId = 1, nextImage = 1;

    private BingoServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext(PATH, this::handlePost);
        server.createContext(IMAGES, this::handleImage);
        server.start();
    }

    /** Starts the server on the port (0 = a free one) on 127.0.0.1. */
    public static BingoServer start(int port) {
        try {
            return new BingoServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the Bingo server stand-in", e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The URL the app posts to. */
    public String url() {
        return "http://127.0.0.1:" + port() + PATH;
    }

    /** Returns and clears the pushes queued for a device token. */
    public synchronized List<Map<String, String>> takePushes(String token) {
        List<Map<String, String>> list = outbox.remove(token);
        return list == null ? new ArrayList<>() : list;
    }

    // ---- HTTP ----

    private void handlePost(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            Map<String, String> form = new HashMap<>();
            Map<String, Upload> files = new HashMap<>();
            parseMultipart(ex.getRequestBody().readAllBytes(),
                    boundary(ex.getRequestHeaders().getFirst("Content-Type")), form, files);
            byte[] reply = answer(form, files).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, reply.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply);
            }
        } finally {
            ex.close();
        }
    }

    private void handleImage(HttpExchange ex) throws IOException {
        try {
            String name = ex.getRequestURI().getPath().substring(IMAGES.length());
            byte[] bytes;
            synchronized (this) {
                bytes = images.get(name);
            }
            if (bytes == null || !"GET".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : "image/jpeg");
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            ex.close();
        }
    }

    private static String boundary(String contentType) {
        if (contentType == null) return "";
        int i = contentType.toLowerCase(Locale.ROOT).indexOf("boundary=");
        if (i < 0) return "";
        String b = contentType.substring(i + 9).split(";")[0].trim();
        return b.startsWith("\"") && b.endsWith("\"") && b.length() > 1 ? b.substring(1, b.length() - 1) : b;
    }

    /** Parts are "--B\r\nheaders\r\n\r\ncontent\r\n", ended by "--B--". */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> fields,
                                       Map<String, Upload> files) {
        if (boundary.isEmpty()) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
            int end = indexOf(body, next, start);
            if (end < 0) break;
            int headerEnd = indexOf(body, blank, start);
            if (headerEnd >= 0 && headerEnd <= end) {
                String headers = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
                byte[] content = Arrays.copyOfRange(body, Math.min(headerEnd + 4, end), end);
                String name = param(headers, "name"), filename = param(headers, "filename");
                if (name != null) {
                    if (filename != null) files.put(name, new Upload(filename, content));
                    else fields.put(name, text(content));
                }
            }
            pos = end + 2;
        }
    }

    /** name="..." in the part headers; the app writes ";filename=" without a space. */
    private static String param(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(?i)(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    /** The app writes text with DataOutputStream.writeBytes (one byte a char): UTF-8 if valid, else Latin-1. */
    private static String text(byte[] b) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) {
            return new String(b, StandardCharsets.ISO_8859_1);
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---- requests ----

    private synchronized String answer(Map<String, String> f, Map<String, Upload> files) {
        String tag = f.getOrDefault("tag", "");
        JSONObject r = new JSONObject();
        try {
            r.put("tag", tag);
            if (staleToken(tag, f)) {
                r.put("success", 500);
                return r.toString();
            }
            switch (tag) {
                case "register": register(f, r); break;
                case "login": login(f, r); break;
                case "forgotpassword": r.put("success", byEmail(f.get("email")) != null ? 0 : 2); break;
                case "gcmregister": gcmRegister(f, r); break;
                case "new_sync": newSync(f, r); break;
                case "search": search(f, r); break;
                case "friendaction": friendAction(f, r); break;
                case "remainingfriends": remainingFriends(f, r); break;
                case "createnewgame": createNewGame(f, r); break;
                case "getgamedata": getGameData(f, r); break;
                case "noncompletedgames": nonCompletedGames(f, r); break;
                case "newgamewaitingaction": waitingAction(f, r); break;
                case "newgamewaitingrefresh": waitingRefresh(f, r); break;
                case "resendinvite": resendInvite(f, r); break;
                case "playgameaction": playGameAction(f, r); break;
                case "syncplay": syncPlay(f, r); break;
                case "sendmessage": sendMessage(f, r); break;
                case "changepassword": changePassword(f, r); break;
                case "uploadimage": uploadImage(f, files, r); break;
                default: r.put("success", 400).put("error", "unknown tag"); break;
            }
            return r.toString();
        } catch (Exception e) {
            // a missing or malformed field, an unknown user or game
            return "{\"tag\":" + JSONObject.quote(tag) + ",\"success\":400,\"error\":"
                    + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
    }

    /** The sender is "id", except resendinvite where "id" is the invitee and the sender its host. */
    private boolean staleToken(String tag, Map<String, String> f) {
        if (!f.containsKey("gcmtoken") || tag.equals("gcmregister")) return false;
        try {
            User sender = users.get(Integer.parseInt(f.get(tag.equals("resendinvite") ? "initiateId" : "id").trim()));
            return sender != null && sender.token != null && !sender.token.equals(f.get("gcmtoken"));
        } catch (RuntimeException e) {
            return false;
        }
    }

    private void register(Map<String, String> f, JSONObject r) throws Exception {
        String name = f.getOrDefault("username", "").trim(), email = f.getOrDefault("email", "").trim();
        String password = f.getOrDefault("password", "");
        if (name.isEmpty() || email.isEmpty() || password.isEmpty()) {
            r.put("success", 400);
        } else if (byEmail(email) != null) {
            r.put("success", 1); // email already registered
        } else {
            User u = new User();
            u.id = nextUserId++;
            u.username = name;
            u.email = email;
            u.password = password;
            u.image = imageUrl("default.png"); // nothing stored under it: the app shows its own default photo
            users.put(u.id, u);
            r.put("success", 0).put("user", userJson(u));
        }
    }

    private void login(Map<String, String> f, JSONObject r) throws Exception {
        User u = byEmail(f.get("email"));
        if (u == null) r.put("success", 2);
        else if (!u.password.equals(f.get("password"))) r.put("success", 1);
        else r.put("success", 0).put("user", userJson(u));
    }

    private void gcmRegister(Map<String, String> f, JSONObject r) throws Exception {
        User u = user(f, "id");
        String token = text(f, "gcmtoken");
        u.token = token;
        r.put("success", 0);
    }

    private void newSync(Map<String, String> f, JSONObject r) throws Exception {
        User me = user(f, "id");
        JSONArray friends = new JSONArray();
        for (User other : users.values()) {
            Friendship fr = other == me ? null : friendships.get(key(me.id, other.id));
            if (fr != null) friends.put(friendJson(other, fr.status, fr.actionId));
        }
        JSONArray players = new JSONArray();
        for (Game g : games.values()) {
            if (player(g, me.id) == null) continue;
            for (Player p : g.players) {
                players.put(new JSONObject().put("game_id", g.id).put("id", p.id).put("image", users.get(p.id).image));
            }
        }
        r.put("success", 0).put("id", me.id).put("image", me.image).put("friends", friends).put("games", players);
    }

    private void search(Map<String, String> f, JSONObject r) throws Exception {
        User me = user(f, "id");
        String q = text(f, "searchname").toLowerCase(Locale.ROOT);
        JSONArray found = new JSONArray();
        for (User u : users.values()) {
            if (u == me || !(u.username.toLowerCase(Locale.ROOT).contains(q)
                    || u.email.toLowerCase(Locale.ROOT).contains(q))) continue;
            Friendship fr = friendships.get(key(me.id, u.id));
            found.put(friendJson(u, fr == null ? 99 : fr.status, fr == null ? 0 : fr.actionId));
        }
        r.put("success", found.length() > 0 ? 0 : 1).put("friends", found);
    }

    /** user_status 0 sends a request, 1 accepts the other's request, 2 declines (or withdraws). */
    private void friendAction(Map<String, String> f, JSONObject r) throws Exception {
        User me = user(f, "id"), other = user(f, "friendid");
        int action = num(f, "user_status"), pos = num(f, "adapterpos");
        String key = key(me.id, other.id);
        Friendship fr = friendships.get(key);
        boolean ok;
        switch (action) {
            case 0: ok = me != other && (fr == null || fr.status != 1); break;
            case 1: ok = fr != null && fr.status == 0 && fr.actionId == other.id; break;
            case 2: ok = fr != null; break;
            default: throw new IllegalArgumentException("user_status " + action);
        }
        if (!ok) {
            r.put("success", 1);
            return;
        }
        if (fr == null) friendships.put(key, fr = new Friendship());
        fr.status = action;
        fr.actionId = me.id;
        if (action != 2) {
            push(other, new JSONObject().put("tag", "friend").put("status", action).put("id", me.id)
                    .put("username", me.username).put("email", me.email).put("image", me.image));
        }
        JSONObject entry = friendJson(other, fr.status, fr.actionId).put("adapterpos", pos);
        r.put("success", 0).put("friend", new JSONArray().put(entry));
    }

    /** Friends and requests received that are not in friend_id_list ("5,9,0"). */
    private void remainingFriends(Map<String, String> f, JSONObject r) throws Exception {
        User me = user(f, "id");
        Set<String> known = new HashSet<>(Arrays.asList(f.getOrDefault("friend_id_list", "").split("\\s*,\\s*")));
        JSONArray list = new JSONArray();
        for (User other : users.values()) {
            Friendship fr = other == me ? null : friendships.get(key(me.id, other.id));
            if (fr == null || known.contains(String.valueOf(other.id))) continue;
            if (fr.status == 1 || (fr.status == 0 && fr.actionId != me.id)) {
                list.put(friendJson(other, fr.status, fr.actionId).put("adapterpos", list.length()));
            }
        }
        r.put("success", list.length() > 0 ? 0 : 1).put("friend", list);
    }

    /** newgamelist "7|9|3" (friends, then the sender), the sender's card, the first player. */
    private void createNewGame(Map<String, String> f, JSONObject r) throws Exception {
        User me = user(f, "id");
        Game g = new Game();
        for (String s : text(f, "newgamelist").split("\\|")) {
            User u = users.get(Integer.parseInt(s.trim()));
            if (u == null) throw new IllegalArgumentException("unknown user " + s);
            if (player(g, u.id) != null) continue;
            Player p = new Player();
            p.id = u.id;
            g.players.add(p);
        }
        if (player(g, me.id) == null || g.players.size() < 2 || g.players.size() > 3) {
            r.put("success", 1);
            return;
        }
        g.startingId = num(f, "new_game_startingID");
        if (player(g, g.startingId) == null) throw new IllegalArgumentException("new_game_startingID");
        g.id = nextGameId++;
        g.initiator = me.id;
        g.modified = now();
        games.put(g.id, g);
        for (Player p : g.players) {
            if (p.id == me.id) {
                p.status = 1;
                p.card = text(f, "new_game_numbers");
            } else {
                invite(g, p);
            }
        }
        r.put("success", 0).put("game_id", g.id).put("games", new JSONArray().put(gameJson(g)));
    }

    private void getGameData(Map<String, String> f, JSONObject r) throws Exception {
        User me = user(f, "id");
        Game g = game(f);
        if (player(g, me.id) == null) r.put("success", 1);
        else r.put("success", 0).put("games", new JSONArray().put(gameJson(g)));
    }

    /** The user's waiting and running games that are not in game_id_list ("4,7" or "0"). */
    private void nonCompletedGames(Map<String, String> f, JSONObject r) throws Exception {
        User me = user(f, "id");
        Set<String> known = new HashSet<>(Arrays.asList(f.getOrDefault("game_id_list", "").split("\\s*,\\s*")));
        JSONArray list = new JSONArray();
        for (Game g : games.values()) {
            if (player(g, me.id) != null && (g.status == 0 || g.status == 2) && !known.contains(String.valueOf(g.id))) {
                list.put(gameJson(g));
            }
        }
        r.put("success", list.length() > 0 ? 0 : 1).put("games", list);
    }

    /** new_game_action 1 accepts (with the player's card in new_game_numbers), 2 declines. */
    private void waitingAction(Map<String, String> f, JSONObject r) throws Exception {
        User me = user(f, "id");
        Game g = game(f);
        Player p = player(g, me.id);
        int action = num(f, "new_game_action");
        if (action != 1 && action != 2) throw new IllegalArgumentException("new_game_action " + action);
        if (p == null || g.status != 0 || p.status == 1 || p.status == 2) {
            r.put("success", 1);
            return;
        }
        p.status = action;
        if (action == 1) {
            p.card = text(f, "new_game_numbers");
            boolean all = true;
            for (Player q : g.players) all &= q.status == 1;
            if (all) g.status = 2;
        } else {
            g.status = 1;
        }
        g.modified = now();
        for (Player q : g.players) {
            if (q != p) {
                push(users.get(q.id), new JSONObject().put("tag", "newgamewaiting").put("game_id", g.id)
                        .put("id", me.id).put("status", action).put("game_status", g.status)
                        .put("initiateId", g.initiator).put("newgameusers", g.players.size()));
            }
        }
        r.put("success", 0).put("id", me.id).put("game_id", g.id).put("new_game_action", action)
                .put("new_game_numbers", p.card).put("game_status", g.status);
    }

    private void waitingRefresh(Map<String, String> f, JSONObject r) throws Exception {
        User me = user(f, "id");
        Game g = game(f);
        if (player(g, me.id) == null) {
            r.put("success", 1);
            return;
        }
        r.put("success", 0).put("game_id", g.id).put("game_status", g.status).put("user_gcm", playersJson(g));
    }

    /** "id" is the invitee here; the sender is initiateId. */
    private void resendInvite(Map<String, String> f, JSONObject r) throws Exception {
        Game g = game(f);
        Player sender = player(g, num(f, "initiateId")), p = player(g, num(f, "id"));
        if (sender == null || p == null || g.status != 0 || p.status == 1 || p.status == 2) {
            r.put("success", 1);
            return;
        }
        invite(g, p);
        r.put("success", 0).put("game_id", g.id).put("id", p.id).put("user_status", p.status);
    }

    /** The mover's card, the clicked number, the next player, and game_success "true" on bingo. */
    private void playGameAction(Map<String, String> f, JSONObject r) throws Exception {
        User me = user(f, "id");
        Game g = game(f);
        Player p = player(g, me.id);
        if (p == null || g.status != 2 || g.startingId != me.id) {
            r.put("success", 1);
            return;
        }
        int next = num(f, "new_game_startingID");
        if (player(g, next) == null) throw new IllegalArgumentException("new_game_startingID");
        String number = text(f, "number_clicked");
        boolean won = Boolean.parseBoolean(f.get("game_success"));
        p.card = text(f, "new_game_numbers");
        for (Player q : g.players) {
            if (q != p) q.card = strike(q.card, number);
        }
        g.startingId = next;
        if (won) {
            g.status = 3;
            g.winner = me.id;
        }
        g.modified = now();
        for (Player q : g.players) {
            if (q != p) {
                push(users.get(q.id), new JSONObject().put("tag", "playgameaction").put("game_id", g.id)
                        .put("new_game_startingID", next).put("number_clicked", number)
                        .put("game_success", String.valueOf(won)).put("player_id", me.id));
            }
        }
        r.put("success", 0).put("id", me.id).put("game_id", g.id).put("new_game_startingID", next)
                .put("new_game_numbers", p.card).put("game_success", String.valueOf(won)).put("winnerid", g.winner);
    }

    private void syncPlay(Map<String, String> f, JSONObject r) throws Exception {
        User me = user(f, "id");
        Game g = game(f);
        Player p = player(g, me.id);
        if (p == null) {
            r.put("success", 1);
            return;
        }
        r.put("success", 0).put("id", me.id).put("game_id", g.id).put("new_game_startingID", g.startingId)
                .put("new_game_numbers", p.card).put("game_success", String.valueOf(g.status == 3))
                .put("winnerid", g.winner);
    }

    /** message arrives URL-encoded and is passed on as it is; messagetime is in milliseconds. */
    private void sendMessage(Map<String, String> f, JSONObject r) throws Exception {
        User me = user(f, "id");
        Game g = game(f);
        if (player(g, me.id) == null) {
            r.put("success", 1);
            return;
        }
        Message m = new Message();
        m.gameId = g.id;
        m.userId = me.id;
        m.text = text(f, "message");
        m.time = Long.parseLong(text(f, "messagetime"));
        messages.add(m);
        for (Player q : g.players) {
            if (q.id != me.id) {
                push(users.get(q.id), new JSONObject().put("tag", "newmessage").put("game_id", g.id)
                        .put("id", me.id).put("username", me.username).put("chattext", m.text).put("chattime", m.time));
            }
        }
        r.put("success", 0);
    }

    /** 0 changed, 200 wrong current password, 300 new one same as the current one. */
    private void changePassword(Map<String, String> f, JSONObject r) throws Exception {
        User me = user(f, "id");
        String current = text(f, "password"), next = text(f, "newpassword");
        if (!me.password.equals(current)) r.put("success", 200);
        else if (next.equals(current)) r.put("success", 300);
        else {
            me.password = next;
            r.put("success", 0);
        }
    }

    private void uploadImage(Map<String, String> f, Map<String, Upload> files, JSONObject r) throws Exception {
        User me = user(f, "id");
        Upload up = files.get("image");
        if (up == null || up.bytes().length == 0) throw new IllegalArgumentException("image");
        String ext = up.filename().toLowerCase(Locale.ROOT).endsWith(".png") ? ".png" : ".jpg";
        String name = "user" + me.id + "_" + nextImage++ + ext;
        images.put(name, up.bytes());
        me.image = imageUrl(name);
        for (User other : users.values()) {
            Friendship fr = other == me ? null : friendships.get(key(me.id, other.id));
            if (fr != null && fr.status == 1) {
                push(other, new JSONObject().put("tag", "changeimage").put("id", me.id).put("image", me.image));
            }
        }
        r.put("success", 0).put("image", me.image);
    }

    // ---- helpers ----

    private void invite(Game g, Player p) throws Exception {
        User u = users.get(p.id);
        p.status = hasToken(u) ? 6 : 3;
        push(u, new JSONObject().put("tag", "newgame").put("game_id", g.id).put("initiateId", g.initiator)
                .put("newgameusers", g.players.size()).put("game_owner", users.get(g.initiator).username));
    }

    private void push(User to, JSONObject message) {
        if (!hasToken(to)) return;
        Map<String, String> data = new LinkedHashMap<>();
        data.put("message", message.toString());
        outbox.computeIfAbsent(to.token, t -> new ArrayList<>()).add(data);
    }

    private static boolean hasToken(User u) {
        return u != null && u.token != null && !u.token.isEmpty();
    }

    /** Marks the number on a "n1,...,n25|s1,...,s25" card. */
    private static String strike(String card, String number) {
        int bar = card.indexOf('|');
        if (bar < 0) return card;
        String[] nums = card.substring(0, bar).split(","), marks = card.substring(bar + 1).split(",");
        for (int i = 0; i < nums.length && i < marks.length; i++) {
            if (nums[i].trim().equals(number.trim())) marks[i] = "1";
        }
        return String.join(",", nums) + "|" + String.join(",", marks);
    }

    private JSONObject gameJson(Game g) throws Exception {
        return new JSONObject().put("game_id", g.id).put("num_users", g.players.size()).put("game_status", g.status)
                .put("winnerid", g.winner).put("game_initiate", g.initiator).put("new_game_startingID", g.startingId)
                .put("date_modified", g.modified).put("user_gcm", playersJson(g));
    }

    private JSONArray playersJson(Game g) throws Exception {
        JSONArray a = new JSONArray();
        for (Player p : g.players) {
            User u = users.get(p.id);
            a.put(new JSONObject().put("id", u.id).put("username", u.username).put("image", u.image)
                    .put("user_status", p.status).put("new_game_numbers", p.card));
        }
        return a;
    }

    private static JSONObject userJson(User u) throws Exception {
        return new JSONObject().put("id", u.id).put("username", u.username).put("email", u.email).put("image", u.image);
    }

    private static JSONObject friendJson(User u, int status, int actionId) throws Exception {
        return userJson(u).put("user_status", status).put("user_action_id", actionId);
    }

    private User byEmail(String email) {
        if (email == null) return null;
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email.trim())) return u;
        }
        return null;
    }

    private User user(Map<String, String> f, String field) {
        User u = users.get(num(f, field));
        if (u == null) throw new IllegalArgumentException("unknown user " + f.get(field));
        return u;
    }

    private Game game(Map<String, String> f) {
        Game g = games.get(num(f, "game_id"));
        if (g == null) throw new IllegalArgumentException("unknown game " + f.get("game_id"));
        return g;
    }

    private static Player player(Game g, int userId) {
        for (Player p : g.players) {
            if (p.id == userId) return p;
        }
        return null;
    }

    private static String key(int a, int b) {
        return Math.min(a, b) + ":" + Math.max(a, b);
    }

    private static int num(Map<String, String> f, String field) {
        return Integer.parseInt(text(f, field));
    }

    private static String text(Map<String, String> f, String field) {
        String v = f.get(field);
        if (v == null || v.trim().isEmpty()) throw new IllegalArgumentException("missing " + field);
        return v.trim();
    }

    private String imageUrl(String name) {
        return "http://127.0.0.1:" + port() + IMAGES + name;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }
}
