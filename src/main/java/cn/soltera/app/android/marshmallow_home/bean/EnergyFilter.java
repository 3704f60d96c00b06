/*
 * Carries the query for energy data: device type, address set, time granularity, environment key
 * and a calendar date. create fills in today's date with day granularity, and copyFrom copies
 * every field. The time unit is kept as a code, and indexOfTimeUnit and selectTimeUnit map it to
 * and from a position in bys. formatDate renders the date at the precision of the current unit.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import java.util.Calendar;
import java.util.Date;

public class EnergyFilter {
    public static final int BY_YEAR = 0x01;         // 按年
    public static final int BY_MONTH = 0x02;        // 按月
    public static final int BY_DAY = 0x03;          // 按日
    public static final int BY_RECENT = 0x05;       // 最近

    /**
     * The order fixes the positions used by indexOfTimeUnit and selectTimeUnit: position 3 holds
     * BY_RECENT, whose code is 0x05, and no entry has the code 0x04.
     */
    public static final int[] bys = {BY_YEAR, BY_MONTH, BY_DAY, BY_RECENT};

    public int type;               // 1:CC, 2:非CC
    public String addrSet;         // 数据设备的地址集合，例如：16,32,48
    public int timeUnit;           // BY_YEAR、BY_MONTH、BY_DAY、BY_RECENT
    public String envKey;          // 环境密钥
    public int year;               // 日历年
    public int month;              // 日历月，取值[1,12]
    public int day;                // 日历日，取值(0,31]

    public static EnergyFilter create(String envKey) {
        final EnergyFilter filter = new EnergyFilter();
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        filter.timeUnit = BY_DAY;
        filter.envKey = envKey;
        filter.year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so one is added to keep month in 1 to 12.
        filter.month = calendar.get(Calendar.MONTH) + 1;
        filter.day = calendar.get(Calendar.DATE);
        return filter;
    }

    public void copyFrom(EnergyFilter other) {
        type = other.type;
        addrSet = other.addrSet;
        timeUnit = other.timeUnit;
        envKey = other.envKey;
        year = other.year;
        month = other.month;
        day = other.day;
    }

    public int getDay() {
        return day;
    }

    /**
     * Year gives only the year, month gives year-MM, and day gives year-MM-dd, with month and day
     * zero-padded to two digits. BY_RECENT and any other unit return defaultText.
     */
    public String formatDate(String defaultText) {
        if(timeUnit == BY_YEAR) {
            return String.valueOf(year);

        } else if(timeUnit == BY_MONTH) {
            return String.format("%d-%02d", year, month);

        } else if(timeUnit == BY_DAY) {
            return String.format("%d-%02d-%02d", year, month, day);
        }

        return defaultText;
    }

    public String getEnvKey() {
        return envKey;
    }

    public int getMonth() {
        return month;
    }

    public int getTimeUnit() {
        return timeUnit;
    }

    /**
     * @description 此接口根据时间跨度查找位置，找不到时返回0
     *
     * @return int
     */
    public int indexOfTimeUnit() {
        // An unmatched unit therefore gives the same result as BY_YEAR, which also sits at
        // position 0.
        for(int i=0; i<bys.length; i++) {
            if(bys[i] == timeUnit) {
                return i;
            }
        }
        return 0;
    }

    public int getType() {
        return type;
    }

    public int getYear() {
        return year;
    }

    public boolean isTypeOne() {
        return type == 1;
    }

    public boolean isTypeOneOrTwo() {
        return type == 1 || type == 2;
    }

    /**
     * true stores type 1 and false stores type 2, the two values isTypeOneOrTwo accepts.
     */
    public void setTypeByFlag(boolean isOne) {
        setType(isOne ? 1 : 2);
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setTimeUnit(int timeUnit) {
        this.timeUnit = timeUnit;
    }

    /**
     * A position outside bys leaves timeUnit unchanged and returns false.
     */
    public boolean selectTimeUnit(int position) {
        if(position < 0 || position >= bys.length) {
            return false;
        }
        setTimeUnit(bys[position]);
        return true;
    }

    /**
     * Returns the stored value so the call can be used inside an expression.
     */
    public int setType(int type) {
        this.type = type;
        return type;
    }

    public void setYear(int year) {
        this.year = year;
    }

    @Override
    public String toString() {
        return "EnergyFilter{" +
                "type=" + type +
                ", addrSet='" + addrSet + '\'' +
                ", timeUnit=" + timeUnit +
                ", envKey='" + envKey + '\'' +
                ", year=" + year +
                ", month=" + month +
                ", day=" + day +
                '}';
    }
}
