/*
 * Sorts member-analysis rows by one numeric field picked at construction. compare parses that
 * field from both rows as an int, passing 0 as the fallback to parseIntOr, and turns the
 * difference into -1, 0 or 1 in the direction set by the ascending flag.
 */
package com.jalvenix.base;

import com.jalvenix.content.AnalyseGroupUserContent;

import java.util.Comparator;

/**
 * 成员分析页的排序比较器
 */
public class AnalyseSortComparator implements Comparator<AnalyseGroupUserContent.AnalyseGroupUserItem>
{
    private boolean ascending;
    private AnalyseSortComparator.SORT_DATA_TYPE sortType;

    /**
     * @param type 排序类型
     */
    public AnalyseSortComparator(boolean ascending, AnalyseSortComparator.SORT_DATA_TYPE type)
    {
        this.ascending = ascending;
        this.sortType = type;
    }

    //在这里定义两个对象大小比较的规则
    @Override
    public int compare(AnalyseGroupUserContent.AnalyseGroupUserItem p1, AnalyseGroupUserContent.AnalyseGroupUserItem p2)
    {
        // Both stay 0 when sortType matches no branch, for example when it is null, so every pair
        // then compares as equal.
        int start = 0, end = 0;
        if (sortType == SORT_DATA_TYPE.ON_TIME_COUNT)
        {
            start = GroupsHelper.parseIntOr(p1.getOn_time_count(), 0);
            end = GroupsHelper.parseIntOr(p2.getOn_time_count(), 0);
        }
        else if (sortType == SORT_DATA_TYPE.AFTER_TIME_COUNT)
        {
            start = GroupsHelper.parseIntOr(p1.getAfter_time_count(), 0);
            end = GroupsHelper.parseIntOr(p2.getAfter_time_count(), 0);
        }
        else if (sortType == SORT_DATA_TYPE.COMPLETE_COUNT)
        {
            start = GroupsHelper.parseIntOr(p1.getComplete_count(), 0);
            end = GroupsHelper.parseIntOr(p2.getComplete_count(), 0);
        }
        else if (sortType == SORT_DATA_TYPE.SCORE)
        {
            start = GroupsHelper.parseIntOr(p1.getScore(), 0);
            end = GroupsHelper.parseIntOr(p2.getScore(), 0);
        }

        // Example: scores "90" and "75" give diff 15. With ascending true, compare returns -1 and
        // the 90 row sorts first; with ascending false, it returns 1 and the 75 row sorts first.
        int diff = start - end;

        if (diff == 0) { return 0; }

        if(this.ascending)// 数值大的排在前面
        {
            if(diff>0){
                return -1;
            }else{
                return 1;
            }
        }
        else// 数值小的排在前面
        {
            if(diff<0){
                return -1;
            }else{
                return 1;
            }
        }

    }

    /**
     * Selects which string field of a row compare parses and compares.
     */
    public enum SORT_DATA_TYPE
    {
        ON_TIME_COUNT,
        AFTER_TIME_COUNT,
        COMPLETE_COUNT,
        SCORE
    }
}
