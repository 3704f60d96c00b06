/*
 * Describes a box found through network service discovery and builds the HTTP addresses of its
 * management and hass ports. fromNsdInfo reads the host, the service name and the TXT attributes
 * sn, manage-http-port and hass-http-port. The URL getters rely on host and those ports being set.
 * parseStatus fills the bind, permission, running and SSH flags and the wlan0 and eth0 records
 * from a status reply. The connection checks read those records, so they return false until a
 * status has been parsed.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import android.net.nsd.NsdServiceInfo;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HassboxBean {
    /**
     * Service type in the DNS-SD "_name._tcp" form.
     */
    public static final String TYPE = "_hass-box._tcp";
    /**
     * Reset mode values; nothing in this class uses them.
     */
    public static final int RESET_HASS = 1;
    public static final int RESET_BIND = 2;
    public static final int RESET_ALL = 3;

    private static final String TAG = "HassboxBean";
    private static final String HTTP_PROTO = "http://";

    public String host;
    public String name;
    public String sn;
    public int manageHttpPort;
    public int hassHttpPort;

    public boolean bind_status;
    public boolean has_perm;
    public boolean homeassistant_running;
    public boolean remote_ssh_enable;
    public Interface wlan0;
    public Interface eth0;

    public HassboxBean(String host, String name) {
        this.host = host;
        this.name = name;
    }

    public static HassboxBean fromNsdInfo(NsdServiceInfo info) {
        if(info == null) {
            return null;
        }

        // getHost() is dereferenced here, so info needs a resolved host, whose address text
        // becomes host.
        HassboxBean bean = new HassboxBean(info.getHost().getHostAddress(), info.getServiceName());
        Map<String, byte[]> map = info.getAttributes();
        if(map != null) {
            // Attribute values are raw bytes decoded as UTF-8. Port text that is not a number
            // makes Integer.parseInt throw NumberFormatException out of this method. A missing
            // port key leaves that port at 0.
            for(Map.Entry<String, byte[]> item : map.entrySet()) {
                if(item.getKey().equals("sn")) {
                    bean.sn = new String(item.getValue(), StandardCharsets.UTF_8);

                } else if(item.getKey().equals("manage-http-port")) {
                    String valStr = new String(item.getValue(), StandardCharsets.UTF_8);
                    bean.manageHttpPort = Integer.parseInt(valStr);

                } else if(item.getKey().equals("hass-http-port")) {
                    String valStr = new String(item.getValue(), StandardCharsets.UTF_8);
                    bean.hassHttpPort = Integer.parseInt(valStr);
                }
            }
        }

        return bean;
    }

    public String getAuthoriseUrl() {
        return getManageUrl() + "/authorise";
    }

    public String getDeviceStatusUrl(String envKey) {
        return getManageUrl() + "/get-device-status?env_key=" + envKey;
    }

    public String getResetUrl() {
        return getManageUrl() + "/reset";
    }


    public String getRemoteSshUrl(boolean enable) {
        if(enable) {
            return getManageUrl() + "/remote-ssh-enable";
        } else {
            return getManageUrl() + "/remote-ssh-disable";
        }
    }

    public String getConnectWifiUrl() {
        return getManageUrl() + "/connect-wifi";
    }

    public String getWifiListUrl() {
        return getManageUrl() + "/get-wifi-list";
    }


    /**
     * Returns the wlan0 connection name only while wlan0 counts as connected; otherwise it returns
     * an empty string.
     */
    public String getWlanConnection() {
        if(isWlanConnected()) {
            return wlan0.connection;
        }
        return "";
    }

    public String getHassUrl() {
        return HTTP_PROTO + host + ":" + hassHttpPort;
    }

    /**
     * False before a status is parsed or when eth0 has no connection; otherwise only the state
     * text "connected" counts.
     */
    public boolean isEthConnected() {
        if(eth0 == null || eth0.connection == null) {
            return false;
        }
        return eth0.state.equals("connected");
    }

    public boolean isWlanConnected() {
        if(wlan0 == null || wlan0.connection == null) {
            return false;
        }
        return wlan0.state.equals("connected");
    }

    // 未接有线网络时，修改 WiFi 会断开与盒子的连接，需要提示
    public boolean isTipsNeeded() {
        return !isEthConnected();
    }

    public String getManageUrl() {
        return HTTP_PROTO + host + ":" + manageHttpPort;
    }

    /**
     * Each getter throws on a missing or wrongly typed key, and the exception is logged. Fields
     * assigned before the failure keep their new values, while later ones keep the old. A null
     * status is caught as NullPointerException. wlan0 and eth0 are read with getString, which
     * gives the JSON text of a nested object, and Gson maps that text into Interface.
     */
    public void parseStatus(JSONObject status) {
        try {
            bind_status = status.getBoolean("bind_status");
            has_perm = status.getBoolean("has_perm");
            homeassistant_running = status.getBoolean("homeassistant_running");
            remote_ssh_enable = status.getBoolean("remote_ssh_enable");
            wlan0 = new Gson().fromJson(status.getString("wlan0"), Interface.class);
            eth0 = new Gson().fromJson(status.getString("eth0"), Interface.class);

        } catch (JSONException e) {
            e.printStackTrace();

        } catch(NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        String str = "";
        str += "sn:" + sn;
        str += ", host:" + host;
        str += ", name:" + name;
        str += ", manage-http-port=" + manageHttpPort;
        str += ", hass-http-port=" + hassHttpPort;
        return str;
    }

    /**
     * Non-static inner class that Gson fills from an interface's JSON, matching fields by name.
     */
    public class Interface {
        public String state;
        public String connection;
        public String type;
        public String device;
    }
}
