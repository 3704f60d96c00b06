package stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.soltera.app.android.marshmallow_home.util.KeyProvider;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowKeyProvider.class)
public class StandInsTest {
    private StandIns stubs;

    @Before
    public void setUp() throws Exception {
        stubs = StandIns.start();
    }

    @After
    public void tearDown() {
        stubs.stop();
    }

    @Test
    public void logInThenAskThePlaceForItsSettingsOverMqtt() throws Exception {
        JSONObject refused = call(client(), "/loginPassword", "username=demo&password=wrong&clientType=1");
        assertEquals(400, refused.getInt("code"));
        assertEquals("wrong user name or password", refused.getString("msg"));

        HttpClient app = client();
        JSONObject login = call(app, "/loginPassword", "username=demo&password=demo123&clientType=1&clientInfo=phone");
        assertEquals(200, login.getInt("code"));
        long mqttId = login.getJSONObject("data").getLong("mqttId");
        JSONObject place = call(app, "/env/queryEnvList", null).getJSONArray("data").getJSONObject(0);
        assertEquals("Home", place.getString("envName"));

        // the app's MQTT account comes from KeyProvider, i.e. the shadow
        MqttClient mqtt = new MqttClient(System.getProperty("mqtt.url"), "android-" + mqttId, new MemoryPersistence());
        MqttConnectOptions o = new MqttConnectOptions();
        o.setUserName(KeyProvider.getMqttUser1());
        o.setPassword(KeyProvider.getMqttKey1().toCharArray());
        mqtt.connect(o);
        BlockingQueue<String[]> got = new LinkedBlockingQueue<>();
        mqtt.subscribe("A/" + mqttId + "/#", 0, (t, m) -> got.add(new String[]{t, new String(m.getPayload(), StandardCharsets.UTF_8)}));
        String request = "{\"seq\":7,\"usr\":\"demo\",\"rspTo\":\"A/" + mqttId + "\",\"data\":{}}";
        mqtt.publish("P/" + place.getLong("mqttId") + "/center/q33", request.getBytes(StandardCharsets.UTF_8), 0, false);

        String[] answer = got.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer to q33", answer);
        assertTrue(answer[0], answer[0].startsWith("A/" + mqttId + "/") && answer[0].indexOf("/p") > 0);
        JSONObject rsp = new JSONObject(answer[1]);
        assertEquals(7, rsp.getInt("seq"));
        assertEquals(0, rsp.getInt("ret"));
        JSONArray rooms = rsp.getJSONObject("data").getJSONArray("rooms");
        assertEquals("Living room", rooms.getJSONObject(0).getString("name"));
        assertTrue(rsp.getJSONObject("data").has("lightsSubgroups") && rsp.getJSONObject("data").has("curtainsSubgroups"));
        mqtt.disconnect();
    }

    @Test
    public void cloudKeepsItsRules() throws Exception {
        HttpClient app = client();
        assertEquals(401, call(app, "/env/queryEnvList", null).getInt("code"));
        // after a failure the log-in wants the image code drawn for this session
        call(app, "/loginPassword", "username=demo&password=bad");
        assertTrue(call(app, "/isNeedImageCodeSecurity?opType=5", null).getJSONObject("data").getBoolean("imageCode"));
        assertEquals(400, call(app, "/loginPassword", "username=demo&password=demo123").getInt("code"));
        app.send(get("/sendImageCode"), HttpResponse.BodyHandlers.ofByteArray());
        String session = app.cookieHandler().get().get(URI.create(stubs.cloud.getBaseUrl()), java.util.Map.of())
                .get("Cookie").get(0).replace("SESSION=", "");
        String code = stubs.cloud.imageCode(session);
        assertEquals(200, call(app, "/loginPassword", "username=demo&password=demo123&imageCode=" + code).getInt("code"));

        assertEquals(200, call(app, "/env/createEnv", "envName=" + URLEncoder.encode("Office", "UTF-8")).getInt("code"));
        JSONArray places = call(app, "/env/queryEnvList", null).getJSONArray("data");
        assertEquals(2, places.length());
        assertEquals("Office", places.getJSONObject(1).getString("envName"));
    }

    @Test
    public void gatewayKeepsWhatRequestsChange() {
        Object[] off = stubs.gateway.answer("/center/q20", Gateway.obj("room", 1, "subgroup", 1, "on", 0), null);
        assertEquals(0, off[0]);
        JSONObject page = (JSONObject) stubs.gateway.answer("/center/q5",
                Gateway.obj("start", 0, "max", 10, "sns", new JSONArray().put("LT-0001")), null)[1];
        assertEquals(1, page.optInt("total"));
        assertEquals(0, page.optJSONArray("list").optJSONObject(0).optInt("on"));
        assertEquals(Gateway.RET_NAME_USED, stubs.gateway.answer("/center/q34", Gateway.obj("name", "Bedroom"), null)[0]);
    }

    private HttpClient client() {
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    private HttpRequest get(String path) {
        return HttpRequest.newBuilder(URI.create(System.getProperty("api.base") + path)).build();
    }

    private JSONObject call(HttpClient http, String path, String form) throws Exception {
        HttpRequest r = form == null ? get(path) : HttpRequest.newBuilder(URI.create(System.getProperty("api.base") + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build();
        return new JSONObject(http.send(r, HttpResponse.BodyHandlers.ofString()).body());
    }
}
