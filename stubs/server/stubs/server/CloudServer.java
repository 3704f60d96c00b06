// Stands in for the cloud REST server https://api.iot.example (util/ServerUrls, reference/jobs.md §9.2), and on the
// same port for the other web hosts the app names: the firmware server (/getAppUrl, /app/get-record-template),
// apinfo (/apinfo.cgi), ip-api (/json/, /batch) and the weather host (/sk_2d/<code>.html).
// Plain HTTP on 127.0.0.1, in memory. Answers are the {code, msg, data} envelope (code 200 = done), computed from
// what was sent and what it holds. A cookie SESSION keeps the session; a request that needs a log-in and comes
// without one gets code 401. Verification codes are not sent anywhere: outbox() holds the last code per account.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static stubs.server.Gateway.obj;
import static stubs.server.Gateway.put;

public class CloudServer {
    public static final class User {
        public final long id;
        public final String username, phone, email, userKey;
        public String password;

        User(long id, String username, String password, String phone, String email) {
            this.id = id;
            this.username = username;
            this.password = password;
            this.phone = phone;
            this.email = email;
            this.userKey = "u" + id;
        }
    }

    static final class Session {
        String id;
        User user;
        String imageCode;
        int failures;
        long terminalId, mqttId, lastTime;
        User owner; // the user it was logged in as, kept after it ends (log-in history)
        int clientType;
        String clientInfo, ip;
    }

    public static final class Place {
        public final long id, mqttId, createTime;
        public final String envKey;
        public String envName;
        public User admin;
        boolean deleted;
        long updateTime;
        JSONObject codeAuth;
        final List<JSONObject> files = new CopyOnWriteArrayList<>(), backups = new CopyOnWriteArrayList<>();
        // energy meters: {name, addr (short address, int), p (W now), fes (share of energy saved)}
        final List<JSONObject> meters = new ArrayList<>();

        Place(long id, String envName, User admin, long mqttId) {
            this.id = id;
            this.envName = envName;
            this.admin = admin;
            this.mqttId = mqttId;
            this.envKey = "env" + id;
            this.createTime = this.updateTime = System.currentTimeMillis();
        }
    }

    private static final Set<String> OPEN = Set.of("/isNeedImageCodeSecurity", "/sendImageCode", "/loginPassword",
            "/sendSmsCodeSecurity", "/sendEmailCodeSecurity", "/resetPasswordPhone", "/resetPasswordEmail", "/registerPhone",
            "/registerEmail", "/agreement",
            "/privacy", "/getAppUrl", "/app/get-record-template", "/record-template.json", "/app.apk", "/apinfo.cgi",
            "/json/", "/batch", "/energy-saving-web");

    private final HttpServer http;
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final List<Place> places = new CopyOnWriteArrayList<>();
    private final Map<Long, byte[]> fileData = new ConcurrentHashMap<>();
    private final Map<String, String> outbox = new ConcurrentHashMap<>();
    private final List<Session> ended = new CopyOnWriteArrayList<>();
    private final AtomicLong ids = new AtomicLong(100), mqttIds = new AtomicLong(20_000_000L);
    private final Random random = new Random();
    /** The APK /app.apk serves (the offered version's package). */
    public volatile byte[] apk = new byte[4096];
    /** The newest app version /getAppUrl offers to an app that is older. */
    public volatile String latestAppVersion = "3.39.2";
    /** City the ip-api stand-in gives. */
    public volatile String region = "Guangdong", city = "Shenzhen";
    /** The weather host's weather by city code (dataSK: city, cityname, weather, temp); other codes are not found. */
    public final Map<String, JSONObject> weather = new ConcurrentHashMap<>(Map.of("101280601",
            obj("city", "101280601", "cityname", "Shenzhen", "weather", "Sunny", "temp", "22")));
    /** Pushes a message (topic, JSON) to the broker: session and place events. */
    public volatile BiConsumer<String, JSONObject> push = (t, m) -> { };

    public CloudServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public CloudServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public User addUser(String username, String password, String phone, String email) {
        User u = new User(ids.incrementAndGet(), username, password, phone, email);
        users.put(username, u);
        return u;
    }

    public Place addPlace(User admin, String envName) {
        Place p = new Place(ids.incrementAndGet(), envName, admin, mqttIds.incrementAndGet());
        p.meters.add(obj("name", "Ceiling light", "addr", 1, "p", 12.0, "fes", 0.3));
        p.meters.add(obj("name", "Air conditioner", "addr", 2, "p", 900.0, "fes", 0.2));
        p.meters.add(obj("name", "Socket", "addr", 3, "p", 60.0, "fes", 0.0));
        p.meters.add(obj("name", "Breaker", "addr", "20001", "p", 1500.0, "fes", 0.0)); // the breaker's a89 (its meter id)
        addBackup(p, obj("comment", "auto", "type", 1), new byte[0]);
        places.add(p);
        return p;
    }

    /** What the place's gateway puts in each backup: who it serves, for a gateway that takes its place (E18 aim 11, 13). */
    private static JSONObject baseInfo(Place p) {
        return obj("manu", "acme", "mode", 0, "room", 1, "place", obj("id", p.envKey, "admin", p.admin.userKey, "name", p.envName),
                "mqttCloud", obj("addr", "" + p.mqttId));
    }

    /** Keeps a system backup a gateway uploads ({comment, type 1 auto | 2 manual}, file) in its place's list. */
    public void addBackup(Place pl, JSONObject b, byte[] file) {
        long id = ids.incrementAndGet();
        fileData.put(id, file);
        String md5;
        try {
            md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(file)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        pl.backups.add(obj("id", id, "envKey", pl.envKey, "time", System.currentTimeMillis(), "comment", b.optString("comment"),
                "type", b.optInt("type"), "fileMd5", md5, "fileSize", file.length, "filePath", "/files/" + id,
                "fileUrl", getBaseUrl() + "/files/" + id, "baseInfo", baseInfo(pl)));
    }

    /** The last verification code sent to an account (phone, e-mail or user name). */
    public String outbox(String account) {
        return outbox.get(account);
    }

    /** The user holding an account (user name, phone or e-mail), or null. */
    public User user(String account) {
        return findUser(account);
    }

    /** Whether a session (its cookie) is logged in. */
    public boolean loggedIn(String sessionId) {
        Session s = sessions.get(sessionId);
        return s != null && s.user != null;
    }

    /** The image code last drawn for a session. */
    public String imageCode(String sessionId) {
        Session s = sessions.get(sessionId);
        return s == null ? null : s.imageCode;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        Object out;
        Session s = session(ex);
        try {
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, byte[]> files = new LinkedHashMap<>();
            if (type.startsWith("application/x-www-form-urlencoded")) p.putAll(form(new String(body, StandardCharsets.UTF_8)));
            else if (type.startsWith("multipart/form-data")) multipart(body, type, p, files);
            String path = ex.getRequestURI().getPath();
            if (!OPEN.contains(path) && !path.startsWith("/sk_2d/") && !path.startsWith("/files/") && s.user == null) {
                out = env(401, "please log in", null);
            } else {
                synchronized (this) {
                    out = route(path, p, s, body, files);
                }
            }
        } catch (RuntimeException e) {
            out = env(500, String.valueOf(e), null);
        }
        if (s.user != null) s.lastTime = System.currentTimeMillis();
        byte[] bytes;
        String ctype;
        if (out == null) {
            bytes = "not found".getBytes(StandardCharsets.UTF_8);
            ctype = "text/plain";
        } else if (out instanceof byte[]) {
            bytes = (byte[]) out;
            ctype = bytes.length > 3 && bytes[1] == 'P' && bytes[2] == 'N' ? "image/png" : "application/octet-stream";
        } else {
            bytes = String.valueOf(out).getBytes(StandardCharsets.UTF_8);
            ctype = out instanceof String ? "text/html; charset=utf-8" : "application/json; charset=utf-8";
        }
        ex.getResponseHeaders().add("Content-Type", ctype);
        ex.getResponseHeaders().add("Set-Cookie", "SESSION=" + s.id + "; Path=/; HttpOnly");
        ex.sendResponseHeaders(out == null ? 404 : 200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Session session(HttpExchange ex) {
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String c : h.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv[0].equals("SESSION") && kv.length == 2 && sessions.containsKey(kv[1])) return sessions.get(kv[1]);
            }
        }
        Session s = new Session();
        s.id = UUID.randomUUID().toString();
        s.ip = ex.getRemoteAddress().getAddress().getHostAddress();
        sessions.put(s.id, s);
        return s;
    }

    private Object route(String path, Map<String, String> p, Session s, byte[] body, Map<String, byte[]> files) {
        User u = s.user;
        switch (path) {
            // -- account --
            case "/isNeedImageCodeSecurity":
                return env(200, "ok", obj("imageCode", !"5".equals(p.get("opType")) || s.failures > 0));
            case "/sendImageCode":
                s.imageCode = String.valueOf(1000 + random.nextInt(9000));
                return png(s.imageCode);
            case "/loginPassword": {
                if (s.failures > 0 && !imageCodeOk(s, p.get("imageCode"))) return env(400, "wrong image code", null);
                User found = findUser(p.get("username"));
                if (found == null || !found.password.equals(p.get("password"))) {
                    s.failures++;
                    return env(400, "wrong user name or password", null);
                }
                sessions.remove(s.id);
                s.id = UUID.randomUUID().toString();
                sessions.put(s.id, s);
                s.user = s.owner = found;
                s.failures = 0;
                s.terminalId = ids.incrementAndGet();
                s.clientType = parseInt(p.get("clientType"), 1);
                s.clientInfo = p.getOrDefault("clientInfo", "");
                long asked = parseLong(p.get("mqttId"), 0);
                s.mqttId = asked != 0 ? asked : mqttIds.incrementAndGet();
                s.lastTime = System.currentTimeMillis();
                return env(200, "ok", obj("sessionId", s.id, "mqttId", s.mqttId, "userInfo", userInfo(found)));
            }
            case "/logout":
                end(s);
                return env(200, "ok", null);
            case "/sendSmsCodeSecurity":
            case "/sendEmailCodeSecurity": {
                String account = p.getOrDefault(path.contains("Sms") ? "phone" : "email", "");
                if (!imageCodeOk(s, p.get("imageCode"))) return env(400, "wrong image code", null);
                // opType 1 = register: only for an account not yet held
                if ("1".equals(p.get("opType"))) {
                    return findUser(account) != null ? env(201, "account already registered", null) : sendCode(account);
                }
                if (findUser(account) == null) return env(201, "account not registered", null);
                return sendCode(account);
            }
            case "/registerPhone":
            case "/registerEmail": {
                boolean phone = path.endsWith("Phone");
                String account = p.getOrDefault(phone ? "phone" : "email", "");
                if (account.isEmpty() || findUser(account) != null) return env(201, "account already registered", null);
                if (!codeOk(account, p.get(phone ? "smsCode" : "emailCode"))) return env(400, "wrong verification code", null);
                if (!p.getOrDefault("password", "").equals(p.get("repassword"))) return env(400, "passwords differ", null);
                if (p.getOrDefault("password", "").length() < 6) return env(400, "password too short", null);
                addUser(account, p.get("password"), phone ? account : "", phone ? "" : account);
                return env(200, "ok", null);
            }
            case "/deleteAccount":
                if (!u.userKey.equals(p.get("userKey"))) return env(400, "wrong user", null);
                users.remove(u.username);
                for (Session t : sessions.values()) if (t.user == u) end(t);
                for (Place pl : places) if (pl.admin == u) pl.deleted = true;
                return env(200, "ok", null);
            case "/resetPasswordPhone":
            case "/resetPasswordEmail": {
                boolean phone = path.endsWith("Phone");
                String account = p.getOrDefault(phone ? "phone" : "email", "");
                User target = findUser(account);
                if (target == null) return env(201, "account not registered", null);
                if (!codeOk(account, p.get(phone ? "smsCode" : "emailCode"))) return env(400, "wrong verification code", null);
                if (!p.getOrDefault("password", "").equals(p.get("repassword"))) return env(400, "passwords differ", null);
                return setPassword(target, p.get("password"));
            }
            case "/resetPassword":
                if (!u.userKey.equals(p.getOrDefault("userKey", u.userKey))) return env(400, "wrong user", null);
                if (!u.password.equals(p.get("password"))) return env(400, "wrong password", null);
                return setPassword(u, p.get("newpassword"));
            case "/terminal/queryPage": {
                List<JSONObject> list = new ArrayList<>();
                // status=1: the sessions still logged in; else the log-in history, ended ones too
                List<Session> all = new ArrayList<>(sessions.values());
                if (!"1".equals(p.get("status"))) all.addAll(ended);
                for (Session t : all) {
                    if (t.owner == u && t.terminalId != 0) list.add(obj("id", t.terminalId, "clientType", t.clientType,
                            "clientInfo", t.clientInfo, "ipAddr", t.ip, "sessionId", t.id, "lastTime", t.lastTime,
                            "status", t.user == u ? 1 : 0));
                }
                list.sort(Comparator.comparingLong(o -> -o.optLong("lastTime")));
                return page(list, p);
            }
            case "/terminal/logout":
                for (Session t : sessions.values()) {
                    if (t.user == u && t.terminalId == parseLong(p.get("id"), -1)) {
                        end(t);
                        push.accept("A/" + t.mqttId + "/center/logout", obj("seq", random.nextInt(1 << 30)));
                        return env(200, "ok", null);
                    }
                }
                return env(400, "no such terminal", null);
            case "/agreement":
            case "/privacy":
                return "<html><body><h1>" + (path.equals("/agreement") ? "User agreement" : "Privacy policy") + "</h1><p>"
                        + p.getOrDefault("manufacturer", "") + " (" + p.getOrDefault("language", "") + ")</p></body></html>";
            // -- places --
            case "/env/queryEnvList": {
                JSONArray list = new JSONArray();
                for (Place pl : places) if (pl.admin == u && !pl.deleted) list.put(placeJson(pl));
                return env(200, "ok", list);
            }
            case "/env/queryEnv": {
                Place pl = place(u, p.get("envKey"));
                return pl == null ? env(201, "place no longer yours", null) : env(200, "ok", placeJson(pl));
            }
            case "/env/createEnv":
                if (p.getOrDefault("envName", "").trim().isEmpty()) return env(400, "name is empty", null);
                return env(200, "ok", placeJson(addPlace(u, p.get("envName").trim())));
            case "/env/editEnv": {
                Place pl = place(u, p.get("envKey"));
                if (pl == null) return env(400, "no such place", null);
                if (p.getOrDefault("envName", "").trim().isEmpty()) return env(400, "name is empty", null);
                pl.envName = p.get("envName").trim();
                pl.updateTime = System.currentTimeMillis();
                return env(200, "ok", null);
            }
            case "/env/deleteEnv": {
                Place pl = place(u, p.get("envKey"));
                if (pl == null) return env(400, "no such place", null);
                pl.deleted = true;
                pushPlaceEvent(pl, s, "delete");
                return env(200, "ok", null);
            }
            case "/env/sendApplyCodeSecurity": {
                if (!imageCodeOk(s, p.get("imageCode"))) return env(400, "wrong image code", null);
                Place pl = place(u, p.get("envKey"));
                if (pl == null) return env(400, "no such place", null);
                User target = findUser(p.get("account"));
                if (target == null) return env(201, "account not registered", null);
                if (target == u) return env(201, "the place is already yours", null);
                return sendCode(p.get("account"));
            }
            case "/env/commitApply": {
                Place pl = place(u, p.get("envKey"));
                User target = findUser(p.get("account"));
                if (pl == null || target == null) return env(400, "no such place or account", null);
                if (!codeOk(p.get("account"), p.get("applyCode"))) return env(400, "wrong verification code", null);
                pl.admin = target;
                pl.updateTime = System.currentTimeMillis();
                pushPlaceEvent(pl, s, "transfer");
                return env(200, "ok", null);
            }
            case "/env/queryEnvCodeAuthInfo": {
                Place pl = place(u, p.get("envKey"));
                if (pl == null) return env(400, "no such place", null);
                return env(200, pl.codeAuth == null ? "The place has no share code yet" : "ok", pl.codeAuth);
            }
            case "/env/resetEnvCodeAuthInfo": {
                Place pl = place(u, p.get("envKey"));
                if (pl == null) return env(400, "no such place", null);
                if (p.getOrDefault("code", "").isEmpty()) return env(400, "code is empty", null);
                long now = System.currentTimeMillis();
                pl.codeAuth = obj("envKey", pl.envKey, "code", p.get("code"), "expireTime", parseTime(p.get("expireTime")),
                        "createTime", pl.codeAuth == null ? now : pl.codeAuth.optLong("createTime"), "updateTime", now);
                return env(200, "ok", null);
            }
            // -- device files and backups --
            case "/device-file/getDeviceFilePage": {
                Place pl = place(u, p.get("envKey"));
                if (pl == null) return env(400, "no such place", null);
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject f : pl.files) if (f.optString("fileType").equals(p.getOrDefault("fileType", "1"))) list.add(f);
                return page(list, p);
            }
            case "/device-file/uploadDeviceFile": {
                Place pl = place(u, p.get("envKey"));
                if (pl == null) return env(400, "no such place", null);
                if (files.isEmpty()) return env(400, "no file", null);
                Map.Entry<String, byte[]> f = files.entrySet().iterator().next();
                pl.files.add(0, fileJson(pl, f.getKey(), f.getValue(), p.getOrDefault("fileType", "1")));
                return env(200, "ok", null);
            }
            case "/device-file/deleteDeviceFile":
            case "/device-file/shareDeviceFile": {
                for (Place pl : places) {
                    if (pl.admin != u || pl.deleted) continue;
                    for (JSONObject f : pl.files) {
                        if (f.optLong("id") != parseLong(p.get("id"), -1)) continue;
                        if (path.endsWith("deleteDeviceFile")) {
                            pl.files.remove(f);
                            return env(200, "ok", null);
                        }
                        Place to = place(u, p.get("envKey"));
                        if (to == null) return env(400, "no such place", null);
                        to.files.add(0, fileJson(to, f.optString("fileName"), fileData.get(f.optLong("id")), f.optString("fileType")));
                        return env(200, "ok", null);
                    }
                }
                return env(400, "no such file", null);
            }
            case "/device-file/getBackupFileList": {
                Place pl = place(u, p.get("envKey"));
                if (pl == null) return env(400, "no such place", null);
                List<JSONObject> list = new ArrayList<>(pl.backups);
                list.sort(Comparator.comparingLong(o -> ("false".equals(p.get("orderDesc")) ? 1 : -1) * o.optLong("time")));
                return env(200, "ok", new JSONArray(list));
            }
            case "/device-file/deleteDeviceBackupFile":
                for (Place pl : places) {
                    if (pl.admin == u && pl.backups.removeIf(b -> b.optLong("id") == parseLong(p.get("id"), -1)))
                        return env(200, "ok", null);
                }
                return env(400, "no such backup", null);
            // -- energy --
            case "/energy-saving-stat/getEnergySavingWebUrl":
                return env(200, "ok", getBaseUrl() + "/energy-saving-web");
            case "/energy-saving-web":
                return "<html><body><h1>Energy savings</h1></body></html>";
            case "/energy-saving-stat/statAllGroupByDevice":
            case "/energy-saving-stat/statAllBase":
            case "/energy-saving-stat/statAllChart":
            case "/electricity-usage-stat/statAllGroupByTypeBase":
            case "/electricity-usage-stat/statAllGroupByTypeChart":
                return energy(path, p, place(u, p.get("envKey")));
            // -- other hosts --
            case "/getAppUrl": {
                String version = latestAppVersion;
                if (!newer(version, p.getOrDefault("version", ""))) return env(201, "no newer version", null);
                return obj("code", 200, "msg", "ok", "data", obj("version", version, "changelog", "New version " + version,
                        "url", getBaseUrl() + "/app.apk", "size", apk.length));
            }
            case "/app.apk":
                return apk;
            case "/app/get-record-template":
                return obj("code", 200, "msg", "ok", "data", obj("url", getBaseUrl() + "/record-template.json?language="
                        + p.getOrDefault("language", "en-US")));
            case "/record-template.json":
                return Gateway.LOG_TEMPLATE; // event code ("0x%08X") -> text with {0}, {1} ... for the log's m[]
            case "/apinfo.cgi":
                return new JSONObject();
            case "/json/":
                // Only status, regionName, city and query come back. The public ip-api answer also
                // carries country, coordinates, time zone and provider fields, which read as
                // absent here.
                return obj("status", "success", "regionName", region, "city", city, "query", s.ip);
            case "/batch": {
                JSONArray in = array(new String(body, StandardCharsets.UTF_8)), res = new JSONArray();
                for (int i = 0; i < in.length(); i++) {
                    Object q = in.opt(i);
                    String ip = q instanceof JSONObject ? ((JSONObject) q).optString("query") : String.valueOf(q);
                    boolean ok = ip.matches("[0-9.]+|[0-9a-fA-F:]+");
                    // Every query that looks like an IPv4 or IPv6 address gets the same city.
                    // ip-api answers each address for itself and fails private, reserved or
                    // invalid ones with a message field, which this fail answer lacks.
                    res.put(ok ? obj("status", "success", "city", city, "query", ip) : obj("status", "fail", "query", ip));
                }
                return res;
            }
            default:
                if (path.startsWith("/sk_2d/") && path.endsWith(".html")) {
                    JSONObject held = weather.get(path.substring(7, path.length() - 5));
                    return held == null ? null : "var dataSK=" + held;
                }
                if (path.startsWith("/files/")) return fileData.get(parseLong(path.substring(7), -1));
                return null;
        }
    }

    // ---- rules ----

    /** Whether a dotted version (3.39.2) is newer than another. */
    private static boolean newer(String version, String than) {
        String[] a = version.split("\\."), b = than.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int c = Integer.compare(i < a.length ? parseInt(a[i], 0) : 0, i < b.length ? parseInt(b[i], 0) : 0);
            if (c != 0) return c > 0;
        }
        return false;
    }

    private void end(Session s) {
        sessions.remove(s.id);
        if (s.user != null) ended.add(s);
        s.user = null;
    }

    private User findUser(String account) {
        if (account == null || account.isEmpty()) return null;
        for (User u : users.values()) {
            if (account.equals(u.username) || account.equals(u.phone) || account.equals(u.email)) return u;
        }
        return null;
    }

    /** Image codes are good for one try. */
    private static boolean imageCodeOk(Session s, String code) {
        boolean ok = s.imageCode != null && s.imageCode.equalsIgnoreCase(code == null ? "" : code.trim());
        s.imageCode = null;
        return ok;
    }

    private Object sendCode(String account) {
        outbox.put(account, String.format("%06d", random.nextInt(1_000_000)));
        return env(200, "ok", null);
    }

    private boolean codeOk(String account, String code) {
        return code != null && account != null && outbox.remove(account, code);
    }

    private static Object setPassword(User u, String password) {
        if (password == null || password.length() < 6) return env(400, "password too short", null);
        u.password = password;
        return env(200, "ok", null);
    }

    /** A place of this user that is not deleted. */
    private Place place(User u, String envKey) {
        for (Place pl : places) if (pl.envKey.equals(envKey) && pl.admin == u && !pl.deleted) return pl;
        return null;
    }

    private void pushPlaceEvent(Place pl, Session s, String type) {
        push.accept("s/" + pl.mqttId + "/event/env", obj("seq", random.nextInt(1 << 30), "data", obj("sessionId", s.id, "type", type)));
    }

    private JSONObject fileJson(Place pl, String name, byte[] data, String fileType) {
        long id = ids.incrementAndGet();
        fileData.put(id, data);
        return obj("id", id, "envKey", pl.envKey, "envName", pl.envName, "fileType", parseInt(fileType, 1), "fileName", name,
                "fileSize", data.length, "createTime", System.currentTimeMillis(), "fileUrl", getBaseUrl() + "/files/" + id);
    }

    /** Energy figures from each meter's power p (W) and saved share fes over the period asked for. */
    private Object energy(String path, Map<String, String> p, Place pl) {
        if (pl == null) return env(400, "no such place", null);
        int unit = parseInt(p.get("timeUnit"), 3);
        int year = parseInt(p.get("year"), YearMonth.now().getYear()), month = parseInt(p.get("month"), 1);
        int buckets = unit == 1 ? 12 : unit == 2 ? YearMonth.of(year, month).lengthOfMonth() : 24;
        double hoursPerBucket = unit == 1 ? YearMonth.of(year, 1).lengthOfYear() * 24.0 / 12 : unit == 2 ? 24 : 1;
        List<JSONObject> meters = new ArrayList<>();
        String addrSet = p.getOrDefault("addrSet", "");
        for (JSONObject m : pl.meters) {
            if (addrSet.isEmpty() || List.of(addrSet.split(",")).contains(m.optString("addr"))) meters.add(m);
        }
        if (path.endsWith("statAllGroupByDevice")) {
            JSONArray out = new JSONArray();
            for (JSONObject m : pl.meters) {
                JSONObject st = stats(List.of(m), buckets * hoursPerBucket);
                put(st, "name", m.optString("name"));
                put(st, "addr", m.optInt("addr"));
                put(st, "isCc", m.optDouble("fes") > 0); // a saving controller
                out.put(st);
            }
            return env(200, "ok", out);
        }
        boolean chart = path.endsWith("Chart");
        if (path.contains("electricity-usage-stat")) {
            JSONObject data = new JSONObject();
            JSONArray base = new JSONArray(); // the Base request reads data as one list, a row per phase (type 1..3)
            String[] phases = {"dataA", "dataB", "dataC"};
            for (int ph = 0; ph < 3; ph++) {
                List<JSONObject> onPhase = new ArrayList<>();
                for (int i = ph; i < meters.size(); i += 3) onPhase.add(meters.get(i));
                JSONArray list = new JSONArray();
                for (int b = 0; b < (chart ? buckets : 1); b++) {
                    double watts = 0;
                    for (JSONObject m : onPhase) watts += m.optDouble("p");
                    double h = chart ? hoursPerBucket : buckets * hoursPerBucket;
                    list.put(obj("pcSum", watts * h / 1000, "pAvg", watts, "pMax", watts, "uAvg", 220.0, "uMax", 230.0,
                            "iAvg", watts / 220, "iMax", watts / 220, "hour", chart && unit == 3 ? b : 0, "minute", 0, "type", ph + 1));
                }
                put(data, phases[ph], list);
                base.put(list.opt(0));
            }
            return env(200, "ok", chart ? data : base);
        }
        if (!chart) return env(200, "ok", stats(meters, buckets * hoursPerBucket));
        JSONArray out = new JSONArray();
        for (int b = 0; b < buckets; b++) {
            JSONObject st = stats(meters, hoursPerBucket);
            put(st, "hour", unit == 3 ? b : 0);
            put(st, "minute", 0);
            out.put(st);
        }
        return env(200, "ok", out);
    }

    private static JSONObject stats(List<JSONObject> meters, double hours) {
        double p = 0, mp = 0, pMax = 0;
        for (JSONObject m : meters) {
            p += m.optDouble("p");
            mp += m.optDouble("p") / (1 - m.optDouble("fes"));
            pMax = Math.max(pMax, m.optDouble("p"));
        }
        double pSum = p * hours / 1000, mpSum = mp * hours / 1000;
        return obj("pSum", pSum, "pcSum", pSum, "pAvg", p, "pMax", pMax, "mpSum", mpSum, "mpcSum", mpSum, "mpAvg", mp,
                "spcSum", mpSum - pSum, "fesAvg", mp == 0 ? 0.0 : (mp - p) / mp, "hour", 0, "minute", 0);
    }

    // ---- shapes ----

    static JSONObject env(int code, String msg, Object data) {
        JSONObject o = obj("code", code, "msg", msg);
        if (data != null) put(o, "data", data);
        return o;
    }

    private static JSONObject page(List<JSONObject> all, Map<String, String> p) {
        int size = Math.max(1, parseInt(p.get("pageSize"), 15)), num = Math.max(1, parseInt(p.get("pageNum"), 1));
        JSONArray list = new JSONArray();
        for (int i = (num - 1) * size; i < all.size() && list.length() < size; i++) list.put(all.get(i));
        return env(200, "ok", obj("pageNum", num, "pageSize", size, "totalCount", all.size(),
                "totalPage", Math.max(1, (all.size() + size - 1) / size), "list", list));
    }

    private static JSONObject userInfo(User u) {
        return obj("id", u.id, "username", u.username, "userName", u.username, "nickName", u.username, "phone", u.phone, "email", u.email,
                "userKey", u.userKey, "role", "ROLE_USER", "enabled", true, "accountNonExpired", true,
                "accountNonLocked", true, "credentialsNonExpired", true, "isDelete", false,
                "authorities", new JSONArray().put(obj("authority", "ROLE_USER")), "createTime", 0L, "updateTime", 0L);
    }

    private static JSONObject placeJson(Place pl) {
        return obj("id", pl.id, "envKey", pl.envKey, "envName", pl.envName, "mqttId", pl.mqttId, "isAdmin", true,
                "isDelete", pl.deleted, "userKey", pl.admin.userKey, "token", "t" + pl.id, "createTime", pl.createTime,
                "updateTime", pl.updateTime);
    }

    /** The image code drawn as seven-segment digits (no fonts needed). */
    private static byte[] png(String code) {
        System.setProperty("java.awt.headless", "true");
        int[] seg = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};
        int[][] r = {{2, 0, 10, 2}, {12, 2, 2, 10}, {12, 14, 2, 10}, {2, 24, 10, 2}, {0, 14, 2, 10}, {0, 2, 2, 10}, {2, 12, 10, 2}};
        BufferedImage img = new BufferedImage(20 * code.length() + 8, 34, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < img.getWidth(); x++) for (int y = 0; y < img.getHeight(); y++) img.setRGB(x, y, 0xffffff);
        for (int i = 0; i < code.length(); i++) {
            int bits = seg[code.charAt(i) - '0'];
            for (int k = 0; k < 7; k++) {
                if ((bits >> k & 1) == 0) continue;
                for (int x = 0; x < r[k][2]; x++) for (int y = 0; y < r[k][3]; y++) img.setRGB(6 + 20 * i + r[k][0] + x, 4 + r[k][1] + y, 0x203080);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---- parsing ----

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** multipart/form-data: text fields into p, file parts (by file name) into files. */
    private static void multipart(byte[] body, String type, Map<String, String> p, Map<String, byte[]> files) {
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head);
            String content = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
            String name = headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=\"")) {
                files.put(headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"), content.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                p.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static JSONArray array(String s) {
        try {
            return new JSONArray(s);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** A time as milliseconds or as the text "yyyy-MM-dd HH:mm" (local time) that the app sends for the share code. */
    private static long parseTime(String s) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(s.trim()).getTime();
        } catch (ParseException | RuntimeException e) {
            return parseLong(s, 0);
        }
    }

    private static long parseLong(String s, long def) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }
}
