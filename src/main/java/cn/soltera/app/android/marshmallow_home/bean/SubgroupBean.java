/*
 * Holds a subgroup's id, icon and name, with range rules for ids and icons and a search for the
 * lowest id not yet taken in a list. isValid checks a whole bean, while isValidId checks a bare id
 * against the same 1 to 65535 range. isSameAs compares all three fields, so it can tell whether an
 * edited copy differs from the stored one.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import android.text.TextUtils;

import java.util.List;

/**
 * 子分组相关
 */
public class SubgroupBean {
    public final static int ID_MIN = 1;
    public final static int ID_MAX = 65535;

    public final static int ID_DEFAULT = ID_MIN;

    /**
     * Zero lies below ICON_MIN, so isValid rejects it. A bean built with the no-argument
     * constructor has id 0 and icon 0 and fails isValid until both are set.
     */
    public final static int ICON_RES_INVALID = 0;
    public final static int ICON_MIN = 1;
    public final static int ICON_MAX = 65535;

    public final static int ICON_DEFAULT = ICON_MIN;

    public int id = 0;

    public int icon = 0;

    public String name = "";

    public SubgroupBean() {
    }

    public SubgroupBean(int id, int icon, String name) {
        this.id = id;
        this.icon = icon;
        this.name = name;
    }

    /**
     * id是否合法
     */
    public static boolean isValidId(int id){
        if (id < SubgroupBean.ID_MIN) {
            return false;
        }
        if (id > SubgroupBean.ID_MAX) {
            return false;
        }
        return true;
    }

    /**
     * 查找空闲id，可使用范围SubgroupBean.ID_MIN ~ SubgroupBean.ID_MAX
     * @return 可用id
     */
    public static int nextFreeId(List<SubgroupBean> subgroups) {
        // A null list counts as empty, so the first id is returned.
        if (subgroups == null) {
            return SubgroupBean.ID_MIN;
        }
        // Tries candidates upward from 1 and scans the whole list for each one, so the first gap
        // wins. With ids {1, 2, 4} the result is 3. The loop stops once present reaches ID_MAX, so
        // 65535 is returned without being scanned.
        int present = 1;
        boolean used_it = false;
        while (present < SubgroupBean.ID_MAX) {
            // search present
            used_it = false;
            for (int i = 0; i < subgroups.size(); i++) {
                if (subgroups.get(i).getId() == present) {
                    used_it = true;
                    break;
                }
            }
            if (used_it == true) {
                present++;
            } else {
                break;
            }
        }
        return present;
    }

    /**
     * 是否具有相同id
     */
    public boolean hasId(int id){
        return (getId() == id);
    }

    /**
     * 与参数是否具有相同内容
     */
    public boolean isSameAs(SubgroupBean target) {
        if (target == null) {
            return false;
        }
        // TextUtils.equals treats two null names as equal, so null and null match, while null and
        // "a" do not.
        if (this.getId() == target.getId()
            && TextUtils.equals(this.getName(), target.getName())
            && this.getIcon() == target.getIcon()
        ){
            return true;
        }
        return false;
    }

    public int getIcon() {
        return icon;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * 内容是否合法
     */
    public boolean isValid(){
        if ( id < SubgroupBean.ID_MIN
            || id > SubgroupBean.ID_MAX
        ) {
            return false;
        }

        if (icon < SubgroupBean.ICON_MIN
            || icon > SubgroupBean.ICON_MAX
            ) {
            return false;
        }

        // TextUtils.isEmpty rejects both a null name and a zero-length name.
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        return true;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

}
