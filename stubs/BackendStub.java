// Stand-in for the app's own backend server (not the real service): a local, in-memory server that
// speaks the contract in ../shared/SERVER.md (accounts, tokens, sessions, sync, search, optimize
// WebSocket, logs, tus photo uploads). Plain JDK only. Start: java -cp <out> stubs.BackendStub [port [wsPort]]
// (defaults 8089 and port+1); coreUri() = http://127.0.0.1:<port>, coreUriSock() = ws://127.0.0.1:<wsPort>.
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class BackendStub {
    /** Max stops per route for a (non-pro) account; the stub never grants pro. */
    public static final int FREE_MAX_STOPS = 20;
    /** Devices a user may be logged in on at once; a login beyond it answers 406 unless "sc" is true. */
    public static volatile int maxDevices = 1;
    public static volatile long accessTtlMs = 60 * 60 * 1000L;
    public static volatile long refreshTtlMs = 30L * 24 * 60 * 60 * 1000L;

    private static BackendStub current;

    private final HttpServer http;
    private final WsServer ws;
    private final ExecutorService exec = Executors.newCachedThreadPool();
    private final Geo geo = new Geo();
    private final SyncStore sync = new SyncStore();
    private final Map<String, Account> accounts = new HashMap<>();   // by uid
    private final Map<String, Session> byAccess = new HashMap<>();
    private final Map<String, Session> byRefresh = new HashMap<>();
    private final List<Map<String, Object>> events = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Upload> uploads = new LinkedHashMap<>();   // tus uploads by id
    private final SecureRandom random = new SecureRandom();

    private static final class Account {
        String uid, aid, mid, un, nm, lang = "en-US";
        byte[] salt, hash;
        double lat, lon;
        int reads;   // user refreshes answered
        long created = System.currentTimeMillis();
        final Set<String> pushTokens = new HashSet<>();
        final Set<Long> notesSeen = new HashSet<>();
    }

    private static final class Session {
        String uid, device, install, access, refresh;
        long accessExp, refreshExp;
        int state; // 0 active, 1 logged out / replaced, 2 deactivated by a login on another device (406)
    }

    private static final class Upload {
        String id;
        long length;
        final Map<String, String> meta = new LinkedHashMap<>();
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    /** An HTTP status (and JSON body) to answer with. */
    private static final class Reply extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status; final Object body;
        Reply(int status, Object body) { super(null, null, false, false); this.status = status; this.body = body; }
    }

    private static Reply reply(int status, Object body) { return new Reply(status, body); }
    private static Reply fail(int status, String msg) { return new Reply(status, Json.obj("code", (long) status, "message", msg)); }

    private BackendStub(int port, int wsPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.createContext("/", this::handle);
        http.setExecutor(exec);
        ws = new WsServer(wsPort, this::optimize);
        http.start();
    }

    // ------------------------------------------------------------------ lifecycle

    /** Starts the stub on 127.0.0.1 (0 = any free port; the WebSocket then also takes a free port, else port+1). */
    public static int start(int port) throws IOException { return start(port, port == 0 ? 0 : port + 1); }

    public static synchronized int start(int port, int wsPort) throws IOException {
        stop();
        current = new BackendStub(port, wsPort);
        return port();
    }

    public static synchronized void stop() {
        if (current == null) return;
        current.http.stop(0);
        current.ws.close();
        current.exec.shutdownNow();
        current = null;
    }

    public static synchronized int port() { return current == null ? -1 : current.http.getAddress().getPort(); }

    public static synchronized int wsPort() { return current == null ? -1 : current.ws.port(); }

    /** How many user refreshes (/acct/getUser) the stand-in has answered for the user id. */
    public static synchronized int userReads(String uid) {
        if (current == null) return 0;
        synchronized (current) {
            Account a = current.accounts.get(uid);
            return a == null ? 0 : a.reads;
        }
    }

    /** The push tokens the account's devices have registered (/acct/pushToken). */
    public static synchronized Set<String> pushTokens(String uid) {
        if (current == null) return new HashSet<>();
        synchronized (current) {
            Account a = current.accounts.get(uid);
            return a == null ? new HashSet<>() : new HashSet<>(a.pushTokens);
        }
    }

    /** Copy of what the log-type endpoints received (type, uid, time, data). */
    public static synchronized List<Map<String, Object>> events() {
        if (current == null) return new ArrayList<>();
        synchronized (current.events) { return new ArrayList<>(current.events); }
    }

    /** Copy of the tus uploads received (id, length, offset, metadata, data = the bytes so far). */
    public static synchronized List<Map<String, Object>> uploads() {
        List<Map<String, Object>> r = new ArrayList<>();
        if (current == null) return r;
        synchronized (current) {
            for (Upload u : current.uploads.values())
                r.add(Json.obj("id", u.id, "length", u.length, "offset", (long) u.data.size(),
                    "metadata", new LinkedHashMap<>(u.meta), "data", u.data.toByteArray()));
        }
        return r;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        int wsPort = args.length > 1 ? Integer.parseInt(args[1]) : port == 0 ? 0 : port + 1;
        start(port, wsPort);
        Runtime.getRuntime().addShutdownHook(new Thread(BackendStub::stop));
        System.out.println("BackendStub (stand-in, not the real service): coreUri http://127.0.0.1:" + port()
            + "  coreUriSock ws://127.0.0.1:" + wsPort());
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        String tusPath = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
        if (tusPath.matches("/files(/.*)?")) { tus(ex, tusPath.replaceAll("(.)/$", "$1")); return; }
        int status;
        Object body;
        try {
            String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            Reply r = route(ex.getRequestMethod().toUpperCase(Locale.ROOT), path, query(ex.getRequestURI().getRawQuery()),
                readBody(ex), ex.getRequestHeaders());
            status = r.status; body = r.body;
        } catch (Reply r) {
            status = r.status; body = r.body;
        } catch (IllegalArgumentException e) {
            status = 400; body = Json.obj("code", 400L, "message", String.valueOf(e.getMessage()));
        } catch (Exception e) {
            status = 500; body = Json.obj("code", 500L, "message", e.toString());
        }
        byte[] out = body == null ? new byte[0] : Json.write(body).getBytes(StandardCharsets.UTF_8);
        if (out.length > 0) ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) ex.getResponseBody().write(out);
        ex.close();
    }

    private static String readBody(HttpExchange ex) throws IOException {
        byte[] raw = ex.getRequestBody().readAllBytes();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")) && raw.length > 0)
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) { raw = in.readAllBytes(); }
        return new String(raw, StandardCharsets.UTF_8);
    }

    /** Query parameters; "address", "query" and "latlng" arrive pre-encoded (encoded=true), so '+' stays '+' there. */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            if (k.equals("address") || k.equals("query") || k.equals("latlng")) v = v.replace("+", "%2B");
            try { q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8)); }
            catch (IllegalArgumentException e) { q.put(k, v); }
        }
        return q;
    }

    private static Map<String, Object> jsonBody(String body) {
        if (body.isBlank()) return new LinkedHashMap<>();
        return Json.parseObject(body);
    }

    private Reply route(String m, String path, Map<String, String> q, String body, Headers h) {
        String token = h.getFirst("authToken");
        switch (path) {
            case "/acct/appLoginWithRefresh": return login(jsonBody(body));
            case "/acct/getTokenWithRefresh": return refresh(body);
            case "/acct/createUserWithRefresh": return create(jsonBody(body));
            case "/acct/getUser": return getUser(auth(token), jsonBody(body));
            case "/account/deactivateSession": return deactivate(q.get("seshId"));
            case "/acct/pushToken": return pushToken(auth(token), jsonBody(body), m.equals("DELETE"));
            case "/acct/upgradeUser": {
                // logged, then refused: no purchase can be verified here, so the account stays unpaid
                logEvent("upgradeRefused", auth(token).uid, Json.obj("sku", q.getOrDefault("sku", ""), "ordId", q.getOrDefault("ordId", "")));
                return fail(402, "purchase could not be verified; account stays unpaid");
            }
            case "/acct/deleteacct": return deleteAccount(auth(token), jsonBody(body));
            case "/acct/restoreUser": return restore(token, jsonBody(body));
            case "/sync/synchronize": {
                Session s = auth(token);
                return reply(200, sync.exchange(s.uid, jsonBody(body), Json.obj("code", 200L)));
            }
            case "/search/geocoder": return geocode(auth(token), q);
            case "/search/getsuggest": return suggest(auth(token), q);
            case "/search/getAddOverride": return addOverride(auth(token), q);
            case "/users/driverping": return driverPing(auth(token), q);
            case "/account/checkName": return checkName(q.get("uname"));
            case "/profile/ResetPassRequest": return resetPass(q.getOrDefault("username", Json.str(jsonBody(body), "uname")));
            case "/acct/registerUser": return registerUser(token, jsonBody(body));
            case "/routes/assign": return assign(auth(token), jsonBody(body));
            case "/search/place": return place(auth(token != null ? token : q.get("token")), q, m.equals("POST") ? jsonBody(body) : null);
            case "/geo/getbigurl": auth(token != null ? token : q.get("token"));
                return reply(404, Json.obj("status", "NOT_FOUND", "message", "short links cannot be expanded offline"));
            case "/users/pushupdate": return logEvent("pushupdate", auth(token).uid, jsonBody(body));
            case "/users/userNote": return userNote(auth(q.get("txtSeshId")), q);
            case "/acct/getsub": auth(token);
                return reply(404, Json.obj("code", 404L, "ar", false, "exp", 0L, "oid", "", "sku", q.getOrDefault("sku", "")));
            case "/acct/getToken": return legacyToken(jsonBody(body));
            case "/reports/progress": return logEvent("progress", uidOf(token, jsonBody(body)), Json.obj("progress", q.get("progress")));
            case "/acct/review": return logEvent("review", uidOf(token, jsonBody(body)), jsonBody(body));
            case "/reports/errors": return logEvent("error", uidOf(token, jsonBody(body)), jsonBody(body));
            default: return fail(404, "no such endpoint: " + m + " " + path);
        }
    }

    // ------------------------------------------------------------------ accounts, sessions, tokens

    private static byte[] hash(String pass, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(pass.toCharArray(), salt, 20000, 256)).getEncoded();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private void setPassword(Account a, String pass) {
        a.salt = new byte[16];
        random.nextBytes(a.salt);
        a.hash = hash(pass, a.salt);
    }

    private static boolean passwordOk(Account a, String pass) {
        return a.hash != null && pass != null && MessageDigest.isEqual(a.hash, hash(pass, a.salt));
    }

    private Account byName(String un) {
        if (un == null) return null;
        for (Account a : accounts.values()) if (a.un != null && a.un.equalsIgnoreCase(un.trim())) return a;
        return null;
    }

    /** The live session of an access token, or a refusal: 401 unknown/expired/logged out, 406 pushed out by another device. */
    private synchronized Session auth(String token) {
        Session s = token == null ? null : byAccess.get(token.trim());
        if (s == null || s.state == 1 || !accounts.containsKey(s.uid)) throw fail(401, "unknown or revoked token");
        if (s.state == 2) throw fail(406, "logged in on another device");
        if (s.accessExp < System.currentTimeMillis()) throw fail(401, "token expired");
        return s;
    }

    private synchronized String uidOf(String token, Map<String, Object> body) {
        Session s = token == null ? null : byAccess.get(token);
        return s != null ? s.uid : Json.str(body, "uid");
    }

    private void issue(Session s) {
        byAccess.remove(s.access);
        byRefresh.remove(s.refresh);
        long now = System.currentTimeMillis();
        s.access = UUID.randomUUID().toString();
        s.refresh = UUID.randomUUID().toString();
        s.accessExp = now + accessTtlMs;
        s.refreshExp = now + refreshTtlMs;
        byAccess.put(s.access, s);
        byRefresh.put(s.refresh, s);
    }

    /** Opens a session for {@code a} on the body's device, enforcing the device limit (406 unless sc). */
    private Session openSession(Account a, Map<String, Object> body) {
        String device = String.valueOf(body.getOrDefault("device", ""));
        long now = System.currentTimeMillis();
        List<Session> mine = new ArrayList<>(), others = new ArrayList<>();
        for (Session s : new HashSet<>(byAccess.values()))
            if (s.uid.equals(a.uid) && s.state == 0 && s.refreshExp > now) (s.device.equals(device) ? mine : others).add(s);
        if (others.size() >= maxDevices) {
            if (!Json.bool(body, "sc")) throw fail(406, "already logged in on another device");
            for (Session s : others) s.state = 2;
        }
        for (Session s : mine) s.state = 1; // this device's earlier session is replaced
        Session s = new Session();
        s.uid = a.uid; s.device = device; s.install = UUID.randomUUID().toString();
        issue(s);
        noteDevice(a, body);
        return s;
    }

    private static void noteDevice(Account a, Map<String, Object> body) {
        if (Json.num(body, "lat", 0) != 0 || Json.num(body, "lon", 0) != 0) { a.lat = Json.num(body, "lat", 0); a.lon = Json.num(body, "lon", 0); }
        if (Json.str(body, "ap_lang") != null) a.lang = Json.str(body, "ap_lang");
    }

    private static Map<String, Object> member(Account a) {
        return Json.obj("AccountTypeEnum", 0L, "IsValidLogin", true, "LoginTypeEnum", 0L, "accessType", 0L,
            "acctId", a.aid, "acctName", a.nm, "acctType", 0L, "code", 200L, "inviteDate", Instant.ofEpochMilli(a.created).toString(),
            "isActive", true, "loginType", 0L, "memberId", a.mid, "roleType", 0L, "sku", "", "userId", a.uid, "userName", a.un);
    }

    /**
     * The user object of §4.1; tokens only when {@code s} is given and {@code tokens} is set. Every
     * account here is basic with no purchase, and so eligible to upgrade ({@code lgbl}).
     */
    private static Map<String, Object> userJson(Account a, Session s, boolean tokens) {
        String inits = a.nm == null || a.nm.isBlank() ? "?" : a.nm.trim().substring(0, 1).toUpperCase(Locale.ROOT);
        Map<String, Object> u = Json.obj("DeviceId", s == null ? "" : s.device, "InstallId", s == null ? "" : s.install,
            "OS", "Android", "UserTypeEnum", 0L, "acttp", 0L, "aid", a.aid, "anm", "", "atp", 0L, "avColor", "#1E88E5",
            "avInits", inits, "avUrl", "", "exp", 0.0, "hsh", "", "lang", a.lang, "lat", a.lat, "lgbl", true, "lgblt", 0L,
            "lon", a.lon, "max", (long) FREE_MAX_STOPS, "members", List.of(member(a)), "mid", a.mid, "mtkn", false, "nm", a.nm,
            "oid", "", "prorem", 0L, "pro", false, "skufo", List.of(), "skus", List.of(), "uid", a.uid, "un", a.un, "utp", 0L,
            "podEnabled", false);
        if (tokens && s != null) {
            u.put("tkn", s.access);
            u.put("refreshTkn", s.refresh);
            u.put("refreshTknExpiry", Instant.ofEpochMilli(s.refreshExp).toString());
        }
        return u;
    }

    private synchronized Reply login(Map<String, Object> b) {
        Account a = byName(Json.str(b, "uname"));
        if (a == null || !passwordOk(a, Json.str(b, "upass"))) throw fail(401, "wrong user name or password");
        String mid = Json.str(b, "mid");
        if (mid != null && !mid.isEmpty() && !mid.equalsIgnoreCase(a.mid)) throw fail(403, "not a member of that account");
        Session s = openSession(a, b);
        return reply(200, Json.obj("code", 200L, "isComplete", true, "userId", a.uid, "userName", a.un,
            "members", List.of(member(a)), "user", userJson(a, s, true)));
    }

    private synchronized Reply create(Map<String, Object> b) {
        String un = Json.str(b, "uname"), pass = Json.str(b, "upass");
        if (un == null || un.isBlank() || pass == null || pass.isEmpty()) throw fail(417, "uname and upass are required");
        if (byName(un) != null) throw fail(409, "an account with that name exists");
        Account a = new Account();
        a.uid = UUID.randomUUID().toString(); a.aid = UUID.randomUUID().toString(); a.mid = UUID.randomUUID().toString();
        a.un = un.trim();
        String nm = Json.str(b, "name");
        a.nm = nm != null && !nm.isBlank() ? nm.trim() : a.un.replaceAll("@.*$", "");
        setPassword(a, pass);
        accounts.put(a.uid, a);
        Session s = openSession(a, b);
        return reply(200, userJson(a, s, true));
    }

    private synchronized Reply refresh(String body) {
        Map<String, Object> b;
        try { b = Json.parseObject(body); } catch (IllegalArgumentException e) { throw fail(400, "body must be a JSON object"); }
        String rt = Json.str(b, "RefreshToken"), uid = Json.str(b, "UserId"), install = Json.str(b, "InstallId");
        if (rt == null || rt.isEmpty() || uid == null || uid.isEmpty()) throw fail(400, "RefreshToken and UserId are required");
        Session s = byRefresh.get(rt);
        if (s == null || s.state == 1 || !s.uid.equalsIgnoreCase(uid) || !accounts.containsKey(s.uid)
            || s.refreshExp < System.currentTimeMillis() || (install != null && !install.isEmpty() && !install.equals(s.install)))
            throw fail(401, "refresh token not valid");
        if (s.state == 2) throw fail(406, "logged in on another device");
        issue(s);
        return reply(200, Json.obj("authToken", s.access, "refreshToken", s.refresh,
            "refreshTokenExpiry", Instant.ofEpochMilli(s.refreshExp).toString()));
    }

    private synchronized Reply getUser(Session s, Map<String, Object> b) {
        Account a = accounts.get(s.uid);
        noteDevice(a, b);
        a.reads++;
        return reply(200, userJson(a, s, false));
    }

    private synchronized Reply deactivate(String sesh) {
        Session s = sesh == null ? null : byAccess.getOrDefault(sesh, byRefresh.get(sesh));
        if (s == null) throw fail(404, "no such session");
        s.state = 1;
        return reply(200, Json.obj("code", 200L));
    }

    private synchronized Reply pushToken(Session s, Map<String, Object> b, boolean delete) {
        String ptkn = Json.str(b, "ptkn");
        if (ptkn == null || ptkn.isEmpty()) throw fail(400, "ptkn is required");
        Account a = accounts.get(s.uid);
        if (delete) a.pushTokens.remove(ptkn); else a.pushTokens.add(ptkn);
        return reply(200, Json.obj("code", 200L));
    }

    private synchronized Reply deleteAccount(Session s, Map<String, Object> b) {
        Account a = accounts.get(s.uid);
        if (!passwordOk(a, Json.str(b, "upass"))) throw fail(417, "password does not match");
        accounts.remove(a.uid);
        for (Session o : byAccess.values()) if (o.uid.equals(a.uid)) o.state = 1;
        sync.dropUser(a.uid);
        return reply(200, Json.obj("code", 200L));
    }

    /** No purchase can be verified here, so the account is returned as it stands: unpaid. */
    private synchronized Reply restore(String token, Map<String, Object> b) {
        String uid = uidOf(token, b);
        Account a = uid == null ? null : accounts.get(uid);
        if (a == null) throw fail(404, "unknown user");
        return reply(200, Json.obj("uid", a.uid, "pro", false, "max", (long) FREE_MAX_STOPS, "skus", List.of(), "skufo", List.of()));
    }

    private synchronized Reply checkName(String un) {
        if (un == null || un.isBlank()) throw fail(400, "uname is required");
        boolean exists = byName(un) != null;
        return reply(exists ? 201 : 200, Json.obj("exists", exists));
    }

    private synchronized Reply resetPass(String un) {
        Account a = byName(un);
        if (a == null) throw fail(404, "unknown user name");
        events.add(Json.obj("type", "resetPassRequest", "uid", a.uid, "time", System.currentTimeMillis(), "data", Json.obj("uname", a.un)));
        return reply(202, Json.obj("code", 202L, "message", "reset requested (the stand-in sends no e-mail)"));
    }

    /** Sets name and password on an existing id: allowed for the signed-in user, an id without a password, or a repeat of the same values. */
    private synchronized Reply registerUser(String token, Map<String, Object> b) {
        String uid = Json.str(b, "uid"), un = Json.str(b, "uname");
        String pass = Json.str(b, "npass") != null ? Json.str(b, "npass") : Json.str(b, "upass");
        Account a = uid == null ? null : accounts.get(uid);
        if (a == null) throw fail(404, "unknown user id");
        if (un == null || un.isBlank() || pass == null || pass.isEmpty()) throw fail(417, "uname and upass are required");
        Account other = byName(un);
        if (other != null && other != a) throw fail(409, "name already taken");
        Session s = token == null ? null : byAccess.get(token);
        boolean mine = s != null && s.state == 0 && s.uid.equals(a.uid);
        boolean same = un.trim().equalsIgnoreCase(a.un) && passwordOk(a, pass);
        if (!(mine || a.hash == null || same)) throw fail(401, "not allowed to change this account");
        a.un = un.trim();
        setPassword(a, pass);
        return reply(200, Json.obj("code", 200L));
    }

    private synchronized Reply legacyToken(Map<String, Object> b) {
        Account a = accounts.get(String.valueOf(b.get("uid")));
        if (a == null || !passwordOk(a, Json.str(b, "upass"))) throw fail(401, "wrong user id or password");
        return reply(200, openSession(a, b).access);
    }

    // ------------------------------------------------------------------ search

    private static double[] center(String within) { // "swLat,swLng|neLat,neLng"
        if (within == null) return null;
        String[] p = within.split("[|,]");
        try {
            if (p.length == 4) return new double[] {(Double.parseDouble(p[0]) + Double.parseDouble(p[2])) / 2, (Double.parseDouble(p[1]) + Double.parseDouble(p[3])) / 2};
        } catch (NumberFormatException ignored) { }
        return null;
    }

    private Reply geocode(Session s, Map<String, String> q) {
        String text = q.get("latlng") != null ? q.get("latlng") : q.get("address");
        if (text == null || text.isBlank()) return reply(200, Json.obj("status", "INVALID_REQUEST", "Matches", List.of()));
        double[] ll = Geo.parseLatLng(text);
        List<Map<String, Object>> matches;
        if (ll != null) {
            if (!Geo.inRange(ll[0], ll[1])) return reply(200, Json.obj("status", "INVALID_REQUEST", "Matches", List.of()));
            matches = List.of(geo.reverse(ll[0], ll[1]));
        } else if (q.get("latlng") != null) {
            return reply(200, Json.obj("status", "INVALID_REQUEST", "Matches", List.of()));
        } else {
            matches = geo.search(text, sync.sites(s.uid), center(q.get("within")), 6);
        }
        return reply(200, Json.obj("status", matches.isEmpty() ? "ZERO_RESULTS" : "OK", "Matches", matches));
    }

    private Reply suggest(Session s, Map<String, String> q) {
        String text = q.getOrDefault("query", "");
        double[] at = Geo.parseLatLng(q.get("at"));
        double[] ll = Geo.parseLatLng(text);
        List<Map<String, Object>> p = ll != null && Geo.inRange(ll[0], ll[1]) ? List.of(geo.reverse(ll[0], ll[1]))
            : geo.search(text, sync.sites(s.uid), at, 8);
        return reply(200, Json.obj("status", p.isEmpty() ? "ZERO_RESULTS" : "OK", "predictions", p));
    }

    /** Logs the picked address and answers with the best match in the RwSelectSuggestResponse shape (§3.14). */
    private Reply addOverride(Session s, Map<String, String> q) {
        String add = q.getOrDefault("addText", "");
        logEvent("addOverride", s.uid, new LinkedHashMap<>(q));
        List<Map<String, Object>> best = add.isBlank() ? List.of() : geo.search(add, sync.sites(s.uid), null, 1);
        if (best.isEmpty()) return reply(200, Json.obj("Cached", false, "add", add));
        Map<String, Object> r = best.get(0);
        return reply(200, Json.obj("Cached", false, "add", r.get("add"), "lat", r.get("lat"), "lng", r.get("lng"),
            "nid", r.getOrDefault("nid", 0L), "nm", r.get("nm"), "pcode", "", "pid", r.getOrDefault("pid", 0L), "pscore", 100L, "ports", List.of()));
    }

    private Reply place(Session s, Map<String, String> q, Map<String, Object> posted) {
        if (posted != null) {
            double lat = Json.num(posted, "lat", 0), lng = Json.num(posted, "lng", 0);
            List<Object> ports = Json.arr(posted, "ports");
            if ((lat == 0 || lng == 0) && !ports.isEmpty()) { lat = Json.num(Json.map(ports.get(0)), "lat", 0); lng = Json.num(Json.map(ports.get(0)), "lng", 0); }
            if (lat == 0 || lng == 0 || !Geo.inRange(lat, lng)) throw fail(400, "no coordinates");
            Map<String, Object> r = new LinkedHashMap<>(posted);
            r.remove("AccessPoint");
            Map<String, Object> rev = geo.reverse(lat, lng);
            r.put("lat", lat); r.put("lng", lng);
            if (Json.str(r, "nm") == null) r.put("nm", rev.get("nm"));
            if (Json.str(r, "add") == null) r.put("add", rev.get("add"));
            return reply(200, r);
        }
        long nid = Json.lng(new HashMap<>(q), "nameId", 0);
        if (nid != 0) {
            Geo.Place p = geo.byId(nid);
            if (p == null) throw fail(404, "unknown nameId");
            return reply(200, Geo.result(p));
        }
        List<Map<String, Object>> r = geo.search(q.getOrDefault("query", ""), sync.sites(s.uid), null, 1);
        if (r.isEmpty()) throw fail(404, "no match");
        return reply(200, r.get(0));
    }

    // ------------------------------------------------------------------ routes, logs

    private Reply driverPing(Session s, Map<String, String> q) {
        if (!s.uid.equalsIgnoreCase(q.getOrDefault("suid", ""))) throw fail(400, "suid must be the signed-in user");
        double lat, lng;
        try { lat = Double.parseDouble(q.get("slat").replace(",", "")); lng = Double.parseDouble(q.get("slng").replace(",", "")); }
        catch (RuntimeException e) { throw fail(400, "slat and slng must be numbers"); }
        if (!Geo.inRange(lat, lng)) throw fail(400, "coordinates out of range");
        return logEvent("driverping", s.uid, Json.obj("slat", lat, "slng", lng));
    }

    private Reply assign(Session s, Map<String, Object> b) {
        String rid = Json.str(b, "rid"), did = Json.str(b, "did");
        long code = Json.lng(b, "assign", Long.MIN_VALUE);
        if (rid == null || did == null || !did.equalsIgnoreCase(s.uid)) throw fail(400, "rid and did (the signed-in user) are required");
        if (code < -1 || code > 1) throw fail(400, "assign must be -1, 0 or 1");
        boolean known = sync.updateRoute(s.uid, rid, "assign", code);
        logEvent("assign", s.uid, b);
        return reply(200, Json.obj("code", 200L, "rid", rid, "assign", code, "stored", known));
    }

    private synchronized Reply userNote(Session s, Map<String, String> q) {
        long nid;
        try { nid = Long.parseLong(q.get("nid")); } catch (RuntimeException e) { throw fail(400, "nid is required"); }
        accounts.get(s.uid).notesSeen.add(nid);
        return reply(200, Json.obj("code", 200L));
    }

    private Reply logEvent(String type, String uid, Map<String, Object> data) {
        synchronized (events) {
            if (events.size() >= 1000) events.remove(0);
            events.add(Json.obj("type", type, "uid", uid, "time", System.currentTimeMillis(), "data", data));
        }
        return reply(200, Json.obj("code", 200L));
    }

    // ------------------------------------------------------------------ tus uploads (§7.2)

    /** tus 1.0 (core + creation) at /files: POST creates, HEAD tells the offset, PATCH appends. No body in any answer. */
    private void tus(HttpExchange ex, String path) throws IOException {
        Headers h = ex.getRequestHeaders();
        String m = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        // This stub rewrites only a POST that asks for PATCH, unlike tus, where the server takes
        // X-HTTP-Method-Override as the request's method whenever the header is present, for
        // example a POST that stands for HEAD.
        if (m.equals("POST") && "PATCH".equalsIgnoreCase(h.getFirst("X-HTTP-Method-Override"))) m = "PATCH"; // JDK clients
        byte[] body = ex.getRequestBody().readAllBytes();
        int status;
        try { status = tusReply(m, path, h, body, ex.getResponseHeaders()); } catch (RuntimeException e) { status = 400; }
        ex.getResponseHeaders().set("Tus-Resumable", "1.0.0");
        ex.sendResponseHeaders(status, -1);
        ex.close();
    }

    private synchronized int tusReply(String m, String path, Headers h, byte[] body, Headers out) {
        if (path.equals("/files")) {
            // An OPTIONS request gets 405 in this stub, unlike a tus 1.0 server, which answers
            // OPTIONS with its Tus-Version; the stub also never checks a request's Tus-Resumable
            // header, where tus answers an unsupported version with 412.
            if (!m.equals("POST")) return 405;
            long length = Long.parseLong(h.getFirst("Upload-Length"));
            Map<String, String> meta = new LinkedHashMap<>();
            String raw = h.getFirst("Upload-Metadata");
            if (raw != null && !raw.isBlank())
                for (String pair : raw.split(",")) {
                    String[] kv = pair.trim().split(" ", 2);
                    meta.put(kv[0], kv.length < 2 ? "" : new String(Base64.getDecoder().decode(kv[1].trim()), StandardCharsets.UTF_8));
                }
            if (length < 0) return 400;
            if (!podAuthOk(meta, h.getFirst("Authorization"))) return 401;
            Upload u = new Upload();
            u.id = UUID.randomUUID().toString(); u.length = length; u.meta.putAll(meta);
            uploads.put(u.id, u);
            out.set("Location", "/files/" + u.id);
            return 201;
        }
        Upload u = uploads.get(path.substring("/files/".length()));
        if (u == null) return 404;
        if (!podAuthOk(u.meta, h.getFirst("Authorization"))) return 401;
        out.set("Cache-Control", "no-store");
        switch (m) {
            case "HEAD":
                out.set("Upload-Offset", Long.toString(u.data.size()));
                out.set("Upload-Length", Long.toString(u.length));
                return 200;
            case "PATCH":
                if (!"application/offset+octet-stream".equals(h.getFirst("Content-Type"))) return 415;
                if (Long.parseLong(h.getFirst("Upload-Offset")) != u.data.size()) return 409;
                if (u.data.size() + (long) body.length > u.length) return 400;
                u.data.write(body, 0, body.length);
                out.set("Upload-Offset", Long.toString(u.data.size()));
                return 204;
            default: return 405;
        }
    }

    /** Authorization must be the lowercase hex SHA-256 of "client=…&filename=…&route=…&stop=…" from the upload's metadata (PodMetadata). */
    private static boolean podAuthOk(Map<String, String> meta, String authorization) {
        if (authorization == null || !meta.keySet().containsAll(List.of("client", "filename", "route", "stop"))) return false;
        String signed = "client=" + meta.get("client") + "&filename=" + meta.get("filename")
            + "&route=" + meta.get("route") + "&stop=" + meta.get("stop");
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(signed.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(d).equals(authorization.trim());
        } catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    // ------------------------------------------------------------------ optimize (WebSocket)

    /** One optimize exchange: the reply always carries "code" (401/406 make the app refresh or log out). */
    private String optimize(String token, String text) {
        Session s;
        try { s = auth(token); } catch (Reply r) { return Json.write(Json.obj("code", (long) r.status)); }
        Map<String, Object> req;
        try { req = Json.parseObject(text); } catch (IllegalArgumentException e) { return Json.write(Json.obj("code", 400L)); }
        Map<String, Object> route = Json.map(req.get("AAROUTE"));
        if (route == null) return Json.write(Json.obj("code", 400L, "message", "AAROUTE missing"));
        Map<String, Object> out = Optimizer.run(route, Json.num(req, "lat", 0), Json.num(req, "lng", 0),
            Json.map(req.get("tmatrix")), FREE_MAX_STOPS);
        if (Json.lng(out, "code", 0) == 200) sync.exchange(s.uid, req, out);
        return Json.write(out);
    }
}
