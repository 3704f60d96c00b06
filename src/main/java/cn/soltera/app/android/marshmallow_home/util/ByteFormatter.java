package cn.soltera.app.android.marshmallow_home.util;

import java.text.DecimalFormat;

/**
 * 字节到KB,MB转换
 * 
 */
public class ByteFormatter {
    /**
     * 单位
     * <p> 
     * 1024 = 2 ^ 10
     * 索引 i 对应的单位为字节数除以 1024 的 i 次方
     */
    public static String[] units = {"B", "K", "M", "G", "T"};

    /**
     * 格式化字节大小
     *
     * @param byteSize 字节数
     * @param decimal 小数位数
     * @return 格式化后的字符串（如 "1.5M"）
     */
    public static String formatSize(long byteSize, int decimal) {
        return formatSizeWithUnit(byteSize, decimal, -1);
    }

    /**
     * 格式化字节大小，可指定单位
     *
     * @param byteSize 字节数
     * @param decimal 小数位数
     * @param unitType 0: B; 1: K; 2: M; 3: G; 4: T; -1: 自动
     * @return 格式化后的字符串（如 "1.5M"）
     */
    public static String formatSizeWithUnit(long byteSize, int decimal, int unitType) {
        // Zero and negative sizes come back as the bare number with no unit.
        if (byteSize <= 0){
            return byteSize + "";
        }
        // Builds "#" plus ".#" then one "#" per extra decimal; decimal 2 gives "#.##", which drops
        // trailing zeros.
        String decimalFormat = "#";
        for (int i = 0; i < decimal; i++) {
            if (i == 0) {
                decimalFormat += ".#";
            } else {
                decimalFormat += "#";
            }
        }
        if (unitType == -1) {
            // Example: 1,572,864 bytes gives log base 1024 of about 2.06, so index 2 and "1.5M".
            // The index must stay within 0..4 for units.
            unitType = (int)(Math.log10(byteSize) / Math.log10(1024));
        }
        return new DecimalFormat(decimalFormat).format(byteSize / Math.pow(1024, unitType)) + units[unitType];
    }
}
