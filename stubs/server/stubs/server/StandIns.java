// Starts the stand-ins for the outside parties the app talks to, on 127.0.0.1, and points the app's host settings
// at them: the MQTT broker (MqttBroker, Moquette), the cloud REST server with the firmware, apinfo, ip-api and
// weather hosts (CloudServer), one place's gateway (Gateway), which on the LAN answers UDP discovery with a broker of
// its own, and a HassBox on the LAN (found through ShadowLanNsd). It holds one user (USER / PASSWORD) with one place.
// The KeyProvider credentials come from ShadowKeyProvider in Robolectric.
//   StandIns s = StandIns.start();  ...  s.stop();
// Ports: free ones, or -Dstubs.http.port / -Dstubs.mqtt.port. From a shell (prints the settings to give the app):
//   mvn -o -q -B test-compile exec:java -Dexec.mainClass=stubs.server.StandIns -Dexec.classpathScope=test \
//       -Dstubs.http.port=18080 -Dstubs.mqtt.port=18830
package stubs.server;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class StandIns {
    public static final String USER = "demo", PASSWORD = "demo123", PHONE = "13800000000", EMAIL = "demo@example.com";

    public final MqttBroker broker;
    public final CloudServer cloud;
    public final Gateway gateway;
    public final CloudServer.User user;
    public final CloudServer.Place place;
    public final HassBox hassBox;
    private final int discoveryPort;
    private final MqttClient pusher;

    private StandIns(MqttBroker broker, CloudServer cloud) throws MqttException, IOException {
        this.broker = broker;
        this.cloud = cloud;
        user = cloud.addUser(USER, PASSWORD, PHONE, EMAIL);
        place = cloud.addPlace(user, "Home");
        gateway = new Gateway(broker.getUrl(), place.mqttId, MqttBroker.GATEWAY_USER, MqttBroker.GATEWAY_KEY);
        discoveryPort = gateway.serveLan(place.envKey);
        gateway.uploadBackup = (backup, file) -> cloud.addBackup(place, backup, file);
        hassBox = new HassBox("HassBox-7F3A", "HB2023000117");
        pusher = new MqttClient(broker.getUrl(), "cloud-server", new MemoryPersistence());
        MqttConnectOptions o = new MqttConnectOptions();
        o.setUserName(MqttBroker.CLOUD_USER);
        o.setPassword(MqttBroker.CLOUD_KEY.toCharArray());
        pusher.connect(o);
        cloud.push = (topic, msg) -> {
            try {
                pusher.publish(topic, msg.toString().getBytes(StandardCharsets.UTF_8), 0, false);
            } catch (MqttException e) {
                throw new IllegalStateException(e);
            }
        };
    }

    /** Starts everything and sets the host settings (system properties) to it. */
    public static StandIns start() throws Exception {
        MqttBroker broker = new MqttBroker().start(Integer.getInteger("stubs.mqtt.port", 0));
        CloudServer cloud = new CloudServer(Integer.getInteger("stubs.http.port", 0)).start();
        StandIns s = new StandIns(broker, cloud);
        for (String[] kv : s.settings()) System.setProperty(kv[0], kv[1]);
        return s;
    }

    /** The app's host settings, pointed at the stand-ins. */
    public String[][] settings() {
        String base = cloud.getBaseUrl();
        return new String[][]{{"api.base", base}, {"firmware.base", base}, {"apinfo.url", base + "/apinfo.cgi"},
                {"ipapi.base", base}, {"weather.base", base}, {"mqtt.url", broker.getUrl()},
                {"diagnosis.url", "ssl://127.0.0.1:8883"},
                {"discovery.host", "127.0.0.1"}, {"discovery.port", String.valueOf(discoveryPort)}};
    }

    public void stop() {
        gateway.stop();
        try {
            pusher.disconnect();
            pusher.close();
        } catch (MqttException ignored) {
        }
        cloud.stop();
        broker.stop();
        hassBox.stop();
    }

    public static void main(String[] args) throws Exception {
        StandIns s = start();
        StringBuilder props = new StringBuilder();
        for (String[] kv : s.settings()) props.append(" -D").append(kv[0]).append('=').append(kv[1]);
        System.out.println("stand-ins up; user " + USER + "/" + PASSWORD + ", place " + s.place.envKey + " (mqttId "
                + s.place.mqttId + ")\nsettings:" + props);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }
}
