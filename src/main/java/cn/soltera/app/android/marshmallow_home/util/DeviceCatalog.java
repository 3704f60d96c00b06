/*
 * Builds in-memory catalogs of product series, device models and numeric device type codes with
 * localized names taken from resources, and answers lookups by code. init must run first: it fills
 * each static collection only while it is still null, so the Context from the first call fixes the
 * strings for the rest of the process. The lookups scan the lists linearly and fall back to the
 * raw code when nothing matches. getAppTypeName combines the regular appTypes list with six pseudo
 * types kept in separate fields.
 */
package cn.soltera.app.android.marshmallow_home.util;

import android.content.Context;

import cn.soltera.app.android.marshmallow_home.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceCatalog {

    /**
     * 系列
     */
    public static class Series {

        /**
         * Short series key such as "IK3", the same form used as values in modelSeriesMap.
         */
        public final String id;
        public final String name;
        public final int iconRes;

        public Series(String id, String name, int iconRes) {
            this.id = id;
            this.name = name;
            this.iconRes = iconRes;
        }
    }

    /**
     * 机型
     */
    public static class Model {

        /**
         * Key matched by findModel; several codes can share one displayName, e.g. both "SF-KZA01"
         * and "IK3-1B1R" display as "IK3-1B1R".
         */
        public final String code;
        public final String displayName;
        public final String title;
        public final int iconRes;

        public Model(String code, String displayName, String title, int iconRes) {
            this.code = code;
            this.displayName = displayName;
            this.title = title;
            this.iconRes = iconRes;
        }

        /**
         * Exact, case-sensitive comparison; a null argument yields false rather than an exception.
         */
        public boolean matchesCode(String code) {
            return this.code.equals(code);
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * 设备类型
     */
    public static class AppType {

        public final int code;
        public final String name;

        /**
         * Takes the name first, then the code, the reverse order of the single-argument
         * constructor below, which derives the name.
         */
        public AppType(String name, int code) {
            this.code = code;
            this.name = name;
        }

        public boolean matchesCode(int code) {
            return this.code == code;
        }

        /**
         * Derives the name through getAppTypeName, so init must already have run; an unregistered
         * code gets its decimal text as the name, e.g. 14 becomes "14".
         */
        public AppType(int code) {
            this.code = code;
            this.name = getAppTypeName(code);
        }

        public String getName() {
            return name;
        }

        public int getCode() {
            return code;
        }

        /**
         * Returns the localized name, so string conversion of an AppType shows that name and not
         * the code.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Like the other catalog collections, this is null until init runs and is shared by the whole
     * process; getters hand out these lists themselves, not copies.
     */
    public static List<Series> series;
    public static List<Model> models;
    public static List<AppType> appTypes;

    /**
     * Pseudo types with codes 0 and 95 to 99, kept outside appTypes; getAppTypeName matches them,
     * but findAppType never returns them.
     */
    public static AppType allAppType,
            lightsAppType, curtainsAppType,
            sceneAppType,
            onlineAppType, offlineAppType;

    /**
     * Maps model strings to series ids, e.g. "IG1-03" to "IG1"; any model not listed has no entry,
     * so get returns null for it.
     */
    public static Map<String, String> modelSeriesMap;

    /**
     * Searches only the regular appTypes list and returns the first match, or null when no type
     * has the code.
     */
    public static AppType findAppType(int code) {
        for (AppType appType : appTypes) {
            if (appType.matchesCode(code)) {
                return appType;
            }
        }
        return null;
    }

    /**
     * Checks the six pseudo types first, then the regular list, then falls back to the decimal
     * code: 98 gives the lights name, 2 the switch name, and 14 the text "14". Every pseudo type
     * field must be non-null, so init has to run before this.
     */
    public static String getAppTypeName(int appTypeCode) {
        for (AppType appType : new AppType[]{
                allAppType,
                lightsAppType,
                curtainsAppType,
                sceneAppType,
                onlineAppType,
                offlineAppType,
        }) {
            if (appType.matchesCode(appTypeCode)) {
                return appType.getName();
            }
        }

        AppType appType = findAppType(appTypeCode);
        if (appType == null) {
            return String.valueOf(appTypeCode);
        }
        return appType.getName();
    }

    /**
     * With withAllAppTypes false this equals getAppTypeName. With true, only codes 1 and 3 get
     * names, those of the lights and curtains pseudo types; any other code, e.g. 2, comes back as
     * the text "2".
     */
    public static String getDisplayName(int appTypeCode, boolean withAllAppTypes) {
        if (!withAllAppTypes) {
            return getAppTypeName(appTypeCode);
        }

        if (appTypeCode == 1) {
            return lightsAppType.getName();
        } else if (appTypeCode == 3) {
            return curtainsAppType.getName();
        } else {
            return appTypeCode + "";
        }
    }

    public static List<AppType> getAppTypes() {
        return appTypes;
    }

    /**
     * With true, builds a fresh list with allAppType first, followed by the regular types. With
     * false, it returns the shared appTypes list itself, so changing the result changes the
     * catalog.
     */
    public static List<AppType> getAppTypesWithAll(boolean withAllAppTypes) {
        if (!withAllAppTypes) {
            return getAppTypes();
        }
        List<AppType> appTypes = new ArrayList<>();
        appTypes.add(allAppType);
        appTypes.addAll(getAppTypes());
        return appTypes;
    }

    /**
     * Falls back to the given code when no model matches, e.g. an unknown "XY-1" stays "XY-1",
     * while "SF-KZA06" resolves to "IK3-6B4R".
     */
    public static String getModelName(String modelCode) {
        Model model = findModel(modelCode);
        if (model == null) {
            return modelCode;
        }
        return model.getDisplayName();
    }

    /**
     * Needs init to have filled models; returns the first model whose code equals the argument
     * exactly, or null.
     */
    public static Model findModel(String modelCode) {
        for (Model model : models) {
            if (model.matchesCode(modelCode)) {
                return model;
            }
        }
        return null;
    }

    /**
     * Returns a new list of the regular types without codes 4, 6 and 7, which init registers as
     * gateway, serial and sensor; the order follows appTypes.
     */
    public static List<AppType> getFilteredAppTypes() {
        List<AppType> list = new ArrayList<>();

        for (AppType appType : appTypes) {
            if (!appType.matchesCode(4)
                    && !appType.matchesCode(6)
                    && !appType.matchesCode(7)) {
                list.add(appType);
            }
        }

        return list;
    }

    /**
     * Each block runs only while its target is still null, so repeated calls keep the first
     * values. The four helper initializers at the end sit outside those guards and run on every
     * call.
     */
    public static void init(Context context) {

        if (series == null) {
            series = new ArrayList<>();
            series.add(new Series("IG1", context.getString(R.string.series_ig1), R.mipmap.ig1_series));
            series.add(new Series("IK3", context.getString(R.string.series_ik3), R.mipmap.ik3_series));
            series.add(new Series("ILight", context.getString(R.string.series_ilight), R.mipmap.ilight_series));
            series.add(new Series("IEC1", context.getString(R.string.series_iec1), R.mipmap.iec1_series));
            series.add(new Series("IEC2", context.getString(R.string.series_iec2), R.mipmap.iec2_series));
        }

        if (models == null) {
            models = new ArrayList<>();
            models.add(new Model("IG1-02", "IG1-02", context.getString(R.string.model_ig1_02), R.mipmap.ig1_series));
            models.add(new Model("IG1-03", "IG1-03", context.getString(R.string.model_ig1_03), R.mipmap.ig1_series));

            models.add(new Model("IK3-1B1R", "IK3-1B1R", context.getString(R.string.model_ik3_1), R.mipmap.ik3_series));
            models.add(new Model("IK3-2B2R", "IK3-2B2R", context.getString(R.string.model_ik3_2), R.mipmap.ik3_series));
            models.add(new Model("IK3-3B3R", "IK3-3B3R", context.getString(R.string.model_ik3_3), R.mipmap.ik3_series));
            models.add(new Model("IK3-4B4R", "IK3-4B4R", context.getString(R.string.model_ik3_4), R.mipmap.ik3_series));
            models.add(new Model("IK3-4N", "IK3-4", context.getString(R.string.model_ik3_4), R.mipmap.ik3_series));

            models.add(new Model("SF-KZA01", "IK3-1B1R", context.getString(R.string.model_ik3_1), R.mipmap.ik3_series));
            models.add(new Model("SF-KZA02", "IK3-2B2R", context.getString(R.string.model_ik3_2), R.mipmap.ik3_series));
            models.add(new Model("SF-KZA03", "IK3-3B3R", context.getString(R.string.model_ik3_3), R.mipmap.ik3_series));
            models.add(new Model("SF-KZA04", "IK3-4B4R", context.getString(R.string.model_ik3_4), R.mipmap.ik3_series));
            models.add(new Model("SF-KZA06", "IK3-6B4R", context.getString(R.string.model_ik3_6), R.mipmap.ik3_series));
            models.add(new Model("SF-KZA08", "IK3-8B4R", context.getString(R.string.model_ik3_8), R.mipmap.ik3_series));

            models.add(new Model("IEC1-03", "IEC1-03", context.getString(R.string.model_iec1_03), R.mipmap.iec1_series));
            models.add(new Model("IEC2-01", "IEC2-01", context.getString(R.string.model_iec2_01), R.mipmap.iec2_series));

            models.add(new Model("IMusic_1", "IMusic_1", context.getString(R.string.model_iMusic_1), R.mipmap.imusic1_series));
        }

        if (appTypes == null) {
            // The pseudo types are created inside the appTypes guard, so after the first call they
            // are never rebuilt.
            allAppType = new AppType(context.getString(R.string.app_type_all), 0);
            lightsAppType = new AppType(context.getString(R.string.app_type_lights), 98);
            curtainsAppType = new AppType(context.getString(R.string.app_type_curtains), 97);
            sceneAppType = new AppType(context.getString(R.string.scene), 99);
            onlineAppType = new AppType(context.getString(R.string.app_type_online), 96);
            offlineAppType = new AppType(context.getString(R.string.app_type_offline), 95);

            // Callers see the types in this insertion order; code 14 is not registered and so
            // shows as its decimal text.
            appTypes = new ArrayList<>();
            appTypes.add(new AppType(context.getString(R.string.app_type_gateway), 4));
            appTypes.add(new AppType(context.getString(R.string.app_type_light), 1));
            appTypes.add(new AppType(context.getString(R.string.app_type_switch), 2));
            appTypes.add(new AppType(context.getString(R.string.app_type_curtain), 3));
            appTypes.add(new AppType(context.getString(R.string.app_type_music), 5));
            appTypes.add(new AppType(context.getString(R.string.app_type_serial), 6));
            appTypes.add(new AppType(context.getString(R.string.app_type_sensor), 7));
            appTypes.add(new AppType(context.getString(R.string.app_type_repeater), 8));
            appTypes.add(new AppType(context.getString(R.string.app_type_tc), 9));
            appTypes.add(new AppType(context.getString(R.string.app_type_acg), 10));
            appTypes.add(new AppType(context.getString(R.string.app_type_vac), 11));
            appTypes.add(new AppType(context.getString(R.string.app_type_rf_gateway), 12));
            appTypes.add(new AppType(context.getString(R.string.app_type_rf_handset), 13));
            appTypes.add(new AppType(context.getString(R.string.app_type_knob1), 15));
            appTypes.add(new AppType(context.getString(R.string.app_type_idwcio), 16));
            appTypes.add(new AppType(context.getString(R.string.app_type_av), 17));
            appTypes.add(new AppType(context.getString(R.string.app_type_curtain_hub), 18));
            appTypes.add(new AppType(context.getString(R.string.app_type_icbsgw1), 19));
            appTypes.add(new AppType(context.getString(R.string.app_type_gacia), 20));
        }

        if (modelSeriesMap == null) {
            modelSeriesMap = new HashMap<>();
            modelSeriesMap.put("IK3-4N", "IK3");
            modelSeriesMap.put("IK3-1B1R", "IK3");
            modelSeriesMap.put("IK3-2B2R", "IK3");
            modelSeriesMap.put("IK3-3B3R", "IK3");
            modelSeriesMap.put("IK3-4B4R", "IK3");
            modelSeriesMap.put("IK3-6B4R", "IK3");
            modelSeriesMap.put("IK3-8B4R", "IK3");

            modelSeriesMap.put("IG1-02", "IG1");
            modelSeriesMap.put("IG1-03", "IG1");
        }

        // Runs on every call of init, after the catalogs exist, and receives the same Context.
        ButtonLabelUtils.initKeyTypes(context);
        KelvinUtils.initActions(context);
        LightLevelUtils.initActions(context);
        CurtainActions.initActions(context);
    }
}
