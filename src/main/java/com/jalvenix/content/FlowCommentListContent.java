/*
 * Holds the comments of one approval flow: flow_id starts as the empty string, and comments stays
 * null until setComments stores the caller's list as is, so readers must check for null before
 * iterating.
 */
package com.jalvenix.content;

import java.util.ArrayList;

/**
 * 审批任务的评论列表
 *
 */
public class FlowCommentListContent extends BaseContent {
    private String flow_id = "";

    private ArrayList<CustomerCommentsItemContent> comments;

    public FlowCommentListContent() {
        comments = null;
    }

    public ArrayList<CustomerCommentsItemContent> getComments() {
        return comments;
    }

    public String getFlow_id() {
        return flow_id;
    }

    public void setComments(ArrayList<CustomerCommentsItemContent> comments) {
        this.comments = comments;
    }

    public void setFlow_id(String flow_id) {
        this.flow_id = flow_id;
    }


}
