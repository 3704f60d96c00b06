/*
 * Looks up the current weather for a stored or IP-derived location and reports it through a
 * Callback. getWeather(Callback) uses the location saved in AppStorage, or first asks an IP lookup
 * service. The regionName and city from that lookup are matched against the bundled provinces.json
 * and favouriteCity.json, and the match or a default is saved. The city code then drives a weather
 * request, whose JSON body becomes a Forecast with type and temp. Both HTTP calls come back
 * through the HttpListener methods, told apart by request code, while the callback and location
 * fields carry state between the steps.
 */
package cn.soltera.app.android.marshmallow_home.util;

import android.text.TextUtils;

import com.blankj.utilcode.util.JsonUtils;
import com.blankj.utilcode.util.ResourceUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;


public class WeatherUtils implements HttpRequest.HttpListener {

    private static final int FLAG_HTTP_GET_CITY = 1;
    private static final int FLAG_HTTP_GET_WEATHER = 2;
    private static final String TAG = "WeatherUtils";

    /**
     * Receives the outcome of the weather request together with the location it was made for, on
     * both success and failure.
     */
    public interface Callback {
        void onWeatherSuccess(Location location, Forecast forecast);

        void onWeatherFail(Location location);
    }

    /**
     * Set by getWeather(Callback); results are dropped while it is null, and a later call replaces
     * it for any request still in flight.
     */
    private Callback callback = null;

    /**
     * Location used by the current run, filled from storage, the IP lookup or the default.
     */
    private Location location;

    private void getCity() {
        new HttpRequest(this).get(ServerUrls.getIpApiUrl(), FLAG_HTTP_GET_CITY, 2);
    }

    /**
     * Falls back to the default only when no location is known yet, and saves it so later runs
     * skip the IP lookup; then it continues to the weather request.
     */
    private void getCityFail() {
        if (location == null) {
            location = getDefaultLocation();
            saveLocation(location);
        }
        if (location != null) {
            getCitySuccess();
        }
    }

    /**
     * Sends the numeric city code as the weather query.
     */
    private void getCitySuccess() {
        getWeather("" + location.getCode());
    }

    /**
     * Index 0 is the favouriteCity.json province that getProvinces puts first, so this returns
     * that province's first city.
     */
    public static Location getDefaultLocation() {
        int index = 0;
        return getProvinces().get(0).getCities().get(index);
    }

    public static Location getLocation() {
        return AppStorage.getLocation();
    }

    /**
     * Reads and parses both asset files on every call. Each provinces.json province has its cities
     * sorted by ascending code, while the favourites province inserted at index 0 keeps the order
     * from its file.
     */
    public static List<Province> getProvinces() {
        List<Province> provinces = new Gson()
                .fromJson(ResourceUtils.readAssets2String("provinces.json"),
                        new TypeToken<List<Province>>() {}.getType());
        for (Province province : provinces) {
            Collections.sort(province.getCities(), (o1, o2) -> o1.getCode() - o2.getCode());
        }
        provinces.add(0, new Gson().fromJson(ResourceUtils.readAssets2String("favouriteCity.json"), Province.class));
        return provinces;
    }

    private void getWeatherFail() {
        if (callback != null) {
            callback.onWeatherFail(location);
        }
    }

    /**
     * A body that parseWeather cannot read becomes a failure callback.
     */
    private void getWeatherSuccess(String result) {
        Forecast forecast = parseWeather(result);
        if (forecast == null) {
            StringBuilder postfix = new StringBuilder();
            postfix.append("weather is null:").append(result);
            getWeatherFail();
            return;
        }
        if (callback != null) {
            callback.onWeatherSuccess(location, forecast);
        }
    }

    public static void saveLocation(Location location) {
        AppStorage.saveLocation(location);
    }

    /**
     * Entry point: stores the callback, then either reuses the saved location or starts with the
     * IP lookup.
     */
    public void getWeather(Callback callback) {
        this.callback = callback;
        location = getLocation();
        if (location == null) {
            getCity();
        } else {
            getCitySuccess();
        }
    }

    /**
     * Routes each failure by request code, so a failed IP lookup still reaches the weather request
     * through the default location.
     */
    @Override
    public boolean onHttpFailure(HttpRequest.RequestInfo requestInfo, Exception e) {
        if (requestInfo.getRequestCode() == FLAG_HTTP_GET_CITY) {
            getCityFail();
        } else if (requestInfo.getRequestCode() == FLAG_HTTP_GET_WEATHER) {
            getWeatherFail();
        }
        return true;
    }

    @Override
    public boolean onHttpPrepare(HttpRequest.RequestInfo requestInfo) {
        return false;
    }

    @Override
    public boolean onHttpResponse(HttpRequest.RequestInfo requestInfo, byte[] bytes, long l, long l1, boolean b) {
        return false;
    }

    /**
     * Both bodies are handled as Strings; a parsed IP location replaces the field and is saved
     * before the weather request is sent.
     */
    @Override
    public boolean onHttpSuccess(HttpRequest.RequestInfo requestInfo, Object o) {
        if (requestInfo.getRequestCode() == FLAG_HTTP_GET_CITY) {
            Location location = parseIpCity((String) o);
            if (location != null) {
                this.location = location;
                saveLocation(location);
                getCitySuccess();
            } else {
                getCityFail();
            }
        } else if (requestInfo.getRequestCode() == FLAG_HTTP_GET_WEATHER) {
            getWeatherSuccess((String) o);
        }
        return true;
    }

    /**
     * Sets the weather page as referer and tags the request with FLAG_HTTP_GET_WEATHER, so
     * onHttpSuccess knows to parse a forecast.
     */
    private void getWeather(String cityCode) {
        new HttpRequest(this).setReferer(ServerUrls.getWeatherWebUrl())
                .get(ServerUrls.getWeatherUrl(cityCode), FLAG_HTTP_GET_WEATHER, 2);
    }

    /**
     * Joins regionName and city (for example "X" and "Y" give "XY") and resolves the result
     * through getLocation. Any parse error yields null, which sends the flow to getCityFail.
     */
    private static Location parseIpCity(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String areaName = JsonUtils.getString(jsonObject, "regionName", "")
                    + JsonUtils.getString(jsonObject, "city", "");
            return getLocation(areaName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Scans provinces in order, favourites first, and returns the first city whose name occurs in
     * the text. While a province's name occurs in the text, each of its cities is stored as the
     * fallback. Without a city match, the result is therefore the last city of the last such
     * province, or the default if there is none. For example, text naming a province with cities
     * [A, B] but no city gives B.
     */
    public static Location getLocation(String city) {
        Location defaultLocation = null;
        for (Province province : getProvinces()) {
            for (Location location : province.getCities()) {
                if (city.contains(province.getName())) {
                    defaultLocation = location;
                }
                if (city.contains(location.getCity())) {
                    return location;
                }
            }
        }
        if (defaultLocation == null) {
            defaultLocation = getDefaultLocation();
        }
        return defaultLocation;
    }

    /**
     * Keeps only the span from the first '{' to the last '}', so text wrapped around the JSON
     * object is ignored; for example, cb({"weather":"Sunny","temp":"20"}) gives type Sunny and
     * temp 20. Empty input, missing braces or a missing key give null.
     */
    private static Forecast parseWeather(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        int start = data.indexOf("{");
        int end = data.lastIndexOf("}");
        if (start < 0 || end < 0) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(data.substring(start, end + 1));
            Forecast forecast = new Forecast();
            forecast.type = json.getString("weather");
            forecast.temp = json.getString("temp");
            return forecast;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Forecast parseForecast(String source) {
        if (TextUtils.isEmpty(source)) {
            return null;
        }
        Document doc = Jsoup.parse(source);
        if (doc == null) {
            return null;
        }
        Element element = doc.getElementById("hidden_title");
        if (element == null) {
            return null;
        }
        String value = element.attr("value");
        if (value == null) {
            StringBuilder postfix = new StringBuilder();
            postfix.append("Error: parseForecast: Invalid html element: hidden_title.value:").append(value);
            return null;
        }
        final String pattern = "\\s+";
        String[] values = value.split(pattern);
        if (values == null || values.length != 4 || !values[3].contains("/")) {
            StringBuilder postfix = new StringBuilder();
            postfix.append("Error: parseForecast: Invalid html element: hidden_title.value:").append(value);
            return null;
        }
        Forecast forecast = new Forecast();
        forecast.type = values[2];
        forecast.low = values[3].split("/")[1];
        forecast.high = values[3].split("/")[0];
        return forecast;
    }

    private static Forecasts parseForecasts(JSONObject jsonObject) {
        if (jsonObject == null || (!jsonObject.has("status")) || (!jsonObject.has("desc"))) {
            return null;
        }
        int status;
        try {
            status = jsonObject.getInt("status");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        if (status != 1000) {
            return null;
        }
        try {
            JSONObject json = jsonObject.getJSONObject("data");
            return new Gson().fromJson(json.toString(), Forecasts.class);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * One province and its cities, as read from the asset JSON.
     */
    public static class Province {

        public String name;
        public List<Location> cities;

        public Province(String name, List<Location> cities) {
            this.name = name;
            this.cities = cities;
        }

        /**
         * Never returns null, so callers can iterate and sort without a check; a null field yields
         * a new empty list on each call.
         */
        public List<Location> getCities() {
            return cities == null ? new ArrayList<Location>() : cities;
        }

        public String getName() {
            return name;
        }

        public void dump() {
            for (Location location : cities) {
                StringBuilder postfix = new StringBuilder();
                postfix.append("name=").append(location.getCity());
                postfix.append(", code=").append(location.getCode());
            }
        }
    }

    /**
     * A city entry; code is the value sent in the weather request, and the whole entry is what
     * saveLocation stores.
     */
    public static class Location {

        public String province;
        public String name;
        public int code;

        public void dump() {
            StringBuilder postfix = new StringBuilder();
            postfix.append("province=").append(province).append(", city=").append(name);
            postfix.append(", code=").append(code);
        }

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getCity() {
            return name;
        }

        public void setCity(String city) {
            this.name = city;
        }

        public void setProvince(String province) {
            this.province = province;
        }

        public String getProvince() {
            return province;
        }
    }

    /**
     * A forecast list plus top-level fields, as mapped by Gson.
     */
    public static class Forecasts {

        public String city;
        public String wendu;
        public List<Forecast> forecast;

        public String getCity() {
            return city;
        }

        /**
         * dayOffset 0 is the first entry; returns null when the list is missing or shorter than
         * dayOffset + 1.
         */
        public Forecast getForecast(int dayOffset) {
            if (forecast == null || forecast.size() < dayOffset + 1) {
                return null;
            }
            return forecast.get(dayOffset);
        }

        /**
         * Throws NumberFormatException when wendu is not an integer string.
         */
        public int getWendu() {
            return Integer.parseInt(wendu);
        }
    }

    /**
     * Weather for one day; parseWeather fills only type and temp, and the other fields come from
     * Gson when a Forecasts is parsed.
     */
    public static class Forecast {

        public String date;
        public String high;
        public String low;
        public String fengxiang;
        public String fengli;
        public String type;
        public String temp;

        /**
         * Keeps only the digits of date, so "Mon 05" gives 5; a date shorter than two characters,
         * or one with no digits, gives -1.
         */
        public int getDay() {
            if (TextUtils.isEmpty(date) || date.length() < 2) {
                return -1;
            }
            final String pattern = "[^0123456789]";
            String dayString = date.replaceAll(pattern, "");
            if (dayString.isEmpty()) {
                return -1;
            }
            return Integer.parseInt(dayString, 10);
        }

        /**
         * Strips everything but digits from low and high and joins them with a Celsius sign, so
         * high "28" and low "18" give "18~28℃". Both fields must contain digits, or parseInt
         * throws.
         */
        public String getForecast() {
            final String pattern = "[^0123456789]";
            String high = this.high.replaceAll(pattern, "");
            String low = this.low.replaceAll(pattern, "");
            return Integer.parseInt(low) + "~" + Integer.parseInt(high) + "\u2103";
        }

        /**
         * Appends the Celsius sign to the temp text as it was received.
         */
        public String getTemp() {
            return temp + "\u2103";
        }

        public String getWeather() {
            return type;
        }

    }

}
