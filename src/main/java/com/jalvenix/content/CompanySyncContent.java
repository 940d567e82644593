/*
 * Carries one company-wide sync result: the latest message time, several string and
 * TableFeedItemContent lists, per-chat entries as CompanySyncChatContent, a group tree with a flat
 * list of further groups and a version string, and the organization info. The class only stores
 * and returns references and applies no defaults, so every field is null until its setter runs.
 * Callers must null-check each field they read.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class CompanySyncContent extends BaseContent
{
	/**
	 * Starts null, as do groups_tree, groups_temp, groups_version and company_info, which also
	 * have no initializer.
	 */
	private String msg_latest_time;
	private ArrayList<String> tasks_update = null;
	private ArrayList<String> flow_list = null;
	private ArrayList<String> hybrid_need_handles = null;
	private ArrayList<TableFeedItemContent> tableitem_list = null;
	private ArrayList<TableFeedItemContent> iflow_list = null;
	private ArrayList<TableFeedItemContent> iflow2_list = null;
	/**
	 * One CompanySyncChatContent per chat. Each entry resolves its own group key through its
	 * getGroup_id, including the "p2p_" fallback.
	 */
	private ArrayList<CompanySyncChatContent> msgs = null;
	/**
	 * Root of the group hierarchy, stored as a single GroupInfo; groups_temp holds more GroupInfo
	 * entries as a separate flat list.
	 */
	private GroupInfoContent.GroupInfo groups_tree;
	private ArrayList<GroupInfoContent.GroupInfo> groups_temp;
	/**
	 * Version string that travels with the group data; it is kept as text and never parsed here.
	 */
	private String groups_version;
	private OrganizationInfoContent company_info;

	public OrganizationInfoContent getCompany_info() {
		return company_info;
	}
	public ArrayList<String> getFlow_list() {
		return flow_list;
	}
	public ArrayList<GroupInfoContent.GroupInfo> getGroups_temp() {
		return groups_temp;
	}
	public GroupInfoContent.GroupInfo getGroups_tree() {
		return groups_tree;
	}
	public String getGroups_version() {
		return groups_version;
	}
	public ArrayList<String> getHybrid_need_handles() {
		return hybrid_need_handles;
	}
	public ArrayList<TableFeedItemContent> getIflow2_list() {
		return iflow2_list;
	}
	public ArrayList<TableFeedItemContent> getIflow_list() {
		return iflow_list;
	}
	public String getMsg_latest_time() {
		return msg_latest_time;
	}
	public ArrayList<CompanySyncChatContent> getMsgs() {
		return msgs;
	}
	public ArrayList<TableFeedItemContent> getTableitem_list() {
		return tableitem_list;
	}
	public ArrayList<String> getTasks_update() {
		return tasks_update;
	}
	public void setCompany_info(OrganizationInfoContent company_info) {
		this.company_info = company_info;
	}
	/**
	 * Like every setter here, this stores the list reference as given, so later changes to the
	 * caller's list show through the getter.
	 */
	public void setFlow_list(ArrayList<String> flow_list) {
		this.flow_list = flow_list;
	}
	public void setGroups_temp(ArrayList<GroupInfoContent.GroupInfo> groups_temp) {
		this.groups_temp = groups_temp;
	}
	public void setGroups_tree(GroupInfoContent.GroupInfo groups_tree) {
		this.groups_tree = groups_tree;
	}
	public void setGroups_version(String groups_version) {
		this.groups_version = groups_version;
	}
	public void setHybrid_need_handles(ArrayList<String> hybrid_need_handles) {
		this.hybrid_need_handles = hybrid_need_handles;
	}
	public void setIflow2_list(ArrayList<TableFeedItemContent> iflow2_list) {
		this.iflow2_list = iflow2_list;
	}
	public void setIflow_list(ArrayList<TableFeedItemContent> iflow_list) {
		this.iflow_list = iflow_list;
	}
	public void setMsg_latest_time(String msg_latest_time) {
		this.msg_latest_time = msg_latest_time;
	}
	public void setMsgs(ArrayList<CompanySyncChatContent> msgs) {
		this.msgs = msgs;
	}
	public void setTableitem_list(ArrayList<TableFeedItemContent> tableitem_list) {
		this.tableitem_list = tableitem_list;
	}
	public void setTasks_update(ArrayList<String> tasks_update) {
		this.tasks_update = tasks_update;
	}
	
	
}
