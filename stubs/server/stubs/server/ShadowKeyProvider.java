// Stands in for util/KeyProvider's native library (libnative-lib.so, not in the tree): a Robolectric shadow that
// hands over the MQTT accounts the broker stand-in (MqttBroker) admits: user1/key1 for the app's cloud connection,
// user2/key2 for a gateway. src/test/resources/robolectric.properties lists it for every test.
package stubs.server;

import cn.soltera.app.android.marshmallow_home.util.KeyProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(KeyProvider.class)
public class ShadowKeyProvider {

    // Replaces KeyProvider's static block, which loads the native library.
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static String getMqttUser1() {
        return MqttBroker.APP_USER;
    }

    @Implementation
    protected static String getMqttKey1() {
        return MqttBroker.APP_KEY;
    }

    @Implementation
    protected static String getMqttUser2() {
        return MqttBroker.GATEWAY_USER;
    }

    @Implementation
    protected static String getMqttKey2() {
        return MqttBroker.GATEWAY_KEY;
    }
}
