/*
 * Passes the given ids, joined with "|", to GroupApi.readMsg as one string.
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

import java.util.ArrayList;

public class StringListNetTask extends NetTask {

    private ArrayList<String> values;

    public StringListNetTask(ArrayList<String> values) {
        this.values = values;
    }

    @Override
    protected BaseContent buildContent() {
        // A null or empty list builds no request and returns null.
        if (values == null || values.isEmpty())
            return null;
        return GroupApi.readMsg("", "", joinValues());
    }

    private String joinValues() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            builder.append(values.get(i));
            // The separator is skipped after the last id, so ["7","8"] gives "7|8" and a single id
            // gets none.
            if (i != values.size() - 1) {
                builder.append("|");
            }
        }
        return builder.toString();
    }
}
