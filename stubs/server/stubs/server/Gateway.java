// Stands in for a place's central gateway (the IG1 "manager" device): a plain MQTT client on the broker stand-in,
// logged in with the gateways' account (KeyProvider.getMqttUser2/Key2). It answers the app's requests
// P/<placeMqttId>/center/qN and P/<placeMqttId>/local/qN ({seq, usr, rspTo, data}, reference/jobs.md §9.3) with
// {seq, ret, data} on <rspTo>/p/<placeMqttId>/<channel>/qN, from an in-memory place (rooms, light and curtain
// subgroups, devices, scenes) that the requests read and change. A device change is also told on
// s/<placeMqttId>/event/3. Topics it does not know get ret 1. On the LAN (serveLan) it answers the app's UDP discovery
// with a broker of its own, where it answers the same requests.
package stubs.server;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

public class Gateway {
    public static final int RET_OK = 0, RET_UNKNOWN = 1, RET_BAD = 2, RET_NOT_FOUND = 3, RET_NAME_USED = 101, RET_ID_USED = 102;
    public static final int LIGHT = 1, SWITCH = 2, CURTAIN = 3, GATEWAY = 4, MUSIC = 5, SENSOR = 7, TC = 9, AC = 11,
            BREAKER = 20;

    private final long placeMqttId;
    private final MqttClient client;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AtomicInteger eventSeq = new AtomicInteger(1_000_000);

    // The place: what q33, q5, q82, q28 ... read and the other requests change.
    final Map<Integer, JSONObject> rooms = new LinkedHashMap<>();
    final Map<Integer, JSONObject> lightsSubgroups = new LinkedHashMap<>();
    final Map<Integer, JSONObject> curtainsSubgroups = new LinkedHashMap<>();
    final Map<String, JSONObject> devices = new LinkedHashMap<>();
    final Map<Integer, JSONObject> scenes = new LinkedHashMap<>();
    // A snapshot scene (codeFormat 1) comes with no instructs: its devices' states when it was saved (scene id -> sn ->
    // the fields that instruct() sets), which running it puts back.
    final Map<Integer, Map<String, JSONObject>> snapshots = new LinkedHashMap<>();
    static final String[] STATE = {"on", "level", "kelvin", "rgb", "travel", "relays", "volume", "a64", "a65", "a66",
            "a67", "a108"};
    final Map<Integer, JSONObject> tasks = new LinkedHashMap<>();
    final Map<Integer, JSONObject> automations = new LinkedHashMap<>();
    // Firmware (E15): the versions the firmware server offers, by module name (a device's modules are its "modules"
    // [{name, version}], or one named after its model that holds its version); the last check's finding per device
    // (sn -> modules [{name, version offered, state, progress}]); the update's globalState (0 idle, 2 updating,
    // 3 done, 4 stopped) and start. An update takes UPDATE_STEP_MS to download, then as long to install.
    final Map<String, String> firmware = new LinkedHashMap<>(Map.of("IG1-03", "1.1"));
    final Map<String, JSONArray> updates = new LinkedHashMap<>();
    int updateState = 0;
    long updateStart;
    static final long UPDATE_STEP_MS = 1000, BACKUP_MS = 1500, RESTORE_MS = 1000;
    // Serial gateways' ext configs (E13i): sn -> id -> {id, n, d (hex TLVs), s 1 synced}.
    final Map<String, Map<Integer, JSONObject>> extConfigs = new LinkedHashMap<>();
    // System backup (E17): {state 0 none | 2 running | 3 stopped | 4 done, starter 1 auto | 2 app, comment, progress,
    // countdown (s until a waiting backup starts; none waits)} and the running one's start; a finished backup (the place
    // as the gateway holds it) goes to the cloud.
    final JSONObject backup = obj("state", 0, "starter", 1, "comment", "", "progress", 0, "countdown", 0);
    long backupStart;
    /** Uploads a finished backup ({comment, type}, file) to the place's cloud account; StandIns connects it. */
    public volatile BiConsumer<JSONObject, byte[]> uploadBackup = (b, file) -> { };
    // Sub-device restore (E18): {state 0 none | 1 running | 2 done | 3 stopped, aim, progress, devices (old sns),
    // deviceSubs (new sns), devicesStates (1 waiting, 2 restoring, 3 done)}; each device takes RESTORE_MS in turn.
    final JSONObject restore = obj("state", 0);
    long restoreStart;
    // Devices in pairing mode near the gateway, each with its commType (0 Zigbee, 4 RF): they join when q61 opens
    // joining on a gateway of that kind; q62 pages the devices that joined since joining was last opened.
    final List<JSONObject> pairing = new ArrayList<>();
    final List<JSONObject> joined = new ArrayList<>();
    // Voice devices (E8): sn -> {enable, cmds[{id, text, rspId, rspText, type, sceneId?, enable}]}
    final Map<String, JSONObject> voice = new LinkedHashMap<>();
    // The device event log (q86), newest first: {t (s), p, i (event code), n, s, d, m[]}; the texts of the codes are
    // LOG_TEMPLATE, which the firmware host serves as the record template.
    final List<JSONObject> log = new ArrayList<>();
    public static final JSONObject LOG_TEMPLATE = obj("0x00000001", "{0} joined the network", "0x00000002",
            "{0} came on-line", "0x00000003", "{0} was changed by the app");
    // E1, E19: the Wi-Fi networks near the place (ssid -> password), which the gateway and the HassBox see.
    static final JSONObject NETWORKS = obj("Home-WiFi", "secret123", "Neighbour-5G", "n3ighbour-pass");
    // E1: a new IG1-02 gateway near the phone in AP mode, which q3 adds to the place as its manager while it has none.
    final JSONObject boxed = obj("sn", "IG1-0002", "name", "Gateway", "devType", GATEWAY, "model", "IG1-02",
            "gw", "IG1-0002");
    private String placeKey;
    private DatagramSocket discovery;
    private volatile MqttBroker lanBroker;
    private MqttClient lan;

    public Gateway(String brokerUrl, long placeMqttId, String user, String password) throws MqttException {
        this.placeMqttId = placeMqttId;
        seed();
        client = new MqttClient(brokerUrl, "gw-" + placeMqttId, new MemoryPersistence());
        MqttConnectOptions o = new MqttConnectOptions();
        o.setUserName(user);
        o.setPassword(password.toCharArray());
        o.setCleanSession(true);
        client.connect(o);
        client.subscribe(new String[]{"P/" + placeMqttId + "/center/+", "P/" + placeMqttId + "/local/+"}, new int[]{0, 0},
                null);
        client.setCallback(requestsVia(client));
    }

    /** Takes each request that arrives through the link to the worker, which answers through the same link. */
    private MqttCallback requestsVia(MqttClient link) {
        return new MqttCallback() {
            public void connectionLost(Throwable cause) {
            }

            public void messageArrived(String topic, MqttMessage m) {
                String payload = new String(m.getPayload(), StandardCharsets.UTF_8);
                worker.execute(() -> onRequest(link, topic, payload));
            }

            public void deliveryComplete(IMqttDeliveryToken t) {
            }
        };
    }

    /** A copy of the scene the gateway holds under that name (null when it has none). */
    public synchronized JSONObject sceneNamed(String name) {
        for (JSONObject s : scenes.values()) {
            if (s.optString("name").equals(name)) {
                try {
                    return new JSONObject(s.toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }

    /** A copy of the scene the gateway holds, or null. */
    public synchronized JSONObject scene(int id) {
        return copy(scenes.get(id));
    }

    /** Forgets a scene, as if it had been deleted elsewhere. */
    public synchronized void removeScene(int id) {
        scenes.remove(id);
    }

    /** A copy of the automation the gateway holds, or null. */
    public synchronized JSONObject automation(int id) {
        return copy(automations.get(id));
    }

    /** A copy of the device the gateway holds, or null. */
    public synchronized JSONObject deviceBySn(String sn) {
        return copy(devices.get(sn));
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return o == null ? null : new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** How many of the app's requests changed the device (the events "changed by the app" logged for it). */
    public synchronized int changesOf(String sn) {
        int n = 0;
        for (JSONObject e : log) if (e.optInt("i") == 3 && sn.equals(e.optJSONObject("d").optString("sn"))) n++;
        return n;
    }

    /** Puts a device (with its commType, 0 Zigbee or 4 RF) in pairing mode near the gateway. */
    public synchronized void startPairing(JSONObject device) {
        pairing.add(device);
    }

    /** Installs a device in the place, as if it had been added before. */
    public synchronized void addDevice(JSONObject device) {
        device(device);
    }

    /** Takes a device out of the place, as if it had been removed before. */
    public synchronized void removeDevice(String sn) {
        devices.remove(sn);
    }

    /**
     * Serves the LAN as the gateway does: it answers the app's UDP discovery {act 1} on 127.0.0.1 with its own broker
     * {act 2, host, port, protocol, username, place}, which carries the same requests as the cloud's; place is the key
     * of the place it serves, empty while the place has no manager (then a new gateway in AP mode answers). The broker
     * starts when the app first looks for it. Returns the discovery port.
     */
    public int serveLan(String placeKey) throws IOException {
        this.placeKey = placeKey;
        discovery = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread answering = new Thread(this::answerDiscovery, "gateway-discovery");
        answering.setDaemon(true);
        answering.start();
        return discovery.getLocalPort();
    }

    private void answerDiscovery() {
        byte[] buf = new byte[1024];
        while (!discovery.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                discovery.receive(in);
                if (new JSONObject(new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8)).optInt("act") != 1) continue;
                if (lanBroker == null) startLanBroker();
                String place;
                synchronized (this) {
                    place = manager() == null ? "" : placeKey;
                }
                byte[] out = obj("act", 2, "host", "127.0.0.1", "port", lanBroker.getPort(), "protocol", "tcp",
                        "username", MqttBroker.LOCAL_USER, "place", place).toString().getBytes(StandardCharsets.UTF_8);
                discovery.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            } catch (IOException | JSONException | MqttException e) {
                // the socket closed, or not a discovery request
            }
        }
    }

    private void startLanBroker() throws IOException, MqttException {
        MqttBroker broker = new MqttBroker().start(0);
        lan = new MqttClient(broker.getUrl(), "gw-" + placeMqttId, new MemoryPersistence());
        MqttConnectOptions o = new MqttConnectOptions();
        o.setUserName(MqttBroker.GATEWAY_USER);
        o.setPassword(MqttBroker.GATEWAY_KEY.toCharArray());
        lan.setCallback(requestsVia(lan));
        lan.connect(o);
        lan.subscribe(new String[]{"P/" + placeMqttId + "/center/+", "P/" + placeMqttId + "/local/+"}, new int[]{0, 0});
        lanBroker = broker;
    }

    public void stop() {
        worker.shutdownNow();
        if (discovery != null) discovery.close();
        try {
            if (lan != null) lan.disconnect();
            if (lan != null) lan.close();
        } catch (MqttException ignored) {
        }
        if (lanBroker != null) lanBroker.stop();
        try {
            client.disconnect();
            client.close();
        } catch (MqttException ignored) {
        }
    }

    private void seed() {
        put(rooms, obj("id", 1, "icon", 1, "name", "Living room"));
        put(rooms, obj("id", 2, "icon", 2, "name", "Bedroom"));
        put(lightsSubgroups, obj("id", 1, "icon", 1, "name", "Ceiling"));
        put(curtainsSubgroups, obj("id", 1, "icon", 1, "name", "Window"));
        device(obj("sn", "IG1-0001", "name", "Gateway", "devType", GATEWAY, "model", "IG1-03", "room", 1, "placeManager", 1));
        device(obj("sn", "LT-0001", "name", "Ceiling light", "devType", LIGHT, "room", 1, "subgroup", 1,
                "on", 1, "level", 0.8, "kelvin", 4000));
        device(obj("sn", "LT-0002", "name", "Bedside light", "devType", LIGHT, "room", 2, "subgroup", 1,
                "on", 0, "level", 0.5, "kelvin", 2700));
        device(obj("sn", "CT-0001", "name", "Curtain", "devType", CURTAIN, "room", 1, "subgroup", 1,
                "travel", 0.0, "openWay", 2));
        // an IK3 panel of two keys (light subgroup 1 of the bedroom) and two relays, each bound to a key
        device(obj("sn", "SW-0001", "name", "Switch", "devType", SWITCH, "model", "IK3-2B2R", "room", 2,
                "relays", new JSONArray().put(0).put(0), "relaysButtons", new JSONArray().put(0).put(1),
                "relaysNames", new JSONArray().put("Lamp").put("Fan"), "pwrUpRelaysMode", 0, "autosleep", 0, "a77", 0.5,
                "buttons", obj("types", new JSONArray().put(7).put(7), "subtypes", new JSONArray().put(0).put(0),
                        "specs", new JSONArray().put(1).put(1), "rooms", new JSONArray().put(2).put(2))));
        device(obj("sn", "MU-0001", "name", "Music", "devType", MUSIC, "room", 1, "volume", 0.5, "playMode", 0,
                "playState", 0, "playingId", 0, "avAllNamesCrc", 7,
                "playList", new JSONArray().put("Morning").put("Jazz").put("Rain")));
        long now = System.currentTimeMillis() / 1000;
        int k = 0;
        for (JSONObject dev : devices.values()) {
            for (int code = 1; code <= 3; code++) logEvent(now - 3600L * (20 - k++), code, dev);
        }
        // an AC (a64 power, a65 set-point), a thermostat (a109 control type 1: a64 power), a breaker (a41 on, a164 kW),
        // a presence sensor (occupy, a14 lux)
        device(obj("sn", "AC-0001", "name", "Air conditioner", "devType", AC, "room", 1, "a64", 0, "a65", 26));
        device(obj("sn", "TC-0001", "name", "Thermostat", "devType", TC, "room", 2, "a109", 1, "a64", 0));
        device(obj("sn", "BK-0001", "name", "Breaker", "devType", BREAKER, "room", 1, "a41", 1, "a164", 1.5,
                "a89", 20001));
        device(obj("sn", "SE-0001", "name", "Presence sensor", "devType", SENSOR, "room", 1, "occupy", 1, "a14", 320));
        JSONArray allOff = new JSONArray(); // as the app writes a scene: each light (executer op 1) gets on 0 (instruct op 4)
        for (String sn : new String[]{"LT-0001", "LT-0002"})
            allOff.put(obj("op", 1, "devType", LIGHT, "sn", sn, "instructs", new JSONArray().put(obj("op", 4, "on", 0))));
        put(scenes, obj("id", 1, "name", "All off", "icon", 1, "execMode", 0, "enable", 1, "custom", 1, "room", 0,
                "codeFormat", 0, "triggers", new JSONArray(), "executers", allOff));
        put(automations, obj("id", 1, "name", "Wake up", "e", "&", "s", 1, "c", new JSONArray(),
                "t", new JSONArray().put(obj("t", 1, "s", obj("m", 30, "h", 7, "d", 0, "n", 0)))));
        voice.put("MU-0001", obj("enable", 1, "cmds", new JSONArray()
                .put(obj("id", 1, "text", "All off", "rspId", 1, "rspText", "Turning everything off", "type", 1, "sceneId", 1, "enable", 1))
                .put(obj("id", 2, "text", "Good morning", "rspId", 2, "rspText", "Good morning to you", "type", 0, "enable", 1))));
    }

    private void device(JSONObject d) {
        for (String k : new String[]{"series", "model", "iModel", "version", "gw"}) {
            if (!d.has(k)) put(d, k, k.equals("gw") ? "IG1-0001" : "1.0");
        }
        put(d, "state", 1);
        if (!d.has("subgroup")) put(d, "subgroup", 0);
        devices.put(d.optString("sn"), d);
    }

    // ---- requests ----

    /** Answers a request on the broker it came through: the cloud's, or the gateway's own on the LAN. */
    void onRequest(MqttClient via, String topic, String payload) {
        JSONObject req;
        try {
            req = new JSONObject(payload);
        } catch (JSONException e) {
            return;
        }
        String rspTo = req.optString("rspTo", "");
        if (!req.has("seq") || rspTo.isEmpty()) return;
        String path = topic.substring(("P/" + placeMqttId).length()); // /center/q33
        Object data = req.opt("data");
        JSONObject d = data instanceof JSONObject ? (JSONObject) data : new JSONObject();
        Object[] answer;
        synchronized (this) {
            answer = answer(path, d, data);
        }
        JSONObject rsp = obj("seq", req.optInt("seq"), "ret", answer[0]);
        if (answer[1] != null) put(rsp, "data", answer[1]);
        publish(via, rspTo + "/p/" + placeMqttId + path, rsp);
        if (answer.length > 2 && answer[2] != null) {
            JSONArray sns = ((JSONObject) answer[2]).optJSONArray("sns");
            for (int i = 0; sns != null && i < sns.length(); i++) {
                synchronized (this) {
                    if (devices.containsKey(sns.optString(i))) logEvent(System.currentTimeMillis() / 1000, 3, devices.get(sns.optString(i)));
                }
            }
            publish("s/" + placeMqttId + "/event/3", obj("seq", eventSeq.incrementAndGet(), "data", answer[2]));
        }
    }

    /** Returns {ret, data} or {ret, data, changed sns} */
    Object[] answer(String path, JSONObject d, Object rawData) {
        switch (path) {
            case "/center/q0":
            case "/local/q4":
                return ok(null);
            case "/center/q33":
                return ok(obj("rooms", values(rooms), "lightsSubgroups", values(lightsSubgroups),
                        "curtainsSubgroups", values(curtainsSubgroups)));
            case "/center/q34":
                return addItem(rooms, d);
            case "/center/q35":
                return rooms.remove(d.optInt("id")) != null ? ok(null) : ret(RET_NOT_FOUND);
            case "/center/q36":
                return modifyItem(rooms, d);
            case "/center/q37":
                return addItem(lightsSubgroups, d);
            case "/center/q38":
                return lightsSubgroups.remove(d.optInt("id")) != null ? ok(null) : ret(RET_NOT_FOUND);
            case "/center/q39":
                return modifyItem(lightsSubgroups, d);
            case "/center/q40":
                return addItem(curtainsSubgroups, d);
            case "/center/q41":
                return curtainsSubgroups.remove(d.optInt("id")) != null ? ok(null) : ret(RET_NOT_FOUND);
            case "/center/q42":
                return modifyItem(curtainsSubgroups, d);
            case "/center/q5":
                return devicePage(d);
            case "/center/q7": {
                JSONObject dev = devices.get(d.optString("sn"));
                return dev == null ? ret(RET_NOT_FOUND) : ok(dev);
            }
            case "/center/q6": {
                JSONObject dev = devices.get(d.optString("sn"));
                JSONObject config = d.optJSONObject("config");
                if (dev == null || config == null) return ret(dev == null ? RET_NOT_FOUND : RET_BAD);
                for (String k : config.keySet()) put(dev, k, config.opt(k));
                return changed(List.of(dev));
            }
            case "/center/q14": {
                JSONObject dev = devices.get(d.optString("sn"));
                if (dev == null) return ret(RET_NOT_FOUND);
                if (d.optString("name").isEmpty()) return ret(RET_BAD);
                put(dev, "name", d.optString("name"));
                return changed(List.of(dev));
            }
            case "/center/q22": // find: a device of the place blinks, or a new one near the gateway that q85 reports
                for (JSONObject dev : pairing) if (dev.optString("sn").equals(d.optString("sn"))) return ok(null);
                return targets(d, -1).isEmpty() ? ret(RET_NOT_FOUND) : ok(null);
            case "/center/q19":
            case "/center/q57":
            case "/center/q87":
                return targets(d, -1).isEmpty() ? ret(RET_NOT_FOUND) : ok(null);
            case "/center/q20":
                return lightControl(d);
            case "/center/q21":
                return curtainControl(d);
            case "/center/q23": {
                List<JSONObject> found = targets(d, -1);
                if (found.isEmpty()) return ret(RET_NOT_FOUND);
                if (d.optInt("rejoin") != 1) for (JSONObject dev : found) devices.remove(dev.optString("sn"));
                return ok(null);
            }
            case "/center/q68": {
                List<JSONObject> found = targets(d, -1);
                int relay = d.optInt("relay", -1);
                for (JSONObject dev : found) {
                    JSONArray relays = dev.optJSONArray("relays");
                    if (relays == null || relay < 0 || relay >= relays.length()) return ret(RET_BAD);
                    put(relays, relay, d.optInt("state"));
                }
                return found.isEmpty() ? ret(RET_NOT_FOUND) : changed(found);
            }
            case "/center/q74": {
                List<JSONObject> found = targets(d, -1);
                if (found.isEmpty()) return ret(RET_NOT_FOUND);
                if (!d.has("i")) return ret(RET_BAD);
                for (JSONObject dev : found) {
                    JSONObject p = d.optJSONObject("p"); // {i, p{aN: value}} sets those attributes; {i, v} one by its id
                    int i = d.optInt("i"); // the VAC controls 19..22 (power, set-point, mode, fan) are read as a64..a67
                    if (p == null) put(dev, "a" + (i >= 19 && i <= 22 ? i + 45 : i), d.opt("v"));
                    else for (String k : p.keySet()) put(dev, k, p.opt(k));
                }
                return changed(found);
            }
            case "/center/q56":
                return musicControl(d);
            case "/center/q55": { // the player's play list
                JSONObject m = devices.get(d.optString("sn"));
                if (m == null || m.optInt("devType") != MUSIC) return ret(RET_NOT_FOUND);
                JSONArray names = m.optJSONArray("playList");
                return ok(obj("names", names, "avNum", names.length(), "avAllNamesCrc", m.optLong("avAllNamesCrc")));
            }
            case "/center/q82":
                return ok(groups());
            case "/center/q28":
                return ok(values(scenes));
            case "/center/q29": {
                JSONObject scene = scenes.get(d.optInt("id"));
                return scene == null ? ret(RET_NOT_FOUND) : ok(scene);
            }
            case "/center/q30":
                return runScene(d.optInt("id"));
            case "/center/q24":
                return saveScene(d);
            case "/center/q25":
                return task(d, scenes.remove(d.optInt("id")) != null, d.optInt("id"));
            case "/center/q26": {
                JSONObject scene = scenes.get(d.optInt("id"));
                if (scene != null) put(scene, "enable", d.optInt("enable"));
                return task(d, scene != null, d.optInt("id"));
            }
            case "/center/q27": {
                JSONObject scene = scenes.get(d.optInt("id"));
                if (scene == null) return ret(RET_NOT_FOUND);
                if (d.optString("name").isEmpty()) return ret(RET_BAD);
                put(scene, "name", d.optString("name"));
                return ok(null);
            }
            case "/center/q32": {
                JSONObject t = tasks.get(d.optInt("taskId"));
                return t == null ? ret(RET_NOT_FOUND) : ok(t);
            }
            case "/center/q86": {
                long from = d.optLong("time_start", 0), to = d.optLong("time_end", Long.MAX_VALUE);
                List<JSONObject> hits = new ArrayList<>();
                for (JSONObject e : log) if (e.optLong("t") >= from && e.optLong("t") <= to) hits.add(e);
                return ok(page(hits, d));
            }
            case "/center/q52": {
                JSONObject manager = manager();
                return manager == null ? ret(RET_NOT_FOUND) : ok(obj("state", 1, "sn", manager.optString("sn"), "devices", devices.size()));
            }
            case "/center/q3":
                return addGateway(d);
            case "/center/q61":
                return permitJoin(d);
            case "/center/q62":
                return ok(page(joined, d));
            case "/center/q88": {
                JSONObject dev = devices.get(d.optString("sn"));
                if (dev == null || dev.optInt("state") == 0) return ret(RET_NOT_FOUND);
                int hops = dev.optInt("devType") == GATEWAY ? 0 : 1; // every device hangs off its gateway directly
                return ok(obj("hops", hops, "delay", 0.02 * (hops + 1) + d.optInt("size") / 10000.0));
            }
            case "/center/q43": {
                JSONArray list = new JSONArray();
                for (Map.Entry<String, JSONObject> v : voice.entrySet()) {
                    JSONObject dev = devices.get(v.getKey());
                    if (dev != null) list.put(obj("sn", v.getKey(), "name", dev.optString("name"), "enable", v.getValue().optInt("enable")));
                }
                return ok(list);
            }
            case "/center/q50": {
                JSONObject v = voice.get(d.optString("sn"));
                if (v == null || !devices.containsKey(d.optString("sn"))) return ret(RET_NOT_FOUND);
                put(v, "enable", d.optInt("enable"));
                return ok(null);
            }
            case "/center/q44":
            case "/center/q45":
                return voiceCommands(path, d);
            case "/center/q71":
                return ok(sceneList());
            case "/center/q63":
                return ok(values(automations));
            case "/center/q69": {
                if (d.optString("name").isEmpty()) return ret(RET_BAD);
                int id = d.optInt("id", 0);
                if (!automations.containsKey(id)) id = automations.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
                JSONObject a = copy(d);
                put(a, "id", id);
                automations.put(id, a);
                return ok(obj("id", id));
            }
            case "/center/q70":
                return automations.remove(d.optInt("id")) != null ? ok(null) : ret(RET_NOT_FOUND);
            case "/center/q72": {
                JSONObject a = automations.get(d.optInt("id"));
                return a == null ? ret(RET_NOT_FOUND) : ok(a);
            }
            case "/center/q75":
                advanceBackup();
                return ok(backup);
            case "/center/q76":
                advanceBackup();
                if (backup.optInt("state") == 2) return ret(101); // a backup is running
                if (d.optString("comment").length() > 100) return ret(RET_BAD);
                put(backup, "state", 2);
                put(backup, "starter", d.optInt("starter", 1));
                put(backup, "comment", d.optString("comment"));
                put(backup, "progress", 0);
                backupStart = System.currentTimeMillis();
                return ok(null);
            case "/center/q77":
                advanceBackup();
                if (backup.optInt("state") != 2) return ret(RET_BAD);
                put(backup, "state", 3);
                return ok(null);
            case "/center/q15": {
                advanceUpdate();
                List<JSONObject> list = new ArrayList<>();
                for (Map.Entry<String, JSONArray> u : updates.entrySet()) {
                    JSONObject dev = devices.get(u.getKey());
                    if (dev == null || !in(d.optJSONArray("devTypes"), dev.opt("devType")) || !in(d.optJSONArray("rooms"), dev.opt("room"))) continue;
                    JSONObject room = rooms.get(dev.optInt("room"));
                    list.add(obj("sn", dev.optString("sn"), "name", dev.optString("name"), "room",
                            room == null ? "" : room.optString("name"), "modules", u.getValue()));
                }
                JSONObject page = page(list, d);
                put(page, "globalState", updateState);
                return ok(page);
            }
            case "/center/q16": { // check: which modules the firmware server has another version for
                advanceUpdate();
                if (updateState == 2) return ret(RET_BAD);
                updates.clear();
                for (JSONObject dev : devices.values()) {
                    JSONArray need = new JSONArray();
                    JSONArray modules = modules(dev);
                    for (int i = 0; i < modules.length(); i++) {
                        String name = modules.optJSONObject(i).optString("name"), offered = firmware.get(name);
                        if (offered != null && !offered.equals(modules.optJSONObject(i).optString("version")))
                            need.put(obj("name", name, "version", offered, "state", 1, "progress", 0));
                    }
                    if (need.length() > 0) updates.put(dev.optString("sn"), need);
                }
                updateState = 0;
                return ok(null);
            }
            case "/center/q17": { // start updating the devices named (all found by the check without sns)
                advanceUpdate();
                if (updateState == 2) return ret(RET_BAD);
                JSONArray sns = d.optJSONArray("sns");
                if (sns == null) sns = new JSONArray(updates.keySet());
                for (int i = 0; i < sns.length(); i++) if (!updates.containsKey(sns.optString(i))) return ret(RET_NOT_FOUND);
                int started = 0;
                for (int i = 0; i < sns.length(); i++) {
                    JSONArray modules = updates.get(sns.optString(i));
                    for (int k = 0; k < modules.length(); k++) {
                        JSONObject m = modules.optJSONObject(k);
                        if (m.optInt("state") == 6) continue;
                        put(m, "state", 4);
                        put(m, "progress", 0);
                        started++;
                    }
                }
                if (started == 0) return ret(RET_BAD);
                updateState = 2;
                updateStart = System.currentTimeMillis();
                return ok(null);
            }
            case "/center/q18": { // stop: what has not been installed fails
                advanceUpdate();
                if (updateState != 2) return ret(RET_BAD);
                for (JSONArray modules : updates.values()) {
                    for (int k = 0; k < modules.length(); k++) {
                        int state = modules.optJSONObject(k).optInt("state");
                        if (state == 2 || state == 4 || state == 5) put(modules.optJSONObject(k), "state", 7);
                    }
                }
                updateState = 4;
                return ok(null);
            }
            case "/center/q67": {
                Map<Integer, JSONObject> configs = extConfigs(d.optString("sn"));
                return configs == null ? ret(RET_NOT_FOUND) : ok(page(new ArrayList<>(configs.values()), d));
            }
            case "/center/q65": {
                Map<Integer, JSONObject> configs = extConfigs(d.optString("sn"));
                return configs == null || configs.remove(d.optInt("id")) == null ? ret(RET_NOT_FOUND) : ok(null);
            }
            case "/center/q64": // add or modify one {sn, id, n, d}
            case "/center/q66": { // import {sn, list}: each one is added, or replaces the one of its id
                Map<Integer, JSONObject> configs = extConfigs(d.optString("sn"));
                JSONArray list = path.equals("/center/q64") ? new JSONArray().put(d) : d.optJSONArray("list");
                if (configs == null) return ret(RET_NOT_FOUND);
                if (list == null || list.length() == 0) return ret(RET_BAD);
                for (int i = 0; i < list.length(); i++) if (!validExtConfig(list.optJSONObject(i))) return ret(RET_BAD);
                for (int i = 0; i < list.length(); i++) {
                    JSONObject c = list.optJSONObject(i);
                    configs.put(c.optInt("id"), obj("id", c.optInt("id"), "n", c.optString("n"), "d", c.optString("d"), "s", 1));
                }
                return ok(null);
            }
            case "/center/q83": // the bus address the sub-gateway gives the sub-device it adds next
                return busAddress(d.optString("sn"), d.optInt("addr"), "addr");
            case "/center/q84": { // {sn, w (s to wait), i (2 set the next breaker's address a151, 1 reset a150), p}
                JSONObject dev = devices.get(d.optString("sn")), p = d.optJSONObject("p");
                if (dev == null || p == null) return ret(dev == null ? RET_NOT_FOUND : RET_BAD);
                if (d.optInt("i") == 2) return busAddress(d.optString("sn"), p.optInt("a151"), "a151");
                for (String k : p.keySet()) put(dev, k, p.opt(k));
                return ok(null);
            }
            case "/center/q73":
                return addSubDevice(d);
            case "/center/q78":
                advanceRestore();
                return ok(restore);
            case "/center/q79":
                return startRestore(d);
            case "/center/q80":
                advanceRestore();
                if (restore.optInt("state") != 1) return ret(RET_BAD);
                put(restore, "state", 3);
                return ok(null);
            case "/center/q81": { // what the gateway holds of a device, for its stand-in to take over
                JSONObject dev = devices.get(d.optString("sn"));
                return dev == null ? ret(RET_NOT_FOUND) : ok(dev);
            }
            case "/center/q85": { // new devices near the gateway that could stand in for old ones
                JSONArray found = new JSONArray();
                for (JSONObject dev : pairing)
                    found.put(obj("devType", dev.optInt("devType"), "sn", dev.optString("sn"), "model", dev.optString("model")));
                return ok(found);
            }
            case "/local/q5":
                return ok(new JSONArray(NETWORKS.keySet()));
            case "/local/q3":
                return d.optString("ssid").isEmpty() ? ret(RET_BAD) : ok(null);
            default:
                return ret(RET_UNKNOWN);
        }
    }

    /**
     * q3 (E1): the new gateway joins the place as its manager, in the room given and on the Wi-Fi given (ssid, pwd: 103
     * it sees no such network, 104 wrong password) or, without one, on its own AP; q32 then reports the task done.
     * 101: the place has a manager already.
     */
    private Object[] addGateway(JSONObject d) {
        if (manager() != null) return ret(101);
        JSONObject wifi = d.optJSONObject("wifi");
        if (wifi != null && !NETWORKS.has(wifi.optString("ssid"))) return ret(103);
        if (wifi != null && !NETWORKS.optString(wifi.optString("ssid")).equals(wifi.optString("pwd"))) return ret(104);
        JSONObject gw = copy(boxed);
        put(gw, "room", d.optInt("room"));
        put(gw, "placeManager", 1);
        put(gw, "network", wifi == null ? 2 : 1);
        if (wifi != null) put(gw, "wifi", obj("ssid", wifi.optString("ssid")));
        device(gw);
        return task(d, true, 0);
    }

    /** The place's manager (its central gateway), or null while it has none. */
    private JSONObject manager() {
        for (JSONObject dev : devices.values()) if (dev.optInt("placeManager") == 1) return dev;
        return null;
    }

    /** q61: opens (duration > 0) or closes joining on a gateway; devices pairing for its kind then join the place. */
    private Object[] permitJoin(JSONObject d) {
        int commType = d.optInt("commType", -1);
        JSONObject gw = devices.get(d.optString("gw"));
        if (commType != 0 && commType != 4) return ret(RET_BAD);
        if (gw == null || gw.optInt("devType") != (commType == 0 ? GATEWAY : 12)) return ret(RET_NOT_FOUND);
        if (d.optInt("duration") <= 0) return ok(null);
        joined.clear();
        List<JSONObject> come = new ArrayList<>();
        for (JSONObject dev : pairing) if (dev.optInt("commType") == commType) come.add(dev);
        for (JSONObject dev : come) {
            pairing.remove(dev);
            dev.remove("commType");
            put(dev, "gw", gw.optString("sn"));
            if (!dev.has("room")) put(dev, "room", 0);
            device(dev);
            joined.add(dev);
            logEvent(System.currentTimeMillis() / 1000, 1, dev);
        }
        return ok(null);
    }

    /** q44 lists the commands of a voice device, q45 sets one {sn, cmd} (by its id: replaced, or added). */
    private Object[] voiceCommands(String path, JSONObject d) {
        JSONObject v = devices.containsKey(d.optString("sn")) ? voice.get(d.optString("sn")) : null;
        if (v == null) return ret(RET_NOT_FOUND);
        JSONArray cmds = v.optJSONArray("cmds");
        if (path.equals("/center/q44")) return ok(obj("sn", d.optString("sn"), "cmds", cmds));
        JSONObject cmd = d.optJSONObject("cmd");
        if (!validCommand(cmd)) return ret(RET_BAD);
        JSONArray out = new JSONArray();
        boolean found = false;
        for (int i = 0; i < cmds.length(); i++) {
            boolean same = cmds.optJSONObject(i).optInt("id") == cmd.optInt("id");
            out.put(same ? cmd : cmds.optJSONObject(i));
            found |= same;
        }
        if (!found) out.put(cmd);
        put(v, "cmds", out);
        return ok(null);
    }

    private static boolean validCommand(JSONObject c) {
        return c != null && c.optInt("id") >= 1 && c.optInt("id") <= 128 && !c.optString("text").isEmpty();
    }

    /** The modules of a device: its own list, or one named after its model. */
    private static JSONArray modules(JSONObject dev) {
        JSONArray modules = dev.optJSONArray("modules");
        return modules != null ? modules : new JSONArray().put(obj("name", dev.optString("model"), "version", dev.optString("version")));
    }

    /** Moves the firmware update along by the time since it started; an installed module's version is the device's. */
    private void advanceUpdate() {
        if (updateState != 2) return;
        long t = System.currentTimeMillis() - updateStart;
        boolean running = false;
        for (Map.Entry<String, JSONArray> u : updates.entrySet()) {
            for (int k = 0; k < u.getValue().length(); k++) {
                JSONObject m = u.getValue().optJSONObject(k);
                int state = m.optInt("state");
                if (state != 2 && state != 4 && state != 5) continue;
                if (t < 2 * UPDATE_STEP_MS) {
                    put(m, "state", t < UPDATE_STEP_MS ? 2 : 5);
                    put(m, "progress", (int) (t % UPDATE_STEP_MS * 100 / UPDATE_STEP_MS));
                    running = true;
                    continue;
                }
                put(m, "state", 6);
                put(m, "progress", 100);
                JSONObject dev = devices.get(u.getKey());
                if (dev == null) continue;
                JSONArray own = dev.optJSONArray("modules");
                for (int i = 0; own != null && i < own.length(); i++)
                    if (own.optJSONObject(i).optString("name").equals(m.optString("name"))) put(own.optJSONObject(i), "version", m.optString("version"));
                if (own == null) put(dev, "version", m.optString("version"));
            }
        }
        if (!running) updateState = 3;
    }

    /** Moves the running backup along; when it is done it goes to the cloud. */
    private void advanceBackup() {
        if (backup.optInt("state") != 2) return;
        long t = System.currentTimeMillis() - backupStart;
        put(backup, "progress", Math.min(100, t * 100 / BACKUP_MS));
        if (t < BACKUP_MS) return;
        put(backup, "state", 4);
        JSONObject place = obj("rooms", values(rooms), "lightsSubgroups", values(lightsSubgroups), "curtainsSubgroups",
                values(curtainsSubgroups), "devices", new JSONArray(devices.values()), "scenes", values(scenes),
                "automations", values(automations));
        uploadBackup.accept(obj("comment", backup.optString("comment"), "type", backup.optInt("starter")),
                place.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The ext configs of a serial gateway (devType 6), or null when the place has none of that sn. */
    private Map<Integer, JSONObject> extConfigs(String sn) {
        JSONObject dev = devices.get(sn);
        if (dev == null || dev.optInt("devType") != 6) return null;
        return extConfigs.computeIfAbsent(sn, k -> new LinkedHashMap<>());
    }

    /** A copy of a serial gateway's ext configs, by id. */
    public synchronized JSONArray extConfigsOf(String sn) {
        JSONArray out = new JSONArray();
        for (JSONObject c : extConfigs.getOrDefault(sn, Map.of()).values()) out.put(copy(c));
        return out;
    }

    private static boolean validExtConfig(JSONObject c) {
        return c != null && c.optInt("id") >= 1 && c.optInt("id") <= 400 && !c.optString("n").isEmpty()
                && c.optString("d").matches("([0-9A-Fa-f]{2})+");
    }

    /** A bus sub-gateway takes the address for the sub-device it adds next, unless one of its sub-devices has it. */
    private Object[] busAddress(String sn, int addr, String key) {
        JSONObject gw = devices.get(sn);
        if (gw == null) return ret(RET_NOT_FOUND);
        if (addr <= 0) return ret(RET_BAD);
        for (JSONObject dev : devices.values())
            if (sn.equals(dev.optString("matrix")) && dev.optInt("addr") == addr) return ret(RET_BAD);
        put(gw, key, addr);
        return ok(null);
    }

    /** q73: a bus sub-gateway (matrix) adds a sub-device at the address it was given; answers its new sn. */
    private Object[] addSubDevice(JSONObject d) {
        JSONObject matrix = devices.get(d.optString("matrix"));
        if (matrix == null) return ret(RET_NOT_FOUND);
        JSONObject config = d.optJSONObject("config") != null ? d.optJSONObject("config") : d;
        int addr = matrix.optInt("addr", matrix.optInt("a151", 0));
        if (config.optString("name").isEmpty() || d.optInt("devType") <= 0) return ret(RET_BAD);
        JSONObject unit = null; // an AC gateway's indoor unit {a70 outdoor unit, a71 indoor address, sn}
        JSONArray vac = matrix.optJSONArray("VAC");
        for (int i = 0; vac != null && i < vac.length(); i++)
            if (vac.optJSONObject(i).optInt("a70") == d.optInt("a70") && vac.optJSONObject(i).optInt("a71") == d.optInt("a71")) unit = vac.optJSONObject(i);
        if (unit != null && unit.has("sn")) return ret(RET_BAD);
        int n = 1;
        while (devices.containsKey(matrix.optString("sn") + "-" + n)) n++;
        String sn = matrix.optString("sn") + "-" + n;
        if (unit != null) put(unit, "sn", sn);
        JSONObject dev = obj("sn", sn, "devType", d.optInt("devType"), "gw", d.optString("gw", matrix.optString("gw")),
                "matrix", matrix.optString("sn"), "addr", addr, "room", config.optInt("room"));
        for (String k : new String[]{"manu", "model", "iModel", "version"}) if (d.has(k)) put(dev, k, d.opt(k));
        for (String k : config.keySet()) put(dev, k, config.opt(k));
        if (config.has("a4")) put(dev, "model", config.opt("a4")); // a breaker's model comes as its attribute a4
        matrix.remove("addr");
        matrix.remove("a151");
        device(dev);
        return new Object[]{RET_OK, obj("sn", sn), obj("sns", new JSONArray().put(sn))};
    }

    /** q79 {aim, devices (old sns), deviceSubs (new sns, found near the gateway, of the old ones' types)}. */
    private Object[] startRestore(JSONObject d) {
        advanceRestore();
        if (restore.optInt("state") == 1) return ret(101); // a restore is running
        JSONArray old = d.optJSONArray("devices"), subs = d.optJSONArray("deviceSubs");
        if (old == null || old.length() == 0 || subs != null && subs.length() != old.length()) return ret(RET_BAD);
        JSONArray states = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            JSONObject dev = devices.get(old.optString(i));
            if (dev == null) return ret(RET_NOT_FOUND);
            if (subs != null && pairingDevice(subs.optString(i), dev.optInt("devType")) == null) return ret(RET_NOT_FOUND);
            states.put(1);
        }
        for (String k : new String[]{"aim", "devices", "deviceSubs"}) put(restore, k, d.opt(k));
        if (subs == null) restore.remove("deviceSubs");
        put(restore, "devicesStates", states);
        put(restore, "state", 1);
        put(restore, "progress", 0);
        restoreStart = System.currentTimeMillis();
        return ok(null);
    }

    private JSONObject pairingDevice(String sn, int devType) {
        for (JSONObject dev : pairing) if (dev.optString("sn").equals(sn) && dev.optInt("devType") == devType) return dev;
        return null;
    }

    /** Moves the running restore along, one device after the other: a new device takes the old one's place and scenes. */
    private void advanceRestore() {
        if (restore.optInt("state") != 1) return;
        long t = System.currentTimeMillis() - restoreStart;
        JSONArray old = restore.optJSONArray("devices"), subs = restore.optJSONArray("deviceSubs"),
                states = restore.optJSONArray("devicesStates");
        int done = 0;
        for (int i = 0; i < old.length(); i++) {
            int state = t >= (i + 1) * RESTORE_MS ? 3 : t >= i * RESTORE_MS ? 2 : 1;
            if (state == 3 && states.optInt(i) != 3 && subs != null) replaceDevice(old.optString(i), subs.optString(i));
            put(states, i, state);
            if (state == 3) done++;
        }
        put(restore, "progress", done * 100 / old.length());
        if (done == old.length()) put(restore, "state", 2);
    }

    private void replaceDevice(String oldSn, String newSn) {
        JSONObject dev = devices.remove(oldSn), fresh = pairingDevice(newSn, dev == null ? -1 : dev.optInt("devType"));
        if (dev == null || fresh == null) return;
        pairing.remove(fresh);
        put(dev, "sn", newSn);
        for (String k : new String[]{"model", "iModel", "version"}) if (fresh.has(k)) put(dev, k, fresh.opt(k));
        devices.put(newSn, dev);
        for (JSONObject scene : scenes.values()) {
            JSONArray executers = scene.optJSONArray("executers");
            for (int i = 0; executers != null && i < executers.length(); i++)
                if (oldSn.equals(executers.optJSONObject(i).optString("sn"))) put(executers.optJSONObject(i), "sn", newSn);
        }
        for (Map<String, JSONObject> states : snapshots.values()) if (states.containsKey(oldSn)) states.put(newSn, states.remove(oldSn));
    }

    private static JSONObject page(List<JSONObject> list, JSONObject d) {
        int start = Math.max(0, d.optInt("start")), max = d.optInt("max", 999);
        JSONArray page = new JSONArray();
        for (int i = start; i < list.size() && page.length() < max; i++) page.put(list.get(i));
        return obj("start", start, "count", page.length(), "total", list.size(), "list", page);
    }

    private Object[] addItem(Map<Integer, JSONObject> items, JSONObject d) {
        String name = d.optString("name");
        if (name.isEmpty()) return ret(RET_BAD);
        for (JSONObject it : items.values()) if (it.optString("name").equals(name)) return ret(RET_NAME_USED);
        int id = d.optInt("id", 0);
        if (id == 0) id = items.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
        if (items.containsKey(id)) return ret(RET_ID_USED);
        put(items, obj("id", id, "icon", d.optInt("icon", 1), "name", name));
        return ok(obj("id", id));
    }

    private Object[] modifyItem(Map<Integer, JSONObject> items, JSONObject d) {
        JSONObject it = items.get(d.optInt("id"));
        if (it == null) return ret(RET_NOT_FOUND);
        String name = d.optString("name", it.optString("name"));
        for (JSONObject other : items.values())
            if (other != it && other.optString("name").equals(name)) return ret(RET_NAME_USED);
        put(it, "name", name);
        put(it, "icon", d.optInt("icon", it.optInt("icon")));
        return ok(null);
    }

    private Object[] devicePage(JSONObject d) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject dev : devices.values()) {
            if (in(d.optJSONArray("rooms"), dev.opt("room")) && in(d.optJSONArray("devTypes"), dev.opt("devType"))
                    && in(d.optJSONArray("sns"), dev.opt("sn"))) list.add(dev);
        }
        return ok(page(list, d));
    }

    /** The devices a request names: sn, sns, or room (+ subgroup) within devType (-1: any type). */
    private List<JSONObject> targets(JSONObject d, int devType) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject dev : devices.values()) {
            boolean hit;
            if (d.has("sn")) hit = d.optString("sn").equals(dev.optString("sn"));
            else if (d.has("sns")) hit = in(d.optJSONArray("sns"), dev.opt("sn"));
            else if (d.has("room")) hit = (d.optInt("room") == 0 || d.optInt("room") == dev.optInt("room"))
                    && (d.optInt("subgroup") == 0 || d.optInt("subgroup") == dev.optInt("subgroup"));
            else hit = false;
            if (hit && (devType < 0 || dev.optInt("devType") == devType)) out.add(dev);
        }
        return out;
    }

    private Object[] lightControl(JSONObject d) {
        List<JSONObject> found = targets(d, LIGHT);
        if (found.isEmpty()) return ret(RET_NOT_FOUND);
        for (JSONObject l : found) {
            if (d.has("on")) put(l, "on", d.optInt("on"));
            if (d.has("level")) put(l, "level", clamp(d.optDouble("level"), 0, 1)); // a fraction, as the app sends and reads it
            if (d.has("levelStep")) put(l, "level", clamp(l.optDouble("level") + d.optDouble("levelStep"), 0, 1));
            if (d.has("kelvin")) put(l, "kelvin", (int) clamp(d.optInt("kelvin"), 2700, 6500));
            if (d.has("kelvinStep")) put(l, "kelvin", (int) clamp(l.optInt("kelvin") + d.optInt("kelvinStep"), 2700, 6500));
            if (d.has("rgb")) put(l, "rgb", d.optInt("rgb"));
            if ((d.has("level") || d.has("levelStep")) && !d.has("on")) put(l, "on", l.optDouble("level") > 0 ? 1 : 0);
        }
        return changed(found);
    }

    private Object[] curtainControl(JSONObject d) {
        List<JSONObject> found = targets(d, CURTAIN);
        if (found.isEmpty()) return ret(RET_NOT_FOUND);
        int action = d.optInt("action", -1);
        for (JSONObject c : found) {
            if (action == 1) put(c, "travel", 1.0);            // open (travel is a fraction, as the app reads it)
            else if (action == 2) put(c, "travel", 0.0);       // close
            else if (action == 3) put(c, "travel", clamp(d.optDouble("travel", c.optDouble("travel")), 0, 1));
            else if (action == 11) put(c, "angle", d.optDouble("angle"));
            else if (action != 0) return ret(RET_BAD);         // 0 stop: travel stays
        }
        return changed(found);
    }

    private Object[] musicControl(JSONObject d) {
        JSONObject m = devices.get(d.optString("sn"));
        if (m == null || m.optInt("devType") != MUSIC) return ret(RET_NOT_FOUND);
        switch (d.optInt("action")) {
            case 5: put(m, "playState", 1); break;
            case 7: put(m, "playState", 0); break;
            case 21: case 23: put(m, "playingId", Math.max(0, m.optInt("playingId") + (d.optInt("action") == 23 ? 1 : -1))); break;
            case 29: put(m, "playingId", d.optInt("id")); put(m, "playState", 1); break;
            case 31: put(m, "time", d.optInt("time")); break;
            case 33: put(m, "volume", clamp(d.optDouble("volume"), 0, 1)); break;
            case 35: put(m, "silent", d.optInt("silent")); break;
            case 37: put(m, "playMode", d.optInt("mode")); break;
            default: return ret(RET_BAD);
        }
        return changed(List.of(m));
    }

    /** GroupBean per (type, room, subgroup) that has lights or curtains. */
    private JSONArray groups() {
        Map<String, JSONObject> g = new LinkedHashMap<>();
        for (JSONObject dev : devices.values()) {
            int t = dev.optInt("devType");
            if (t != LIGHT && t != CURTAIN) continue;
            String key = t + "/" + dev.optInt("room") + "/" + dev.optInt("subgroup");
            JSONObject grp = g.computeIfAbsent(key, k -> obj("a7", t, "a8", dev.optInt("room"), "a9", dev.optInt("subgroup"), "a10", 1));
            if (t == LIGHT) {
                put(grp, "a11", Math.max(grp.optDouble("a11", 0), dev.optInt("on") == 1 ? dev.optDouble("level") : 0));
                put(grp, "a12", dev.optInt("kelvin"));
            } else {
                put(grp, "a18", dev.optDouble("travel"));
                put(grp, "a40", dev.optInt("openWay"));
            }
        }
        return new JSONArray(g.values());
    }

    /** q71: every scene in brief (id, name, room ...); q29 gives each in full. */
    private JSONArray sceneList() {
        JSONArray out = new JSONArray();
        for (JSONObject s : scenes.values()) {
            JSONObject brief = new JSONObject();
            for (String k : new String[]{"id", "name", "icon", "execMode", "enable", "custom", "room", "codeFormat"})
                put(brief, k, s.opt(k));
            out.put(brief);
        }
        return out;
    }

    private Object[] runScene(int id) {
        JSONObject scene = scenes.get(id);
        if (scene == null) return ret(RET_NOT_FOUND);
        if (scene.optInt("enable", 1) == 0) return ret(RET_BAD);
        Map<String, JSONObject> snapshot = snapshots.getOrDefault(id, Map.of());
        List<JSONObject> all = new ArrayList<>();
        JSONArray executers = scene.optJSONArray("executers");
        for (int i = 0; executers != null && i < executers.length(); i++) {
            JSONObject ex = executers.optJSONObject(i);
            JSONArray instructs = ex.optJSONArray("instructs");
            for (JSONObject dev : targets(ex)) {
                for (int k = 0; instructs != null && k < instructs.length(); k++) instruct(dev, instructs.optJSONObject(k));
                JSONObject saved = state(snapshot.getOrDefault(dev.optString("sn"), new JSONObject()));
                for (String k : STATE) if (saved.has(k)) put(dev, k, saved.opt(k));
                if (!all.contains(dev)) all.add(dev);
            }
        }
        return all.isEmpty() ? ok(null) : changed(all);
    }

    /** Applies one of a scene's instructs (SceneBean.Instruct: op and its value) to a device's state. */
    private static void instruct(JSONObject dev, JSONObject ins) {
        int op = ins.optInt("op");
        JSONArray relays = dev.optJSONArray("relays");
        JSONObject p = ins.optJSONObject("p");
        if (op == 3 && relays != null && ins.optInt("button") < relays.length()) put(relays, ins.optInt("button"), ins.optInt("state"));
        else if (op == 4) put(dev, "on", ins.optInt("on"));
        else if (op == 5) put(dev, "level", ins.optInt("level") / 65535.0); // sent raw (0..65535), held as a fraction
        else if (op == 6) put(dev, "kelvin", ins.optInt("kelvin"));
        else if (op == 7) put(dev, "rgb", ins.optInt("rgb"));
        else if (op == 8) put(dev, "travel", ins.optInt("openedPercent") / 100.0);
        else if (op == 14) put(dev, "volume", ins.optDouble("volume"));
        else if (op >= 17 && op <= 20) put(dev, "a" + (op + 47), ins.opt("v")); // power, set-point, mode, fan: a64..a67
        else if (op == 24) put(dev, "a108", ins.optDouble("v")); // a curtain's opening ratio
        else if (p != null) for (String k : p.keySet()) put(dev, k, p.opt(k)); // attributes {aN: value}
    }

    private Object[] saveScene(JSONObject d) {
        if (d.optString("name").isEmpty()) return ret(RET_BAD);
        for (JSONObject other : scenes.values()) // scene names are kept apart
            if (other.optString("name").equals(d.optString("name")) && other.optInt("id") != d.optInt("id", 0)) return ret(RET_BAD);
        JSONObject scene = new JSONObject();
        for (String k : d.keySet()) if (!k.equals("taskId")) put(scene, k, d.opt(k));
        int id = d.optInt("id", 0);
        if (id == 0 || !scenes.containsKey(id)) id = scenes.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
        put(scene, "id", id);
        if (!scene.has("enable")) put(scene, "enable", 1);
        scenes.put(id, scene);
        snapshots.remove(id);
        if (scene.optInt("codeFormat") == 1) {
            Map<String, JSONObject> states = new LinkedHashMap<>();
            JSONArray executers = scene.optJSONArray("executers");
            for (int i = 0; executers != null && i < executers.length(); i++)
                for (JSONObject dev : targets(executers.optJSONObject(i))) states.put(dev.optString("sn"), state(dev));
            snapshots.put(id, states);
        }
        return task(d, true, id);
    }

    /** A copy of a device's STATE fields (its relays a new array). */
    private static JSONObject state(JSONObject dev) {
        JSONObject s = new JSONObject();
        for (String k : STATE) if (dev.has(k)) put(s, k, dev.opt(k));
        return copy(s);
    }

    /** The devices a scene's executer names: op 1 a device (sn), op 2 a group (devType, room, subgroup). */
    private List<JSONObject> targets(JSONObject executer) {
        return targets(executer, executer.optInt("op") == 2 ? executer.optInt("devType") : -1);
    }

    /** Long operations: ret now, the result later through q32 {taskId}. */
    private Object[] task(JSONObject d, boolean done, int id) {
        if (!done) return ret(RET_NOT_FOUND);
        tasks.put(d.optInt("taskId"), obj("completed", 1, "id", id, "exceptions", new JSONArray()));
        return ok(null);
    }

    // ---- helpers ----

    /** Logs an event of a device, told by the gateway, newest first. */
    private void logEvent(long t, int code, JSONObject dev) {
        JSONObject gw = obj("t", 3, "sn", dev.optString("gw", "IG1-0001")), sub = obj("t", 4, "sn", dev.optString("sn"));
        log.add(0, obj("t", t, "p", code == 3 ? 5 : 6, "i", code, "n", gw, "f", code == 3 ? obj("t", 2) : sub, "s",
                code == 3 ? obj("t", 2) : sub, "d", sub, "m", new JSONArray().put(dev.optString("name"))));
        log.sort((a, b) -> Long.compare(b.optLong("t"), a.optLong("t")));
    }

    private Object[] changed(List<JSONObject> devs) {
        JSONArray sns = new JSONArray();
        for (JSONObject dev : devs) sns.put(dev.optString("sn"));
        return new Object[]{RET_OK, null, obj("sns", sns)};
    }

    private static Object[] ok(Object data) {
        return new Object[]{RET_OK, data};
    }

    private static Object[] ret(int ret) {
        return new Object[]{ret, null};
    }

    private static boolean in(JSONArray filter, Object value) {
        if (filter == null || filter.length() == 0) return true;
        for (int i = 0; i < filter.length(); i++) if (String.valueOf(filter.opt(i)).equals(String.valueOf(value))) return true;
        return false;
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static JSONArray values(Map<Integer, JSONObject> m) {
        return new JSONArray(m.values());
    }

    private static void put(Map<Integer, JSONObject> m, JSONObject o) {
        m.put(o.optInt("id"), o);
    }

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void put(JSONArray a, int i, Object v) {
        try {
            a.put(i, v);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void publish(String topic, JSONObject msg) {
        publish(client, topic, msg);
    }

    private static void publish(MqttClient via, String topic, JSONObject msg) {
        try {
            via.publish(topic, msg.toString().getBytes(StandardCharsets.UTF_8), 0, false);
        } catch (MqttException e) {
            throw new IllegalStateException(e);
        }
    }
}
