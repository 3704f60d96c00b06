// Stands in for the cloud MQTT broker (ssl://mqtt.example:8883 in service/MyMqttService, and the gateways' broker
// mqtts://broker.example:8883): a real Moquette broker, in-process, plain MQTT on 127.0.0.1. It admits only the
// accounts below: the app's (util/KeyProvider.getMqttUser1/Key1), the gateways' (getMqttUser2/Key2) and the cloud
// server's own, and the app on a gateway's own broker on the LAN (the username the gateway's discovery answer gives,
// the password MyMqttService gives). The app is pointed at it with -Dmqtt.url=tcp://127.0.0.1:<port>.
package stubs.server;

import io.moquette.broker.Server;
import io.moquette.broker.config.IConfig;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;
import io.moquette.broker.security.PermitAllAuthorizatorPolicy;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

public class MqttBroker {
    public static final String APP_USER = "app-user", APP_KEY = "app-key-1";
    public static final String GATEWAY_USER = "gateway-user", GATEWAY_KEY = "gateway-key-2";
    public static final String CLOUD_USER = "cloud-server", CLOUD_KEY = "cloud-key";
    public static final String LOCAL_USER = "app-local", LOCAL_KEY = "<mqtt-local-password>";
    private static final Map<String, String> ACCOUNTS =
            Map.of(APP_USER, APP_KEY, GATEWAY_USER, GATEWAY_KEY, CLOUD_USER, CLOUD_KEY, LOCAL_USER, LOCAL_KEY);

    private final Server server = new Server();
    private int port;

    /** Starts on the given port, or on a free one when port is 0. */
    public MqttBroker start(int port) throws IOException {
        if (port == 0) {
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
        }
        Properties p = new Properties();
        p.setProperty(IConfig.HOST_PROPERTY_NAME, "127.0.0.1");
        p.setProperty(IConfig.PORT_PROPERTY_NAME, String.valueOf(port));
        p.setProperty(IConfig.WEB_SOCKET_PORT_PROPERTY_NAME, io.moquette.BrokerConstants.DISABLED_PORT_BIND);
        p.setProperty(IConfig.ALLOW_ANONYMOUS_PROPERTY_NAME, "false");
        p.setProperty(IConfig.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        p.setProperty(IConfig.ENABLE_TELEMETRY_NAME, "false");
        IAuthenticator auth = (clientId, user, password) ->
                user != null && password != null && new String(password).equals(ACCOUNTS.get(user));
        server.startServer(new MemoryConfig(p), Collections.emptyList(), null, auth, new PermitAllAuthorizatorPolicy());
        this.port = port;
        return this;
    }

    public int getPort() {
        return port;
    }

    public String getUrl() {
        return "tcp://127.0.0.1:" + port;
    }

    public void stop() {
        server.stopServer();
    }
}
