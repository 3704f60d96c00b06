/*
 * Turns server responses into beans. Each response arrives as Object and must be an org.json
 * JSONObject, since other types fail the cast; the relevant part is turned back into text and
 * handed to Gson. Most parsers read the "data" member as an object, an array, or a paging object
 * with a "list". The fill helpers copy a parsed list into a list the caller owns through
 * replaceContents and report whether it was replaced. A missing "data" gives null, so the caller's
 * list keeps its old contents.
 */
package cn.soltera.app.android.marshmallow_home.util;

import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.bean.EnergyBase;
import cn.soltera.app.android.marshmallow_home.bean.EnergyBaseGacia;
import cn.soltera.app.android.marshmallow_home.bean.EnergyDevice;
import cn.soltera.app.android.marshmallow_home.bean.EnergyShareBean;
import cn.soltera.app.android.marshmallow_home.bean.Location;
import cn.soltera.app.android.marshmallow_home.bean.LoginSession;
import cn.soltera.app.android.marshmallow_home.bean.PageInfo;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.bean.Session;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * 服务端返回的资源解析
 **/
public class ResponseParser {

    /**
     * 拉齐数据，用newList的内容替换oldList的内容
     */
    public static <T> boolean replaceContents(List<T> oldList, List<T> newList) {
        // A null newList means nothing was parsed, so oldList is kept and false is returned; an
        // empty newList still clears oldList and returns true.
        if (newList == null) {
            return false;
        }
        // oldList must be non-null and modifiable; the same instance is refilled, so every holder
        // of it sees the new contents.
        oldList.clear();
        oldList.addAll(newList);
        return true;
    }

    public static JSONArray getDataArray(Object resp) {
        // optJSONArray returns null when "data" is missing or is not an array, e.g. when it is an
        // object.
        return ((JSONObject) resp).optJSONArray("data");
    }

    public static JSONObject getDataObject(Object resp) {
        return ((JSONObject) resp).optJSONObject("data");
    }

    public static BaseBean parseBaseBean(Object resp) {
        // Parses the whole response text, not only its "data" member.
        return new Gson().fromJson(resp.toString(), BaseBean.class);
    }

    /**
     * Returns null for a null response or a missing or non-object "data"; otherwise Gson maps the
     * object's members onto tClass.
     */
    public static <T> T parseData(Object resp, Class<T> tClass) {
        if (resp == null) {
            return null;
        }
        JSONObject dataObject = getDataObject(resp);
        if (dataObject == null) {
            return null;
        }
        return new Gson().fromJson(dataObject.toString(), tClass);
    }

    /**
     * A null response or a non-array "data" gives null; t must describe a List type, built with
     * TypeToken as in the helpers below.
     */
    public static <T> List<T> parseList(Object resp, Type t) {
        if (resp == null) {
            return null;
        }
        JSONArray dataArray = getDataArray(resp);
        return parseArray(dataArray, t);
    }

    public static <T> List<T> parseArray(JSONArray dataArray, Type t) {
        if (dataArray == null) {
            return null;
        }
        return new Gson().fromJson(dataArray.toString(), t);
    }

    /**
     * resp must not be null. Paging fields default to 0 when absent, and with no "data" object the
     * result is an empty PageInfo and list is left untouched.
     */
    public static <T> PageInfo<T> parsePage(Object resp, List<T> list, Type t) {
        PageInfo<T> pageInfo = new PageInfo<>();
        JSONObject dataObject = getDataObject(resp);
        if (dataObject == null) {
            return pageInfo;
        }

        pageInfo.setPageNum(dataObject.optInt("pageNum"));
        pageInfo.setPageSize(dataObject.optInt("pageSize"));
        pageInfo.setTotalPage(dataObject.optInt("totalPage"));
        pageInfo.setTotalCount(dataObject.optInt("totalCount"));

        JSONArray listArray = dataObject.optJSONArray("list");

        // Items are applied only when pageNum and totalPage are both at least 1 and "list" is
        // present; e.g. totalPage 0 skips the update entirely.
        if (pageInfo.getPageNum() >= 1 && pageInfo.getTotalPage() >= 1
                && listArray != null) {

            // Page 1 starts the list over, and later pages are appended in the order they are
            // parsed, so loading pages 1, 2 and 3 leaves their items concatenated.
            if (pageInfo.getPageNum() == 1) {
                list.clear();
            }

            pageInfo.setList(new Gson().fromJson(listArray.toString(), t));
            list.addAll(pageInfo.getList());
        }

        return pageInfo;
    }

    public static EnergyBase parseEnergyBase(Object resp) {
        return parseData(resp, EnergyBase.class);
    }

    public static List<EnergyDevice> parseEnergyDevices(Object resp) {
        return parseList(resp, new TypeToken<List<EnergyDevice>>() {
        }.getType());
    }

    public static boolean fillEnergyDevices(Object resp, List<EnergyDevice> oldList) {
        List<EnergyDevice> newList = parseEnergyDevices(resp);
        return replaceContents(oldList, newList);
    }

    public static List<EnergyBaseGacia> parseEnergyBaseGaciaList(Object resp) {
        return parseList(resp, new TypeToken<List<EnergyBaseGacia>>() {
        }.getType());
    }

    public static boolean fillEnergyBaseGaciaList(Object resp, List<EnergyBaseGacia> oldList) {
        List<EnergyBaseGacia> newList = parseEnergyBaseGaciaList(resp);
        return replaceContents(oldList, newList);
    }

    /**
     * dataA, dataB and dataC are handled separately: a missing array leaves its group unchanged,
     * and the result is true if at least one group was replaced. Without a "data" object, nothing
     * changes and false is returned.
     */
    public static boolean fillEnergyBaseGaciaGroups(Object resp, List<EnergyBaseGacia> groupAList
            , List<EnergyBaseGacia> groupBList, List<EnergyBaseGacia> groupCList) {
        boolean changed = false;
        JSONObject dataObject = getDataObject(resp);
        if (dataObject == null) {
            return false;
        }
        JSONArray dataAArray = dataObject.optJSONArray("dataA");
        JSONArray dataBArray = dataObject.optJSONArray("dataB");
        JSONArray dataCArray = dataObject.optJSONArray("dataC");

        List<EnergyBaseGacia> newGroupAList = parseEnergyBaseGaciaArray(dataAArray);
        // replaceContents comes before ||, so each group is still replaced even after an earlier
        // group has already set changed to true.
        changed = replaceContents(groupAList, newGroupAList) || changed;

        List<EnergyBaseGacia> newGroupBList = parseEnergyBaseGaciaArray(dataBArray);
        changed = replaceContents(groupBList, newGroupBList) || changed;

        List<EnergyBaseGacia> newGroupCList = parseEnergyBaseGaciaArray(dataCArray);
        changed = replaceContents(groupCList, newGroupCList) || changed;

        return changed;
    }

    public static List<EnergyBaseGacia> parseEnergyBaseGaciaArray(JSONArray array) {
        return parseArray(array, new TypeToken<List<EnergyBaseGacia>>() {
        }.getType());
    }

    public static List<EnergyBase> parseEnergyBaseList(Object resp) {
        return parseList(resp, new TypeToken<List<EnergyBase>>() {
        }.getType());
    }

    public static boolean fillEnergyBaseList(Object resp, List<EnergyBase> oldList) {
        List<EnergyBase> newList = parseEnergyBaseList(resp);
        return replaceContents(oldList, newList);
    }

    public static EnergyShareBean parseEnergyShare(Object resp) {
        return parseData(resp, EnergyShareBean.class);
    }

    /**
     * False when "data" is absent or has no usable boolean "imageCode".
     */
    public static boolean isImageCode(Object resp) {
        boolean imageCode = false;
        JSONObject dataMap = getDataObject(resp);
        if (dataMap != null) {
            imageCode = dataMap.optBoolean("imageCode");
        }
        return imageCode;
    }

    /**
     * Reads the whole response as a JSON array of Location rather than a "data" member. Only
     * successful entries are stored, keyed by query with the city as value, and a repeated query
     * overwrites the earlier city. Returns true whenever Gson produced a list, even if no entry
     * succeeded.
     */
    public static boolean fillLocations(Object resp, HashMap<String, String> locations) {
        if (resp == null) {
            return false;
        }
        List<Location> locationList = new ArrayList<>();
        // The local list is filled through replaceContents, whose result tells whether Gson
        // produced a list at all.
        boolean success = replaceContents(locationList, new Gson().fromJson(resp.toString(), new TypeToken<List<Location>>() {
        }.getType()));
        if (success) {
            for (Location location : locationList) {
                if (location.isSuccess()) {
                    locations.put(location.getQuery(), location.getCity());
                }
            }
        }
        return success;
    }

    public static LoginSession parseLogin(Object resp) {
        return parseData(resp, LoginSession.class);
    }

    public static List<PlaceInfoBean> parsePlaceInfos(Object resp) {
        return parseList(resp
                , new TypeToken<List<PlaceInfoBean>>() {
                }.getType());
    }

    public static boolean fillPlaceInfos(Object resp, List<PlaceInfoBean> oldList) {
        List<PlaceInfoBean> newList = parsePlaceInfos(resp);
        return replaceContents(oldList, newList);
    }

    /**
     * oldList is reset on page 1 and extended on later pages, as parsePage does.
     */
    public static PageInfo<Session> parseSessionPage(Object resp, List<Session> oldList) {
        return parsePage(resp, oldList, new TypeToken<List<Session>>() {
        }.getType());
    }
}
