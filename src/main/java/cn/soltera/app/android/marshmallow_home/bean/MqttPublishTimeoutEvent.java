/*
 * Carries the sequence number of a publish that timed out, and toString formats it as a log line.
 */
package cn.soltera.app.android.marshmallow_home.bean;

public class MqttPublishTimeoutEvent {
    public int seq;

    public int getSeq() {
        return seq;
    }

    public MqttPublishTimeoutEvent(int seq) {
        this.seq = seq;
    }

    @Override
    public String toString() {
        return "seq:" + seq + " has been timeout";
    }
}
