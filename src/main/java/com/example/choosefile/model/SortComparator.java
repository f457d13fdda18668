/*
 * Orders FileInfo items by timestamp when the type is "time" or by file size when it is "size",
 * ascending or descending by SortEnum. An empty or null type makes every pair equal, and any other
 * type, such as "price", compares 0 with 0, so the order is unchanged. Example: sizes 5 and 9 give
 * -1 for ASC and 1 for DESC.
 */
package com.example.choosefile.model;

import android.text.TextUtils;

import java.util.Comparator;

/**
 * 文件列表排序用到的比较器
 */

public class SortComparator implements Comparator<FileInfo> {
    /**
     * Has no branch in compare, so sorting by it leaves the order unchanged.
     */
    public static final String SORT_TYPE_PRICE = "price";
    public static final String SORT_TYPE_TIME = "time";
    public static final String SORT_TYPE_SIZE = "size";


    private SortEnum mSortEnum;
    private String mSortType;

    @Override
    public int compare(FileInfo o1, FileInfo o2) {
        if(!TextUtils.isEmpty(mSortType)){
            long compare1 = 0;
            long compare2 = 0;
            if(mSortType.equals(SORT_TYPE_TIME)){
                compare1 = o1.getTimestamp();
                compare2 = o2.getTimestamp();
            }else if(mSortType.equals(SORT_TYPE_SIZE)){
                compare1 = o1.getFileSize();
                compare2 = o2.getFileSize();
            }
            return compare(mSortEnum, compare1, compare2);
        }
        return 0;
    }

    public enum SortEnum {
        ASC,
        DESC
    }

    public SortComparator(SortEnum sortEnum, String type) {
        this.mSortEnum = sortEnum;
        this.mSortType = type;
    }

    /**
     * 比较大小
     *
     * @param sortEnum 用于判断参数升序或降序
     * @param compare1 比较使用的大小
     * @param compare2 比较使用的大小
     * @return 例如升序的时候返回值等于1，compare1>compare2
     */
    private int compare(SortEnum sortEnum, long compare1, long compare2) {

        int flag = 0;
        // sortEnum must not be null, because switching on null throws a NullPointerException.
        switch (sortEnum) {
            case ASC:
                if (compare1 > compare2) {
                    flag = 1;
                } else if (compare1 < compare2) {
                    flag = -1;
                }
                break;
            // DESC returns the reverse of ASC, so larger values sort first.
            case DESC:
                if (compare1 > compare2) {
                    flag = -1;
                } else if (compare1 < compare2) {
                    flag = 1;
                }
                break;
        }
        return flag;
    }
}
