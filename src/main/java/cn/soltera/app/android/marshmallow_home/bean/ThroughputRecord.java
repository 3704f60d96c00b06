/*
 * Counts events and reports them per second. Callers call increment once per event and call
 * refresh before getRate, so the time span runs up to the latest refresh.
 */
package cn.soltera.app.android.marshmallow_home.bean;

// 数据流量统计
public class ThroughputRecord {
    private final static String TAG = "ThroughputRecord";
    public int count = 0;
    public long sent = 0;
    public long last = 0;

    public ThroughputRecord(){
        this.sent = System.currentTimeMillis();
        // Starting one millisecond after sent keeps the divisor non-zero before any refresh.
        this.last = this.sent+1;
    }

    public void increment(){
        this.count +=1;
    }

    public float getRate(){
        // Example: 50 events over 2000 ms gives 50 × 1000 / 2000 = 25.0 per second.
        return (this.count*1000.0f/(this.last - this.sent));
    }

    public void refresh(){
        this.last = System.currentTimeMillis();
    }
}
