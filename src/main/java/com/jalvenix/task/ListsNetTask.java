package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

import java.util.ArrayList;

/**
 * 将两个列表分别以"|"拼接后提交
 *
 */
public class ListsNetTask extends NetTask {
    private ArrayList<String> firstList;
    private ArrayList<String> secondList;
    private String id;
    private String name;

    public ListsNetTask(String id, String name, ArrayList<String> firstList, ArrayList<String> secondList) {
        this.id = id;
        this.name = name;
        this.firstList = firstList;
        this.secondList = secondList;
    }

    @Override
    protected BaseContent buildContent() {
        // Each list is joined with "|" and no trailing separator, e.g. [x, y] gives "x|y". A null
        // or empty list gives "".
        StringBuilder builder = new StringBuilder();
        if (firstList != null) {
            for (int i = 0; i < firstList.size(); i++) {
                builder.append(firstList.get(i));
                if (i != firstList.size() - 1) {
                    builder.append("|");
                }
            }
        }

        StringBuilder builder1 = new StringBuilder();
        if (secondList != null) {
            for (int i = 0; i < secondList.size(); i++) {
                builder1.append(secondList.get(i));
                if (i != secondList.size() - 1) {
                    builder1.append("|");
                }
            }
        }

        // The third and sixth arguments are always null; the joined lists go in the fourth and
        // fifth positions.
        return GroupApi.updateMemberLists(id, name, null, builder.toString(), builder1.toString(), null);
    }
}
