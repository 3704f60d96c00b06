// Stands in for a HassBox (a Home Assistant box) on the LAN (reference/jobs.md E19, §9.5): its management HTTP API and
// its Home Assistant console, each on a free port of 127.0.0.1, announced by DNS-SD as _hass-box._tcp with the TXT
// records sn, manage-http-port and hass-http-port (ShadowLanNsd finds it). It holds one box: the place it is bound to
// (env_key), whether remote SSH is on, its network interfaces and the Wi-Fi networks it sees; requests change it.
// Answers are {code, msg, data}, code 200 = done. A request that changes a bound box must carry the header
// "Authorization: Bearer <the env_key it is bound to>" (code 403 otherwise).
package stubs.server;

import static stubs.server.Gateway.obj;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class HassBox {
    public static final String TYPE = "_hass-box._tcp";

    public final String name, sn;
    private final HttpServer manage, console;
    private String boundTo; // the env_key of the place it is bound to, null while unbound
    private boolean ssh;
    private String wifi; // the network wlan0 is connected to, null while none

    public HassBox(String name, String sn) throws IOException {
        this.name = name;
        this.sn = sn;
        manage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        manage.createContext("/", this::handle);
        console = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Any path and method gets this one fixed page with status 200, whereas a real Home
        // Assistant console serves its own web frontend.
        console.createContext("/", ex -> reply(ex, "<html><body>Home Assistant</body></html>"));
        manage.start();
        console.start();
        ShadowLanNsd.advertise(TYPE, name, "127.0.0.1", manage.getAddress().getPort(), Map.of("sn", sn,
                "manage-http-port", "" + manage.getAddress().getPort(), "hass-http-port", "" + console.getAddress().getPort()));
    }

    /** The env_key of the place the box is bound to, or null. */
    public synchronized String boundTo() {
        return boundTo;
    }

    public synchronized boolean sshEnabled() {
        return ssh;
    }

    /** The Wi-Fi network the box is connected to, or null. */
    public synchronized String wifi() {
        return wifi;
    }

    public void stop() {
        ShadowLanNsd.withdraw(name);
        manage.stop(0);
        console.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = form(ex.getRequestURI().getRawQuery());
        p.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String path = ex.getRequestURI().getPath();
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        JSONObject out;
        synchronized (this) {
            out = route(path, p, boundTo != null && ("Bearer " + boundTo).equals(authorization));
        }
        reply(ex, out);
    }

    private JSONObject route(String path, Map<String, String> p, boolean authorised) {
        switch (path) {
            case "/get-device-status":
                return CloudServer.env(200, "ok", obj("bind_status", boundTo != null,
                        "has_perm", boundTo != null && boundTo.equals(p.get("env_key")), "homeassistant_running", true,
                        "remote_ssh_enable", ssh,
                        "wlan0", obj("state", wifi == null ? "disconnected" : "connected", "connection", wifi,
                                "type", "wifi", "device", "wlan0"),
                        "eth0", obj("state", "connected", "connection", "Wired connection 1", "type", "ethernet",
                                "device", "eth0")));
            case "/authorise":
                if (p.getOrDefault("env_key", "").isEmpty()) return CloudServer.env(400, "env_key is empty", null);
                if (boundTo != null && !boundTo.equals(p.get("env_key")))
                    return CloudServer.env(403, "The box is bound to another place", null);
                boundTo = p.get("env_key");
                return CloudServer.env(200, "Bound", null);
            default:
                break;
        }
        if (!authorised) return CloudServer.env(403, "No permission", null);
        switch (path) {
            case "/reset":
                switch (p.getOrDefault("op_type", "")) {
                    case "1": // Home Assistant's own settings start anew; it runs on
                        return CloudServer.env(200, "Home Assistant reset", null);
                    case "2":
                        boundTo = null;
                        return CloudServer.env(200, "Unbound", null);
                    case "3":
                        boundTo = null;
                        ssh = false;
                        wifi = null;
                        return CloudServer.env(200, "Box reset", null);
                    default:
                        return CloudServer.env(400, "Unknown op_type", null);
                }
            case "/remote-ssh-enable":
            case "/remote-ssh-disable":
                ssh = path.endsWith("enable");
                return CloudServer.env(200, ssh ? "Remote SSH enabled" : "Remote SSH disabled", null);
            case "/get-wifi-list": {
                JSONArray list = new JSONArray();
                for (String ssid : Gateway.NETWORKS.keySet()) list.put(obj("ssid", ssid));
                return CloudServer.env(200, "ok", list);
            }
            case "/connect-wifi":
                if (!Gateway.NETWORKS.has(p.getOrDefault("ssid", ""))) return CloudServer.env(404, "No such network", null);
                if (!Gateway.NETWORKS.optString(p.get("ssid")).equals(p.get("password")))
                    return CloudServer.env(400, "Wrong Wi-Fi password", null);
                wifi = p.get("ssid");
                return CloudServer.env(200, "Connected to " + wifi, null);
            default:
                return CloudServer.env(404, "Not found", null);
        }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        for (String kv : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            int eq = kv.indexOf('=');
            m.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void reply(HttpExchange ex, Object out) throws IOException {
        byte[] bytes = String.valueOf(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", out instanceof JSONObject ? "application/json" : "text/html");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
