/*
 * Mutable row of a name, a device type and a count, held in public fields.
 */
package cn.soltera.app.android.marshmallow_home.bean;

// 列表行：名称、设备类型、数量
public class SimpleProperty {
    public String name;
    public int devType;
    public int count;

    public SimpleProperty() {
    }
}
