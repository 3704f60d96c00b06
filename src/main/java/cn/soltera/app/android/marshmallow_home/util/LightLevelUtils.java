/*
 * Converts light levels between a raw 0–65535 scale, a 1–10000 scale, percents and fractions, and
 * formats them as percent text with two decimals. It also validates level, transition time and
 * port text. The action list is built lazily and shared, as in the other action helpers.
 */
package cn.soltera.app.android.marshmallow_home.util;

import android.content.Context;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceAction;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class LightLevelUtils {

    public static List<DeviceAction> actions = null;

    public static List<DeviceAction> getActions() {
        return actions;
    }

    /**
     * initActions must run first, because actions starts as null.
     */
    public static DeviceAction findAction(int type) {
        for (DeviceAction action : actions) {
            if (action.equals(type)) {
                return action;
            }
        }
        return null;
    }

    /**
     * Built once; later calls keep the strings from the first context.
     */
    public static void initActions(Context context) {
        if (actions == null) {
            actions = new ArrayList<>();
            actions.add(new DeviceAction(1,
                    context.getString(R.string.light_level_up), 0));
            actions.add(new DeviceAction(1,
                    context.getString(R.string.light_level_down), 1));
        }
    }

    public static String formatPercent(double level) {
        return formatPercentValue(level) + "%";
    }

    public static String formatRawPercent(int level) {
        return formatRawPercentValue(level) + "%";
    }

    /**
     * Scales a 0–1 ratio to percent; for example, 0.5 gives "50.00".
     */
    public static String formatPercentValue(double level) {
        final String pattern = "0.00";
        DecimalFormat format = new DecimalFormat(pattern);
        return format.format(level * 100);
    }

    /**
     * Divides the raw value by 655.35, so 65535 gives "100.00" and 32768 gives "50.00".
     */
    public static String formatRawPercentValue(int level) {
        final String pattern = "0.00";
        DecimalFormat format = new DecimalFormat(pattern);
        return format.format(level / 655.35f);
    }

    /**
     * 65535 maps to 1.0.
     */
    public static double rawToRatio(int level) {
        return (level / 65535f);
    }

    /**
     * Scales by 0.0001 and rounds half up to six decimals through BigDecimal; for example, 5000
     * gives 0.5.
     */
    public static double rawToFraction(int level) {
        final int scale = 6;
        final int roundingMode = BigDecimal.ROUND_HALF_UP;
        final double ratio = 0.0001;
        BigDecimal b = new BigDecimal(level * ratio);
        b = b.setScale(scale, roundingMode);
        return b.doubleValue();
    }

    /**
     * Reads the text with TimeFormatter.parseCents and passes the result to fractionToRaw, so the
     * level lands in 1–10000.
     */
    public static int parsePercentLevel(String level) {
        double fraction = TimeFormatter.parseCents(level);
        return fractionToRaw(fraction);
    }

    /**
     * Truncates toward zero; for example, 50 gives 32767.
     */
    public static int percentToRaw(double percent) {
        float percentToRawRatio = 655.3500f;
        return (int) (percentToRawRatio * percent);
    }

    /**
     * Takes a 0–1 fraction: 0.5 becomes 50 percent and then 32767.
     */
    public static int percentToLevel(double percent) {
        return percentToRaw(percent * 100);
    }

    /**
     * Truncates fraction × 10000 and clamps the result to 1–10000: 0.5 gives 5000, 0 gives 1 and
     * 1.5 gives 10000.
     */
    public static int fractionToRaw(double fraction) {
        float ratio = 10000f;
        int level = (int) (fraction * ratio);
        final int min = 1;
        final int max = 10000;
        if (level < min) {
            level = min;
        } else if (level > max) {
            level = max;
        }
        return level;
    }

    /**
     * Returns -1 when the text is not a number, and isValidRaw rejects that value.
     */
    public static int parseLevel(String level) {
        try {
            double percent = Double.parseDouble(level);
            return percentToRaw(percent);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Non-numeric or negative text fails because its raw value falls outside 0–65535.
     */
    public static boolean isValidLevelText(String level) {
        return isValidRaw(parseLevel(level));
    }

    public static boolean isValidRaw(int level) {
        return level >= 0 && level <= 65535;
    }

    /**
     * Raises anything below 6 to 6 and caps values at 65535.
     */
    public static int clampLevel(int level) {
        final int min = 6;
        final int max = 65535;
        if (level < min) {
            level = min;
        } else if (level > max) {
            level = max;
        }
        return level;
    }

    /**
     * 渐变时间(ms)，0~65535
     */
    public static boolean isValidTransTime(String time) {
        try {
            int t = Integer.parseInt(time);
            return t >= 0 && t <= 65535;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // Non-numeric text ends here as invalid.
        return false;
    }

    /**
     * Non-numeric text is rejected after the parse exception is printed.
     */
    public static boolean isValidPort(String port) {
        try {
            int p = Integer.parseInt(port);
            return p >= 0 && p < 65535;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return false;
    }

}
