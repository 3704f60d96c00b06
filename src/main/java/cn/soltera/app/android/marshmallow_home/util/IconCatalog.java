/*
 * Holds lookup tables that map integer codes to drawable resources and, for air conditioner and
 * scene entries, to localized labels. initCatalogs fills six shared static lists in one pass. It
 * must run before any getter or lookup, because until then the fields are null. Lookups scan a
 * list and take the first item whose value equals the code. When nothing matches, each method
 * falls back differently: null, 0, the first item, or an item chosen by index. The lists are
 * public and mutable, so every caller sees the same instances.
 */
package cn.soltera.app.android.marshmallow_home.util;

import android.content.Context;

import cn.soltera.app.android.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

public class IconCatalog {

    /**
     * One code-to-icon entry. value is the code tested by matches, iconRes is the main drawable,
     * and name is an optional label ("" when not given). altIconRes is a second drawable that
     * stays 0 unless the four-argument constructor supplies it.
     */
    public static class CatalogItem {
        public int value;
        public int iconRes;
        public String name;
        public int altIconRes; // 备用图标资源（可选）

        /**
         * Delegates to the three-argument form with an empty name, which in turn passes altIconRes
         * 0. Every construction path therefore ends in the four-argument constructor.
         */
        public CatalogItem(int value, int iconRes) {
            this(value, iconRes, "");
        }

        public CatalogItem(int value, int iconRes, String name) {
            this(value, iconRes, name, 0);
        }

        // 支持两个图标
        public CatalogItem(int value, int iconRes, String name, int altIconRes) {
            this.value = value;
            this.iconRes = iconRes;
            this.name = name;
            this.altIconRes = altIconRes;
        }

        /**
         * Plain equality on the code, so if a list holds duplicate values, findItem returns
         * whichever comes first in its scan.
         */
        public boolean matches(int v) {
            return this.value == v;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        public int getIconRes() {
            return iconRes;
        }
    }

    /**
     * Filled by initCatalogs. A repeat call replaces each list with a new one rather than clearing
     * it, so references taken earlier keep pointing at the old list.
     */
    public static List<CatalogItem> roomList;
    public static List<CatalogItem> lightList;
    public static List<CatalogItem> curtainList;
    public static List<CatalogItem> sceneList;
    public static List<CatalogItem> acSpeedList;
    public static List<CatalogItem> acModeList;

    /**
     * Uses the Context only to resolve the string resources for air conditioner and scene labels;
     * room, light and curtain entries carry no name. Calling it again rebuilds every list and
     * picks up labels for the Context's current configuration.
     */
    public static void initCatalogs(Context context) {
        // 初始化房间列表
        roomList = new ArrayList<>();
        // Room codes are 1 to 18 plus 255, so a code of 0, or of 19 to 254, finds no room entry.
        roomList.add(new CatalogItem(1, R.mipmap.room1));
        roomList.add(new CatalogItem(2, R.mipmap.room2));
        roomList.add(new CatalogItem(3, R.mipmap.room3));
        roomList.add(new CatalogItem(4, R.mipmap.room4));
        roomList.add(new CatalogItem(5, R.mipmap.room5));
        roomList.add(new CatalogItem(6, R.mipmap.room6));
        roomList.add(new CatalogItem(7, R.mipmap.room7));
        roomList.add(new CatalogItem(8, R.mipmap.room8));
        roomList.add(new CatalogItem(9, R.mipmap.room9));
        roomList.add(new CatalogItem(10, R.mipmap.room10));
        roomList.add(new CatalogItem(11, R.mipmap.room11));
        roomList.add(new CatalogItem(12, R.mipmap.room12));
        roomList.add(new CatalogItem(13, R.mipmap.room13));
        roomList.add(new CatalogItem(14, R.mipmap.room14));
        roomList.add(new CatalogItem(15, R.mipmap.room15));
        roomList.add(new CatalogItem(16, R.mipmap.room16));
        roomList.add(new CatalogItem(17, R.mipmap.room17));
        roomList.add(new CatalogItem(18, R.mipmap.room18));
        roomList.add(new CatalogItem(255, R.mipmap.room255));
        // 初始化灯光图标列表
        lightList = new ArrayList<>();
        // Light codes run 1 to 20 with no gaps and no labels.
        lightList.add(new CatalogItem(1, R.mipmap.lights1));
        lightList.add(new CatalogItem(2, R.mipmap.lights2));
        lightList.add(new CatalogItem(3, R.mipmap.lights3));
        lightList.add(new CatalogItem(4, R.mipmap.lights4));
        lightList.add(new CatalogItem(5, R.mipmap.lights5));
        lightList.add(new CatalogItem(6, R.mipmap.lights6));
        lightList.add(new CatalogItem(7, R.mipmap.lights7));
        lightList.add(new CatalogItem(8, R.mipmap.lights8));
        lightList.add(new CatalogItem(9, R.mipmap.lights9));
        lightList.add(new CatalogItem(10, R.mipmap.lights10));
        lightList.add(new CatalogItem(11, R.mipmap.lights11));
        lightList.add(new CatalogItem(12, R.mipmap.lights12));
        lightList.add(new CatalogItem(13, R.mipmap.lights13));
        lightList.add(new CatalogItem(14, R.mipmap.lights14));
        lightList.add(new CatalogItem(15, R.mipmap.lights15));
        lightList.add(new CatalogItem(16, R.mipmap.lights16));
        lightList.add(new CatalogItem(17, R.mipmap.lights17));
        lightList.add(new CatalogItem(18, R.mipmap.lights18));
        lightList.add(new CatalogItem(19, R.mipmap.lights19));
        lightList.add(new CatalogItem(20, R.mipmap.lights20));
        // 初始化窗帘图标列表
        curtainList = new ArrayList<>();
        // Curtain codes start at 0, unlike rooms and lights, and then jump to 255.
        curtainList.add(new CatalogItem(0, R.mipmap.curtain0));
        curtainList.add(new CatalogItem(1, R.mipmap.curtain1));
        curtainList.add(new CatalogItem(2, R.mipmap.curtain2));
        curtainList.add(new CatalogItem(255, R.mipmap.curtain255));
        // 初始化风速档位图标
        acSpeedList = new ArrayList<>();
        // Speed and mode entries use the four-argument constructor, so each carries both a label
        // and an alternate icon. Codes run 0 to 5 for speed and 0 to 4 for mode.
        acSpeedList.add(new CatalogItem(0, R.mipmap.ac_speed_auto,context.getString(R.string.ac_speed_a),R.mipmap.ac_speed_auto2));
        acSpeedList.add(new CatalogItem(1, R.mipmap.ac_speed_l,context.getString(R.string.ac_speed_l),R.mipmap.ac_speed_l2));
        acSpeedList.add(new CatalogItem(2, R.mipmap.ac_speed_ml,context.getString(R.string.ac_speed_ml),R.mipmap.ac_speed_ml2));
        acSpeedList.add(new CatalogItem(3, R.mipmap.ac_speed_m,context.getString(R.string.ac_speed_m),R.mipmap.ac_speed_m2));
        acSpeedList.add(new CatalogItem(4, R.mipmap.ac_speed_mh,context.getString(R.string.ac_speed_mh),R.mipmap.ac_speed_mh2));
        acSpeedList.add(new CatalogItem(5, R.mipmap.ac_speed_h,context.getString(R.string.ac_speed_h),R.mipmap.ac_speed_h2));

        // 初始化模式图标
        acModeList = new ArrayList<>();
        acModeList.add(new CatalogItem(0, R.mipmap.ac_mode_auto,context.getString(R.string.ac_mode_auto),R.mipmap.ac_mode_auto2));
        acModeList.add(new CatalogItem(1, R.mipmap.ac_mode_cold,context.getString(R.string.ac_mode_cold),R.mipmap.ac_mode_cold2));
        acModeList.add(new CatalogItem(2, R.mipmap.ac_mode_hot,context.getString(R.string.ac_mode_hot),R.mipmap.ac_mode_hot2));
        acModeList.add(new CatalogItem(3, R.mipmap.ac_mode_wind,context.getString(R.string.ac_mode_wind),R.mipmap.ac_mode_wind2));
        acModeList.add(new CatalogItem(4, R.mipmap.ac_mode_dehumidification,context.getString(R.string.ac_mode_dehumidification),R.mipmap.ac_mode_dehumidification2));

        // 初始化场景图标列表
        sceneList = new ArrayList<>();
        // Scene codes run 1 to 33 in order, so each scene's list index is its code minus one.
        // getIconOrFallback depends on this order for its fallback pick.
        sceneList.add(new CatalogItem(1, R.mipmap.scene1,context.getString(R.string.scene1)));
        sceneList.add(new CatalogItem(2, R.mipmap.scene2,context.getString(R.string.scene2)));
        sceneList.add(new CatalogItem(3, R.mipmap.scene3,context.getString(R.string.scene3)));
        sceneList.add(new CatalogItem(4, R.mipmap.scene4,context.getString(R.string.scene4)));
        sceneList.add(new CatalogItem(5, R.mipmap.scene5,context.getString(R.string.scene5)));
        sceneList.add(new CatalogItem(6, R.mipmap.scene6,context.getString(R.string.scene6)));
        sceneList.add(new CatalogItem(7, R.mipmap.scene7,context.getString(R.string.scene7)));
        sceneList.add(new CatalogItem(8, R.mipmap.scene8,context.getString(R.string.scene8)));
        sceneList.add(new CatalogItem(9, R.mipmap.scene9,context.getString(R.string.scene9)));
        sceneList.add(new CatalogItem(10, R.mipmap.scene10,context.getString(R.string.scene10)));
        sceneList.add(new CatalogItem(11, R.mipmap.scene11,context.getString(R.string.scene11)));
        sceneList.add(new CatalogItem(12, R.mipmap.scene12,context.getString(R.string.scene12)));
        sceneList.add(new CatalogItem(13, R.mipmap.scene13,context.getString(R.string.scene13)));
        sceneList.add(new CatalogItem(14, R.mipmap.scene14,context.getString(R.string.scene14)));
        sceneList.add(new CatalogItem(15, R.mipmap.scene15,context.getString(R.string.scene15)));
        sceneList.add(new CatalogItem(16, R.mipmap.scene16,context.getString(R.string.scene16)));
        sceneList.add(new CatalogItem(17, R.mipmap.scene17,context.getString(R.string.scene17)));
        sceneList.add(new CatalogItem(18, R.mipmap.scene18,context.getString(R.string.scene18)));
        sceneList.add(new CatalogItem(19, R.mipmap.scene19,context.getString(R.string.scene19)));
        sceneList.add(new CatalogItem(20, R.mipmap.scene20,context.getString(R.string.scene20)));
        sceneList.add(new CatalogItem(21, R.mipmap.scene21,context.getString(R.string.scene21)));
        sceneList.add(new CatalogItem(22, R.mipmap.scene22,context.getString(R.string.scene22)));
        sceneList.add(new CatalogItem(23, R.mipmap.scene23,context.getString(R.string.scene23)));
        sceneList.add(new CatalogItem(24, R.mipmap.scene24,context.getString(R.string.scene24)));
        sceneList.add(new CatalogItem(25, R.mipmap.scene25,context.getString(R.string.scene25)));
        sceneList.add(new CatalogItem(26, R.mipmap.scene26,context.getString(R.string.scene26)));
        sceneList.add(new CatalogItem(27, R.mipmap.scene27,context.getString(R.string.scene27)));
        sceneList.add(new CatalogItem(28, R.mipmap.scene28,context.getString(R.string.scene28)));
        sceneList.add(new CatalogItem(29, R.mipmap.scene29,context.getString(R.string.scene29)));
        sceneList.add(new CatalogItem(30, R.mipmap.scene30,context.getString(R.string.scene30)));
        sceneList.add(new CatalogItem(31, R.mipmap.scene31,context.getString(R.string.scene31)));
        sceneList.add(new CatalogItem(32, R.mipmap.scene32,context.getString(R.string.scene32)));
        sceneList.add(new CatalogItem(33, R.mipmap.scene33,context.getString(R.string.scene33)));
    }

    /**
     * Returns the live shared list, or null before initCatalogs has run.
     */
    public static List<CatalogItem> getAcModeList() {
        return acModeList;
    }

    public static List<CatalogItem> getAcSpeedList() {
        return acSpeedList;
    }

    /**
     * Linear scan that returns the first match, or null when none matches. The list must be
     * non-null, so passing a getter result before initCatalogs throws NullPointerException.
     */
    public static CatalogItem findItem(List<CatalogItem> list, int value) {
        for (CatalogItem item : list) {
            if (item.matches(value)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Falls back to the first entry; for example, acModeList with code 9 returns the code-0 entry.
     * An empty list makes get(0) throw IndexOutOfBoundsException.
     */
    public static CatalogItem findItemOrFirst(List<CatalogItem> list, int value) {
        final CatalogItem catalogItem = findItem(list, value);
        return catalogItem == null ? list.get(0) : catalogItem;
    }

    /**
     * Returns the matching item's primary iconRes (not altIconRes), or 0 when nothing matches. 0
     * works as a not-found marker because Android never assigns resource ID 0.
     */
    public static int findSecondIcon(List<CatalogItem> list, int value) {
        final CatalogItem item = findItem(list, value);
        if (item != null) {
            return item.getIconRes();
        }
        return 0;
    }

    /**
     * An unknown scene code is shown as its number, so 40 becomes "40". The exception is 0, which
     * gives an empty string.
     */
    public static String getSceneName(int value){
        CatalogItem item = findItem(getSceneList(), value);
        if (item == null) {
            return value == 0 ? "" : value+"";
        }
        return item.getName();
    }

    /**
     * Looks the code up in the scene list; if it is absent, picks an icon by position. With 33
     * scenes, fallbackIndex 35 gives 35 % 33 = 2, the entry with code 3. Java's % keeps the sign,
     * so fallbackIndex must be non-negative to stay in range.
     */
    public static int getIconOrFallback(int value,int fallbackIndex) {
        List<CatalogItem> list = getSceneList();
        int iconRes = findSecondIcon(list, value);
        return iconRes == 0 ? list.get(fallbackIndex % list.size()).iconRes : iconRes;
    }

    public static List<CatalogItem> getSceneList() {
        return sceneList;
    }
}
