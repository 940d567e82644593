/*
 * Loads a group's earlier task list in the background and gives a listener the list sorted by
 * creation time, with completed jobs moved to the end. The caller builds it with a group id and a
 * listener and then executes it. onLoadStart fires on the UI thread before the request. onLoadEnd
 * then reports either true with the reordered list, or false with null when the response fails or
 * the list ends up empty.
 */
package com.jalvenix.base;

import android.os.AsyncTask;

import com.jalvenix.content.JobListContent;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.net.GroupApi;

import java.util.ArrayList;

public class JobListLoader extends AsyncTask<Void, Void, Void> {

    private String groupId = "";
    /**
     * onLoadEnd(false, null) covers both a failed response and a successful but empty list.
     */
    public interface LoadListener {
        public void onLoadStart();
        public void onLoadEnd(boolean succeed, ArrayList<JobItemContent> tasks);
    }

    LoadListener listener;
    JobListContent result;

    @Override
    protected Void doInBackground(Void... params) {
        // Clearing result first means a failed request leaves null rather than data from an
        // earlier run.
        result = null;
        result = GroupApi.getPrevTasksList(this.groupId);
        return null;
    }

    @Override
    protected void onPostExecute(Void avoid) {

        super.onPostExecute(avoid);

        if (GroupsHelper.checkResponse(result, null, false)) {

            if(result.getData()!=null && !result.getData().isEmpty()) {
                result.sortItemByCreateTime();
            }

            // move completed jobs to the end
            ArrayList<JobItemContent> sortedJobs =  result.sortItemByCreateTime();
            // The jobs are split in one pass that keeps relative order: sorted [A done, B, C done]
            // becomes available [B] and completed [A, C], which join as [B, A, C].
            ArrayList<JobItemContent> completedJobs = new ArrayList<JobItemContent>();
            ArrayList<JobItemContent> availableJobs = new ArrayList<JobItemContent>();
            if(sortedJobs!=null) {
                for(JobItemContent job : sortedJobs) {
                    // A null entry fails the first test and lands in the available list.
                    if(job!=null && job.getStatu().equals(GlobalDefine.completeStatus)) {
                        completedJobs.add(job);
                    } else {
                        availableJobs.add(job);
                    }
                }
                availableJobs.addAll(completedJobs);
            }

            // An empty list, such as when sortItemByCreateTime returned null, is reported as a
            // failure with a null list.
            if(!availableJobs.isEmpty()) {
                listener.onLoadEnd(true, availableJobs);
            } else {
                listener.onLoadEnd(false, null);
            }
        } else {
            listener.onLoadEnd(false, null);
        }
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();

        if(listener != null) {
            listener.onLoadStart();
        }
    }

    public JobListLoader(String groupId, LoadListener listener) {
        super();
        this.groupId = groupId;
        this.listener = listener;
    }
}
