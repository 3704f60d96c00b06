/*
 * Reads one integer from a JSON object string, returning defaultValue when the text is not a JSON
 * object or the key lacks an integer-compatible value.
 */
package cn.soltera.app.android.marshmallow_home.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    public static int optIntFromJson(String json, String key, int defaultValue){
        try {
            defaultValue = new JSONObject(json).optInt(key, defaultValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }
}
