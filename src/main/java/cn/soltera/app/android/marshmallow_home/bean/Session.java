/*
 * Holds one session's client type, client text, IP address, ids and last time as plain public
 * fields. uniqueIpsExcluding reduces a list of sessions to the distinct IPs that are not in an
 * exclusion map. getOsName turns client types 1 to 4 into string resources loaded through the
 * application instance.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import cn.soltera.app.android.marshmallow_home.MyApplication;
import cn.soltera.app.android.marshmallow_home.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;

public class Session {
    public long id;
    public int clientType;
    public String clientInfo;
    public String ipAddr;
    public String sessionId;
    public long lastTime;

    /**
     * Only the keys of exclude are checked, and both arguments must be non-null. Duplicates
     * collapse through a HashSet, so the array order is unspecified. Example: sessions with IPs x,
     * y, x and y excluded give a one-entry array holding x.
     */
    public static JSONArray uniqueIpsExcluding(List<Session> sessions,
                                               HashMap<String, String> exclude) {
        final HashSet<String> uniqIps = new HashSet<String>();
        for (Session session : sessions) {
            final String ip = session.getIpAddr();
            if (!uniqIps.contains(ip) && !exclude.containsKey(ip)) {
                uniqIps.add(ip);
            }
        }
        JSONArray array = new JSONArray();
        for (String ip : uniqIps) {
            array.put(ip);
        }
        return array;
    }

    public String getClientInfo() {
        return clientInfo;
    }

    public int getClientType() {
        return clientType;
    }

    /**
     * Joins getOsName and clientInfo with a slash.
     */
    public String getClientDescription() {
        return getOsName() + "/" + getClientInfo();
    }

    public long getId() {
        return id;
    }

    public String getIpAddr() {
        return ipAddr;
    }

    public long getLastTime() {
        return lastTime;
    }

    public String getOsName() {

        // Client types other than 1 to 4 fall back to the number as text, so type 9 gives "9".
        String osName = getClientType() + "";
        if (getClientType() == 1) {
            osName = MyApplication.getInstance().getString(R.string.session_os_1);
        } else if (getClientType() == 2) {
            osName = MyApplication.getInstance().getString(R.string.session_os_2);
        } else if (getClientType() == 3) {
            osName = MyApplication.getInstance().getString(R.string.session_os_3);
        } else if (getClientType() == 4) {
            osName = MyApplication.getInstance().getString(R.string.session_os_4);
        }
        return osName;
    }

    public String getSessionId() {
        return sessionId;
    }
}
