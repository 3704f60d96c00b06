/*
 * Holds one page of a paged result plus its counters. pageNum counts from 1, as the checks below
 * assume.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import java.util.List;

public class PageInfo<T> {
    public int totalCount;
    public int totalPage;
    public int pageNum;
    public int pageSize;
    public List<T> list;

    public int getTotalPage() {
        return totalPage;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Clamps the next page to the range 1 to totalPage + 1. For example, pageNum 3 with totalPage
     * 3 gives 4, pageNum 5 with totalPage 3 also gives 4, and pageNum -2 with totalPage 0 gives 1.
     * The lower bound is applied last, so it wins when totalPage is negative.
     */
    public int getNextPage() {
        int nextPage = pageNum + 1;
        if (nextPage > totalPage + 1) {
            nextPage = totalPage + 1;
        }
        if (nextPage < 1) {
            nextPage = 1;
        }

        return nextPage;
    }

    public boolean isLastPage() {
        // totalPage 0 always gives false, so an empty result never counts as the last page.
        return pageNum >= totalPage && totalPage > 0;
    }

    public boolean isPageValid() {
        // True only for 1 ≤ pageNum ≤ totalPage.
        return totalPage > 0 && pageNum > 0 && pageNum <= totalPage;
    }

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }
}
