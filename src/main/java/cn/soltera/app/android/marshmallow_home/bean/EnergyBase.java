/*
 * Plain holder for one energy sample with no logic, only getters. It keeps cumulative consumption
 * sums, active power sums, averages and a maximum. It also keeps an averaged event-priority value
 * and the hour and minute the sample belongs to, stored apart with no date.
 */
package cn.soltera.app.android.marshmallow_home.bean;

public class EnergyBase {
    public float spcSum;   // 区间累计用电量(kWh)
    public float pcSum;    // 累计用电量(kWh)
    public float mpcSum;   // 分合闸周期内累计用电量(kWh)

    public float mpSum;    // 分合闸过程中的有功功率累加和
    public float mpAvg;    // 分合闸过程中的平均功率(W)
    public float pSum;     // 有功功率累加和
    public float pAvg;     // 有功功率平均值(W)
    public float pMax;     // 有功功率最大值(W)

    public float fesAvg;   // 事件优先级平均值

    public int hour;       // 数据产生的时间（时）
    public int minute;     // 数据产生的时间（分）

    public float getFesAvg() {
        return fesAvg;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public float getMpSum() {
        return mpSum;
    }

    public float getMpcSum() {
        return mpcSum;
    }


    public float getPcSum() {
        return pcSum;
    }

    public float getSpcSum() {
        return spcSum;
    }

    public float getPSum() {
        return pSum;
    }
}
