/*
 * Holds one host's pending update, with a list of modules that each carry a state and a download
 * progress. getOverallState turns each module's state into a rank through a table and keeps the
 * highest rank. sort orders hosts by that rank descending, then by room, then by display name. The
 * index accessors read the modules list directly, so callers should keep index below
 * getModuleCount.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UpdateInfoBean {
    private static final String TAG = "UpdateInfoBean";

    // 需要升级
    public static final int STATE_NEED = 1;
    // 下载中
    public static final int STATE_DOWNLOADING = 2;
    // 下载失败
    public static final int STATE_DOWNLOADING_FAILURE = 3;
    // 等待升级
    public static final int STATE_WAITING = 4;
    // 升级中
    public static final int STATE_UPGRADING = 5;
    // 升级成功
    public static final int STATE_SUCCESS = 6;
    // 升级失败
    public static final int STATE_FAILURE = 7;

    public static class UpdateModule{
        // 需要升级的在线模块所属的种类名称
        public String name;
        // 需要升级的最新版本号
        public String version;
        // 升级状态，参考上面的固定值
        public int state;
        // 下载进度
        public int progress;
    }

    // 本次更新的主机序列号
    private String sn;

    private String name;

    private String room;

    // 如果有此主机需要不同模块的升级，那么在此添加所有的模块
    private List<UpdateModule> modules;

    public String getDisplayName(){
        // Falls back to the serial number when no name is set.
        if(this.name == null){
            return this.sn;
        }
        return this.name;
    }

    public int getModuleCount(){
        if(this.modules!=null){
            return this.modules.size();
        }
        return 0;
    }


    public String getModuleName(int index){
        return this.modules.get(index).name;
    }

    public int getModuleProgress(int index){
        return this.modules.get(index).progress;
    }

    public String getRoom(){
        // A null room becomes "", so sort can call equals and compareTo on it.
        if(this.room==null){
            return "";
        }
        return this.room;
    }

    public String getSn(){
        return this.sn;
    }

    public int getModuleState(int index){
        return this.modules.get(index).state;
    }

    // 返回所有模块状态中最高的优先级
    public int getOverallState(){
        // 各状态对应的优先级
        int _priorities[] = { 0, 1, STATE_SUCCESS, STATE_DOWNLOADING_FAILURE, STATE_UPGRADING, STATE_FAILURE, STATE_DOWNLOADING, STATE_WAITING };
        // The array is indexed by state, and each value is that state's rank, not a state
        // constant. Downloading (2) ranks 6, upgrading (5) ranks 7 and success (6) ranks 2.
        // Example: modules downloading and succeeded give max(6, 2) = 6. Unlike getModuleCount,
        // this loop needs a non-null modules list.
        int priority_max = _priorities[0];
        for(UpdateModule m : modules){
            // States outside 0 to 7 are skipped and do not raise the rank.
            if(m.state<=7&&m.state>=0){
                int p = _priorities[m.state];
                if(p>priority_max){
                    priority_max = p;
                }
            }
        }
        return priority_max;
    }

    public String getModuleVersion(int index){
        return this.modules.get(index).version;
    }

    public static void sort(List<UpdateInfoBean> list) {
        Collections.sort(list, new Comparator<UpdateInfoBean>() {
            @Override
            public int compare(final UpdateInfoBean o1, final UpdateInfoBean o2) {
                if (o1.getOverallState() != o2.getOverallState()) {
                    // The higher rank sorts first, so a host that is upgrading comes before one
                    // that is only waiting. Ranks are small, so the subtraction cannot overflow.
                    return (int) (o2.getOverallState() - o1.getOverallState());
                }
                if (!o1.getRoom().equals(o2.getRoom())) {
                    return o1.getRoom().compareTo(o2.getRoom());
                }
                // Either name or sn must be set for both hosts, because a null display name cannot
                // be compared.
                return o1.getDisplayName().compareTo(o2.getDisplayName());
            }
        });
    }
}
