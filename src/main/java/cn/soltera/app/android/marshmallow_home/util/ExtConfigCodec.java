/*
 * Encodes and decodes a flat run of type-length-value records held as a compact hex string, using
 * one byte for the type and one for the length. Reads go parseTlvs, then decodeTlvs, then
 * findTlvByType. Writes parse the current string, then update or append one record in the parsed
 * list. They then re-encode the whole list with encodeTlvs, so the other records keep their order.
 * Each instance holds one record.
 */
package cn.soltera.app.android.marshmallow_home.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import com.blankj.utilcode.util.ConvertUtils;

/**
 * 扩展配置TLV编解码器
 * 格式：[Type 1字节][Length 1字节][Value Length字节]
 */
public class ExtConfigCodec {
    public byte type;
    /**
     * Kept apart from value; encodeTlvs writes it as stored, so it must match value's length for
     * the output to decode back the same.
     */
    public byte length;
    /**
     * Null when a decoded record has length zero; encodeTlvs then writes only the type and length.
     */
    public byte[] value;

    public ExtConfigCodec(byte type, byte length) {
        this(type, length, null);
    }

    public ExtConfigCodec(byte type, byte length, byte[] value) {
        this.type = type;
        this.length = length;
        this.value = value;
    }

    // ========== 格式化工具 ==========




    public static String formatHexWithSeparator(String hexString, String SeparatorHex) {



        // Null or empty input returns this empty string.
        String formattedString = "";



        if (hexString!=null&&hexString.length()>=1) {



            // 移除现有的空格或其他分隔符



            hexString = hexString.replaceAll("\\s*", "");



            //检查字符串长度是否为偶数



            if (hexString.length() % 2 != 0) {



                // Odd-length input gets a trailing zero digit, e.g. "ABC" becomes "ABC0", which
                // with ":" formats as "AB:C0".
                hexString += "0";



            }



            if(TextUtils.isEmpty(SeparatorHex)){



                // An empty or null separator returns the compact hex with whitespace removed.
                return hexString;



            }



            // 遍历字符串，每2个字符后面添加一个分隔符



            for (int i = 0; i < hexString.length(); i += 2) {



                formattedString += hexString.substring(i, i + 2);



                if (i + 2 < hexString.length()) {



                    formattedString += SeparatorHex;



                }



            }



        }



        return formattedString;



    }






    // ========== TLV解析方法 ==========

    public static ExtConfigCodec findTlv(String extConfigHex, byte targetType) {
        List<ExtConfigCodec> items = parseTlvs(extConfigHex);
        // Each call re-parses the whole string, and the first record with the type wins.
        return findTlvByType(items, targetType);
    }

    /**
     * 从TLV列表中查找指定Type
     */
    public static ExtConfigCodec findTlvByType(List<ExtConfigCodec> items, byte targetType) {
        for (ExtConfigCodec item : items) {
            if (item.type == targetType) return item;
        }
        return null;
    }

    /**
     * 获取指定Type的Value（字符串格式）
     */
    public static String getValueHex(String extConfigHex, byte type, String sep) {
        ExtConfigCodec item = findTlv(extConfigHex, type);
        // Gives an empty string both when the type is absent and when its value is empty. For
        // example, "0102AABB" with type 1 and " " gives "AA BB".
        return item == null ? "" : bytesToHex(item.value, sep);
    }

    /**
     * 字节数组转十六进制字符串
     */
    public static String bytesToHex(byte[] bytes, String sep) {
        if (bytes == null || bytes.length < 1) return "";

        // %02X prints a byte as unsigned two-digit upper-case hex, so byte -1 gives "FF". The
        // separator goes only between bytes.
        StringBuilder sb = new StringBuilder(String.format("%02X", bytes[0]));
        String format = sep + "%02X";
        for (int i = 1; i < bytes.length; i++) {
            sb.append(String.format(format, bytes[i]));
        }
        return sb.toString();
    }

    public static List<ExtConfigCodec> parseTlvs(String hexString) {
        // Expects compact hex with no separators. Halving the length drops a trailing odd digit,
        // and a non-hex pair throws NumberFormatException from Integer.parseInt.
        if (TextUtils.isEmpty(hexString)|| hexString.length()<2) {
            return new ArrayList<>();
        }
        byte[] data = new byte[hexString.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
        }
        return decodeTlvs(data);
    }

    /**
     * 解码TLV列表
     */
    public static List<ExtConfigCodec> decodeTlvs(byte[] data) {
        List<ExtConfigCodec> items = new ArrayList<>();

        if (data != null && data.length >= 2) {
            int index = 0;
            // Runs while at least a type byte and a length byte remain, so a lone trailing byte is
            // ignored.
            while (index < data.length - 1) {
                // 读取Type和Length
                ExtConfigCodec item = new ExtConfigCodec(data[index], data[index + 1]);
                // Length 按无符号字节处理
                int valueLength = item.length & 0xFF;

                // 读取Value
                if (valueLength > 0) {
                    item.value = new byte[valueLength];
                    for (int i = 0; i < valueLength; i++) {
                        if (index + 2 + i < data.length) {
                            item.value[i] = data[index + 2 + i];
                        } else {
                            // A value that runs past the end of data is padded with zero bytes,
                            // e.g. 01 03 AA decodes as type 1, length 3, value AA 00 00.
                            item.value[i] = 0;
                        }
                    }
                }

                // 移动索引到下一个TLV
                index += 2 + valueLength;
                items.add(item);
            }
        }

        return items;
    }

    public static String setValueHex(String extConfigHex, byte type, String valueHex) {
        List<ExtConfigCodec> items = parseTlvs(extConfigHex);
        // Whitespace is stripped and an odd digit count is padded with a trailing zero before
        // conversion, e.g. "A BC" becomes "ABC0".
        valueHex = valueHex.replaceAll("\\s*", "");

        if (valueHex.length() % 2 != 0) {
            valueHex += "0";
        }

        byte[] valueBytes = ConvertUtils.hexString2Bytes(valueHex);
        return updateTlv(items, type, valueBytes);
    }

    public static String setTlvValue(String extConfigHex, byte type, byte[] value) {
        List<ExtConfigCodec> items = parseTlvs(extConfigHex);
        return updateTlv(items, type, value);
    }

    /**
     * 更新TLV项
     */
    public static String updateTlv(List<ExtConfigCodec> items, byte targetType, byte[] value) {
        ExtConfigCodec item = findTlvByType(items, targetType);

        // Changes the list passed in: a missing type is appended at the end, and an existing one
        // is replaced in place. The byte cast keeps only the low eight bits of the length, so
        // values must be 255 bytes or fewer to encode correctly.
        if (item == null) {
            // 创建新TLV
            items.add(new ExtConfigCodec(targetType, (byte) value.length, value));
        } else {
            // 更新现有TLV
            item.length = (byte) value.length;
            item.value = value;
        }

        return encodeTlvs(items);
    }

    /**
     * 编码TLV列表为十六进制字符串
     */
    public static String encodeTlvs(List<ExtConfigCodec> items) {
        StringBuilder sb = new StringBuilder();
        for (ExtConfigCodec item : items) {
            // Type
            sb.append(String.format("%02X", item.type));
            // Length
            sb.append(String.format("%02X", item.length));
            // Value
            sb.append(bytesToHex(item.value, ""));
        }
        return sb.toString();
    }
}
