/*
 * Reads Wi-Fi state for display: a 0–4 signal level, the current SSID and whether the link is on
 * the 2.4 GHz band. isWifiConnected caches the WifiManager in a static field and refreshes the
 * static WifiInfo on every call. The other methods call it first, so they read fresh connection
 * data.
 */
package cn.soltera.app.android.marshmallow_home.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.blankj.utilcode.util.NetworkUtils;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class WifiUtils {

    /**
     * Created once from the application context, so no Activity is held in this static field.
     */
    public static WifiManager wifiManager;
    /**
     * Snapshot refreshed by isWifiConnected; read it only after that call.
     */
    public static WifiInfo wifiInfo;

    /**
     * Maps RSSI to bars with thresholds at -55, -66, -77 and -88 dBm: -70 gives 2, -90 gives 0,
     * and no Wi-Fi also gives 0.
     */
    public static int getSignalLevel(Context context) {
        int signalLevel = 0;
        if (NetworkUtils.isWifiConnected() && isWifiConnected(context)) {
            int rssi = wifiInfo.getRssi();
            int signal4 = -55;
            int signal3 = -66;
            int signal2 = -77;
            int signal1 = -88;
            if (rssi >= signal4) {
                signalLevel = 4;
            } else if (rssi >= signal3) {
                signalLevel = 3;
            } else if (rssi >= signal2) {
                signalLevel = 2;
            } else if (rssi >= signal1) {
                signalLevel = 1;
            }
        }
        return signalLevel;
    }

    /**
     * Returns the SSID without surrounding quotes, or an empty string when Wi-Fi is off or fine
     * location permission is missing. When WifiInfo hides the name as <unknown ssid> or an empty
     * value, it tries the Wi-Fi NetworkInfo extra info, then the configured network with the same
     * id.
     */
    public static String getSsid(Context context) {
        final String[] perms = new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
        };
        String ssid = "";
        if (isWifiConnected(context) && EasyPermissions.hasPermissions(context, perms)) {
            ssid = wifiInfo.getSSID();
            if (TextUtils.isEmpty(ssid) || ssid.equals("\"\"") || ssid.contains("<unknown ssid>")) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                ssid = networkInfo.getExtraInfo();
            }
            if ((TextUtils.isEmpty(ssid) || ssid.equals("\"\"") || ssid.contains("<unknown ssid>"))
                    && androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                int netId = wifiInfo.getNetworkId();
                List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
                for (WifiConfiguration conf : wifiConfigurations) {
                    if (conf.networkId == netId) {
                        ssid = conf.SSID;
                        break;
                    }
                }
            }
            // Android wraps UTF-8 SSIDs in double quotes; stripping one quote at each end turns a
            // quoted Home into Home.
            if (ssid == null) {
                ssid = "";
            } else {
                if (ssid.startsWith("\"")) {
                    ssid = ssid.substring(1);
                }
                if (ssid.endsWith("\"")) {
                    ssid = ssid.substring(0, ssid.length() - 1);
                }
            }
        }
        return ssid;
    }

    /**
     * The result depends only on Wi-Fi being enabled and connection info being present after the
     * refresh.
     */
    public static boolean isWifiConnected(Context context) {
        if (wifiManager == null) {
            wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
        }
        if (wifiManager != null) {
            wifiInfo = wifiManager.getConnectionInfo();
        }
        if (wifiManager == null || !wifiManager.isWifiEnabled() || wifiInfo == null) {
            return false;
        }
        return true;
    }

    /**
     * Uses strict bounds: 2412 MHz gives true and 5180 MHz gives false.
     */
    public static boolean is24GhzFrequency(int freq) {
        return freq > 2400 && freq < 2500;
    }

    /**
     * Refreshes wifiInfo first, so the frequency belongs to the current connection.
     */
    public static boolean isOn24GhzBand(Context context) {
        if (!isWifiConnected(context)) {
            return false;
        }
        return is24GhzFrequency(wifiInfo.getFrequency());
    }

}
