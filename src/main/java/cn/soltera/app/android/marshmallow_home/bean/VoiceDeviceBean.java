/*
 * Voice-capable device with a serial number and a name; isEnabled is true only when enable equals
 * 1, and any other value counts as off.
 */
package cn.soltera.app.android.marshmallow_home.bean;

// 支持语音控制的设备
public class VoiceDeviceBean {
    public String sn;
    public String name;
    // 使能语音控制，1:开启 0:关闭
    public int enable;

    public String getSn() {
        return sn;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enable == 1;
    }
}
