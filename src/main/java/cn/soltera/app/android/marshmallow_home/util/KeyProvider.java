/*
 * Loads native-lib when the class initializes and exposes native getters for the MQTT key and user
 * strings.
 */
package cn.soltera.app.android.marshmallow_home.util;

public class KeyProvider {

    static {
        System.loadLibrary("native-lib");
    }

    public static native String getMqttKey1();

    public static native String getMqttUser1();

    public static native String getMqttKey2();

    public static native String getMqttUser2();

}
