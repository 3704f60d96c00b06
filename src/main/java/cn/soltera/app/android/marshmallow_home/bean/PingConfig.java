/*
 * Holds ping settings (interval, count and payload) that default to 500, 5 and 0. Both
 * constructors fill interval and times with the defaults, and the setters can override each value
 * afterwards.
 */
package cn.soltera.app.android.marshmallow_home.bean;

public class PingConfig {
    private static final String TAG = PingConfig.class.getSimpleName();

    private static final long INTERVAL_DEFAULT = 500;
    private static final int TIMES_DEFAULT = 5;
    private static final int PAYLOAD_DEFAULT = 0;

    public long interval;
    public int times;
    public int payload;

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    public void setPayload(int payload) {
        this.payload = payload;
    }

    public PingConfig() {
        this(PAYLOAD_DEFAULT);
    }

    public PingConfig(int payload) {
        this.payload = payload;
        this.interval = INTERVAL_DEFAULT;
        this.times = TIMES_DEFAULT;
    }

    public long getInterval() {
        return interval;
    }

    public int getPayload() {
        return payload;
    }

    public int getTimes() {
        return times;
    }
}
