package cn.soltera.app.android.marshmallow_home.util;

import cn.soltera.app.android.marshmallow_home.bean.SubgroupBean;

public class SubgroupNames {

    // the subgroup's name, "" when no subgroup is chosen
    public static String nameOf(SubgroupBean subgroup) {
        return subgroup == null ? "" : subgroup.getName();
    }
}
