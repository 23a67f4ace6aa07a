// Stand-in for the maker's account server (and its SMS gateway), which can't be had here.
// It serves every endpoint of AccountApiInterface that the app calls, keeps users, SMS codes,
// tokens, profiles, devices, albums, album cards and play history in memory, seeded from
// stubs/seed.json, and serves placeholder images, demo audio, uploads and two HTML pages.
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AccountServer {

    public static final int DEFAULT_PORT = 18089;

    // Seed shapes; field names are the JSON names of seed.json.
    static class Rec { String title; String tag; long updatetime; }

    static class Dev {
        long deviceId; String sn; String hwVersion; String swVersion;
        int todayDuration; int days; int totalDuration; int albumCount;
        List<Rec> history = new ArrayList<>();
        transient String owner; transient long bindId; transient long bindTime;
    }

    static class User {
        String phone; String nickname = ""; int age; int gender = 2; String avatar = "";
        List<String> interests = new ArrayList<>();
        List<Long> devices = new ArrayList<>();
        List<String> albums = new ArrayList<>();
        transient long id;
    }

    static class Track { String musicImg; int duration; String link; }

    static class Album {
        String albumId; String albumTitle; String albumImg; String releaseDate; String artist;
        String content; String contentBigImg; List<Track> musicList = new ArrayList<>();
    }

    static class DevType { String type; int typeId; List<Map<String, String>> devices = new ArrayList<>(); }

    static class Card { String code; String boundBy; }

    static class Seed {
        String cardSecret; List<String> interests; List<String> defaultAvatars;
        List<User> users; List<Dev> devices; List<DevType> deviceTypes; List<Album> albums; List<Card> cards;
    }

    static class Reply {
        final int status; final Object body;
        Reply(int status, Object body) { this.status = status; this.body = body; }
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final int port;
    private final Seed seed;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<Long, Dev> devices = new LinkedHashMap<>();
    private final Map<String, Album> albums = new LinkedHashMap<>();
    private final Map<String, String> cardOwners = new HashMap<>();   // "albumId-serial" -> phone
    private final Map<String, String> codes = new HashMap<>();        // phone -> last SMS code
    private final Map<String, String> tokens = new HashMap<>();       // token -> phone
    private final Map<String, byte[]> uploads = new HashMap<>();      // file name -> bytes
    private long nextUserId = 1;
    private long nextBindId = 1;
    private HttpServer server;
    private ExecutorService executor;

    public AccountServer(int port, Path seedFile) throws IOException {
        this.port = port;
        seed = gson.fromJson(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8), Seed.class);
        long now = Instant.now().getEpochSecond();
        for (Dev d : seed.devices) {
            devices.put(d.deviceId, d);
        }
        for (Album a : seed.albums) {
            albums.put(a.albumId, a);
        }
        for (User u : seed.users) {
            u.id = nextUserId++;
            users.put(u.phone, u);
            for (Long id : u.devices) {
                Dev d = devices.get(id);
                d.owner = u.phone;
                d.bindId = nextBindId++;
                d.bindTime = now;
            }
        }
        for (Card c : seed.cards) {
            String[] p = c.code.split("-");
            if (c.boundBy != null) {
                cardOwners.put(p[1] + "-" + p[2], c.boundBy);
            }
        }
    }

    public AccountServer(int port) throws IOException {
        this(port, Paths.get("stubs", "seed.json"));
    }

    public static void main(String[] args) throws IOException {
        AccountServer s = new AccountServer(DEFAULT_PORT);
        s.start();
        System.out.println("[stub] account server at " + s.baseUrl());
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    // ---- accessors for tests -----------------------------------------------------------------

    /** The SMS code last issued to this number, or null. */
    public synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    /** nickname, age, gender, avatar of the user, or null when the number has no account. */
    public synchronized Map<String, Object> profile(String phone) {
        User u = users.get(phone);
        return u == null ? null : userData(u);
    }

    public synchronized List<Long> boundDevices(String phone) {
        User u = users.get(phone);
        return u == null ? null : new ArrayList<>(u.devices);
    }

    public synchronized List<String> boundAlbums(String phone) {
        User u = users.get(phone);
        return u == null ? null : new ArrayList<>(u.albums);
    }

    public synchronized List<String> interests(String phone) {
        User u = users.get(phone);
        return u == null ? null : new ArrayList<>(u.interests);
    }

    /** A card code with a valid checksum: CARD-albumId-serial-(first 8 hex of md5(albumId+serial+secret)). */
    public String cardCode(String albumId, String serial) {
        return "CARD-" + albumId + "-" + serial + "-" + md5(albumId + serial + seed.cardSecret).substring(0, 8);
    }

    // ---- HTTP --------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.startsWith("/img/") && name.endsWith(".png")) {
                send(ex, 200, "image/png", Media.png(name));
            } else if (path.startsWith("/audio/") && name.endsWith(".wav")) {
                send(ex, 200, "audio/wav", Media.wav(name));
            } else if (path.startsWith("/pages/") && Media.page(name) != null) {
                send(ex, 200, "text/html; charset=utf-8", Media.page(name).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/")) {
                byte[] file;
                synchronized (this) {
                    file = uploads.get(name);
                }
                if (file == null) {
                    sendJson(ex, error(404, 404, "no such file"));
                } else {
                    String lower = name.toLowerCase();
                    send(ex, 200, lower.endsWith(".png") ? "image/png"
                            : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg"
                            : "application/octet-stream", file);
                }
            } else {
                byte[] body = ex.getRequestBody().readAllBytes();
                Reply reply;
                synchronized (this) {
                    reply = api(ex, path.substring(1), query(ex.getRequestURI().getRawQuery()), body);
                }
                sendJson(ex, reply);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, error(500, -1, "server error: " + e));
        } finally {
            ex.close();
        }
    }

    private Reply api(HttpExchange ex, String path, Map<String, String> q, byte[] raw) throws IOException {
        String call = ex.getRequestMethod() + " " + path;
        String text = new String(raw, StandardCharsets.UTF_8);
        JsonObject b = text.trim().startsWith("{") ? gson.fromJson(text, JsonObject.class) : new JsonObject();

        if (call.equals("GET app/getVcode")) {
            String mobile = q.get("mobile");
            if (mobile == null || !mobile.matches("1\\d{10}")) {
                return error(400, 1001, "invalid mobile number");
            }
            String code = String.format("%04d", random.nextInt(10000));
            codes.put(mobile, code);
            // No SMS is sent here: the four-digit code is only printed to standard output and kept
            // in codes, from where lastCode returns it, unlike an SMS gateway, which delivers the
            // code to the phone.
            System.out.println("[sms] " + mobile + " code " + code);
            return ok(null);
        }
        if (call.equals("POST app/login")) {
            String mobile = str(b, "mobile");
            String code = str(b, "code");
            if (mobile == null || code == null || !code.equals(codes.get(mobile))) {
                return error(400, 1002, "incorrect validation code");
            }
            codes.remove(mobile);
            User u = users.get(mobile);
            if (u == null) {
                u = new User();
                u.phone = mobile;
                u.id = nextUserId++;
                users.put(mobile, u);
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, mobile);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("accessToken", token);
            data.put("expiredAt", Instant.now().getEpochSecond() + 30L * 24 * 3600);
            data.put("newUser", u.nickname == null || u.nickname.isEmpty());
            return ok(data);
        }

        // Every other endpoint needs a token issued by login.
        String token = ex.getRequestHeaders().getFirst("Authorization");
        User u = token == null || !tokens.containsKey(token) ? null : users.get(tokens.get(token));
        if (u == null) {
            return error(401, 401, "login required");
        }

        switch (call) {
            case "GET app/userinfo":
                return ok(userData(u));
            case "POST app/userinfo": {
                // -1 and ""/null leave a field unchanged
                int age = num(b, "age", -1);
                int gender = num(b, "gender", -1);
                String nickname = str(b, "nickname");
                String avatar = str(b, "avatar");
                if (age >= 0) {
                    u.age = age;
                }
                if (gender >= 0) {
                    u.gender = gender;
                }
                if (nickname != null && !nickname.isEmpty()) {
                    u.nickname = nickname;
                }
                if (avatar != null && !avatar.isEmpty()) {
                    u.avatar = avatar;
                }
                return ok(userData(u));
            }
            case "POST app/uploadImg": {
                Object[] part = Media.part(ex.getRequestHeaders().getFirst("Content-Type"), raw, "file");
                if (part == null) {
                    return error(400, 1101, "missing part \"file\"");
                }
                String name = u.id + "_" + (uploads.size() + 1) + "_" + ((String) part[0]).replaceAll("[^A-Za-z0-9._-]", "_");
                uploads.put(name, (byte[]) part[1]);
                return ok(map("url", baseUrl() + "files/" + name));
            }
            case "GET app/defaultAvatar": {
                List<String> images = new ArrayList<>();
                for (String s : seed.defaultAvatars) {
                    images.add(url(s));
                }
                return ok(map("images", images));
            }
            case "GET app/interestList":
                return ok(map("tags", seed.interests));
            case "POST app/addInterest": {
                List<String> tags = new ArrayList<>();
                if (b.has("tags") && b.get("tags").isJsonArray()) {
                    for (JsonElement e : b.getAsJsonArray("tags")) {
                        tags.add(e.getAsString());
                    }
                }
                u.interests = tags;
                return ok(map("tags", tags));
            }
            case "GET app/myDevice": {
                List<Object> list = new ArrayList<>();
                for (Long id : u.devices) {
                    list.add(deviceBean(devices.get(id), u));
                }
                return ok(list);
            }
            case "POST app/bindDevice": {
                Dev d = devices.get(parseId(b.get("deviceId")));
                if (d == null) {
                    return error(404, 2001, "unknown device");
                }
                if (d.owner != null) {
                    return d.owner.equals(u.phone) ? error(409, 2002, "device already bound to this account")
                            : error(409, 2003, "device bound to another account");
                }
                d.owner = u.phone;
                d.bindId = nextBindId++;
                d.bindTime = Instant.now().getEpochSecond();
                String hw = str(b, "hwVersion");
                String sw = str(b, "swVersion");
                if (hw != null && !hw.isEmpty()) {
                    d.hwVersion = hw;
                }
                if (sw != null && !sw.isEmpty()) {
                    d.swVersion = sw;
                }
                u.devices.add(d.deviceId);
                return ok(deviceBean(d, u));
            }
            case "POST app/unbindDevice": {
                Dev d = ownDevice(u, parseId(b.get("deviceId")));
                if (d == null) {
                    return error(404, 2004, "device not bound to this account");
                }
                d.owner = null;
                u.devices.remove(d.deviceId);
                return ok(null);
            }
            case "POST app/deviceInfo": {
                Dev d = ownDevice(u, parseId(b.get("deviceId")));
                if (d == null) {
                    return error(404, 2004, "device not bound to this account");
                }
                Map<String, Object> data = map("deviceId", d.deviceId);
                data.put("sn", d.sn);
                data.put("hwVersion", d.hwVersion);
                data.put("swVersion", d.swVersion);
                data.put("todayDuration", d.todayDuration);
                data.put("days", d.days);
                data.put("totalDuration", d.totalDuration);
                data.put("albumCount", d.albumCount);
                return ok(data);
            }
            case "GET device/playHistory":
                return playHistory(u, q);
            case "GET app/albumList": {
                List<Object> list = new ArrayList<>();
                for (Album a : albums.values()) {
                    Map<String, Object> item = map("albumId", a.albumId);
                    item.put("albumTitle", a.albumTitle);
                    item.put("albumImg", url(a.albumImg));
                    item.put("added", u.albums.contains(a.albumId));
                    list.add(item);
                }
                return ok(map("list", list));
            }
            case "GET app/albumDetails": {
                Album a = albums.get(q.get("albumId"));
                return a == null ? error(404, 3001, "unknown album") : ok(albumDetails(a, u));
            }
            case "POST app/bindAlbum":
                return bindAlbum(u, str(b, "qrcode"));
            case "GET app/deviceList": {
                List<Object> list = new ArrayList<>();
                for (DevType t : seed.deviceTypes) {
                    List<Object> types = new ArrayList<>();
                    for (Map<String, String> d : t.devices) {
                        Map<String, Object> item = map("name", d.get("name"));
                        item.put("image", url(d.get("image")));
                        types.add(item);
                    }
                    Map<String, Object> item = map("type", t.type);
                    item.put("typeId", t.typeId);
                    item.put("devices", types);
                    list.add(item);
                }
                return ok(map("list", list));
            }
            case "DELETE app/logout":
                tokens.remove(token);
                return ok(null);
            case "DELETE app/unregister":
                // The user, its tokens, device bindings and card bindings all go.
                users.remove(u.phone);
                tokens.values().removeIf(u.phone::equals);
                cardOwners.values().removeIf(u.phone::equals);
                for (Long id : u.devices) {
                    devices.get(id).owner = null;
                }
                return ok(null);
            default:
                return error(404, 404, "no such endpoint: " + call);
        }
    }

    /** Pages are 0-based; newest first; day "yyyy-MM-dd" (as the app pads it) in this machine's time zone filters one day. */
    private Reply playHistory(User u, Map<String, String> q) {
        Dev d = ownDevice(u, Long.parseLong(q.getOrDefault("deviceId", "-1")));
        if (d == null) {
            return error(404, 2004, "device not bound to this account");
        }
        int page = Integer.parseInt(q.getOrDefault("page", "0"));
        int size = Integer.parseInt(q.getOrDefault("size", "20"));
        String day = q.get("day");
        long until = Long.parseLong(q.getOrDefault("timestamp", "0")) / 1000;
        List<Rec> all = new ArrayList<>(d.history);
        all.sort((x, y) -> Long.compare(y.updatetime, x.updatetime));
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Rec r : all) {
            if (until > 0 && r.updatetime > until) {
                continue;
            }
            if (day != null && !day.isEmpty()) {
                LocalDate date = Instant.ofEpochSecond(r.updatetime).atZone(ZoneId.systemDefault()).toLocalDate();
                if (!day.equals(date.toString())) {
                    continue;
                }
            }
            Map<String, Object> item = map("title", r.title);
            item.put("tag", url(r.tag));
            item.put("updatetime", r.updatetime);
            hits.add(item);
        }
        int from = Math.min(Math.max(page, 0) * size, hits.size());
        int to = Math.min(from + size, hits.size());
        Map<String, Object> pageable = map("pageNumber", page);
        pageable.put("pageSize", size);
        Map<String, Object> data = map("content", new ArrayList<>(hits.subList(from, to)));
        data.put("pageable", pageable);
        data.put("totalElements", hits.size());
        data.put("totalPages", (hits.size() + size - 1) / size);
        data.put("last", to >= hits.size());
        return ok(data);
    }

    /**
     * Card code "CARD-<albumId>-<serial>-<first 8 hex of md5(albumId+serial+secret)>".
     * 0 bound; -2 not a card code; -4 checksum wrong; -1 no such album; -3 you have it already;
     * -5 the card is bound by someone else.
     */
    private Reply bindAlbum(User u, String qrcode) {
        String[] p = qrcode == null ? new String[0] : qrcode.trim().split("-");
        if (p.length != 4 || !p[0].equals("CARD") || !p[3].matches("[0-9a-f]{8}")) {
            return error(400, -2, "invalid qrcode");
        }
        if (!cardCode(p[1], p[2]).equals(qrcode.trim())) {
            return error(400, -4, "md5 verification failed");
        }
        Album a = albums.get(p[1]);
        if (a == null) {
            return error(404, -1, "bind failed: unknown album");
        }
        String owner = cardOwners.get(p[1] + "-" + p[2]);
        if (owner != null && !owner.equals(u.phone)) {
            return error(409, -5, "card bound by another account");
        }
        if (owner != null || u.albums.contains(a.albumId)) {
            return error(409, -3, "album already bound");
        }
        cardOwners.put(p[1] + "-" + p[2], u.phone);
        u.albums.add(a.albumId);
        Map<String, Object> data = map("albumId", a.albumId);
        data.put("albumTitle", a.albumTitle);
        return ok(data);
    }

    private Map<String, Object> albumDetails(Album a, User u) {
        int seconds = 0;
        List<Object> tracks = new ArrayList<>();
        for (Track t : a.musicList) {
            seconds += t.duration;
            Map<String, Object> item = map("musicImg", url(t.musicImg));
            item.put("duration", t.duration);
            item.put("link", url(t.link));
            tracks.add(item);
        }
        Map<String, Object> data = map("albumId", a.albumId);
        data.put("albumTitle", a.albumTitle);
        data.put("albumImg", url(a.albumImg));
        data.put("releaseDate", a.releaseDate);
        data.put("artist", a.artist);
        data.put("musicNum", String.valueOf(a.musicList.size()));
        data.put("duration", String.format("%d:%02d", seconds / 60, seconds % 60));
        data.put("content", a.content);
        data.put("contentBigImg", url(a.contentBigImg));
        data.put("musicList", tracks);
        data.put("added", u.albums.contains(a.albumId));
        return data;
    }

    private Map<String, Object> userData(User u) {
        Map<String, Object> data = map("age", u.age);
        data.put("gender", u.gender);
        data.put("nickname", u.nickname);
        data.put("phone", u.phone);
        data.put("avatar", url(u.avatar));
        return data;
    }

    private Map<String, Object> deviceBean(Dev d, User u) {
        Map<String, Object> bean = map("id", d.bindId);
        bean.put("deviceId", d.deviceId);
        bean.put("userId", u.id);
        bean.put("status", 1);
        bean.put("createTime", d.bindTime);
        bean.put("updateTime", d.bindTime);
        bean.put("sn", d.sn);
        return bean;
    }

    private Dev ownDevice(User u, long id) {
        return u.devices.contains(id) ? devices.get(id) : null;
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** Seed paths are relative to the base URL; absolute URLs (uploads) stay as they are. */
    private String url(String path) {
        if (path == null || path.isEmpty() || path.startsWith("http")) {
            return path == null ? "" : path;
        }
        return baseUrl() + path;
    }

    private static long parseId(JsonElement e) {
        try {
            return e == null || e.isJsonNull() ? -1 : Long.parseLong(e.getAsString().trim());
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static int num(JsonObject o, String key, int fallback) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : fallback;
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return m;
    }

    private static Reply ok(Object data) {
        Map<String, Object> body = map("code", 0);
        body.put("msg", "ok");
        if (data != null) {
            body.put("data", data);
        }
        return new Reply(200, body);
    }

    private static Reply error(int status, int code, String msg) {
        Map<String, Object> body = map("code", code);
        body.put("msg", msg);
        return new Reply(status, body);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", x));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void sendJson(HttpExchange ex, Reply reply) throws IOException {
        send(ex, reply.status, "application/json; charset=utf-8", gson.toJson(reply.body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
