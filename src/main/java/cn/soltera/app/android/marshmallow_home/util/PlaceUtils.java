/*
 * Keeps the current user's list of places in a static cache and in the "place" SPUtils store under
 * "list.<user>", plus the key of that user's default place under "default.<user>". loadCachePlace
 * fills the cache once and then returns that same list instance. cachePlace saves a new list and
 * reconnects MQTT only when it differs from the cache, and delPlace goes through cachePlace. sync,
 * called from LoginUtil.sync, drops the store handle and the list so the next read loads again for
 * whichever user is current.
 */
package cn.soltera.app.android.marshmallow_home.util;

import android.text.TextUtils;
import android.util.Log;

import cn.soltera.app.android.marshmallow_home.service.MyMqttService;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;

import com.blankj.utilcode.util.SPUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class PlaceUtils {
    private static final String TAG = "PlaceUtils";
    private static List<PlaceInfoBean> placeList;

    private static SPUtils spUtils;
    private static SPUtils getInstance() {
        if (spUtils == null) {
            spUtils = SPUtils.getInstance("place");
        }
        return spUtils;
    }

    /**
     * Returns null only when the list is empty; it falls back to the first place when no default
     * is stored or the stored key matches no place.
     */
    public static PlaceInfoBean getDefaultPlace() {
        String defaultKey = getInstance().getString("default." + LoginUtil.getUser());
        List<PlaceInfoBean> placeList = loadCachePlace();

        if (placeList.size() < 1) {
            return null;
        }

        if (TextUtils.isEmpty(defaultKey)) {
            return placeList.get(0);
        }

        for (PlaceInfoBean placeInfoBean : placeList) {
            if (placeInfoBean.getEnvKey().equals(defaultKey)) {
                return placeInfoBean;
            }
        }

        return placeList.get(0);
    }

    public static void setDefaultPlace(String key) {
        if (key == null) {
            getInstance().remove("default." + LoginUtil.getUser());
        } else {
            getInstance().put("default." + LoginUtil.getUser(), key);
        }
    }

    public static synchronized void delPlace(String key) {
        // Just for del place from cache.
        List<PlaceInfoBean> placeList = new ArrayList<>(loadCachePlace());
        for (PlaceInfoBean placeInfoBean : placeList) {
            if (placeInfoBean.getEnvKey().equals(key)) {
                placeList.remove(placeInfoBean);
                PlaceUtils.cachePlace(placeList);
                break;
            }
        }
    }

    /**
     * Once filled, the cache is returned whatever user is current, until sync clears it.
     */
    public static synchronized List<PlaceInfoBean> loadCachePlace() {
        Log.d(TAG, "loadCachePlace");
        if (placeList == null) {
            placeList = new Gson().fromJson(getInstance().getString("list." + LoginUtil.getUser()),
                    new TypeToken<List<PlaceInfoBean>>(){}.getType());
        }

        if (placeList == null) {
            placeList = new ArrayList<PlaceInfoBean>();
        }

        return placeList;
    }

    /**
     * Elements are compared pairwise by index with equals, so the same places in a new order count
     * as changed. On a change, the list is saved, the caller's instance becomes the cache, and the
     * MQTT connection is restarted.
     */
    public static synchronized void cachePlace(List<PlaceInfoBean> placeList) {
        Log.d(TAG, "cachePlace: placeSize=" + placeList.size());

        boolean changed = false;
        List<PlaceInfoBean> oldPlaceList = loadCachePlace();
        
        if (oldPlaceList.size() != placeList.size()) {
            changed = true;
        } else {
            for (int i = 0; i < placeList.size(); i++) {
                if (!placeList.get(i).equals(oldPlaceList.get(i))) {
                    changed = true;
                    break;
                }
            }
        }

        if (changed) {
            Log.w(TAG, "cachePlace: data has been changed");
            getInstance().put("list." + LoginUtil.getUser(), new Gson().toJson(placeList));
            PlaceUtils.placeList = placeList;
            // The place list has been changed, reconnect mqtt server.
            MyMqttService.reconnectServer();
        }
    }

    public static void sync() {
        spUtils = null;
        placeList = null;
    }
}
