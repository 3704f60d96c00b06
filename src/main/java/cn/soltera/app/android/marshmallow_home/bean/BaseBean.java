/*
 * Common response envelope; isSuccess is true only when code is exactly 200.
 */
package cn.soltera.app.android.marshmallow_home.bean;

public class BaseBean {
    public String msg;
    public String error;

    public int code;

    public String getMsg() {
        return msg;
    }

    public boolean isSuccess() {
        return code == 200;
    }
}
