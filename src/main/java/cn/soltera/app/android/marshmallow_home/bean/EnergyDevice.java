/*
 * Describes one metered device by name and integer address, along with power and consumption
 * values. Identity is the address alone: equals and hashCode both use addr. Two instances with
 * different names or readings still count as equal and land on the same key in sets and maps.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import java.util.List;

public class EnergyDevice {
    public String name;
    public int addr;

    // 比较的时候使用
    public double spcSum;      // 区间累计电量
    public double fesAvg;      // 事件优先级平均值

    // 非CC设备的电量数据
    public double mpSum;       // 分合闸过程中有功功率累加和
    public double mpAvg;       // 分合闸过程中平均功率（W）
    public double pSum;        // 有功功率累加和
    public double pAvg;        // 有功功率平均值(W)

    public boolean isCc;       // 是否CC设备，默认false

    /**
     * Builds a comma-separated address list in list order with no trailing comma, e.g. addresses
     * 16, 32, 48 give "16,32,48"; an empty list gives an empty string.
     */
    public static String joinAddrs(List<EnergyDevice> devices) {
        final StringBuilder builder = new StringBuilder();
        final int size = devices.size();
        for(int i=0; i<size; i++) {
            final EnergyDevice dev = devices.get(i);
            builder.append(dev.getAddr());
            if(i < size - 1) {
                builder.append(",");
            }
        }
        return builder.toString();
    }

    public boolean isSameAddr(EnergyDevice other) {
        if(other == null) {
            return false;
        }
        return addr == other.addr;
    }

    public int getAddr() {
        return addr;
    }

    public double getFesAvg() {
        return fesAvg;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if(o instanceof EnergyDevice) {
            result = isSameAddr((EnergyDevice) o);
        }
        return result;
    }

    public double getSpcSum() {
        return spcSum;
    }

    public boolean isCc() {
        return isCc;
    }

    @Override
    public int hashCode() {
        // Hashes the boxed address, the same value equals compares, so equal devices always hash
        // alike.
        return Integer.valueOf(addr).hashCode();
    }
}
