/*
 * Holds one device log entry and turns its raw fields into display text. The message template is
 * looked up by event code and filled from m, and each Node reference gets a label through
 * describeNode. The priority gets an icon and a label, and the timestamp is formatted two ways.
 * describeNode and getPriorityText read localized strings from the MyApplication singleton, so
 * they need that instance to exist. The timestamp t is in seconds with a fraction, and both time
 * getters scale it to milliseconds before formatting.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import com.blankj.utilcode.util.CollectionUtils;

import cn.soltera.app.android.marshmallow_home.MyApplication;
import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.util.TimeFormatter;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class DeviceLog {

    /**
     * Values of Node.t that describeNode turns into labels; the codes 100 to 103 are also matched
     * there, written as bare numbers.
     */
    public static final int NODE_CLOUD = 1;
    public static final int NODE_APP = 2;
    public static final int NODE_GW = 3;
    public static final int NODE_SUB = 4;
    public static final int NODE_MUL = 5;
    public static final int NODE_GROUP = 6;

    public double t;            // 时间戳（秒）
    public int p;               // 优先级
    public int i;               // 事件码
    public Node n;
    public Node f;
    public Node r;
    public Node s;
    public Node d;
    public List<String> m;      // 消息参数，替换 {0}、{1}…

    /**
     * With neither templates nor parameters the result is "--", and with parameters but no
     * templates the raw list is printed via CollectionUtils. The template key is the event code as
     * eight uppercase hex digits with a 0x prefix, e.g. i = 26 gives "0x0000001A". An absent key
     * yields an empty template.
     */
    public String formatMessage(JSONObject posMessages) {
        if(posMessages == null && m == null) {
            return "--";
        }

        if(posMessages == null) {
            return CollectionUtils.toString(m);
        }

        String message = posMessages.optString(String.format("0x%08X", i), "");
        if(m == null) {
            return message;
        }

        // The loop index shadows the field i, so here i is the placeholder index: with m = ["A",
        // "B"], "{0} to {1}" becomes "A to B". Placeholders with no matching element stay as
        // written.
        for(int i=0, size=m.size(); i<size; i++) {
            message = message.replace("{" + i + "}", m.get(i));
        }
        return message;
    }

    public String getOwnerNodeName() {
        return describeNode(n);
    }

    public String getRelayNodeName() {
        return describeNode(r);
    }

    public String getSrcNodeName() {
        return describeNode(s);
    }

    public String getDstNodeName() {
        return describeNode(d);
    }

    /**
     * Priorities 0 to 4 each have their own icon; any other value, negatives and 5 upward
     * included, falls back to the info icon.
     */
    public int getPriorityIcon() {
        int[] array = {
                R.drawable.ic_log_emerg,
                R.drawable.ic_log_alert,
                R.drawable.ic_log_crit,
                R.drawable.ic_log_err,
                R.drawable.ic_log_warning,
        };
        if(p >= 0 && p < 5) {
            return array[p];
        }
        return R.drawable.ic_log_info;
    }

    /**
     * Priorities 0 to 7 map to localized strings, while any other value is shown as the bare
     * number, e.g. 9 gives "9".
     */
    public String getPriorityText() {
        int[] array = {
                R.string.device_log_priority_0,
                R.string.device_log_priority_1,
                R.string.device_log_priority_2,
                R.string.device_log_priority_3,
                R.string.device_log_priority_4,
                R.string.device_log_priority_5,
                R.string.device_log_priority_6,
                R.string.device_log_priority_7
        };
        if(p >= 0 && p < 8) {
            return MyApplication.getInstance().getString(array[p]);
        }
        return p + "";
    }

    public String getPeerNodeName() {
        return describeNode(f);
    }

    /**
     * Gateway and sub nodes append sn, multi nodes append the sns list, and group nodes append
     * "(r,g)", e.g. r = 2 and g = 5 give the group label followed by "(2,5)". An unmatched type
     * returns its number as text.
     */
    public final String describeNode(Node node) {
        if(node == null) {
            return "--";
        }

        final MyApplication app = MyApplication.getInstance();

        if(node.t == NODE_CLOUD) {
            return app.getString(R.string.device_log_node_1);
        } else if(node.t == NODE_APP) {
            return app.getString(R.string.device_log_node_2);
        } else if(node.t == NODE_GW) {
            return app.getString(R.string.device_log_node_3) + node.sn;
        } else if(node.t == NODE_SUB) {
            return app.getString(R.string.device_log_node_4) + node.sn;
        } else if(node.t == NODE_MUL) {
            return app.getString(R.string.device_log_node_5) + CollectionUtils.toString(node.sns);
        } else if(node.t == NODE_GROUP) {
            return app.getString(R.string.device_log_node_6) + "(" + node.r + "," + node.g + ")";
        } else if(node.t == 100) {
            return app.getString(R.string.device_log_node_100);
        } else if(node.t == 101) {
            return app.getString(R.string.device_log_node_101);
        } else if(node.t == 102) {
            return app.getString(R.string.device_log_node_102);
        } else if(node.t == 103) {
            return app.getString(R.string.device_log_node_103);
        }

        return "" + node.t;
    }

    public String getTimeText() {
        // t is seconds, so it is multiplied by 1000 and truncated to whole milliseconds.
        return TimeFormatter.formatDateTimeOptionalSeconds(new Date((long) (t * 1000)).getTime(), false);
    }

    public String getTimeWithMicros() {
        // The fraction of the second is taken in microseconds: t = 10.5 gives 10500000 % 1000000 =
        // 500000, appended as ".500000" after the date-time text.
        long micros = ((long) (t * 1000000)) % (1000 * 1000);
        return TimeFormatter.formatDateTime(new Date((long) (t * 1000)).getTime()) + String.format(".%06d", micros);
    }

    /**
     * Non-static inner class, so each instance belongs to an enclosing DeviceLog. describeNode
     * picks the label from t, then reads sn, sns, or r and g depending on that type.
     */
    public class Node {
        public int t;               // 节点类型
        public String sn;
        public List<String> sns;
        public int r;               // 房间号
        public int g;               // 分组号
    }
}
