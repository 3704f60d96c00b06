/*
 * Describes a window into a longer result by item offset (start, count and total) together with
 * the items in that window.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import java.util.List;

public class PosInfo<T> {
    public int total;
    public int start;
    public int count;

    public void setList(List<T> list) {
        this.list = list;
    }

    public List<T> list;

    public int getCount() {
        return count;
    }

    public List<T> getList() {
        return list;
    }

    /**
     * start + count clamped to the range 0 to total. For example, start 20, count 10, total 25
     * gives 25, and total -1 gives 0, because the lower bound is applied last.
     */
    public int getEnd() {

        int end = start + count;

        if (end > total) {
            end = total;
        }

        if (end < 0) {
            end = 0;
        }

        return end;
    }

    public int getStart() {
        return start;
    }

    public int getTotal() {
        return total;
    }

    public boolean isLastPage() {
        // True once the window reaches total. For example, start 0, count 0, total 0 is the last
        // page, and any negative total gives false.
        return (start + count >= total) && total >= 0;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public boolean isRangeValid() {
        // start may equal total, which describes an empty window at the end.
        return total >= 0 && start >= 0 && start <= total;
    }

    /**
     * Returns every field to its empty state, with list set to null.
     */
    public void reset() {
        this.start = 0;
        this.count = 0;
        this.total = 0;
        this.list = null;
    }
}
