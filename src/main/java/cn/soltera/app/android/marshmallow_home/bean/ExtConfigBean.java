/*
 * Represents one extra configuration entry with an id, a name, a description and a status flag,
 * and converts lists of entries to a JSON array. The getters turn null text into empty strings.
 * isValid requires a positive id and a non-empty name and description. toJson writes only the
 * fields that hold a usable value.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import android.text.TextUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtConfigBean {
    private int id;
    private String n;       // 名称
    private String d;       // 描述
    private int s;          // 状态，1为启用

    public ExtConfigBean(int id, String n, String d, int s) {
        this.id = id;
        this.n = n;
        this.d = d;
        this.s = s;
    }

    /**
     * A null list gives false; otherwise each entry's id is compared with the given id.
     */
    public static boolean containsId(List<ExtConfigBean> list, int id) {
        if(list == null) {
            return false;
        }
        for(ExtConfigBean item : list) {
            if(item.getId() == id) {
                return true;
            }
        }
        return false;
    }


    /**
     * Entries are written in list order, each through toJson.
     */
    public static JSONArray toJsonArray(List<ExtConfigBean> list) {
        JSONArray result = new JSONArray();
        for(ExtConfigBean item : list) {
            result.put(item.toJson());
        }
        return result;
    }

    public String getDesc() {
        if(d == null) {
            return "";
        }
        return d;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        if(n == null) {
            return "";
        }
        return n;
    }

    public boolean isEnabled() {
        return s == 1;
    }

    public boolean isValid() {
        if(id > 0 && !TextUtils.isEmpty(n)
                && !TextUtils.isEmpty(d)) {
            return true;
        }
        return false;
    }

    public void setDesc(String d) {
        this.d = d;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String n) {
        this.n = n;
    }

    public void setStatus(int s) {
        this.s = s;
    }

    /**
     * id is left out when it is not positive, and s is left out unless it equals 1, so a disabled
     * entry has no s key. n and d are put even when null, and org.json put with a null value
     * removes the key, so null text is left out. A JSONException is caught and the object built so
     * far is returned.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            if(id > 0) {
                result.put("id", id);
            }
            result.put("n", n);
            result.put("d", d);
            if(isEnabled()) {
                result.put("s", s);
            }
        } catch (JSONException e) {
        }
        return result;
    }
}
