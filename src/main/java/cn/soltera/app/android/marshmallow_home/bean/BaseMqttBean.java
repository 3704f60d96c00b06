/*
 * Paging header of an MQTT reply; start 20 plus count 10 reaching total 30 means the last page
 * arrived.
 */
package cn.soltera.app.android.marshmallow_home.bean;

// MQTT 分页应答的头部
public class BaseMqttBean {
    public int ret;
    public int total;
    public int start;
    public int count;

    // 已取完最后一页
    public boolean isCompleted() {
        return start + count >= total;
    }
}
