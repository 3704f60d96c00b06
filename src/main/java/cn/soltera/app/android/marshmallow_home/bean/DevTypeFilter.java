/*
 * Describes a filter by category, device type and name; two filters are equal when all three
 * fields match, and a filter is shown by its name.
 */
package cn.soltera.app.android.marshmallow_home.bean;

public class DevTypeFilter {
    public static final int TYPE_ALL = 0;
    public static final int TYPE_DEVICE = 1;
    public static final int TYPE_GROUP = 2;
    public static final int TYPE_SCENE = 3;

    public int type; // 类别
    public int devType; // 设备类型
    public String name; // 名称

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Any non-null argument is cast to DevTypeFilter, and name.equals needs this filter's name
        // to be set.
        DevTypeFilter filter = (DevTypeFilter) obj;
        return type == filter.type
                && devType == filter.devType
                && name.equals(filter.name);
    }

    @Override
    public String toString() {
        return name;
    }
}
