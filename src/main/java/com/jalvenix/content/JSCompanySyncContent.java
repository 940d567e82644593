/*
 * Models a sync result combining one OrganizationInfoContent with group data in two forms:
 * groups_temp as a list of GroupInfo and groups_tree as a single GroupInfo. No field has an
 * initializer, so every getter returns null until its setter is called.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class JSCompanySyncContent extends BaseContent {
    private OrganizationInfoContent company_info;
    private ArrayList<GroupInfoContent.GroupInfo> groups_temp;
    private GroupInfoContent.GroupInfo groups_tree;

    public OrganizationInfoContent getCompany_info() {
        return company_info;
    }

    public ArrayList<GroupInfoContent.GroupInfo> getGroups_temp() {
        return groups_temp;
    }

    public GroupInfoContent.GroupInfo getGroups_tree() {
        return groups_tree;
    }

    public void setCompany_info(OrganizationInfoContent company_info) {
        this.company_info = company_info;
    }

    public void setGroups_temp(ArrayList<GroupInfoContent.GroupInfo> groups_temp) {
        this.groups_temp = groups_temp;
    }

    public void setGroups_tree(GroupInfoContent.GroupInfo groups_tree) {
        this.groups_tree = groups_tree;
    }

}
