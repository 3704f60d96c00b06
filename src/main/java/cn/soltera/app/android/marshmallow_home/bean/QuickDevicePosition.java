/*
 * Stores a left/top position for a device identified by sn and converts lists of such positions to
 * a JSON array string. findBySn returns the first entry whose sn equals the argument. A null list
 * is accepted by both static helpers: toJsonString gives "[]" and findBySn gives null.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickDevicePosition {

    public String sn;
    public int left;
    public int top;


    public static String toJsonString(List<QuickDevicePosition> list) {
        JSONArray ja = new JSONArray();

        // A null list produces "[]" rather than an exception.
        if (list != null) {
            for (QuickDevicePosition qdp : list) {
                ja.put(qdp.toJson());
            }
        }

        return ja.toString();
    }

    public static QuickDevicePosition findBySn(List<QuickDevicePosition> list, String sn) {
        if (list != null && !list.isEmpty()) {
            for (QuickDevicePosition qdp : list) {
                // Calls equals on each stored sn, so entries must have a non-null sn. A null
                // argument never matches.
                if (qdp.getSn().equals(sn)) {
                    return qdp;
                }
            }
        }

        return null;
    }

    public QuickDevicePosition(String sn, int left, int top) {
        this.sn = sn;
        this.left = left;
        this.top = top;
    }

    public int getLeft() {
        return left;
    }

    public String getSn() {
        return sn;
    }

    public int getTop() {
        return top;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public void setTop(int top) {
        this.top = top;
    }

    /**
     * For example, sn "X", left 10, top 20 gives {"sn":"X","left":10,"top":20}. On JSONException
     * the partly filled object is returned.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("sn", sn);
            jsonObject.put("left", left);
            jsonObject.put("top", top);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
