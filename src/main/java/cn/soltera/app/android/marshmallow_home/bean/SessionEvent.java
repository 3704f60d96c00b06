/*
 * Carries an event code plus up to three untyped payloads. The shorter constructors chain to the
 * four-argument one and leave the payloads they omit null.
 */
package cn.soltera.app.android.marshmallow_home.bean;

public class SessionEvent {
    /**
     * Codes meant for event; nothing in this class checks that event is one of them.
     */
    public static int LOGIN = 1;
    public static int LOGOUT = 2;
    public static int ENV_CHANGED = 3;

    public int event;
    public Object data;
    public Object extra;
    public Object append;

    public SessionEvent(int event) {
        this(event, null);
    }

    public int getEvent() {
        return event;
    }


    public SessionEvent(int event, Object data) {
        this(event, data, null);
    }

    public SessionEvent(int event, Object data, Object extra) {
        this(event, data, extra, null);
    }

    public SessionEvent(int event, Object data, Object extra, Object append) {
        this.event = event;
        this.data = data;
        this.extra = extra;
        this.append = append;
    }


}
