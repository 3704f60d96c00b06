package cn.soltera.app.android.marshmallow_home.util;

/**
 * Number formatting for display.
 */
public class NumberUtils {

    // value with at most the given number of decimals, e.g. format(25.46f, 1) -> "25.5"
    public static String format(float value, int decimals) {
        return TimeFormatter.formatNumber(value, decimals);
    }

    // value with at most two decimals, e.g. 12.345 -> "12.35"
    public static String formatNumber(double value) {
        return TimeFormatter.formatNumber(value, 2);
    }

    // fraction 0..1 as a whole percentage, e.g. 0.456 -> 46
    public static int toPercent(double fraction) {
        return (int) Math.round(fraction * 100);
    }
}
