/*
 * Formats a byte count as a short string in powers of 1024 with a B, K, M, G or T suffix, using a
 * given unit or one picked from the size.
 */
package cn.soltera.app.android.marshmallow_home.util;

import java.text.DecimalFormat;

/**
 * 流量或速度格式
 */
public class BytesFormatUtils {
    public static final int UNITS_BYTE = 0;
    public static final int UNITS_K = 1;
    public static final int UNITS_M = 2;
    public static final int UNITS_G = 3;
    public static final int UNITS_T = 4;
    public static final int UNITS_AUTO = -1;
    static String[] units = {"B", "K", "M", "G", "T"};

    /**
     * @param bytes    字节数
     * @param decimals 小数位数
     * @param units    单位
     * @return 字符串
     */
    public static String format(long bytes, int decimals, int units) {

        // Zero or negative counts come back as the bare number with no unit, e.g. 0 gives "0".
        if (bytes <= 0)
            return bytes + "";
        StringBuilder fromat = new StringBuilder();
        fromat.append("#");
        // decimals 2 builds "#.##", so trailing zeros are dropped.
        for (int i = 0; i < decimals; i++) {
            if (i == 0)
                fromat.append(".#");
            else
                fromat.append("#");
        }

        // The auto unit is the floor of log base 1024: for 1536 this is 1.058, so 1, giving 1.5
        // and "1.5K".
        if (units == UNITS_AUTO)
            units = (int) (Math.log10(bytes) / Math.log10(1024));

        final DecimalFormat decimalFormat = new DecimalFormat(fromat.toString());

        return decimalFormat.format(bytes / Math.pow(1024.0, units)) + BytesFormatUtils.units[units];

    }

    /**
     * @param bytes    字节数
     * @param decimals 小数位数
     * @return 字符串
     */
    public static String format(long bytes, int decimals) {
        return format(bytes, decimals, UNITS_AUTO);
    }
}
