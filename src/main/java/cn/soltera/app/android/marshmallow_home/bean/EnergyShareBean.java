/*
 * Holds an energy share code with its creation, expiry and update times in epoch milliseconds.
 * createDefault stamps the current time, sets expiry seven days later and a fixed code, and leaves
 * updateTime at 0. getExpireTimeText formats the expiry as local date and time.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EnergyShareBean {
    public String envKey;
    public String code;           // 分享码
    public long createTime;       // 时间戳，单位ms
    public long expireTime;       // 时间戳，单位ms
    public long updateTime;       // 时间戳，单位ms

    public static EnergyShareBean createDefault() {
        final long now = System.currentTimeMillis();
        final EnergyShareBean bean = new EnergyShareBean();

        bean.createTime = now;
        // Seven days in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604800000, with the leading 7L
        // making the product a long.
        bean.expireTime = now + 7L * 24 * 60 * 60 * 1000;
        bean.code = "8888";
        return bean;
    }

    public String getCode() {
        return code;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public String getExpireTimeText() {
        // A new SimpleDateFormat is made on each call, with minute precision, the default locale
        // and the default time zone.
        return (new SimpleDateFormat("yyyy-MM-dd HH:mm")).format(new Date(expireTime));
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }
}
