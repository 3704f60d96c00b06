/*
 * Builds device command packets and renders them as hex text. Most builders put an address payload
 * (a MAC, or a start/end pair when the MAC is empty) behind a leading 0x01, followed by a one-byte
 * command code and optional big-endian fields. Each encode method hands its packet to encodeToHex.
 * That method adds a start flag, checksum, address mask and length, escapes flag-valued bytes, and
 * appends an end flag. buildFrame is a separate fixed layout with no checksum or escaping. Every
 * method is static and no state is kept.
 */
package cn.soltera.app.android.marshmallow_home.util;

import android.text.TextUtils;

import com.blankj.utilcode.util.ConvertUtils;

import java.util.ArrayList;
import java.util.List;

public class ProtocolPacketBuilder {

    // ===== 通用基础方法 =====
    public static byte[] buildFrame(byte[] body, short address, byte flag) {
        // Layout is 0x07, body, 0x03, two big-endian address bytes, 0x01, flag. The frame is
        // therefore always body length plus 5 bytes.
        byte[] frame = new byte[1 + body.length + 1 + 2 + 1 + 1];
        frame[0] = 0x07;

        // body
        int i = 1;
        for (byte b : body) frame[i++] = b;

        frame[i++] = 0x03;
        frame[i++] = highByte(address);
        frame[i++] = lowByte(address);
        frame[i++] = 0x01;
        frame[i++] = flag;

        return frame;
    }

    public static String encodeSetLevelFrame(short addrMask, String mac, int level, boolean flag) {
        // Nests the 0x07-headed frame inside encodeToHex as its packet, so it gains the outer
        // flags, checksum and escaping.
        return encodeToHex(addrMask, buildSetLevelPacket(mac, level, flag));
    }

    public static byte[] buildSetLevelPacket(String mac, int level, boolean flag) {
        // Offsets level by 0x29 and places it in buildFrame's address slot; level 5 gives 0x2E,
        // written as bytes 00 2E.
        int state = level + 0x29;
        return buildFrame(
                buildAddressPayload(mac, (short) 0x0000, (short) 0x0000),
                (short) state,
                flag ? (byte) 0x01 : 0x00
        );
    }

    public static String encodeRawCommand(short addrMask, int level) {
        return encodeToHex(addrMask, buildRawCommand(level));
    }

    /**
     * Bytes are sign-extended to int before the XOR. Only the low 8 bits survive the final mask,
     * and those equal the XOR of the raw bytes. packet.length contributes only its low byte.
     * packet must be non-empty because packet[0] is read directly.
     */
    public static byte computeChecksum(short addrMask, byte[] packet) {
        int check = highByte(addrMask) ^ lowByte(addrMask) ^ packet.length ^ packet[0];
        for (int i = 1; i < packet.length; i++) {
            check ^= packet[i];
        }
        return (byte) (check & 0xFF);
    }

    public static byte[] buildAddressPayload(String mac, short startAddr, short endAddr) {
        byte[] payload;
        // An empty or null mac selects the 7-byte range form: 03 00 01 plus start and end,
        // big-endian. Otherwise the payload is 0x01 followed by the bytes of the hex string, so
        // "A1B2C3D4E5F6" gives 7 bytes.
        if (TextUtils.isEmpty(mac)) {
            payload = new byte[]{
                    0x03, 0x00, 0x01,
                    highByte(startAddr), lowByte(startAddr),
                    highByte(endAddr), lowByte(endAddr)
            };
        } else {
            byte[] macBytes = ConvertUtils.hexString2Bytes(mac);
            payload = new byte[1 + macBytes.length];
            payload[0] = 0x01;
            System.arraycopy(macBytes, 0, payload, 1, macBytes.length);
        }
        return payload;
    }

    public static byte[] buildCommandPacket(byte[] prefix, byte cmdCode, byte[] data) {
        // Length counts the leading 0x01, the prefix, the command code and data. Null data gives a
        // packet that ends at the code.
        int len = prefix.length + 1 + 1 + (data == null ? 0 : data.length);
        byte[] packet = new byte[len];
        packet[0] = 0x01;
        int i = 1;
        for (byte b : prefix) packet[i++] = b;
        packet[i++] = cmdCode;
        if (data != null) {
            for (byte b : data) packet[i++] = b;
        }
        return packet;
    }

    public static String encodeTimedCommand(short addrMask, String mac, short targetLevel, short levelStart, short levelEnd, short durationSec) {
        return encodeToHex(addrMask, buildTimedCommand(mac, targetLevel, levelStart, levelEnd, durationSec));
    }

    public static String encodeFlaggedCommand(short addrMask, String mac, short targetLevel, short levelStart, boolean flag, short state1, short state2) {
        return encodeToHex(addrMask, buildFlaggedCommand(mac, targetLevel, levelStart, flag, state1, state2));
    }

    /**
     * commandType is written into the two-byte field that buildStateCommand calls durationSec.
     */
    public static String encodeStateCommand(short addrMask, String mac, short targetLevel, short levelStart, boolean flag, short commandType) {
        return encodeToHex(addrMask, buildStateCommand(mac, targetLevel, levelStart, flag, commandType));
    }



    public static String encodeSimpleCommand(short addrMask, String mac, short targetLevel, short levelStart) {
        return encodeToHex(addrMask, buildSimpleCommand(mac, targetLevel, levelStart));
    }

    /**
     * The first pair of levels becomes the address range, and the second pair becomes the two
     * trailing fields.
     */
    public static String encodeRangeCommand(short addrMask, String mac, short levelStart1, short levelEnd1, short levelStart2, short levelEnd2) {
        return encodeToHex(addrMask, buildRangeCommand(mac, levelStart1, levelEnd1, levelStart2, levelEnd2));
    }

    public static String encodeSwitchCommand(short addrMask, String mac, short targetLevel, short levelStart, boolean flag, short state1, short state2) {
        return encodeToHex(addrMask, buildSwitchCommand(mac, targetLevel, levelStart, flag, state1, state2));
    }

    public static String encodeLevelStateCommand(short addrMask, String mac, short targetLevel, short levelStart, boolean flag, short state) {
        return encodeToHex(addrMask, buildLevelStateCommand(mac, targetLevel, levelStart, flag, state));
    }
    public static String encodeQueryCommand(short addrMask, String mac, short startAddr, short endAddr) {
        return encodeToHex(addrMask, buildQueryCommand(mac, startAddr, endAddr));
    }
    public static String encodeModeCommand(short addrMask, String mac, short targetLevel, short levelStart, boolean flag) {
        return encodeToHex(addrMask, buildModeCommand(mac, targetLevel, levelStart, flag));
    }

    /**
     * Not built with buildCommandPacket, so it has no leading 0x01. Only the low 16 bits of level
     * are kept; for example, 300 ends in 01 2C.
     */
    public static byte[] buildRawCommand(int level) {
        return new byte[]{
                (byte) 0x05, (byte) 0x05, (byte) 0x01,
                (byte) ((level >> 8) & 0xFF), (byte) (level & 0xFF)
        };
    }



    /**
     * targetLevel and levelStart fill the address-range slots of the payload and are ignored when
     * mac is non-empty. The builders below use the same pattern.
     */
    public static byte[] buildTimedCommand(String mac, short targetLevel, short levelStart, short levelEnd, short durationSec) {
        byte[] extra = new byte[]{
                highByte(levelEnd), lowByte(levelEnd),
                highByte(durationSec), lowByte(durationSec)
        };
        return buildCommandPacket(buildAddressPayload(mac, targetLevel, levelStart), (byte) 0x09, extra);
    }

    public static byte[] buildFlaggedCommand(String mac, short targetLevel, short levelStart, boolean flag, short state1, short state2) {
        // flag is inverted on the wire: true writes 0x00 and false writes 0x01. The state, switch
        // and level-state builders do the same.
        byte[] extra = new byte[]{
                (byte) (flag ? 0x00 : 0x01),
                highByte(state1), lowByte(state1),
                highByte(state2), lowByte(state2)
        };
        return buildCommandPacket(buildAddressPayload(mac, targetLevel, levelStart), (byte) 0x0B, extra);
    }

    public static byte[] buildStateCommand(String mac, short targetLevel, short levelStart, boolean flag, short durationSec) {
        byte flagByte = (byte) (flag ? 0x00 : 0x01);
        byte[] extra = new byte[]{
                flagByte,
                highByte(durationSec), lowByte(durationSec)
        };
        return buildCommandPacket(buildAddressPayload(mac, targetLevel, levelStart), (byte) 0x0A, extra);
    }

    public static byte[] buildSimpleCommand(String mac, short targetLevel, short levelStart) {
        return buildCommandPacket(buildAddressPayload(mac, targetLevel, levelStart), (byte) 0x08, null);
    }

    public static byte[] buildRangeCommand(String mac, short startLevel, short endLevel, short prevLevel, short currLevel) {
        byte[] extra = new byte[]{
                highByte(prevLevel), lowByte(prevLevel),
                highByte(currLevel), lowByte(currLevel)
        };
        return buildCommandPacket(buildAddressPayload(mac, startLevel, endLevel), (byte) 0x05, extra);
    }

    public static byte[] buildSwitchCommand(String mac, short targetLevel, short levelStart, boolean flag, short state1, short state2) {
        byte stateByte = (byte) (flag ? 0x00 : 0x01);
        byte[] extra = new byte[]{
                stateByte,
                highByte(state1), lowByte(state1),
                highByte(state2), lowByte(state2)
        };
        return buildCommandPacket(buildAddressPayload(mac, targetLevel, levelStart), (byte) 0x07, extra);
    }

    public static byte[] buildLevelStateCommand(String mac, short targetLevel, short levelStart, boolean flag, short state) {
        byte stateByte = (byte) (flag ? 0x00 : 0x01);
        byte[] extra = new byte[]{
                stateByte,
                highByte(state), lowByte(state)
        };
        return buildCommandPacket(buildAddressPayload(mac, targetLevel, levelStart), (byte) 0x06, extra);
    }

    public static byte[] buildQueryCommand(String mac, short startAddr, short endAddr) {
        return buildCommandPacket(buildAddressPayload(mac, startAddr, endAddr), (byte) 0x04, null);
    }

    public static byte[] buildModeCommand(String mac, short targetLevel, short levelStart, boolean flag) {
        // The flag selects the command code itself (0x03 for true, 0x02 for false), and the packet
        // has no data bytes.
        byte mode = (byte) (flag ? 0x03 : 0x02);
        return buildCommandPacket(buildAddressPayload(mac, targetLevel, levelStart), mode, null);
    }

    public static byte highByte(short val) {
        // Arithmetic shift followed by a mask gives the top byte: 0x1234 yields 0x12, and lowByte
        // yields 0x34. Negative shorts split the same way.
        return (byte) ((val >> 8) & 0xFF);
    }

    public static byte lowByte(short val) {
        return (byte) (val & 0xFF);
    }

    private static final byte START_FLAG = 0x01;
    private static final byte ESCAPE_FLAG = 0x02;
    private static final byte END_FLAG = 0x03;
    private static final byte ESCAPE_BASE = 0x10;

    public static byte escapeByte(byte input) {
        // Sets bit 0x10, turning 0x01, 0x02 and 0x03 into 0x11, 0x12 and 0x13.
        return (byte) (input | ESCAPE_BASE);
    }

    // 与帧标志冲突的字节需转义为 ESCAPE_FLAG + (b | 0x10)
    public static boolean needsEscape(byte b) {
        return b == START_FLAG || b == ESCAPE_FLAG || b == END_FLAG;
    }

    /**
     * Worked example: buildSimpleCommand("", 0, 0) is 01 03 00 01 00 00 00 00 08. With addrMask 0
     * the checksum is 0x02, and the output is "01 02 12 00 00 09 02 11 02 13 00 02 11 00 00 00 00
     * 08 03".
     */
    public static String encodeToHex(short addrMask, byte[] packet) {
        List<Byte> escaped = new ArrayList<>();
        escaped.add(START_FLAG);

        // Checksum and length are taken from the unescaped packet, so escape bytes added later
        // count toward neither.
        byte checksum = computeChecksum(addrMask, packet);
        if (needsEscape(checksum)) {
            escaped.add(ESCAPE_FLAG);
            escaped.add(escapeByte(checksum));
        } else {
            escaped.add(checksum);
        }

        byte highAddr = highByte(addrMask);
        if (needsEscape(highAddr)) {
            escaped.add(ESCAPE_FLAG);
            escaped.add(escapeByte(highAddr));
        } else {
            escaped.add(highAddr);
        }

        byte lowAddr = lowByte(addrMask);
        if (needsEscape(lowAddr)) {
            escaped.add(ESCAPE_FLAG);
            escaped.add(escapeByte(lowAddr));
        } else {
            escaped.add(lowAddr);
        }

        byte len = (byte) packet.length;
        if (needsEscape(len)) {
            escaped.add(ESCAPE_FLAG);
            escaped.add(escapeByte(len));
        } else {
            escaped.add(len);
        }

        for (byte b : packet) {
            if (needsEscape(b)) {
                escaped.add(ESCAPE_FLAG);
                escaped.add(escapeByte(b));
            } else {
                escaped.add(b);
            }
        }

        // Added unescaped, like the start flag, so these two are the only raw 0x01 and 0x03 bytes
        // in the output.
        escaped.add(END_FLAG);

        StringBuilder hexStr = new StringBuilder();
        // Formatter adds 256 to negative byte values for %X, so 0xFE prints as "FE". Bytes are
        // joined by single spaces with no trailing space.
        hexStr.append(String.format("%02X", escaped.get(0)));
        for (int j = 1; j < escaped.size(); j++) {
            hexStr.append(String.format(" %02X", escaped.get(j)));
        }
        return hexStr.toString();
    }

}
