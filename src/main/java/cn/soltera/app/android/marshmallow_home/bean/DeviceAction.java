/*
 * Immutable option holding a type, a display name, an int value and an optional image resource;
 * the three-argument constructor sets image to 0.
 */
package cn.soltera.app.android.marshmallow_home.bean;

// 可选的设备动作（灯光亮度、色温、窗帘开合、场景…）
public class DeviceAction {

    private final int type;
    private final String name;
    private final int value;
    private final int image;

    public DeviceAction(int type, String name, int value) {
        this(type, name, value, 0);
    }

    public DeviceAction(int type, String name, int value, int image) {
        this.type = type;
        this.name = name;
        this.value = value;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    public int getImage() {
        return image;
    }

    /**
     * An overload, not an override of Object.equals: it matches on value alone and ignores name,
     * type and image.
     */
    public boolean equals(int value) {
        return this.value == value;
    }

    @Override
    public String toString() {
        return name;
    }
}
