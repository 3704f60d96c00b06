/*
 * Plain holder for one electrical sample: consumption, current, power and voltage averages and
 * maxima, the hour and minute, and a type field. Only the sum and the averages have getters.
 */
package cn.soltera.app.android.marshmallow_home.bean;

// 电量数据基本结构
public class EnergyBaseGacia {
    /**
     * Candidate values for type; nothing in this class checks type against them.
     */
    public static final int TYPE_A = 1;
    public static final int TYPE_B = 2;
    public static final int TYPE_C = 3;

    public float pcSum;    // 累计用电量(kWh)
    public float iAvg;     // 线电流平均值(A)
    public float iMax;     // 线电流最大值(A)
    public float pAvg;     // 有功功率平均值(W)
    public float pMax;     // 有功功率最大值(W)
    public float uAvg;     // 相电压平均值(V)
    public float uMax;     // 相电压最大值(V)

    public int hour;       // 数据产生的时间（时）
    public int minute;     // 数据产生的时间（分）

    public int type;       // 数据类型

    public float getPcSum() {
        return pcSum;
    }

    public float getIAvg() {
        return iAvg;
    }

    public float getPAvg() {
        return pAvg;
    }

    public float getUAvg() {
        return uAvg;
    }
}
