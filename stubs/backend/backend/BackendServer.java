// Stand-in for the app's backend (not the real server): a small in-memory HTTP server answering the calls the app makes.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves the app's api/ calls, picture/, cbk (Street View check) and streetview from state loaded
 * out of a seed file. Requests run one at a time on the server's dispatcher thread, so the state
 * needs no locking. Users, causes, comments and notifications are kept as JSONObjects.
 */
public class BackendServer {

    private record Pano(double lat, double lng, byte[] image) {}

    private record Reply(int code, String type, byte[] body) {}

    private record Req(HttpExchange ex, String[] path, Map<String, List<String>> params, byte[] body, Integer me) {}

    /** A call lacks a parameter it needs: answered with HTTP 400 and a text body naming it. */
    private static class Missing extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Missing(String name) { super("missing parameter: " + name); }
    }

    private static final int PAGE = 8;

    private final HttpServer server;
    private final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> causes = new LinkedHashMap<>();
    private final Map<Integer, Set<Integer>> supporters = new HashMap<>();
    private final List<JSONObject> comments = new ArrayList<>();
    private final List<JSONObject> notifications = new ArrayList<>();
    private final List<Pano> panoramas = new ArrayList<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private int nextCauseId = 1;
    private int nextSeq = 1;

    public static BackendServer start(int port, Path seedFile) throws IOException {
        BackendServer backend = new BackendServer(port, seedFile);
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(8765, Path.of("stubs/backend/seed.json"));
        System.out.println("Backend stand-in listening on http://localhost:8765/");
    }

    private BackendServer(int port, Path seedFile) throws IOException {
        try {
            load(seedFile);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("bad seed " + seedFile + ": " + e, e);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private void load(Path seedFile) throws Exception {
        JSONObject seed = new JSONObject(Files.readString(seedFile));
        Path dir = seedFile.toAbsolutePath().getParent();
        long now = now();
        JSONArray a = seed.getJSONArray("users");
        for (int i = 0; i < a.length(); i++) {
            users.put(a.getJSONObject(i).getInt("id"), a.getJSONObject(i));
        }
        JSONObject imgs = seed.getJSONObject("images");
        for (Iterator<String> it = imgs.keys(); it.hasNext(); ) {
            String name = it.next();
            images.put(name, Files.readAllBytes(dir.resolve(imgs.getString(name))));
        }
        a = seed.getJSONArray("causes");
        for (int i = 0; i < a.length(); i++) {
            JSONObject c = a.getJSONObject(i);
            c.put("createdAt", now - c.getLong("ago"));
            Set<Integer> s = new LinkedHashSet<>();
            JSONArray sup = c.getJSONArray("supporters");
            for (int j = 0; j < sup.length(); j++) s.add(sup.getInt(j));
            c.remove("supporters");
            causes.put(c.getInt("id"), c);
            supporters.put(c.getInt("id"), s);
            nextCauseId = Math.max(nextCauseId, c.getInt("id") + 1);
        }
        for (String name : new String[] {"comments", "notifications"}) {
            a = seed.getJSONArray(name);
            for (int i = 0; i < a.length(); i++) {
                JSONObject row = a.getJSONObject(i);
                row.put("createdAt", now - row.getLong("ago"));
                row.put("seq", nextSeq++);
                (name.equals("comments") ? comments : notifications).add(row);
            }
        }
        a = seed.getJSONArray("panoramas");
        for (int i = 0; i < a.length(); i++) {
            JSONObject p = a.getJSONObject(i);
            panoramas.add(new Pano(p.getDouble("lat"), p.getDouble("lng"), Files.readAllBytes(dir.resolve(p.getString("image")))));
        }
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, List<String>> params = new HashMap<>();
            parseForm(params, ex.getRequestURI().getRawQuery());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct == null || !ct.startsWith("multipart/")) parseForm(params, new String(body, StandardCharsets.UTF_8));
            String[] path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            Object r = route(new Req(ex, path, params, body, sessionUser(ex)));
            reply = r instanceof Reply rr ? rr
                    : new Reply(200, "application/json", r.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Missing | NumberFormatException e) {
            reply = text(400, e.getMessage());
        } catch (Exception e) {
            reply = text(500, e.toString());
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.code(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private static void parseForm(Map<String, List<String>> params, String form) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    private Integer sessionUser(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String c : header.split(";")) {
                c = c.trim();
                if (c.startsWith("session=") && sessions.containsKey(c.substring(8))) return sessions.get(c.substring(8));
            }
        }
        return null;
    }

    private static String need(Req r, String name) {
        List<String> v = r.params().get(name);
        if (v == null || v.get(0).isEmpty()) throw new Missing(name);
        return v.get(0);
    }

    private static String opt(Req r, String name, String def) {
        List<String> v = r.params().get(name);
        return v == null || v.isEmpty() ? def : v.get(0);
    }

    private static Reply text(int code, String s) {
        return new Reply(code, "text/plain", s.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply image(byte[] bytes) {
        boolean png = bytes.length > 3 && bytes[0] == (byte) 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        return new Reply(200, png ? "image/png" : "image/jpeg", bytes);
    }

    private static JSONObject ok(Object value) throws Exception {
        return new JSONObject().put("success", value);
    }

    private static JSONObject error(String message) throws Exception {
        return new JSONObject().put("error", message);
    }

    // ---- routes ----

    private Object route(Req r) throws Exception {
        String[] p = r.path();
        switch (p[0]) {
            case "picture": {
                byte[] img = images.get(p[1]);
                return img == null ? text(404, "no picture " + p[1]) : image(img);
            }
            case "cbk": {
                Pano pano = nearestPano(need(r, "ll"));
                return new Reply(200, "text/xml", (pano == null ? "<panorama/>"
                        : "<panorama><data_properties lat=\"" + pano.lat() + "\" lng=\"" + pano.lng() + "\"/></panorama>")
                        .getBytes(StandardCharsets.UTF_8));
            }
            case "streetview": {
                // The size is required but ignored, and the stored image is sent as it is, while
                // the Street View Static API renders the image at the size asked for.
                need(r, "size");
                // Only "lat,lng" is understood here and no key is asked for, while the Street View
                // Static API also takes an address and needs a key.
                Pano pano = nearestPano(need(r, "location"));
                // With no panorama within 50 m this answers 404, while the Street View Static API
                // by default sends a grey placeholder image unless return_error_code is set.
                return pano == null ? text(404, "no panorama here") : image(pano.image());
            }
            case "api":
                break;
            default:
                return text(404, "unknown path");
        }
        String key = p.length > 2 ? p[1] + "/" + p[2] : p[1];
        if (p[1].equals("support") && p.length == 4 && !p[2].equals("stats")) return support(r, Integer.parseInt(p[2]), p[3].equals("yes"));
        switch (key) {
            case "auth/mobile": return signIn(r);
            case "current_time": return ok(System.currentTimeMillis());
            case "user/accept_terms":
                if (r.me() == null) return error("not signed in");
                users.get(r.me()).put("termsOfUse", 1);
                return ok(true);
            case "notification/unread":
                if (r.me() == null) return error("not signed in");
                return ok(notifications.stream().filter(n -> n.optInt("userId") == r.me() && n.optInt("showed") == 0).count());
            case "cause/filter": return filter(r);
            case "upload/file": return upload(r, p[3]);
            case "cause/create": return createCause(r);
            case "cause/detail": return detail(Integer.parseInt(p[3]));
            case "support/stats": {
                int id = Integer.parseInt(p[3]);
                Set<Integer> s = supporters.getOrDefault(id, Set.of());
                return ok(new JSONObject().put("total", s.size()).put("supports", r.me() != null && s.contains(r.me())));
            }
            case "comment/filter": return commentPage(r);
            case "comment/create": return createComment(r);
            case "user/detail": {
                int id = Integer.parseInt(p[3]);
                return ok(new JSONObject().put("causes", causesBy(id).size()).put("supports", supportedBy(id).size()));
            }
            case "user/notifications": return notificationPage(r, Integer.parseInt(p[3]));
            case "user/causes": return causeRows(r, causesBy(Integer.parseInt(p[3])));
            case "user/supports": return causeRows(r, supportedBy(Integer.parseInt(p[3])));
            default: return text(404, "unknown api call");
        }
    }

    private Object signIn(Req r) throws Exception {
        String token = need(r, "accessToken");
        String provider = need(r, "provider");
        for (JSONObject u : users.values()) {
            if (u.optString("token").equals(token) && u.optString("provider").equals(provider)) {
                String session = UUID.randomUUID().toString().replace("-", "");
                sessions.put(session, u.getInt("id"));
                r.ex().getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
                if (!u.optBoolean("registered")) {
                    u.put("registered", true);
                    addNotification(u.getInt("id"), 101, 0, u.getInt("id"));
                }
                return ok(new JSONObject().put("id", u.getInt("id")).put("photoFile", u.getString("photoFile"))
                        .put("locality", u.getString("locality")).put("country", u.getString("country"))
                        .put("displayName", u.getString("displayName")).put("termsOfUse", u.getInt("termsOfUse")));
            }
        }
        return error("unknown token");
    }

    private Object filter(Req r) throws Exception {
        int amount = Integer.parseInt(need(r, "options[amount]"));
        double neLat = Double.parseDouble(need(r, "options[bounds][ne][lat]"));
        double neLng = Double.parseDouble(need(r, "options[bounds][ne][lng]"));
        double swLat = Double.parseDouble(need(r, "options[bounds][sw][lat]"));
        double swLng = Double.parseDouble(need(r, "options[bounds][sw][lng]"));
        String status = opt(r, "options[status]", null);
        Set<String> categories = new LinkedHashSet<>();
        r.params().forEach((k, v) -> { if (k.startsWith("options[categories]")) categories.addAll(v); });
        JSONArray out = new JSONArray();
        for (JSONObject c : newestFirst(new ArrayList<>(causes.values()))) {
            double lat = c.optDouble("lat"), lng = c.optDouble("lng");
            boolean solved = !c.isNull("solverType");
            if (out.length() < amount && lat >= swLat && lat <= neLat && lng >= swLng && lng <= neLng
                    && (categories.isEmpty() || categories.contains(String.valueOf(c.optInt("category"))))
                    && (status == null || status.equals(solved ? "1" : "0"))) {
                out.put(new JSONObject().put("id", c.getInt("id")).put("lat", lat).put("lng", lng)
                        .put("title", c.getString("title")).put("category", c.getInt("category")));
            }
        }
        return ok(out);
    }

    private Object upload(Req r, String uuid) {
        String ct = r.ex().getRequestHeaders().getFirst("Content-Type");
        byte[] img = ct == null || !ct.contains("boundary=") ? null : filePart(r.body(), ct, "img");
        if (img == null) throw new Missing("img");
        String name = uuid + (image(img).type().equals("image/png") ? ".png" : ".jpg");
        images.put(name, img);
        return text(200, name);
    }

    /** The bytes of the named part of a multipart body, or null. */
    private static byte[] filePart(byte[] body, String contentType, String name) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        String all = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
        for (String part : all.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head >= 0 && part.substring(0, head).contains("name=\"" + name + "\"")) {
                String data = part.substring(head + 4);
                if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
                return data.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private Object createCause(Req r) throws Exception {
        if (r.me() == null) return error("not signed in");
        JSONObject c = new JSONObject().put("id", nextCauseId++).put("userId", r.me())
                .put("title", need(r, "cause[title]"))
                .put("description", opt(r, "cause[description]", ""))
                .put("category", Integer.parseInt(need(r, "cause[category]")))
                .put("lat", Double.parseDouble(need(r, "cause[lat]")))
                .put("lng", Double.parseDouble(need(r, "cause[lng]")))
                .put("share", opt(r, "cause[share]", "false").equals("true"))
                .put("streetview", opt(r, "cause[streetview]", "false").equals("true") ? 1 : 0)
                .put("photos", new JSONArray(r.params().getOrDefault("cause[photos][]", List.of())))
                .put("createdAt", now());
        causes.put(c.getInt("id"), c);
        supporters.put(c.getInt("id"), new LinkedHashSet<>());
        notifyCause(1, c.getInt("id"), r.me());
        return ok(new JSONObject().put("id", c.getInt("id")));
    }

    private Object detail(int id) throws Exception {
        JSONObject c = causes.get(id);
        if (c == null) return error("no cause " + id);
        JSONObject u = users.get(c.getInt("userId"));
        return ok(new JSONObject()
                .put("user", new JSONObject().put("id", u.getInt("id")).put("name", u.getString("displayName"))
                        .put("photo", u.getString("photoFile")))
                .put("cause", new JSONObject().put("title", c.getString("title")).put("description", c.getString("description"))
                        .put("category", c.getInt("category")).put("createdAt", c.getLong("createdAt"))
                        .put("lat", c.getDouble("lat")).put("lng", c.getDouble("lng"))
                        .put("streetview", c.getInt("streetview")).put("photos", c.getJSONArray("photos")))
                .put("solver", new JSONObject().put("type", c.isNull("solverType") ? JSONObject.NULL : c.get("solverType"))));
    }

    private Object support(Req r, int causeId, boolean yes) throws Exception {
        if (r.me() == null) return error("not signed in");
        Set<Integer> s = supporters.get(causeId);
        if (s == null) return error("no cause " + causeId);
        if (!yes) s.remove(r.me());
        else if (s.add(r.me())) notifyCause(3, causeId, r.me());
        return ok(true);
    }

    private Object commentPage(Req r) throws Exception {
        int causeId = Integer.parseInt(need(r, "options[causeId]"));
        int amount = Integer.parseInt(need(r, "options[amount]"));
        long last = Long.parseLong(opt(r, "options[lastCreatedAt]", "0"));
        List<JSONObject> all = newestFirst(comments.stream().filter(c -> c.optInt("causeId") == causeId).toList());
        JSONArray out = new JSONArray();
        for (JSONObject c : all) {
            if (out.length() < amount && (last == 0 || c.getLong("createdAt") < last)) {
                JSONObject u = users.get(c.getInt("userId"));
                out.put(new JSONObject()
                        .put("user", new JSONObject().put("id", u.getInt("id")).put("photo", u.getString("photoFile"))
                                .put("name", u.getString("displayName")))
                        .put("comment", new JSONObject().put("createdAt", c.getLong("createdAt")).put("comment", c.getString("comment"))));
            }
        }
        return ok(new JSONObject().put("comments", out).put("total", all.size()));
    }

    private Object createComment(Req r) throws Exception {
        if (r.me() == null) return error("not signed in");
        int causeId = Integer.parseInt(need(r, "comment[causeId]"));
        String text = need(r, "comment[comment]");
        if (!causes.containsKey(causeId)) return error("no cause " + causeId);
        comments.add(new JSONObject().put("causeId", causeId).put("userId", r.me()).put("comment", text)
                .put("createdAt", now()).put("seq", nextSeq++));
        notifyCause(100, causeId, r.me());
        return ok(true);
    }

    private Object notificationPage(Req r, int userId) throws Exception {
        long cursor = Long.parseLong(opt(r, "createdAt", "0"));
        List<JSONObject> rows = newestFirst(notifications.stream().filter(n -> n.optInt("userId") == userId
                && (cursor == 0 || n.optLong("createdAt") < cursor)).toList());
        JSONArray out = new JSONArray();
        for (JSONObject n : rows.subList(0, Math.min(PAGE, rows.size()))) {
            JSONObject actor = users.get(n.getInt("actorId"));
            JSONObject cause = causes.get(n.getInt("causeId"));
            out.put(new JSONObject().put("type", n.getInt("type")).put("createdAt", n.getLong("createdAt"))
                    .put("causeId", n.getInt("causeId")).put("activityUserId", actor.getInt("id"))
                    .put("photo", actor.getString("photoFile")).put("name", actor.getString("displayName"))
                    .put("title", cause == null ? "" : cause.getString("title")).put("showed", n.getInt("showed")));
            n.put("showed", 1);
        }
        return ok(out);
    }

    private Object causeRows(Req r, List<JSONObject> list) throws Exception {
        long cursor = Long.parseLong(opt(r, "createdAt", "0"));
        List<JSONObject> rows = newestFirst(list.stream().filter(c -> cursor == 0 || c.optLong("createdAt") < cursor).toList());
        JSONArray out = new JSONArray();
        for (JSONObject c : rows.subList(0, Math.min(PAGE, rows.size()))) {
            int id = c.getInt("id");
            out.put(new JSONObject().put("id", id).put("createdAt", c.getLong("createdAt"))
                    .put("category", c.getInt("category")).put("title", c.getString("title"))
                    .put("supports", supporters.get(id).size())
                    .put("comments", comments.stream().filter(m -> m.optInt("causeId") == id).count()));
        }
        return ok(out);
    }

    // ---- state helpers ----

    private List<JSONObject> causesBy(int userId) {
        return causes.values().stream().filter(c -> c.optInt("userId") == userId).toList();
    }

    private List<JSONObject> supportedBy(int userId) {
        return causes.values().stream().filter(c -> supporters.get(c.optInt("id")).contains(userId)).toList();
    }

    /** Newest createdAt first; among equal times the later added (higher seq or id) first. */
    private static List<JSONObject> newestFirst(List<JSONObject> list) {
        List<JSONObject> sorted = new ArrayList<>(list);
        sorted.sort(Comparator.comparingLong((JSONObject o) -> o.optLong("createdAt"))
                .thenComparingInt(o -> o.optInt("seq", o.optInt("id"))).reversed());
        return sorted;
    }

    /**
     * Who hears of an action on a cause (1 created, 3 supported, 100 commented): the cause's
     * author, every user who supports it and every user who has commented on it, each once, the
     * actor included when they are one of these (a new support or comment is counted first).
     */
    private void notifyCause(int type, int causeId, int actorId) throws Exception {
        Set<Integer> to = new LinkedHashSet<>();
        to.add(causes.get(causeId).getInt("userId"));
        to.addAll(supporters.get(causeId));
        comments.stream().filter(c -> c.optInt("causeId") == causeId).forEach(c -> to.add(c.optInt("userId")));
        for (int userId : to) addNotification(userId, type, causeId, actorId);
    }

    private void addNotification(int userId, int type, int causeId, int actorId) throws Exception {
        notifications.add(new JSONObject().put("userId", userId).put("type", type).put("causeId", causeId)
                .put("actorId", actorId).put("createdAt", now()).put("showed", 0).put("seq", nextSeq++));
    }

    /** The nearest panorama within about 50 m of "lat,lng", or null. */
    private Pano nearestPano(String latLng) {
        String[] ll = latLng.split(",");
        double lat = Double.parseDouble(ll[0].trim()), lng = Double.parseDouble(ll[1].trim());
        Pano best = null;
        double bestMetres = 50;
        for (Pano p : panoramas) {
            double dy = (p.lat() - lat) * 111_320, dx = (p.lng() - lng) * 111_320 * Math.cos(Math.toRadians(lat));
            double metres = Math.sqrt(dx * dx + dy * dy);
            if (metres <= bestMetres) {
                best = p;
                bestMetres = metres;
            }
        }
        return best;
    }
}
