package cn.soltera.app.android.marshmallow_home.util;

import android.content.Context;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a static list of brightness options; init must run before any getter, or the null list
 * makes them throw NullPointerException.
 */
public class LightsUtils {
    public final static int LIGHTS_ALL = 1;

    public final static int LIGHTS_FILTER_ALL = 1;
    public final static int LIGHTS_FILTER_VALID = 2;

    private static List<DeviceAction> lights;

    public static void init(Context context) {
        // Only the first call fills the list; later calls, even with another Context, keep the
        // first call's strings.
        if (lights != null) {
            return;
        }

        lights = new ArrayList<>();

        // The options are kept in order from 255 down to 238, with the LIGHTS_ALL entry (value 1)
        // last.
        lights.add(new DeviceAction(5, context.getString(R.string.lights255),
                255, R.mipmap.lights255));

        lights.add(new DeviceAction(5, context.getString(R.string.lights254),
                254, R.mipmap.lights254));
        lights.add(new DeviceAction(5, context.getString(R.string.lights253),
                253, R.mipmap.lights253));
        lights.add(new DeviceAction(5, context.getString(R.string.lights252),
                252, R.mipmap.lights252));
        lights.add(new DeviceAction(5, context.getString(R.string.lights251),
                251, R.mipmap.lights251));
        lights.add(new DeviceAction(5, context.getString(R.string.lights250),
                250, R.mipmap.lights250));
        lights.add(new DeviceAction(5, context.getString(R.string.lights249),
                249, R.mipmap.lights249));
        lights.add(new DeviceAction(5, context.getString(R.string.lights248),
                248, R.mipmap.lights248));
        lights.add(new DeviceAction(5, context.getString(R.string.lights247),
                247, R.mipmap.lights247));
        lights.add(new DeviceAction(5, context.getString(R.string.lights246),
                246, R.mipmap.lights246));
        lights.add(new DeviceAction(5, context.getString(R.string.lights245),
                245, R.mipmap.lights245));
        lights.add(new DeviceAction(5, context.getString(R.string.lights244),
                244, R.mipmap.lights244));
        lights.add(new DeviceAction(5, context.getString(R.string.lights243),
                243, R.mipmap.lights243));
        lights.add(new DeviceAction(5, context.getString(R.string.lights242),
                242, R.mipmap.lights242));
        lights.add(new DeviceAction(5, context.getString(R.string.lights241),
                241, R.mipmap.lights241));
        lights.add(new DeviceAction(5, context.getString(R.string.lights240),
                240, R.mipmap.lights240));
        lights.add(new DeviceAction(5, context.getString(R.string.lights239),
                239, R.mipmap.lights239));
        lights.add(new DeviceAction(5, context.getString(R.string.lights238),
                238, R.mipmap.lights238));
        lights.add(new DeviceAction(5, context.getString(R.string.lights1),
                1, R.mipmap.lights238));

    }

    /**
     * Only LIGHTS_FILTER_VALID drops the LIGHTS_ALL entry; LIGHTS_FILTER_ALL and any other value
     * return every entry. The returned list is new on each call, but its DeviceAction objects are
     * shared with the cache.
     */
    public static List<DeviceAction> getLights(int filter) {
        List<DeviceAction> ret = new ArrayList<>();
        for (DeviceAction action : lights) {
            if (filter == LIGHTS_FILTER_VALID) {
                if (action.getValue() == LIGHTS_ALL) {
                    continue;
                }

            }
            ret.add(action);
        }

        return ret;
    }

    public static List<DeviceAction> getLights() {
        return getLights(LIGHTS_FILTER_VALID);
    }

    public static List<DeviceAction> getActions() {
        return getLights();
    }

    /**
     * Returns the first entry whose value matches, or null when none does.
     */
    public static DeviceAction getLight(int brightness) {
        for (DeviceAction action : lights) {
            if (action.getValue() == brightness) {
                return action;
            }
        }

        return null;
    }

    /**
     * An unknown brightness gives an empty name instead of null.
     */
    public static String getName(int brightness) {
        DeviceAction action = getLight(brightness);
        if (action != null) {
            return action.getName();
        } else {
            return "";
        }
    }
}
