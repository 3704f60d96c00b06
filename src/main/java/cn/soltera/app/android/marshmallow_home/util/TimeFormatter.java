/*
 * Groups numeric, time, hex and string formatting helpers that share no state. For decimals,
 * precisionFor picks how many places a value needs by comparing formatNumber output at falling
 * precisions. formatNumber then rounds and strips trailing zeros, and formatSmart, formatHours,
 * format and formatPercentDigits all end in it. The rest stand alone: range checks, date and
 * duration text, cent conversion, hex output and tolerant parsing.
 */
package cn.soltera.app.android.marshmallow_home.util;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormatter {

    /**
     * 按 UTF-8 编码不超过指定字节数截断。
     *
     * @param text 待截断字符串，可为 null
     * @param maxBytes 最大字节数
     * @return 截断后的字符串；text 为 null 或 maxBytes 小于 1 时返回 null
     */
    public static String truncateUtf8(String text, int maxBytes) {
        if (text == null || maxBytes < 1) return null;
        String s = text;
        // Drops one char at a time until the UTF-8 encoding fits. For example, two three-byte CJK
        // characters with maxBytes 4 keep only the first. Empty text, or a first character that
        // alone exceeds maxBytes, gives an empty string.
        while (s.length() >= 1) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            if (b.length <= maxBytes) return s;
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /** 保留 3 位小数四舍五入 */
    public static double round3(double d) {
        return roundTo(d, 3);
    }

    /** 通用版 */


    public static double roundTo(double d, int decimals) {

        // new BigDecimal(d) takes the exact binary value, so 2.675, stored just below that, rounds
        // to 2.67 even with HALF_UP.
        return new BigDecimal(d)

                .setScale(decimals, BigDecimal.ROUND_HALF_UP)

                .doubleValue();

    }



    /** 按指定位数格式化 */


    public static String formatFixed(double d, int decimals) {

        // Zero prints as "0" with no decimals. Other values use the default locale, so the decimal
        // mark may be a comma.
        if (d == 0) return "0";

        return String.format("%." + decimals + "f", d);

    }



    /** 根据数值动态推断应显示的小数位数（最多不超过 max） */


    public static int precisionFor(double v, int max) {

        int digits;

        // Negative values always fall to the last branch and start at max.
        if (v > 200) digits = 0;           // 很大值 整数

        else if (v > 100) digits = Math.min(max, 1);

        else if (v > 10) digits = Math.min(max, 2);

        else if (v > 1) digits = Math.min(max, 3);

        else digits = max;                 // 小数保持配置的最大精度



        // 若有小数位但都是 0，向下降，去除无意义 0

        for (; digits > 0; digits--) {

            // Example: v 12.5 with max 3 starts at 2 digits. It formats the same at 2 and 1, so
            // the count drops to 1. At 0 it rounds to "13", which differs, so 1 is returned.
            String fmt = formatNumber(v, digits);

            String lower = formatNumber(v, digits - 1);

            if (!fmt.equals(lower)) {      // 去掉一位后结果变化，说明当前位有意义

                break;

            }

        }

        return digits;

    }



    /** 计算一组数需要的最大（最少不必要）小数位数 */


    public static int maxPrecisionFor(int configuredMax, double... values) {

        // With no values the configured maximum comes back unchanged; otherwise the largest
        // per-value precision wins.
        if (values.length == 0) return configuredMax;

        int maxPrecision = precisionFor(values[0], configuredMax);

        for (int i = 1; i < values.length; i++) {

            int p = precisionFor(values[i], configuredMax);

            if (p > maxPrecision) maxPrecision = p;

        }

        return maxPrecision;

    }



    /** 将整型数字转换为十六进制字符串，长度为奇数时前面补 0 */


    public static String toHexByte(int value) {

        String hex = String.format("%X", value);

        // Example: 0xABC formats as "ABC" and becomes "0ABC". Negative values print all eight
        // digits of their two's-complement form.
        if (hex.length() % 2 != 0) hex = "0" + hex;

        return hex;

    }



    /** 判断值（可为字符串）是否在 [min, max] 范围内，字符串无法解析时返回 false */


    public static <T extends Number, E> boolean isInRangeParsed(E value, T min, T max) {

        // The runtime class of min picks the parse-and-compare path, and max is cast to the same
        // type. A non-String value must be that same boxed type, or the cast throws
        // ClassCastException. Any other min type, such as Long, returns false.
        if (min instanceof Integer) {

            int v;

            if (value instanceof String) {

                try {

                    v = Integer.parseInt((String) value);

                } catch (NumberFormatException e) {

                    return false;

                }

            } else {

                v = (Integer) value;

            }

            return isInRangeInt(v, (Integer) min, (Integer) max);

        } else if (min instanceof Float) {

            float v;

            if (value instanceof String) {

                try {

                    v = Float.parseFloat((String) value);

                } catch (NumberFormatException e) {

                    return false;

                }

            } else {

                v = (Float) value;

            }

            return isInRangeFloat(v, (Float) min, (Float) max);

        } else if (min instanceof Double) {

            double v;

            if (value instanceof String) {

                try {

                    v = Double.parseDouble((String) value);

                } catch (NumberFormatException e) {

                    return false;

                }

            } else {

                v = (Double) value;

            }

            return isInRangeDouble(v, (Double) min, (Double) max);

        }

        return false;

    }

    // 默认显示到秒的实现

    public static String formatDateTime(long millis) {

        return formatDateTimeOptionalSeconds(millis, true);

    }



    // 可选是否显示秒

    public static String formatDateTimeOptionalSeconds(long millis, boolean withSeconds) {

        String pattern = withSeconds ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm";

        // Uses the default locale and time zone, so the same millis can print differently on
        // different devices.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);

        Date date = new Date(millis);

        return sdf.format(date);

    }



    /** 格式化毫秒为 mm:ss.SSS */


    public static String formatMillis(int totalMs){

        return formatMillisWithDigits(totalMs, 3);

    }

    /**

     * @param totalMs 毫秒数
     * @param msDigits 毫秒位数：1~3；0 表示按实际值自动选择；其他值不显示毫秒
     * @return mm:ss 或 mm:ss.毫秒 格式的字符串

     */
    public static String formatMillisWithDigits(int totalMs,int msDigits){

        String format;

        // Example: 65432 ms splits into 432 ms, 5 s (65 % 60) and 1 min. Minutes do not wrap at an
        // hour, so 3600000 ms shows 60:00.
        int ms=totalMs % 1000;

        int seconds = totalMs / 1000 % 60;

        int minutes = totalMs / 1000 / 60;

        switch(msDigits){

            case 3:

                // With 65432 ms, 3 digits gives 01:05.432, 2 gives 01:05.43 and 1 gives 01:05.4;
                // the fraction is cut off, not rounded.
                format="%02d:%02d.%03d";

                break;

            case 2:

                format="%02d:%02d.%02d";

                ms=ms/10;

                break;

            case 1:

                format="%02d:%02d.%1d";

                ms=ms/100;

                break;

            case 0:
                // Auto mode picks the width from the milliseconds. 432 shows three digits, and 50
                // shows 05 after dividing by ten. 1 to 9 ms divide to 0 and show one digit "0",
                // and exactly 0 ms omits the fraction.
                if (ms>=100){

                    format="%02d:%02d.%03d";
                    ms=totalMs % 1000;
                    break;
                }
                if (ms>=10){

                    format="%02d:%02d.%02d";
                    ms=(totalMs % 1000)/10;
                    break;
                }
                if (ms>0){
                    format="%02d:%02d.%1d";
                    ms=(totalMs % 1000)/100;
                }else
                    format="%02d:%02d";
                break;

            default:
                format="%02d:%02d";
        }

        // Formats without a millisecond field still pass ms as an extra argument, which
        // String.format ignores.
        return String.format(Locale.getDefault(),format,

                minutes, seconds, ms);

    }

    /**

     * @param fl 数值
     * @return 数值乘以 100 后取整

     */
    public static int toCents(double fl){
        // The multiplication happens in double before BigDecimal, so 1.005 becomes
        // 100.49999999999999 and rounds to 100, not 101.
        BigDecimal bigDecimal = new BigDecimal(fl * 100d).setScale(0, BigDecimal.ROUND_HALF_UP);
        return bigDecimal.intValue();

    }

    /**

     * @param fl 要格式化的数值
     * @param decimals 要保留的小数位数，例如 2

     */
    public static String formatSmart(double fl, int decimals){
        // Example: 12.5 with 2 gets precision 1 from precisionFor and prints "12.5".
        return formatNumber(fl,precisionFor(fl,decimals));
    }

    /**

     * @param centsStr 数值字符串
     * @return 数值除以 100 的结果
     */
    public static double parseCents(String centsStr){

        // Example: "150" gives 1.5; null or non-numeric text throws from Double.parseDouble.
        return Double.parseDouble(centsStr)/100d;
    }

    // 简单哈希取模，将字符串稳定映射到 [0, buckets) 的整型索引


    public static int hashBucket(int buckets, String src) {

        if (buckets <= 0 || src == null) return 0;

        // Masking the sign bit keeps the remainder non-negative for negative hash codes.
        // String.hashCode is fixed by the Java spec, so a string maps to the same bucket on every
        // run.
        return (src.hashCode() & 0x7fffffff) % buckets;

    }


    public static String formatHours(int totalS){

        // Example: 5400 s is 1.5 h and prints "1.5"; 3600 s prints "1".
        double fl= totalS/3600d;

        return formatSmart(fl,2);
    }

    public static String formatDuration(int totalS){

        return formatDurationOptionalHours(totalS,false);
    }

    /**

     * @param totalS 单位：秒
     * @param need24display 不足 1 小时时仍显示小时位
     * @return 超过一天时为 "天 时:分:秒"，否则为 "时:分:秒" 或 "分:秒"
     */
    public static String formatDurationOptionalHours(int totalS, boolean need24display) {

        // Example: 90061 s is 1 day, 1 h, 1 min, 1 s and takes the day form. 3661 s gives
        // 01:01:01, and 61 s gives 01:01, or 00:01:01 when need24display is true.
        int seconds = (totalS % 60);

        int minutes = ((totalS / 60) % 60);

        int hours = ((totalS / 3600) % 24);

        int days = (totalS / 86400);

        if(days > 0) {

            // 天 + 时分秒

            return String.format(Locale.getDefault(), "%d天 %02d:%02d:%02d",

                    days, hours, minutes, seconds);

        }

        if(hours > 0 || need24display) {

            // 需要小时显示

            return String.format(Locale.getDefault(), "%02d:%02d:%02d",

                    hours, minutes, seconds);

        } else {

            // 默认不显示小时

            return String.format(Locale.getDefault(), "%02d:%02d",

                    minutes, seconds);

        }

    }



    /**

     * 将浮点数按指定最大位数格式化，去掉无效的尾部0

     *

     * @param num           要格式化的浮点数

     * @param decimalDigits 要保留的小数位数（例如：2 表示最多保留两位小数）

     * @return 格式化后的字符串

     */


    public static String formatNumber(double num, int decimalDigits) {

        // Handle special case (zero)

        if (num == 0) return "0";



        // Negative decimalDigits doesn't make sense, so ignore it.

        if (decimalDigits < 0) {

            decimalDigits = 0;

        }



        // Rounds by scaling, e.g. 3.14159 with 2 digits becomes round(314.159) / 100 = 3.14.
        double mult = Math.pow(10, decimalDigits);

        // 四舍五入到指定位数

        double alteredNumber = (double) Math.round(num * mult) / mult;



        // If no decimal places, just return the String of that altered number.

        if (decimalDigits == 0) return Integer.toString((int) alteredNumber);



        // Builds "0.#" plus one "#" per extra digit, e.g. "0.###" for 3, so 2.500 prints "2.5".
        // The leading 0 makes 0.5 print as "0.5", not ".5".
        String formatString = (decimalDigits > 0) ? "0" + ".#" : "#";



        for (int i = 1; i < decimalDigits; i++) {

            formatString += "#";

        }



        DecimalFormat decimalFormat = new DecimalFormat(formatString);



        return decimalFormat.format(alteredNumber);

    }



    public static String formatPercent(double d){

        DecimalFormat decimalFormat = new DecimalFormat("#");

        // The "#" pattern has no decimals and DecimalFormat rounds half-even by default, so 0.125
        // becomes 12.5 and prints "12".
        return decimalFormat.format(d*100);

    }

    /**
     * @return 返回值不带后缀单位，例如0.89 -> 89
     */
    public static String formatPercentDigits(double d,int decimalDigits) {
        // Example: 0.8912 with 1 digit gives 89.12, which prints as "89.1".
        return formatNumber(d*100,decimalDigits);
    }



    /**
     * Both bounds are inclusive, and a NaN value is never in range.
     */
    public static boolean isInRangeDouble(double v, double min, double max) { return (v >= min && v <= max); }





    public static boolean isInRangeFloat(float v, float min, float max) { return (v >= min && v <= max); }



    public static boolean isInRangeInt(int v, int min, int max) { return (v >= min && v <= max); }

    /** 显示用：最多保留两位小数，去掉无效的尾部0 */
    public static String format(double d) {
        return formatNumber(d, 2);
    }

    /** 总线地址：十六进制，与 Integer.parseInt(text, 16) 对应 */
    public static String format(int value) {
        // Example: 255 gives "FF".
        return Integer.toHexString(value).toUpperCase();
    }

    /** 解析整数，无法解析时返回 0 */
    public static int parseInt(String text) {
        try {
            // Surrounding whitespace is trimmed, so " 42 " gives 42; null, empty, non-numeric or
            // out-of-range text gives 0.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /** 右侧补空格到指定长度 */
    public static String pad(String text, int width) {
        StringBuilder sb = new StringBuilder(text == null ? "" : text);
        // Never truncates: text already at or past width comes back as is. Null counts as empty,
        // e.g. "ab" padded to width 4 gives "ab  ".
        while (sb.length() < width) {
            sb.append(' ');
        }
        return sb.toString();
    }
}
