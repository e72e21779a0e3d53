// Stand-in for the app's own backend server, which can't be had here. It keeps everything in
// memory (accounts, tokens, albums, photos) and speaks the same HTTP API, so the app can be run
// and tested against it. JDK 17 only, no libraries.
//
//   java stubs/backend/ApiServer.java [free_photos [token_seconds]]    (listens on 127.0.0.1:8765)
//
// Tests in the same JVM: new backend.ApiServer(8765, freePhotos, tokenSeconds).start() ... .stop()
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    static final Charset UTF8 = StandardCharsets.UTF_8, BYTES = StandardCharsets.ISO_8859_1;
    static final String JSON = "application/json; charset=utf-8";
    static final String FREE_TARIFF = "\u0411\u0435\u0441\u043f\u043b\u0430\u0442\u043d\u044b\u0439"; // "Бесплатный"
    static final Set<String> ACTIONS = Set.of("auth", "registration", "refresh_token", "checked_access_token",
            "get_albums", "create_album", "get_photos", "album_set_photo_as_cover", "photos_delete_by_url",
            "set_comment", "album_add_permission", "app_profile_info_get", "app_profile_info_change",
            "get_my_tariff", "get_tariffs", "photo_upload");
    static final Pattern PHOTO_PATH = Pattern.compile("/photos/(\\d+)(/preview)?/?");

    static class User { int id; String login, password, name, phone = "", refreshToken; long freeSpace; }
    static class Album { int id, ownerId; String name, coverUrl; final Map<Integer, String> grants = new HashMap<>(); }
    static class Photo { int id, albumId, uploaderId; byte[] bytes; String comment, url, link; long date; }
    record Token(int userId, long expiresAtMillis) {}

    /** An API failure, answered as {"status":"error","response":{"error_no":no}}. */
    static class ApiError extends RuntimeException {
        final int no;
        ApiError(int no) { super("error " + no, null, false, false); this.no = no; }
    }

    final int port;
    final long freePhotos, tokenSeconds;
    final List<Map<String, Object>> tariffs;
    final SecureRandom random = new SecureRandom();
    final Map<String, User> usersByLogin = new HashMap<>();
    final Map<Integer, User> users = new HashMap<>();
    final Map<String, Token> accessTokens = new HashMap<>();
    final Map<String, User> refreshTokens = new HashMap<>();
    final TreeMap<Integer, Album> albums = new TreeMap<>();
    final LinkedHashMap<Integer, Photo> photos = new LinkedHashMap<>(); // upload order
    int nextUserId = 1, nextAlbumId = 1, nextPhotoId = 1;
    HttpServer server;
    ExecutorService executor;

    public ApiServer(int port, long freePhotos, long tokenSeconds) {
        this.port = port;
        this.freePhotos = freePhotos;
        this.tokenSeconds = tokenSeconds;
        tariffs = List.of(
                obj("title", FREE_TARIFF, "space", freePhotos, "price", 0),
                obj("title", "\u0411\u0430\u0437\u043e\u0432\u044b\u0439", "space", 1000, "price", 99),      // "Базовый"
                obj("title", "\u041f\u0440\u0435\u043c\u0438\u0443\u043c", "space", 10000, "price", 299));   // "Премиум"
    }

    public static void main(String[] args) throws IOException {
        long free = args.length > 0 ? Long.parseLong(args[0]) : 100;
        long seconds = args.length > 1 ? Long.parseLong(args[1]) : 3600;
        new ApiServer(8765, free, seconds).start();
        System.out.println("ApiServer on http://127.0.0.1:8765 (free_photos " + free + ", token_seconds " + seconds + ")");
    }

    public ApiServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    // ---------------------------------------------------------------- HTTP

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes(); // HttpServer has already de-chunked it
            Matcher m = PHOTO_PATH.matcher(path);
            if (path.startsWith("/api/")) {
                Map<String, String> params = new HashMap<>();
                Map<String, byte[]> files = new HashMap<>();
                parseForm(ex.getRequestURI().getRawQuery(), params);
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
                    parseMultipart(body, type, params, files);
                } else {
                    parseForm(new String(body, UTF8), params);
                }
                String reply;
                try {
                    Object data = api(path.substring(5), params, files);
                    if (data == null) { send(ex, 404, "text/plain", "unknown action".getBytes(UTF8)); return; }
                    reply = json(obj("status", "success", "data", data));
                } catch (ApiError e) {
                    reply = json(obj("status", "error", "response", obj("error_no", e.no)));
                }
                send(ex, 200, JSON, reply.getBytes(UTF8));
            } else if (ex.getRequestMethod().equals("GET") && m.matches()) {
                Photo photo;
                synchronized (this) { photo = photos.get(parseId(m.group(1))); }
                if (photo == null) { send(ex, 404, "text/plain", "no such photo".getBytes(UTF8)); return; }
                byte[] b = photo.bytes;
                boolean png = b.length >= 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G'
                        && b[4] == '\r' && b[5] == '\n' && b[6] == 0x1a && b[7] == '\n';
                send(ex, 200, png ? "image/png" : "image/jpeg", b);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(UTF8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF8));
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, UTF8), URLDecoder.decode(value, UTF8));
        }
    }

    /**
     * multipart/form-data: the body is read as ISO-8859-1 (one char per byte), split on "\r\n--boundary";
     * each part's headers end at the first blank line. Every part goes into files as raw bytes, parts
     * without a filename also into params as UTF-8 text.
     */
    static void parseMultipart(byte[] body, String contentType, Map<String, String> params, Map<String, byte[]> files) {
        Matcher bm = Pattern.compile("boundary=(\"([^\"]*)\"|[^;\\s]+)", Pattern.CASE_INSENSITIVE).matcher(contentType);
        if (!bm.find()) return;
        String boundary = bm.group(2) != null ? bm.group(2) : bm.group(1);
        String text = "\r\n" + new String(body, BYTES), delimiter = "\r\n--" + boundary;
        int at = text.indexOf(delimiter);
        while (at >= 0) {
            int start = at + delimiter.length();
            if (text.startsWith("--", start)) break; // closing delimiter
            int headersEnd = text.indexOf("\r\n\r\n", start);
            if (headersEnd < 0) break;
            int next = text.indexOf(delimiter, headersEnd + 4);
            if (next < 0) break;
            String headers = text.substring(start, headersEnd);
            byte[] content = text.substring(headersEnd + 4, next).getBytes(BYTES);
            Matcher name = Pattern.compile("[\\s;]name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(headers);
            if (name.find()) {
                String key = new String(name.group(1).getBytes(BYTES), UTF8);
                files.put(key, content);
                if (!headers.toLowerCase(Locale.ROOT).contains("filename=")) params.put(key, new String(content, UTF8));
            }
            at = next;
        }
    }

    // ---------------------------------------------------------------- API

    /** Answers the data of a successful call, throws ApiError for a failed one, null for an unknown action. */
    synchronized Object api(String action, Map<String, String> p, Map<String, byte[]> files) {
        if (!ACTIONS.contains(action)) return null;
        need(p, "client_id");
        switch (action) {
            case "auth": {
                String login = need(p, "login"), password = need(p, "password");
                User u = usersByLogin.get(login);
                if (u == null || !u.password.equals(password)) throw new ApiError(23);
                return issueTokens(u);
            }
            case "registration": {
                String login = need(p, "login"), password = need(p, "password");
                if (usersByLogin.containsKey(login)) throw new ApiError(9);
                User u = new User();
                u.id = nextUserId++;
                u.login = login;
                u.password = password;
                u.name = login;
                u.freeSpace = freePhotos;
                u.refreshToken = randomToken();
                usersByLogin.put(login, u);
                users.put(u.id, u);
                refreshTokens.put(u.refreshToken, u);
                return obj("id", String.valueOf(u.id));
            }
            case "refresh_token": {
                User u = refreshTokens.get(need(p, "refresh_token"));
                if (u == null) throw new ApiError(21);
                return issueTokens(u);
            }
        }
        User u = caller(p);
        switch (action) {
            case "checked_access_token":
                return obj();
            case "get_albums": {
                boolean onlyWritable = "write".equals(p.get("permission"));
                List<Object> list = new ArrayList<>();
                for (Album a : albums.values()) {
                    if (!canRead(a, u) || onlyWritable && !canWrite(a, u)) continue;
                    List<Photo> in = photosOf(a);
                    Photo newest = in.isEmpty() ? null : in.get(in.size() - 1);
                    String cover = in.stream().anyMatch(x -> x.url.equals(a.coverUrl)) ? a.coverUrl
                            : newest != null ? newest.url : "no cover";
                    list.add(obj("id", a.id, "name", a.name, "cover", cover, "count", in.size(),
                            "last_date", newest == null ? 0 : newest.date,
                            "access", obj("write", String.valueOf(canWrite(a, u)))));
                }
                return list;
            }
            case "create_album": {
                Album a = new Album();
                a.id = nextAlbumId++;
                a.ownerId = u.id;
                a.name = need(p, "album_name");
                albums.put(a.id, a);
                return obj("id", a.id);
            }
            case "get_photos": {
                List<Object> list = new ArrayList<>();
                for (Photo ph : photosOf(album(p, u, false))) {
                    list.add(obj("photo_url", ph.url, "photo_link", ph.link, "comment", ph.comment,
                            "date_timestamp", ph.date, "gps_text", null));
                }
                return list;
            }
            case "album_set_photo_as_cover": {
                Album a = album(p, u, true);
                Photo ph = photoByUrl(need(p, "photo_url"));
                if (ph.albumId != a.id) throw new ApiError(7);
                a.coverUrl = ph.url;
                return obj();
            }
            case "photos_delete_by_url": {
                List<Photo> doomed = new ArrayList<>();
                for (String url : parseStringArray(need(p, "photos"))) {
                    Photo ph = photoByUrl(url);
                    if (!canWrite(albums.get(ph.albumId), u)) throw new ApiError(6);
                    doomed.add(ph);
                }
                for (Photo ph : doomed) {
                    if (photos.remove(ph.id) != null) users.get(ph.uploaderId).freeSpace++; // space comes back
                }
                return obj();
            }
            case "set_comment": {
                Photo ph = photoByUrl(need(p, "photo_url"));
                if (!canWrite(albums.get(ph.albumId), u)) throw new ApiError(6);
                String comment = p.get("comment");
                ph.comment = comment == null || comment.isEmpty() ? null : comment;
                return obj();
            }
            case "album_add_permission": {
                String phone = need(p, "target_phone"), permission = need(p, "permission");
                Album a = album(p, u, true);
                if (!permission.equals("read") && !permission.equals("write")) throw new ApiError(2);
                for (User target : users.values()) {
                    if (!target.phone.isEmpty() && target.phone.equals(phone)) {
                        if (target.id != a.ownerId) a.grants.put(target.id, permission);
                        return obj("result", "done");
                    }
                }
                return obj("result", "invite");
            }
            case "app_profile_info_get":
                return List.of(obj("name", u.name, "phone", u.phone));
            case "app_profile_info_change":
                if (p.get("name") != null) u.name = p.get("name");
                if (p.get("phone") != null) u.phone = p.get("phone");
                return obj();
            case "get_my_tariff":
                return obj("title", FREE_TARIFF, "free_space", u.freeSpace, "expired", 0);
            case "get_tariffs":
                return tariffs;
            case "photo_upload": {
                byte[] image = files.get("photo");
                String albumList = p.get("albums");
                if (image == null || image.length == 0 || albumList == null) throw new ApiError(2);
                List<Album> targets = new ArrayList<>();
                for (String id : albumList.replace("[", "").replace("]", "").split(",")) {
                    if (id.isBlank()) continue;
                    Album a = albums.get(parseId(id));
                    if (a == null || !canRead(a, u)) throw new ApiError(4);
                    if (!canWrite(a, u)) throw new ApiError(6);
                    targets.add(a);
                }
                if (targets.isEmpty()) throw new ApiError(2);
                if (u.freeSpace < targets.size()) throw new ApiError(31);
                String comment = p.get("comment");
                for (Album a : targets) {
                    Photo ph = new Photo();
                    ph.id = nextPhotoId++;
                    ph.albumId = a.id;
                    ph.uploaderId = u.id;
                    ph.bytes = image;
                    ph.comment = comment == null || comment.isEmpty() ? null : comment;
                    ph.link = "http://127.0.0.1:" + port + "/photos/" + ph.id;
                    ph.url = ph.link + "/preview";
                    ph.date = System.currentTimeMillis() / 1000;
                    photos.put(ph.id, ph);
                    u.freeSpace--;
                }
                return obj();
            }
            default:
                return null;
        }
    }

    Map<String, Object> issueTokens(User u) {
        String access = randomToken();
        accessTokens.put(access, new Token(u.id, System.currentTimeMillis() + tokenSeconds * 1000));
        return obj("access_token", access, "refresh_token", u.refreshToken, "expired", tokenSeconds,
                "id", String.valueOf(u.id));
    }

    User caller(Map<String, String> p) {
        Token t = accessTokens.get(need(p, "access_token"));
        if (t == null) throw new ApiError(21);
        if (System.currentTimeMillis() >= t.expiresAtMillis()) throw new ApiError(12);
        return users.get(t.userId());
    }

    /** The album named by album_id: 4 when missing or invisible to u, 6 when write is wanted but not allowed. */
    Album album(Map<String, String> p, User u, boolean write) {
        Album a = albums.get(parseId(need(p, "album_id")));
        if (a == null || !canRead(a, u)) throw new ApiError(4);
        if (write && !canWrite(a, u)) throw new ApiError(6);
        return a;
    }

    static boolean canRead(Album a, User u) { return a.ownerId == u.id || a.grants.containsKey(u.id); }

    static boolean canWrite(Album a, User u) { return a.ownerId == u.id || "write".equals(a.grants.get(u.id)); }

    List<Photo> photosOf(Album a) {
        List<Photo> list = new ArrayList<>();
        for (Photo ph : photos.values()) if (ph.albumId == a.id) list.add(ph);
        return list;
    }

    Photo photoByUrl(String url) {
        for (Photo ph : photos.values()) if (ph.url.equals(url) || ph.link.equals(url)) return ph;
        throw new ApiError(7);
    }

    static String need(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null || v.isEmpty()) throw new ApiError(2);
        return v;
    }

    static int parseId(String s) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return -1; }
    }

    String randomToken() {
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ---------------------------------------------------------------- JSON

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    static String json(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    static void write(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof String s) {
            sb.append('"');
            for (char c : s.toCharArray()) {
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20) sb.append(String.format("\\u%04x", (int) c)); else sb.append(c);
                }
            }
            sb.append('"');
        } else if (v instanceof Map<?, ?> m) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                sb.append(sep);
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof Collection<?> c) {
            sb.append('[');
            String sep = "";
            for (Object o : c) { sb.append(sep); write(sb, o); sep = ","; }
            sb.append(']');
        } else {
            throw new IllegalArgumentException("cannot write " + v.getClass() + " as JSON");
        }
    }

    /** Parses a JSON array of strings such as ["http:\/\/host\/photos\/3\/preview"]; anything else is error 2. */
    static List<String> parseStringArray(String s) {
        List<String> out = new ArrayList<>();
        int i = skipSpace(s, 0), n = s.length();
        if (i >= n || s.charAt(i) != '[') throw new ApiError(2);
        i = skipSpace(s, i + 1);
        if (i < n && s.charAt(i) == ']') throw new ApiError(2); // empty list: nothing to do is "empty"
        while (true) {
            if (i >= n || s.charAt(i) != '"') throw new ApiError(2);
            StringBuilder sb = new StringBuilder();
            i++;
            while (true) {
                if (i >= n) throw new ApiError(2);
                char c = s.charAt(i++);
                if (c == '"') break;
                if (c != '\\') { sb.append(c); continue; }
                if (i >= n) throw new ApiError(2);
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        if (i + 4 > n) throw new ApiError(2);
                        try { sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); }
                        catch (NumberFormatException x) { throw new ApiError(2); }
                        i += 4;
                        break;
                    default: sb.append(e); // \" \\ \/
                }
            }
            out.add(sb.toString());
            i = skipSpace(s, i);
            if (i < n && s.charAt(i) == ',') { i = skipSpace(s, i + 1); continue; }
            if (i < n && s.charAt(i) == ']') return out;
            throw new ApiError(2);
        }
    }

    static int skipSpace(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }
}
