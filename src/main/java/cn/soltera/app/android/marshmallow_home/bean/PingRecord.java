/*
 * Tracks one ping: its sequence number, list position, send time, hop count and outcome. rtt also
 * serves as the status: 0 means pending, -1 means timed out, and any other value is a round trip
 * measured by measureRtt.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PingRecord {

    private static final String TAG = PingRecord.class.getSimpleName();
    private static final int RTT_INIT = 0;
    private static final int RTT_TIMEOUT = -1;

    public int seq;
    public int rtt;
    public int hops;
    public long sent;
    public int pos;

    public PingRecord(int seq, int pos) {
        this(seq);
        this.pos = pos;
    }

    public PingRecord(int seq) {
        this.seq = seq;
        this.hops = 0;
        // The send time is taken here, so the record should be created when the ping is sent,
        // because measureRtt counts from this moment.
        this.sent = System.currentTimeMillis();

        setRtt(RTT_INIT);
    }

    public int getHops() {
        return hops;
    }

    public int getPos() {
        return pos;
    }

    public int getRtt() {
        return rtt;
    }

    public String getSentTimeText() {
        // A new formatter is built on each call. HH gives 24-hour time in the default time zone.
        return new SimpleDateFormat("HH:mm:ss").format(new Date(sent));
    }


    public int getSeq() {
        return seq;
    }

    public boolean isTimeout() {
        return (rtt == RTT_TIMEOUT);
    }

    public boolean isPending() {
        return (rtt == RTT_INIT);
    }

    public void setHops(int hops) {
        this.hops = hops;
    }

    public void measureRtt() {
        // Elapsed milliseconds since construction, cast to int. For example, sent at 1000 and
        // called at 1042 gives rtt 42.
        setRtt((int) (System.currentTimeMillis() - sent));
    }

    public void setRtt(int rtt) {
        this.rtt = rtt;
    }

    public void markTimeout() {
        setRtt(RTT_TIMEOUT);
    }
}
