/*
 * STAND-IN for the wander2 app's own REST backend (ConstantValues.URL() + "2/..."), which can't be had here.
 * A small working replacement: plain JDK (com.sun.net.httpserver), hand-rolled JSON and multipart, every piece
 * of state in memory, every answer computed from what it was given. The routes and reply shapes are the ones
 * the client code uses (server/Server.java, MasterServer.java, Geonames.java).
 *
 * It also answers the outside look-ups the client makes, from places.tsv in this folder:
 *   <base>/geonames/search, /geonames/hierarchyJSON, /geonames/findNearbyPlaceNameJSON   (GeoNames host)
 *   <base>/geocode/json                                                                  (Google geocode URL)
 *   <base>/ipcity/json                                                                   (ip-api URL)
 * and keeps posted analytics events: POST /events (JSON body), GET /events (all of them, as a JSON array).
 * Uploaded photos are served back at /files/p<id>-<version>_<size>.<ext>.
 *
 * Start: java -cp <classes> backend.Backend [port]   (default 8095; binds 127.0.0.1).
 * The places file is read from -Dbackend.places=<file>, else stubs/backend/places.tsv below the working
 * directory (or a parent of it), else the class path resource /backend/places.tsv.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class Backend {

    // ------------------------------------------------------------------ lifecycle

    private final HttpServer http;
    private final ExecutorService pool;
    private final String host;

    private Backend(int port) throws IOException {
        loadPlaces();
        for (String s : LANGUAGES.split(",")) languages.put(s.split(":")[0], s.split(":")[1]);
        for (String s : INTERESTS.split(",")) {
            Interest i = new Interest(Integer.parseInt(s.split(":")[0]), s.split(":")[1], true);
            interests.put(i.id, i);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        host = "127.0.0.1:" + http.getAddress().getPort();
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = any free port). */
    public static Backend start(int port) {
        try {
            return new Backend(port);
        } catch (IOException e) {
            throw new IllegalStateException("backend: cannot start on port " + port, e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8095);
        System.out.println("backend stand-in listening on http://127.0.0.1:" + b.port() + "/");
        new CountDownLatch(1).await();
    }

    // ------------------------------------------------------------------ state

    static final String[] TYPES = {"Invite", "Event", "Place", "Interest", "Sub"};
    static final String LANGUAGES = "ar:Arabic,zh:Chinese,cs:Czech,da:Danish,nl:Dutch,en:English,fi:Finnish,fr:French,"
            + "de:German,el:Greek,he:Hebrew,hi:Hindi,hu:Hungarian,id:Indonesian,it:Italian,ja:Japanese,ko:Korean,"
            + "ms:Malay,no:Norwegian,pl:Polish,pt:Portuguese,ru:Russian,es:Spanish,sw:Swahili,sv:Swedish,tl:Tagalog,"
            + "th:Thai,tr:Turkish,uk:Ukrainian,vi:Vietnamese";
    /** The interest catalogue the app itself shows at sign-in (LoginNew), with its ids. */
    static final String INTERESTS = "317:Animals,318:Art,319:Automotive,320:Bacon,321:Beauty,322:Business,323:Celebrity,"
            + "324:Design,66:Electronics,325:Environment,326:Events,327:Film,328:Finance,329:Fitness,330:Games,"
            + "331:Gastronomy,332:Home,333:Music,334:Nature,335:News,170:Photography,336:Politics,337:Science,"
            + "18:Shopping,107:Sports,338:Startups,339:Style,340:Technology,341:Travel,342:TV";

    static final class User {
        int id, main, avatar;
        Integer cover;
        String firebaseToken, reason;
        boolean onboarded, removed;
        final Map<String, Object> f = new LinkedHashMap<>();           // plain profile fields
        List<Map<String, Object>> base = new ArrayList<>();             // current_base chain, base last
        final List<Integer> photos = new ArrayList<>();                 // profile photo ids
        final Map<String, String> langs = new LinkedHashMap<>();        // short -> name
        final Set<Integer> interests = new LinkedHashSet<>();
        final Map<Integer, List<Map<String, Object>>> wannagos = new LinkedHashMap<>(), favPlaces = new LinkedHashMap<>();
        Map<String, Object> settings;                                    // null until first PATCH
        final Set<Integer> groups = new LinkedHashSet<>();
    }

    static final class Pic { int id, owner, ver = 1; String kind, ext; byte[] data; }

    static final class Interest {
        final int id; final String text; boolean approved;
        Interest(int id, String text, boolean approved) { this.id = id; this.text = text; this.approved = approved; }
    }

    /** A channel (cid == 0) or a sub-channel of channel cid. */
    static final class Chan { int id, cid, type, owner; String name, desc, place, code; Integer photo; }

    static final class Member { int uid, cid, sid; long at; }

    static final class Invite { String id, city; int from, to, cid, sid; long at; }

    static final class Room { int a, b; final Map<Integer, Long> deleteTs = new HashMap<>(); }

    static final class Place {
        int id, parent; String name, fcode, cc, lat, lng; long pop; double s, w, n, e;
    }

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> identities = new HashMap<>();   // Facebook token -> user id
    private final Map<String, Integer> tokens = new HashMap<>();       // access token -> user id
    private final Map<Integer, Pic> pics = new HashMap<>();
    private final Set<String> favs = new LinkedHashSet<>(), blocks = new HashSet<>();   // "from>to"
    private final Map<String, String> languages = new TreeMap<>();
    private final Map<Integer, Interest> interests = new LinkedHashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<Integer, Chan> channels = new LinkedHashMap<>(), subs = new LinkedHashMap<>();
    private final Map<String, Member> members = new LinkedHashMap<>(); // "uid/cid/sid"
    private final Map<String, Invite> invites = new LinkedHashMap<>();
    private final Map<String, Long> pings = new HashMap<>();           // "uid/cid/sid" -> last ping
    private final List<Map<String, Object>> reports = new ArrayList<>();
    private final List<Object> events = new ArrayList<>();
    private final Map<Integer, Place> places = new LinkedHashMap<>();
    private int nextUser = 1, nextPic = 1, nextChan = 1, nextSub = 1, nextInvite = 1, nextInterest = 1000;

    // ------------------------------------------------------------------ HTTP plumbing

    static final class Fail extends RuntimeException {
        final int status;
        private static final long serialVersionUID = 1L;
        Fail(int status, String msg) { super(msg); this.status = status; }
    }

    static Fail bad(String msg) { return new Fail(400, msg); }

    /** Bytes answered as they are (photo files). */
    static final class Raw { final byte[] data; final String type; Raw(byte[] d, String t) { data = d; type = t; } }

    static final class Part { String name, filename; byte[] data; }

    final class Req {
        final String method;
        final String[] seg;
        final Map<String, List<String>> query = new LinkedHashMap<>(), form = new LinkedHashMap<>();
        final Map<String, Part> files = new HashMap<>();
        final String auth;
        Object json;
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            auth = ex.getRequestHeaders().getFirst("Authorization");
            String raw = ex.getRequestURI().getRawPath();
            if (raw.startsWith("/")) raw = raw.substring(1);
            String[] s = raw.isEmpty() ? new String[0] : raw.split("/", -1);
            for (int i = 0; i < s.length; i++) s[i] = pct(s[i], false);
            seg = s;
            urlencoded(ex.getRequestURI().getRawQuery(), query);
            try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase(Locale.ROOT);
            if (ct.startsWith("multipart/")) {
                Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(ex.getRequestHeaders().getFirst("Content-Type"));
                if (m.find()) multipart(body, m.group(1), form, files);
            } else if (ct.contains("x-www-form-urlencoded")) {
                urlencoded(new String(body, StandardCharsets.ISO_8859_1), form);
            } else if (body.length > 0) {
                String t = text(body).trim();
                if (t.startsWith("{") || t.startsWith("[")) json = Json.parse(t);
            }
        }

        /** A request value: multipart/form field, then JSON body key, then query parameter. */
        Object get(String k) {
            if (form.containsKey(k)) return form.get(k).get(0);
            if (json instanceof Map && ((Map<?, ?>) json).containsKey(k)) return ((Map<?, ?>) json).get(k);
            return query.containsKey(k) ? query.get(k).get(0) : null;
        }

        String str(String k) { Object o = get(k); return o == null ? null : String.valueOf(o); }

        Map<String, Object> body() {
            if (!(json instanceof Map)) throw bad("a JSON object body is expected");
            @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) json;
            return m;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object res;
        try {
            Req r = new Req(ex);
            synchronized (this) { res = route(r); }
        } catch (Fail f) {
            status = f.status;
            res = map("error", f.getMessage());
        } catch (ClassCastException | IndexOutOfBoundsException | IllegalArgumentException e) {
            status = 400;
            res = map("error", "bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            res = map("error", String.valueOf(e));
        }
        byte[] out;
        String type = "application/json; charset=utf-8";
        if (res instanceof Raw) { out = ((Raw) res).data; type = ((Raw) res).type; }
        else out = Json.write(res).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) ex.getResponseBody().write(out);
        ex.close();
    }

    private Object route(Req r) {
        String[] s = r.seg;
        String top = s.length > 0 ? s[0] : "";
        String[] rest = Arrays.copyOfRange(s, Math.min(1, s.length), s.length);
        switch (top) {
            case "2": return app(r, rest);
            case "files": if (s.length == 2 && r.method.equals("GET")) return file(s[1]); break;
            case "geonames": if (rest.length > 0) return geonames(r, rest[rest.length - 1]); break;
            case "geocode": return geocode(r);
            case "ipcity": return ipCity();
            case "events":
                if (r.method.equals("POST")) {
                    events.add(r.json != null ? r.json : text(r.body));
                    return map("ok", true, "count", events.size());
                }
                if (r.method.equals("GET")) return new ArrayList<>(events);
                break;
            default:
        }
        throw new Fail(404, "no such route");
    }

    // ------------------------------------------------------------------ app routes: 2/...

    private Object app(Req r, String[] s) {
        String m = r.method, a = s.length > 0 ? s[0] : "";
        int n = s.length;
        if (a.equals("tokenex") && n == 1 && m.equals("POST")) return tokenex(r);
        if (a.equals("un")) return tease(r, s);
        if (a.equals("languages") && n == 1 && m.equals("GET")) {
            auth(r);
            List<Object> l = new ArrayList<>();
            for (Map.Entry<String, String> e : languages.entrySet()) l.add(map("name", e.getValue(), "short", e.getKey()));
            return l;
        }
        if (a.equals("interests") && n == 3 && s[1].equals("auto") && s[2].equals("GET") && m.equals("POST")) {
            auth(r);
            String t = norm(r.str("text"));
            List<Object> l = new ArrayList<>();
            for (Interest i : interests.values())
                if (i.approved && norm(i.text).startsWith(t)) l.add(map("id", i.id, "text", i.text));
            return l;
        }
        if (a.equals("profiles") && n == 2 && s[1].equals("me") && m.equals("GET")) { User u = auth(r); return userJson(u, u); }
        if (a.equals("profiles") && n == 2 && s[1].equals("GET") && m.equals("POST")) {
            User me = auth(r);
            List<Object> l = new ArrayList<>();
            Object ids = r.body().get("ids");
            if (ids instanceof List) for (Object o : (List<?>) ids) {
                User u = users.get(toInt(o));
                if (u != null) l.add(userJson(u, me));
            }
            return l;
        }
        if (n < 2 || !FAMILIES.contains(a)) throw new Fail(404, "no such route");
        User u = auth(r);
        if (!s[1].equals(String.valueOf(u.id))) throw new Fail(403, "path user is not the signed-in user");
        switch (a) {
            case "profiles": return profiles(r, u, s);
            case "photos": return photos(r, u, s);
            case "favourites": return favourites(r, u, s);
            case "languages":
                if (n == 4 && s[2].equals("know")) {
                    if (m.equals("POST")) {
                        String name = r.str("name");
                        if (!languages.containsKey(s[3])) {
                            if (name == null || name.trim().isEmpty()) throw bad("unknown language " + s[3]);
                            languages.put(s[3], name.trim());
                        }
                        u.langs.put(s[3], languages.get(s[3]));
                        return map();
                    }
                    if (m.equals("DELETE")) { u.langs.remove(s[3]); return map(); }
                }
                break;
            case "interests": return interestsOf(r, u, s);
            case "places": return placesOf(r, u, s);
            case "chats": return chats(r, u, s);
            case "channels": return channelRoutes(r, u, s);
            case "ping":
                if (n == 6 && s[2].equals("in") && m.equals("POST")) {
                    int cid = toInt(s[3]), sid = toInt(s[4]);
                    target(cid, sid);
                    pings.put(u.id + "/" + cid + "/" + sid, System.currentTimeMillis());
                    return map();
                }
                break;
            default:
        }
        throw new Fail(404, "no such route");
    }

    private static final Set<String> FAMILIES = new HashSet<>(Arrays.asList("profiles", "photos", "favourites",
            "languages", "interests", "places", "chats", "channels", "ping"));

    private Object tokenex(Req r) {
        String fb = r.str("provider_token");
        if (fb == null || fb.trim().isEmpty()) throw bad("provider_token is required");
        Integer id = identities.get(fb);
        User u;
        if (id == null) {
            u = new User();
            u.id = nextUser++;
            u.firebaseToken = "wander-" + u.id + "-" + UUID.randomUUID();
            Pic p = newPic(u.id, "avatar", "png", avatarPng(u.id));
            u.avatar = u.main = p.id;
            users.put(u.id, u);
            identities.put(fb, u.id);
        } else {
            u = users.get(id);
            u.removed = false;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.id);
        return map("access_token", token, "token_type", "Bearer");
    }

    private User auth(Req r) {
        String a = r.auth == null ? "" : r.auth.trim();
        Integer id = a.regionMatches(true, 0, "Bearer ", 0, 7) ? tokens.get(a.substring(7).trim()) : null;
        if (id == null) throw new Fail(404, "unknown or missing access token");
        return users.get(id);
    }

    private User user(Object id) {
        User u = users.get(toInt(id));
        if (u == null) throw bad("unknown user " + id);
        return u;
    }

    // ---- profiles

    private static final List<String> PLAIN = Arrays.asList("username", "firstname", "lastname", "email", "birthdate",
            "gender", "about_me", "about_me_short", "travel_because");

    private Object profiles(Req r, User u, String[] s) {
        String m = r.method;
        int n = s.length;
        if (n == 2 && m.equals("PATCH")) {
            Map<String, Object> b = r.body(), reply = map();
            for (Map.Entry<String, Object> e : b.entrySet()) {
                String k = e.getKey();
                Object v = e.getValue();
                if (k.equals("username")) {
                    String name = String.valueOf(v).trim();
                    boolean free = usernameFree(name, u);
                    if (free) u.f.put("username", name);
                    reply.put("allocated", free);
                } else if (k.equals("birthdate")) {
                    if (!String.valueOf(v).matches("\\d{4}-\\d{2}-\\d{2}")) throw bad("birthdate must be yyyy-MM-dd");
                    u.f.put(k, v);
                } else if (PLAIN.contains(k)) {
                    if (v == null) u.f.remove(k); else u.f.put(k, String.valueOf(v));
                } else if (k.equals("current_base")) {
                    List<Map<String, Object>> c = chain(v);
                    if (c.isEmpty()) throw bad("current_base needs a place");
                    u.base = c;
                } else if (k.equals("onboarded")) {
                    u.onboarded = Boolean.TRUE.equals(v) || "true".equals(String.valueOf(v));
                }
            }
            return reply;
        }
        if (n == 4 && s[2].equals("test_availability") && m.equals("GET")) return map("available", usernameFree(s[3], u));
        if (n == 3 && s[2].equals("DELETE") && m.equals("POST")) {
            u.removed = true;
            u.reason = r.str("reason");
            return map();
        }
        if (n == 4 && s[2].equals("report") && m.equals("POST")) {
            User t = user(s[3]);
            reports.add(map("reporter", u.id, "user", t.id, "text", r.str("text"), "at", System.currentTimeMillis()));
            return map();
        }
        if (n == 3 && s[2].equals("people_search_settings") && m.equals("PATCH")) {
            Map<String, Object> b = r.body();
            Map<String, Object> st = u.settings == null ? map() : u.settings;
            if (b.containsKey("gender")) st.put("gender", b.get("gender"));
            if (b.containsKey("min_age")) st.put("min_age", toInt(b.get("min_age")));
            if (b.containsKey("max_age")) st.put("max_age", toInt(b.get("max_age")));
            if (b.containsKey("place")) st.put("place", chain(b.get("place")));
            if (b.containsKey("lat")) st.put("lat", toDouble(b.get("lat")));
            if (b.containsKey("lng")) st.put("lng", toDouble(b.get("lng")));
            u.settings = st;
            return map();
        }
        if (n == 4 && s[2].equals("people_search_treepath") && m.equals("GET")) {
            int p = toInt(s[3]);
            List<Map<String, Object>> c = chainTo(p, u);
            StringBuilder path = new StringBuilder("/");
            List<Object> names = new ArrayList<>();
            for (Map<String, Object> l : c) {
                path.append(idOf(l)).append('/');
                names.add(l.get("name") == null ? "" : String.valueOf(l.get("name")));
            }
            List<Object> profiles = new ArrayList<>();
            for (User o : people(u)) if (in(o.base, p)) profiles.add(userJson(o, u));
            return map("treepath", path.toString(), "namepath", names, "profiles", profiles,
                    "wg", ids(wannagoIn(u, p, 0)), "sh", ids(searchIn(u, p, 0)));
        }
        if (n == 6 && s[2].equals("people_search_ids") && s[4].equals("expand") && m.equals("GET")) {
            int lower = toInt(s[3]), upper = toInt(s[5]);
            List<User> based = new ArrayList<>();
            for (User o : people(u)) if (in(o.base, upper) && (lower == 0 || !in(o.base, lower))) based.add(o);
            return map("current_base", ids(based), "wannago", ids(wannagoIn(u, upper, lower)),
                    "search", ids(searchIn(u, upper, lower)));
        }
        throw new Fail(404, "no such route");
    }

    private boolean usernameFree(String name, User self) {
        if (name == null || name.trim().isEmpty()) return false;
        for (User o : users.values())
            if (o != self && name.trim().equalsIgnoreCase(String.valueOf(o.f.get("username")))) return false;
        return true;
    }

    /** Everyone a people search can show: not me, not removed, of my saved gender ("both": all) and ages. */
    private List<User> people(User me) {
        Map<String, Object> st = me.settings == null ? map() : me.settings;
        List<User> l = new ArrayList<>();
        for (User o : users.values()) if (o != me && !o.removed && matches(st, o)) l.add(o);
        return l;
    }

    /** The realtime feed's rule: a birthdate from today less max_age years to today less min_age years. */
    private static boolean matches(Map<String, Object> st, User o) {
        Object g = st.get("gender");
        if (g != null && !"both".equals(g) && !String.valueOf(g).equalsIgnoreCase(String.valueOf(o.f.get("gender")))) return false;
        if (!st.containsKey("min_age") && !st.containsKey("max_age")) return true;
        if (o.f.get("birthdate") == null) return false;
        java.time.LocalDate born = java.time.LocalDate.parse(String.valueOf(o.f.get("birthdate"))), now = java.time.LocalDate.now();
        return !(st.containsKey("max_age") && born.isBefore(now.minusYears(toInt(st.get("max_age")))))
                && !(st.containsKey("min_age") && born.isAfter(now.minusYears(toInt(st.get("min_age")))));
    }

    private List<User> wannagoIn(User me, int place, int not) {
        List<User> l = new ArrayList<>();
        for (User o : people(me)) if (anyIn(o.wannagos.values(), place) && (not == 0 || !anyIn(o.wannagos.values(), not))) l.add(o);
        return l;
    }

    private List<User> searchIn(User me, int place, int not) {
        List<User> l = new ArrayList<>();
        for (User o : people(me)) {
            List<Map<String, Object>> c = o.settings == null ? null : chainOf(o.settings.get("place"));
            if (in(c, place) && (not == 0 || !in(c, not))) l.add(o);
        }
        return l;
    }

    private static List<Object> ids(List<User> us) {
        List<Object> l = new ArrayList<>();
        for (User u : us) l.add(u.id);
        return l;
    }

    /** The chain (continent first, place last) that ends at place p: from what users sent, else from places.tsv. */
    private List<Map<String, Object>> chainTo(int p, User me) {
        List<List<Map<String, Object>>> known = new ArrayList<>();
        if (me != null && me.settings != null) known.add(chainOf(me.settings.get("place")));
        if (me != null) known.add(me.base);
        for (User o : users.values()) {
            known.add(o.base);
            known.addAll(o.wannagos.values());
            known.addAll(o.favPlaces.values());
            if (o.settings != null) known.add(chainOf(o.settings.get("place")));
        }
        for (List<Map<String, Object>> c : known)
            if (c != null) for (int i = 0; i < c.size(); i++) if (idOf(c.get(i)) == p) return c.subList(0, i + 1);
        List<Map<String, Object>> c = new ArrayList<>();
        for (Place pl : hierarchy(p)) if (pl.parent != 0) c.add(map("id", pl.id, "name", pl.name));
        if (c.isEmpty()) c.add(map("id", p));
        return c;
    }

    // ---- users as the app reads them (fbUser)

    private Map<String, Object> userJson(User u, User viewer) {
        Map<String, Object> m = map("id", u.id, "uid", String.valueOf(u.id));
        for (String k : PLAIN) if (u.f.containsKey(k) && (viewer == u || !k.equals("email"))) m.put(k, u.f.get(k));
        if (!u.base.isEmpty()) m.put("current_base", u.base.get(u.base.size() - 1));
        List<Object> langs = new ArrayList<>();
        for (Map.Entry<String, String> e : u.langs.entrySet()) langs.add(map("name", e.getValue(), "short", e.getKey()));
        m.put("languages", langs);
        List<Object> photos = new ArrayList<>();
        for (int id : u.photos) photos.add(photoJson(pics.get(id)));
        m.put("photos", photos);
        m.put("photo_url", photoJson(pics.get(u.main)));
        // With no cover of their own, a user's cover is their main photo (the app reads the cover unchecked).
        m.put("cover_url", photoJson(pics.get(u.cover != null ? u.cover : u.main)));
        m.put("wannagos", lasts(u.wannagos.values()));
        m.put("favourites", lasts(u.favPlaces.values()));
        List<Object> in = new ArrayList<>(), pending = new ArrayList<>();
        for (int id : u.interests) {
            Interest i = interests.get(id);
            (i.approved ? in : pending).add(map("id", i.id, "text", i.text));
        }
        m.put("interests", in);
        m.put("pending_interests", pending);
        m.put("favourite_status", viewer == null || viewer == u ? 0 : favStatus(viewer, u));
        m.put("block_status", viewer == null || viewer == u ? 0 : blockStatus(viewer, u));
        m.put("removed", u.removed);
        m.put("onboarded", u.onboarded);
        if (viewer == u) {
            m.put("firebase_token", u.firebaseToken);
            if (u.settings != null) m.put("settings", u.settings);
            m.put("can_change", map("username", true, "fullname", true, "birthdate", true));
        }
        return m;
    }

    private static List<Object> lasts(Collection<List<Map<String, Object>>> chains) {
        List<Object> l = new ArrayList<>();
        for (List<Map<String, Object>> c : chains) l.add(c.get(c.size() - 1));
        return l;
    }

    private int favStatus(User viewer, User other) {
        return (favs.contains(viewer.id + ">" + other.id) ? 1 : 0) | (favs.contains(other.id + ">" + viewer.id) ? 2 : 0);
    }

    private int blockStatus(User viewer, User other) {
        return blocks.contains(viewer.id + ">" + other.id) ? 1 : blocks.contains(other.id + ">" + viewer.id) ? 2 : 0;
    }

    private static String fullName(User u) {
        String n = (str(u.f.get("firstname")) + " " + str(u.f.get("lastname"))).trim();
        return n.isEmpty() ? str(u.f.get("username")) : n;
    }

    // ---- photos

    private Pic newPic(int owner, String kind, String ext, byte[] data) {
        Pic p = new Pic();
        p.id = nextPic++;
        p.owner = owner;
        p.kind = kind;
        p.ext = ext;
        p.data = data;
        pics.put(p.id, p);
        return p;
    }

    private Pic upload(Req r, int owner, String kind) {
        Part f = r.files.get("photo");
        if (f == null || f.data.length == 0) throw bad("a file part named photo is expected");
        return newPic(owner, kind, ext(f.filename), f.data);
    }

    private static String ext(String filename) {
        String e = filename == null || filename.lastIndexOf('.') < 0 ? "" : filename.substring(filename.lastIndexOf('.') + 1);
        e = e.toLowerCase(Locale.ROOT);
        return e.matches("[a-z0-9]{1,5}") ? e : "jpg";
    }

    private String base(Pic p) { return "http://" + host + "/files/p" + p.id + "-" + p.ver; }

    private Map<String, Object> photoJson(Pic p) {
        return p == null ? null : map("id", p.id, "no", "or", "ext", p.ext, "basename", base(p));
    }

    private Object file(String name) {
        Matcher m = Pattern.compile("p(\\d+)-\\d+_[a-z]+\\.[a-z0-9]+").matcher(name);
        Pic p = m.matches() ? pics.get(Integer.parseInt(m.group(1))) : null;
        if (p == null) throw new Fail(404, "no such file");
        String t = p.ext.equals("png") ? "image/png" : p.ext.equals("gif") ? "image/gif" : p.ext.equals("webp") ? "image/webp"
                : p.ext.matches("jpe?g") ? "image/jpeg" : "application/octet-stream";
        return new Raw(p.data, t);
    }

    private Object photos(Req r, User u, String[] s) {
        String m = r.method;
        int n = s.length;
        if (n == 3 && s[2].equals("profile") && m.equals("POST")) {
            Pic p = upload(r, u.id, "profile");
            u.photos.add(p.id);
            if (!u.photos.contains(u.main)) u.main = p.id;
            return photoJson(p);
        }
        if (n == 4 && s[2].equals("profile") && m.equals("PUT")) {
            Pic p = ownPhoto(u, s[3]);
            Pic up = upload(r, u.id, "profile");
            pics.remove(up.id);
            p.data = up.data;
            p.ext = up.ext;
            p.ver++;
            return photoJson(p);
        }
        if (n == 3 && s[2].equals("cover") && m.equals("POST")) {
            Pic p = upload(r, u.id, "cover");
            if (u.cover != null) pics.remove(u.cover);
            u.cover = p.id;
            return photoJson(p);
        }
        if (n == 4 && s[2].equals("use") && m.equals("POST")) {
            u.main = ownPhoto(u, s[3]).id;
            return map();
        }
        if (n == 3 && m.equals("DELETE")) {
            int id = toInt(s[2]);
            if (u.photos.remove((Integer) id)) {
                pics.remove(id);
                if (u.main == id) u.main = u.photos.isEmpty() ? u.avatar : u.photos.get(0);
            } else if (u.cover != null && u.cover == id) {
                pics.remove(id);
                u.cover = null;
            }
            return map();
        }
        if (n == 5 && s[2].equals("chat") && s[3].equals("with") && m.equals("POST")) {
            user(s[4]);
            Pic p = upload(r, u.id, "chat");
            Map<String, Object> j = photoJson(p);
            j.put("url", base(p) + "_or." + p.ext);
            return j;
        }
        if (n == 6 && s[2].equals("chat") && s[3].equals("in") && m.equals("POST")) {
            target(toInt(s[4]), toInt(s[5]));
            Pic p = upload(r, u.id, "chat");
            Map<String, Object> j = photoJson(p);
            j.put("url", base(p) + "_or." + p.ext);
            return j;
        }
        throw new Fail(404, "no such route");
    }

    private Pic ownPhoto(User u, String id) {
        int i = toInt(id);
        if (!u.photos.contains(i)) throw bad("photo " + id + " is not one of your profile photos");
        return pics.get(i);
    }

    // ---- favourites

    private Object favourites(Req r, User u, String[] s) {
        String m = r.method;
        if (s.length == 2 && m.equals("GET")) {
            List<Object> l = new ArrayList<>();
            for (String e : favs) if (e.startsWith(u.id + ">")) l.add(Integer.parseInt(e.substring(e.indexOf('>') + 1)));
            return l;
        }
        if (s.length == 4 && s[2].equals("fav") && (m.equals("POST") || m.equals("DELETE"))) {
            User o = user(s[3]);
            if (o == u) throw bad("cannot favourite yourself");
            if (m.equals("POST")) favs.add(u.id + ">" + o.id); else favs.remove(u.id + ">" + o.id);
            return map("favourite_status", favStatus(u, o));
        }
        throw new Fail(404, "no such route");
    }

    // ---- interests

    private Object interestsOf(Req r, User u, String[] s) {
        if (s.length == 2 && r.method.equals("POST")) {
            Map<String, Object> b = r.body();
            Interest i = b.get("id") == null ? null : interests.get(toInt(b.get("id")));
            String text = str(b.get("text")).trim();
            if (i == null) {
                if (text.isEmpty()) throw bad("unknown interest and no text");
                for (Interest x : interests.values()) if (x.text.equalsIgnoreCase(text)) i = x;
                if (i == null) {
                    i = new Interest(nextInterest++, text, false);
                    interests.put(i.id, i);
                }
            }
            u.interests.add(i.id);
            return map("id", i.id, "text", i.text);
        }
        if (s.length == 3 && r.method.equals("DELETE")) {
            u.interests.remove(toInt(s[2]));
            return map();
        }
        throw new Fail(404, "no such route");
    }

    // ---- places (wannago / favourite)

    private Object placesOf(Req r, User u, String[] s) {
        if (s.length < 3 || !(s[2].equals("wannago") || s[2].equals("favourite"))) throw new Fail(404, "no such route");
        Map<Integer, List<Map<String, Object>>> set = s[2].equals("wannago") ? u.wannagos : u.favPlaces;
        if (s.length == 3 && r.method.equals("POST")) {
            List<Map<String, Object>> c = chain(r.body().get("place"));
            if (c.isEmpty()) throw bad("place needs at least one location");
            set.put(idOf(c.get(c.size() - 1)), c);
            return map();
        }
        if (s.length == 4 && r.method.equals("DELETE")) {
            set.remove(toInt(s[3]));
            return map();
        }
        throw new Fail(404, "no such route");
    }

    // ---- chats, blocks, groups, destinations

    private Room room(int a, int b, boolean create) {
        String k = Math.min(a, b) + "-" + Math.max(a, b);
        Room r = rooms.get(k);
        if (r == null && create) {
            r = new Room();
            r.a = a;
            r.b = b;
            rooms.put(k, r);
        }
        return r;
    }

    private Map<String, Object> chatSingle(User other, User me, Room room) {
        return map("id", other.id, "username", str(other.f.get("username")), "name", str(other.f.get("firstname")),
                "photo_url", photoJson(pics.get(other.main)), "block_status", blockStatus(me, other),
                "removed", other.removed, "delete_ts", room.deleteTs.getOrDefault(me.id, 0L));
    }

    private Object chats(Req r, User u, String[] s) {
        String m = r.method, k = s.length > 2 ? s[2] : "";
        int n = s.length;
        if (n == 4 && k.equals("new") && m.equals("POST")) {
            User o = user(s[3]);
            if (o == u) throw bad("cannot chat with yourself");
            return chatSingle(o, u, room(u.id, o.id, true));
        }
        if (n == 3 && k.equals("singles") && m.equals("GET")) {
            List<Object> l = new ArrayList<>();
            for (Room rm : rooms.values())
                if (rm.a == u.id || rm.b == u.id) l.add(chatSingle(users.get(rm.a == u.id ? rm.b : rm.a), u, rm));
            return l;
        }
        if (n == 4 && k.equals("block") && (m.equals("POST") || m.equals("DELETE"))) {
            User o = user(s[3]);
            if (m.equals("POST")) blocks.add(u.id + ">" + o.id); else blocks.remove(u.id + ">" + o.id);
            return map("block_status", blockStatus(u, o));
        }
        if (n == 6 && k.equals("with") && s[4].equals("from") && m.equals("DELETE")) {
            User o = user(s[3]);
            room(u.id, o.id, true).deleteTs.put(u.id, Long.parseLong(s[5]));
            return map();
        }
        if (n == 4 && k.equals("join") && (m.equals("POST") || m.equals("DELETE"))) {
            if (m.equals("POST")) u.groups.add(toInt(s[3])); else u.groups.remove(toInt(s[3]));
            return map();
        }
        if (n == 3 && k.equals("groups") && m.equals("GET")) return new ArrayList<Object>(u.groups);
        if (n == 3 && k.equals("destinations") && m.equals("GET")) return destinations();
        throw new Fail(404, "no such route");
    }

    /** Cities of places.tsv plus every place users are based in, want to go to, or chat about. */
    private List<Object> destinations() {
        Map<Integer, List<Map<String, Object>>> dest = new LinkedHashMap<>();
        for (Place p : places.values()) if (p.fcode.startsWith("PPL")) dest.put(p.id, chainTo(p.id, null));
        for (User u : users.values()) {
            if (u.removed) continue;
            if (!u.base.isEmpty()) dest.putIfAbsent(idOf(u.base.get(u.base.size() - 1)), u.base);
            for (List<Map<String, Object>> c : u.wannagos.values()) dest.putIfAbsent(idOf(c.get(c.size() - 1)), c);
            for (int g : u.groups) if (!dest.containsKey(g)) dest.put(g, chainTo(g, null));
        }
        List<Object> l = new ArrayList<>();
        for (Map.Entry<Integer, List<Map<String, Object>>> e : dest.entrySet()) {
            int id = e.getKey();
            List<Map<String, Object>> c = e.getValue();
            String name = str(c.get(c.size() - 1).get("name"));
            List<String> up = new ArrayList<>();
            for (int i = c.size() - 2; i >= 0 && up.size() < 2; i--) up.add(str(c.get(i).get("name")));
            int chat = 0, local = 0, travel = 0;
            for (User u : users.values()) {
                if (u.removed) continue;
                if (u.groups.contains(id)) chat++;
                if (in(u.base, id)) local++;
                if (anyIn(u.wannagos.values(), id)) travel++;
            }
            l.add(map("place_id", id, "channel_name", name, "title", name, "description", String.join(", ", up),
                    "chatter_count", chat, "local_count", local, "traveller_count", travel));
        }
        return l;
    }

    // ---- channels

    private Chan target(int cid, int sid) {
        Chan c = channels.get(cid);
        if (c == null) throw bad("unknown channel " + cid);
        if (sid == 0) return c;
        Chan sc = subs.get(sid);
        if (sc == null || sc.cid != cid) throw bad("unknown sub-channel " + cid + "/" + sid);
        return sc;
    }

    private static String key(int uid, Chan c) { return c.cid == 0 ? uid + "/" + c.id + "/0" : uid + "/" + c.cid + "/" + c.id; }

    private List<Member> membersOf(Chan c) {
        List<Member> l = new ArrayList<>();
        int cid = c.cid == 0 ? c.id : c.cid, sid = c.cid == 0 ? 0 : c.id;
        for (Member mb : members.values()) if (mb.cid == cid && mb.sid == sid && !users.get(mb.uid).removed) l.add(mb);
        return l;
    }

    private Invite lastInvite(User to, Chan c) {
        Invite last = null;
        if (to == null) return null;
        int cid = c.cid == 0 ? c.id : c.cid, sid = c.cid == 0 ? 0 : c.id;
        for (Invite i : invites.values()) if (i.to == to.id && i.cid == cid && i.sid == sid) last = i;
        return last;
    }

    /** Members other than the owner, up to four (the app shows the owner and four members). */
    private List<Object> someUsers(Chan c, User viewer) {
        List<Object> l = new ArrayList<>();
        for (Member mb : membersOf(c)) if (mb.uid != c.owner && l.size() < 4) l.add(userJson(users.get(mb.uid), viewer));
        return l;
    }

    /** A channel as the app reads it with Gson (model.Channel). */
    private Map<String, Object> channelJson(Chan c, User viewer) {
        Map<String, Object> m = map("channel_id", c.id, "name", c.name, "desc", c.desc, "place", c.place, "code", c.code,
                "channel_type", c.type, "count", membersOf(c).size(), "photo", photoJson(c.photo == null ? null : pics.get(c.photo)),
                "owner", userJson(users.get(c.owner), viewer), "users", someUsers(c, viewer));
        return inviter(m, viewer, c);
    }

    /** inviter_name / inviter_photo (a URL) of the latest invitation to the viewer, when there is one. */
    private Map<String, Object> inviter(Map<String, Object> m, User viewer, Chan c) {
        Invite i = lastInvite(viewer, c);
        if (i != null) {
            User from = users.get(i.from);
            Pic p = pics.get(from.main);
            m.put("inviter_name", fullName(from));
            m.put("inviter_photo", base(p) + "_or." + p.ext);
        }
        return m;
    }

    /** A sub-channel as the app reads it with Gson (model.SubChannel; its type goes under "w"). */
    private Map<String, Object> subJson(Chan c, User viewer) {
        Chan parent = channels.get(c.cid);
        Map<String, Object> m = map("id", c.id, "channel_id", c.cid, "name", c.name, "channel_name", parent.name,
                "cityCode", c.code, "photo", photoJson(c.photo == null ? null : pics.get(c.photo)),
                "owner", userJson(users.get(c.owner), viewer), "count", membersOf(c).size(), "w", c.type,
                "joined", viewer != null && members.containsKey(key(viewer.id, c)), "users", someUsers(c, viewer));
        return inviter(m, viewer, c);
    }

    /** An invitation as the app reads it (model.ChannelInvite). */
    private Map<String, Object> inviteJson(Invite i) {
        Chan c = target(i.cid, i.sid), ch = channels.get(i.cid);
        User from = users.get(i.from);
        return map("id", i.id, "channel_id", i.cid, "subchannel_id", i.sid, "channel_name", ch.name, "name", c.name,
                "channel_type", TYPES[i.sid == 0 ? c.type : 4], "count", membersOf(c).size(), "place", ch.place,
                "photo", photoJson(c.photo == null ? null : pics.get(c.photo)), "inviter_photo", photoJson(pics.get(from.main)),
                "inviter_name", fullName(from), "inviter_id", from.id, "city_code", c.code);
    }

    private static int typeOf(String name) {
        for (int i = 0; i < TYPES.length; i++) if (TYPES[i].equalsIgnoreCase(name)) return i;
        return -1;
    }

    private static boolean isInt(String s) { return s.matches("-?\\d+"); }

    private Object channelRoutes(Req r, User u, String[] s) {
        String m = r.method, k = s.length > 2 ? s[2] : "";
        int n = s.length;
        if (n == 5 && s[3].equals("from") && m.equals("GET") && typeOf(k) >= 0) {
            int page = toInt(s[4]), size = 20;
            List<Object> all = new ArrayList<>();
            if (k.equalsIgnoreCase("Invite")) {
                List<Invite> l = new ArrayList<>();
                for (Invite i : invites.values()) if (i.to == u.id) l.add(i);
                Collections.reverse(l);
                for (Invite i : l) all.add(inviteJson(i));
            } else {
                String city = r.str("city");
                List<Chan> l = new ArrayList<>();
                for (Chan c : channels.values())
                    if (c.type == typeOf(k) && (city == null || city.isEmpty() || city.equals(c.code))) l.add(c);
                l.sort((a, b) -> membersOf(b).size() - membersOf(a).size());
                for (Chan c : l) all.add(channelJson(c, u));
            }
            int from = Math.min(page * size, all.size()), to = Math.min(from + size, all.size());
            return map("next", to < all.size() ? page + 1 : 0, "list", new ArrayList<>(all.subList(from, to)));
        }
        if (n == 4 && typeOf(k) >= 0 && m.equals("POST")) return createChannel(r, u, typeOf(k));
        if (n == 4 && isInt(k) && isInt(s[3]) && m.equals("PATCH")) {
            Chan c = target(toInt(k), toInt(s[3]));
            String desc = r.str("desc");
            if (desc != null && c.cid == 0) c.desc = desc;
            Map<String, Object> reply = map();
            if (r.files.containsKey("photo")) {
                Pic p = upload(r, u.id, c.cid == 0 ? "channel" : "subchannel");
                if (c.photo != null) pics.remove(c.photo);
                c.photo = p.id;
                reply.put("photo", photoJson(p));
            }
            return reply;
        }
        if (n == 3 && k.equals("citylist") && m.equals("GET")) {
            Map<String, Object> cities = new LinkedHashMap<>();
            for (Place p : places.values()) if (p.fcode.startsWith("PPL")) cities.put("c" + p.id, map("id", p.id, "code", "c" + p.id, "name", p.name));
            for (Chan c : channels.values())
                if (c.code != null && !c.code.isEmpty() && !cities.containsKey(c.code))
                    cities.put(c.code, map("id", isInt(c.code) ? toInt(c.code) : c.code.hashCode() & 0x7fffffff, "code", c.code, "name", c.place == null ? c.code : c.place));
            return new ArrayList<>(cities.values());
        }
        if (n == 7 && (k.equals("join") || k.equals("leave")) && m.equals("POST")) {
            Chan c = target(toInt(s[3]), toInt(s[4]));
            String key = key(u.id, c);
            if (k.equals("leave")) { members.remove(key); return map(); }
            if (!members.containsKey(key)) {
                Member mb = new Member();
                mb.uid = u.id;
                mb.cid = toInt(s[3]);
                mb.sid = toInt(s[4]);
                mb.at = System.currentTimeMillis();
                members.put(key, mb);
            }
            String inv = r.str("invite_id");
            if (inv != null) invites.remove(inv);
            invites.values().removeIf(i -> i.to == u.id && i.cid == toInt(s[3]) && i.sid == toInt(s[4]));
            return map();
        }
        if (n == 7 && k.equals("invite") && s[4].equals("to") && m.equals("POST")) {
            User to = user(s[3]);
            Invite i = invite(u.id, to.id, toInt(s[5]), toInt(s[6]), r.str("city"));
            return map("id", i.id);
        }
        if (n == 8 && k.equals("invite") && s[3].equals("by") && s[5].equals("to") && m.equals("DELETE")) {
            int from = toInt(s[4]), cid = toInt(s[6]), sid = toInt(s[7]);
            invites.values().removeIf(i -> i.to == u.id && i.from == from && i.cid == cid && i.sid == sid);
            return map();
        }
        if (n == 10 && k.equals("register_invite") && s[3].equals("at") && s[5].equals("by") && s[7].equals("to") && m.equals("GET")) {
            User from = user(s[6]);
            Invite i = invite(from.id, u.id, toInt(s[8]), toInt(s[9]), null);
            i.at = Long.parseLong(s[4]) * 1000L;
            return inviteJson(i);
        }
        if (n == 9 && k.equals("view") && s[5].equals("members") && s[6].equals("from") && m.equals("GET")) {
            Chan c = target(toInt(s[3]), toInt(s[4]));
            int from = s[7].matches("\\d+") ? Integer.parseInt(s[7]) : 0, size = 20;
            List<Member> all = membersOf(c);
            List<Object> l = new ArrayList<>();
            for (int i = Math.min(from, all.size()); i < Math.min(from + size, all.size()); i++) {
                User mu = users.get(all.get(i).uid);
                Pic p = pics.get(mu.main);
                l.add(map("id", mu.id, "fullname", fullName(mu), "username", str(mu.f.get("username")),
                        "photo_url", host + "/files/p" + p.id + "-" + p.ver + "_sm." + p.ext,
                        "current_base", mu.base.isEmpty() ? "" : str(mu.base.get(mu.base.size() - 1).get("name"))));
            }
            return map("next", from + size < all.size() ? String.valueOf(from + size) : "0", "count", all.size(), "members", l);
        }
        if (n == 5 && k.equals("snap") && s[4].equals("subchannel_counts") && m.equals("GET")) {
            Chan c = target(toInt(s[3]), 0);
            List<Object> l = new ArrayList<>();
            for (Chan sc : subs.values()) if (sc.cid == c.id) l.add(subJson(sc, u));
            return l;
        }
        if (n == 6 && k.equals("mainscreen") && m.equals("GET")) {
            Chan c = target(toInt(s[3]), toInt(s[4]));
            return c.cid == 0 ? channelJson(c, u) : subJson(c, u);
        }
        if (n == 6 && k.equals("mychannels") && s[3].equals("from") && m.equals("GET")) {
            int page = toInt(s[4]), size = 50;
            List<Object> all = new ArrayList<>();
            for (Member mb : members.values()) if (mb.uid == u.id) all.add(myChannelJson(mb));
            int from = Math.min(page * size, all.size()), to = Math.min(from + size, all.size());
            return map("next", to < all.size() ? page + 1 : 0, "channels", new ArrayList<>(all.subList(from, to)));
        }
        if (n == 5 && k.equals("report") && m.equals("POST")) {
            target(toInt(s[3]), toInt(s[4]));
            reports.add(map("reporter", u.id, "channel_id", toInt(s[3]), "subchannel_id", toInt(s[4]),
                    "city", r.str("city"), "text", r.str("text"), "at", System.currentTimeMillis()));
            return map();
        }
        throw new Fail(404, "no such route");
    }

    private Object createChannel(Req r, User u, int type) {
        String name = str(r.str("name")).trim();
        if (name.isEmpty()) throw bad("name is required");
        String cidText = r.str("channel_id");
        int cid = cidText == null ? 0 : toInt(cidText);
        if (type == 4 && cid == 0) throw bad("channel_id is required for a sub-channel");
        Chan c = new Chan();
        c.type = type;
        c.owner = u.id;
        c.name = name;
        c.desc = r.str("desc");
        c.place = r.str("place");
        c.code = str(r.str("city"));
        if (cid != 0) {
            Chan parent = target(cid, 0);
            for (Chan o : subs.values())
                if (o.cid == cid && o.name.equalsIgnoreCase(name)) throw new Fail(409, "sub-channel name is taken");
            c.cid = cid;
            if (c.code.isEmpty()) c.code = parent.code;
        } else {
            for (Chan o : channels.values())
                if (o.name.equalsIgnoreCase(name) && o.code.equals(c.code)) throw new Fail(409, "channel name is taken in this city");
        }
        if (r.files.containsKey("photo")) c.photo = upload(r, u.id, cid == 0 ? "channel" : "subchannel").id;
        if (cid == 0) { c.id = nextChan++; channels.put(c.id, c); } else { c.id = nextSub++; subs.put(c.id, c); }
        Map<String, Object> reply = map("id", c.id);
        if (c.photo != null) reply.put("photo", photoJson(pics.get(c.photo)));
        return reply;
    }

    private Invite invite(int from, int to, int cid, int sid, String city) {
        Chan c = target(cid, sid);
        for (Invite i : invites.values()) if (i.from == from && i.to == to && i.cid == cid && i.sid == sid) return i;
        Invite i = new Invite();
        i.id = String.valueOf(nextInvite++);
        i.from = from;
        i.to = to;
        i.cid = cid;
        i.sid = sid;
        i.city = city == null ? c.code : city;
        i.at = System.currentTimeMillis();
        invites.put(i.id, i);
        return i;
    }

    /** One of my memberships as the app reads it (model.MyChannel). */
    private Map<String, Object> myChannelJson(Member mb) {
        Chan c = target(mb.cid, mb.sid), ch = channels.get(mb.cid);
        long mine = pings.getOrDefault(mb.uid + "/" + mb.cid + "/" + mb.sid, mb.at), others = 0;
        for (Map.Entry<String, Long> e : pings.entrySet())
            if (e.getKey().endsWith("/" + mb.cid + "/" + mb.sid) && !e.getKey().startsWith(mb.uid + "/")) others = Math.max(others, e.getValue());
        return map("channel_id", mb.cid, "subchannel_id", mb.sid, "count", membersOf(c).size(), "owner_id", c.owner,
                "channel_name", ch.name, "name", c.name, "type", mb.sid == 0 ? TYPES[c.type].toLowerCase(Locale.ROOT) : "sub",
                "city_code", c.code, "activity", others > mine, "photo", photoJson(c.photo == null ? null : pics.get(c.photo)));
    }

    // ---- un-authenticated tease routes

    private Object tease(Req r, String[] s) {
        int n = s.length;
        if (n == 4 && s[1].equals("tease") && s[2].equals("channels") && s[3].equals("GET") && r.method.equals("POST")) {
            Set<String> words = new LinkedHashSet<>();
            List<String> ids = r.form.getOrDefault("interest_ids[]", r.form.getOrDefault("interest_ids", Collections.emptyList()));
            for (String id : ids) {
                Interest i = interests.get(toInt(id));
                if (i != null) words.add(norm(i.text));
            }
            List<Chan> matched = new ArrayList<>(), rest = new ArrayList<>();
            for (Chan c : channels.values()) {
                String name = norm(c.name.replace('_', ' '));
                boolean hit = false;
                for (String w : words) hit |= name.contains(w) || (!name.isEmpty() && w.contains(name));
                (hit ? matched : rest).add(c);
            }
            rest.sort((a, b) -> membersOf(b).size() - membersOf(a).size());
            matched.addAll(rest);
            List<Object> l = new ArrayList<>();
            for (Chan c : matched.subList(0, Math.min(5, matched.size()))) l.add(channelJson(c, null));
            return l;
        }
        if (n == 8 && s[1].equals("tease") && s[2].equals("invite") && s[3].equals("by") && s[5].equals("to") && r.method.equals("GET")) {
            Chan c = target(toInt(s[6]), toInt(s[7]));
            Map<String, Object> m = map("name", c.name, "photo", photoJson(c.photo == null ? null : pics.get(c.photo)));
            User from = users.get(toInt(s[4]));
            if (from != null) m.put("inviter", userJson(from, null));
            return m;
        }
        throw new Fail(404, "no such route");
    }

    // ------------------------------------------------------------------ places (client-sent chains)

    /** A place chain as the client sends it (Location.toJSON() each): every element gets an int "id". */
    private List<Map<String, Object>> chain(Object o) {
        List<Map<String, Object>> c = new ArrayList<>();
        if (o instanceof List) for (Object e : (List<?>) o) {
            if (!(e instanceof Map)) continue;
            @SuppressWarnings("unchecked") Map<String, Object> l = new LinkedHashMap<>((Map<String, Object>) e);
            int id = idOf(l);
            if (id == 0) continue;
            l.put("id", id);
            if (l.get("name") == null && places.containsKey(id)) l.put("name", places.get(id).name);
            c.add(l);
        }
        return c;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> chainOf(Object o) { return o instanceof List ? (List<Map<String, Object>>) o : null; }

    private static int idOf(Map<String, Object> l) {
        Object v = l.get("id") != null ? l.get("id") : l.get("geonameId");
        try { return v == null ? 0 : toInt(v); } catch (NumberFormatException e) { return 0; }
    }

    private static boolean in(List<Map<String, Object>> chain, int place) {
        if (chain != null) for (Map<String, Object> l : chain) if (idOf(l) == place) return true;
        return false;
    }

    private static boolean anyIn(Collection<List<Map<String, Object>>> chains, int place) {
        for (List<Map<String, Object>> c : chains) if (in(c, place)) return true;
        return false;
    }

    // ------------------------------------------------------------------ outside look-ups from places.tsv

    private void loadPlaces() throws IOException {
        List<String> lines = null;
        String prop = System.getProperty("backend.places");
        if (prop != null) lines = Files.readAllLines(Paths.get(prop), StandardCharsets.UTF_8);
        for (Path d = Paths.get("").toAbsolutePath(); lines == null && d != null; d = d.getParent()) {
            Path f = d.resolve("stubs/backend/places.tsv");
            if (Files.isRegularFile(f)) lines = Files.readAllLines(f, StandardCharsets.UTF_8);
        }
        if (lines == null) {
            InputStream in = Backend.class.getResourceAsStream("/backend/places.tsv");
            if (in == null) throw new IOException("backend: places.tsv not found (set -Dbackend.places=<file>)");
            try (InputStream i = in) { lines = Arrays.asList(new String(i.readAllBytes(), StandardCharsets.UTF_8).split("\r?\n")); }
        }
        for (String line : lines) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] c = line.split("\t", -1);
            Place p = new Place();
            p.id = Integer.parseInt(c[0]);
            p.name = c[1];
            p.fcode = c[2];
            p.cc = c[3];
            p.lat = c[4];
            p.lng = c[5];
            p.pop = Long.parseLong(c[6]);
            p.parent = Integer.parseInt(c[7]);
            p.s = Double.parseDouble(c[8]);
            p.w = Double.parseDouble(c[9]);
            p.n = Double.parseDouble(c[10]);
            p.e = Double.parseDouble(c[11]);
            places.put(p.id, p);
        }
    }

    /** Earth first, the place last; empty for an unknown id. */
    private List<Place> hierarchy(int id) {
        LinkedList<Place> l = new LinkedList<>();
        for (Place p = places.get(id); p != null && l.size() < 20; p = places.get(p.parent)) l.addFirst(p);
        return l;
    }

    private Place up(Place p, String fcode) {
        for (Place x : hierarchy(p.id)) if (x.fcode.equals(fcode)) return x;
        return null;
    }

    private Map<String, Object> geoJson(Place p) {
        Place country = up(p, "PCLI"), adm1 = up(p, "ADM1");
        String fcl = p.fcode.startsWith("PPL") ? "P" : p.fcode.equals("PCLI") || p.fcode.startsWith("ADM") ? "A" : "L";
        Map<String, Object> m = map("geonameId", p.id, "name", p.name, "toponymName", p.name, "lat", p.lat, "lng", p.lng,
                "fcl", fcl, "fcode", p.fcode, "fcodeName", FCODES.getOrDefault(p.fcode, p.fcode), "population", p.pop);
        if (!p.cc.isEmpty()) m.put("countryCode", p.cc);
        if (country != null) { m.put("countryName", country.name); m.put("countryId", String.valueOf(country.id)); }
        if (adm1 != null) m.put("adminName1", adm1.name);
        return m;
    }

    private static final Map<String, String> FCODES = new HashMap<>();
    static {
        String[] f = {"AREA", "area", "CONT", "continent", "PCLI", "independent political entity",
                "ADM1", "first-order administrative division", "ADM2", "second-order administrative division",
                "PPLC", "capital of a political entity", "PPLA", "seat of a first-order administrative division",
                "PPLA2", "seat of a second-order administrative division", "PPL", "populated place"};
        for (int i = 0; i < f.length; i += 2) FCODES.put(f[i], f[i + 1]);
    }

    private Object geonames(Req r, String op) {
        if (op.equals("hierarchyJSON")) {
            List<Object> l = new ArrayList<>();
            for (Place p : hierarchy(r.str("geonameId") == null ? 0 : toInt(r.str("geonameId"))))
                l.add(geoJson(p));
            if (l.isEmpty()) return map("status", map("message", "the geoname feature does not exist.", "value", 15));
            return map("geonames", l);
        }
        // GeoNames looks for the nearest populated place only within a radius and can return an
        // empty list. Here the single nearest PPL place of places.tsv is returned at any distance,
        // and the radius and maxRows parameters are not read.
        if (op.equals("findNearbyPlaceNameJSON")) {
            double lat = toDouble(r.str("lat")), lng = toDouble(r.str("lng"));
            Place best = null;
            double bd = Double.MAX_VALUE;
            for (Place p : places.values()) {
                if (!p.fcode.startsWith("PPL")) continue;
                double d = km(lat, lng, Double.parseDouble(p.lat), Double.parseDouble(p.lng));
                if (d < bd) { bd = d; best = p; }
            }
            List<Object> l = new ArrayList<>();
            if (best != null) {
                Map<String, Object> m = geoJson(best);
                m.put("distance", String.format(Locale.ROOT, "%.5f", bd));
                l.add(m);
            }
            return map("geonames", l);
        }
        // Unlike GeoNames, where "name" searches the place name only, "name" is matched here like
        // q, against the name, first-level division and country. The startRow, country and
        // featureClass parameters, which GeoNames uses for paging and filtering, are not read
        // here, and only places.tsv is searched.
        if (op.equals("search")) {
            String prefix = r.str("name_startsWith"), q = r.str("q") != null ? r.str("q") : r.str("name");
            Set<String> codes = new HashSet<>(r.query.getOrDefault("featureCode", Collections.emptyList()));
            List<Place> hits = new ArrayList<>();
            for (Place p : places.values()) {
                if (p.parent == 0 || (!codes.isEmpty() && !codes.contains(p.fcode))) continue;
                if (prefix != null && !norm(p.name).startsWith(norm(prefix))) continue;
                if (q != null) {
                    Map<String, Object> g = geoJson(p);
                    String hay = " " + norm(p.name + " " + str(g.get("adminName1")) + " " + str(g.get("countryName"))).replaceAll("[^a-z0-9]+", " ");
                    boolean all = true;
                    for (String w : norm(q).split("[^a-z0-9]+")) if (!w.isEmpty() && !hay.contains(" " + w)) all = false;
                    if (!all) continue;
                }
                hits.add(p);
            }
            hits.sort((a, b) -> {
                int ca = a.fcode.startsWith("PPL") ? 0 : 1, cb = b.fcode.startsWith("PPL") ? 0 : 1;
                return ca != cb ? ca - cb : Long.compare(b.pop, a.pop);
            });
            int max = r.str("maxRows") == null ? 100 : Math.max(0, toInt(r.str("maxRows")));
            List<Object> l = new ArrayList<>();
            for (Place p : hits.subList(0, Math.min(max, hits.size()))) l.add(geoJson(p));
            return map("totalResultsCount", hits.size(), "geonames", l);
        }
        throw new Fail(404, "no such GeoNames service");
    }

    /**
     * Google's Geocoding API needs a key, answering REQUEST_DENIED without one, and can return
     * several results with address_components. Here no key is read, the first comma-separated part
     * must equal a place name in places.tsv, and at most one result comes back, always with
     * location_type APPROXIMATE and no address_components.
     */
    private Object geocode(Req r) {
        String address = str(r.str("address"));
        String[] parts = address.split(",");
        Place best = null;
        int bestScore = -1;
        for (Place p : places.values()) {
            if (p.parent == 0 || !norm(p.name).equals(norm(parts[0].trim()))) continue;
            int score = 0;
            for (Place a : hierarchy(p.id))
                for (int i = 1; i < parts.length; i++) if (norm(a.name).equals(norm(parts[i].trim()))) score++;
            if (score > bestScore || (score == bestScore && p.pop > best.pop)) { best = p; bestScore = score; }
        }
        if (best == null) return map("results", new ArrayList<>(), "status", "ZERO_RESULTS");
        Map<String, Object> box = map("northeast", map("lat", best.n, "lng", best.e), "southwest", map("lat", best.s, "lng", best.w));
        List<String> names = new ArrayList<>();
        for (Place a : hierarchy(best.id)) if (a.fcode.equals("PCLI") || a.fcode.startsWith("ADM") || a == best) names.add(0, a.name);
        Map<String, Object> res = map("formatted_address", String.join(", ", names), "place_id", String.valueOf(best.id),
                "geometry", map("bounds", box, "location", map("lat", Double.parseDouble(best.lat), "lng", Double.parseDouble(best.lng)),
                        "location_type", "APPROXIMATE", "viewport", box));
        return map("results", Collections.singletonList(res), "status", "OK");
    }

    private Object ipCity() {
        for (Place p : places.values()) {
            if (!p.fcode.startsWith("PPL")) continue;
            Place country = up(p, "PCLI"), adm1 = up(p, "ADM1");
            return map("status", "success", "country", country == null ? "" : country.name, "countryCode", p.cc,
                    "regionName", adm1 == null ? "" : adm1.name, "city", p.name, "lat", Double.parseDouble(p.lat),
                    "lon", Double.parseDouble(p.lng), "query", "127.0.0.1");
        }
        return map("status", "fail", "message", "no city known");
    }

    private static double km(double la1, double lo1, double la2, double lo2) {
        double dl = Math.toRadians(la2 - la1), dn = Math.toRadians(lo2 - lo1);
        double a = Math.sin(dl / 2) * Math.sin(dl / 2)
                + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.sin(dn / 2) * Math.sin(dn / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ------------------------------------------------------------------ small helpers

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String str(Object o) { return o == null ? "" : String.valueOf(o); }

    static int toInt(Object o) {
        if (o instanceof Number) return ((Number) o).intValue();
        String s = String.valueOf(o).trim();
        return s.matches("-?\\d+\\.0*") ? Integer.parseInt(s.substring(0, s.indexOf('.'))) : Integer.parseInt(s);
    }

    static double toDouble(Object o) { return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(String.valueOf(o).trim()); }

    /** Lower case without accents, for name matching. */
    static String norm(String s) {
        return s == null ? "" : Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    /** Body text: UTF-8 when it is valid UTF-8, else ISO-8859-1 (the client's JSON bodies use the HTTP default). */
    static String text(byte[] b) {
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) {
            return new String(b, StandardCharsets.ISO_8859_1);
        }
    }

    /** %XX decoding as UTF-8; '+' is a space only in form/query encoding. */
    static String pct(String s, boolean plus) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+' && plus) {
                out.write(' ');
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return text(out.toByteArray());
    }

    private static boolean isHex(char c) { return Character.digit(c, 16) >= 0; }

    static void urlencoded(String q, Map<String, List<String>> into) {
        if (q == null || q.isEmpty()) return;
        for (String kv : q.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            String k = pct(eq < 0 ? kv : kv.substring(0, eq), true), v = eq < 0 ? "" : pct(kv.substring(eq + 1), true);
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    /** multipart/form-data: text parts go to fields (repeated names kept in order), parts with a filename to files. */
    static void multipart(byte[] b, String boundary, Map<String, List<String>> fields, Map<String, Part> files) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
            if (start + 1 < b.length && b[start] == '\r' && b[start + 1] == '\n') start += 2;
            int hdrEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (hdrEnd < 0) break;
            String headers = new String(b, start, hdrEnd - start, StandardCharsets.UTF_8);
            int end = indexOf(b, next, hdrEnd + 4);
            if (end < 0) break;
            byte[] data = Arrays.copyOfRange(b, hdrEnd + 4, end);
            Matcher name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (file.find()) {
                    Part p = new Part();
                    p.name = name.group(1);
                    p.filename = file.group(1);
                    p.data = data;
                    files.put(p.name, p);
                } else {
                    fields.computeIfAbsent(name.group(1), x -> new ArrayList<>()).add(new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = end + 2;
        }
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** A plain 96x96 one-colour PNG: the picture a new user starts with (the sign-in service's picture can't be had). */
    static byte[] avatarPng(int seed) {
        int w = 96, h = 96, rgb = 0x406080 + ((seed * 0x2f3a5b) & 0x3f3f3f);
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) { raw[i++] = (byte) (rgb >> 16); raw[i++] = (byte) (rgb >> 8); raw[i++] = (byte) rgb; }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        d.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(out, "IHDR", ihdr.array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
    }

    // ------------------------------------------------------------------ minimal JSON

    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (p.i != text.length()) throw new IllegalArgumentException("trailing characters in JSON at " + p.i);
            return v;
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private Object value() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end of JSON");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    m.put(k, value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect('}');
                    return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect(']');
                    return l;
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(st, i);
            if (num.isEmpty()) throw new IllegalArgumentException("bad JSON at " + st);
            if (num.matches("-?\\d{1,18}")) return Long.parseLong(num);
            return Double.parseDouble(num);
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) throw new IllegalArgumentException("expected '" + c + "' in JSON at " + i);
            i++;
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(b, o);
            return b.toString();
        }

        private static void write(StringBuilder b, Object o) {
            if (o == null) b.append("null");
            else if (o instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    quote(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (o instanceof Collection) {
                b.append('[');
                boolean first = true;
                for (Object e : (Collection<?>) o) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, e);
                }
                b.append(']');
            } else if (o instanceof Double || o instanceof Float) {
                double d = ((Number) o).doubleValue();
                b.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d));
            } else if (o instanceof Number || o instanceof Boolean) b.append(o);
            else quote(b, String.valueOf(o));
        }

        private static void quote(StringBuilder b, String s) {
            b.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c == '\n') b.append("\\n");
                else if (c == '\r') b.append("\\r");
                else if (c == '\t') b.append("\\t");
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
