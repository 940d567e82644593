/*
 * Sets a repeat cycle and date for a task through GroupApi.setTaskCycle.
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class CycleNetTask extends NetTask {

    private String taskId = "";
    private String cycle = "";
    private String date = "";

    public CycleNetTask(String taskId, String cycle, String date) {
        this.taskId = taskId;
        // An empty cycle is sent as "no_cycle", so ("t1", "", d) sends "no_cycle"; a null cycle
        // throws here.
        if (cycle.equals(""))
            this.cycle = "no_cycle";
        else
            this.cycle = cycle;

        this.date = date;
    }

    @Override
    protected BaseContent buildContent() {
        return GroupApi.setTaskCycle("", "", taskId, cycle, date);
    }
}
