/*
 * Sends a customer update. The caller builds name-value pairs keyed by the static field names, and
 * buildContent passes them with the customer id to GroupApi.updateCustomer.
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

import java.util.List;

import org.apache.http.NameValuePair;

public class CustomerFormTask extends NetTask {
	/**
	 * These keys are public and non-final, so any code can reassign them and change the names that
	 * later forms use.
	 */
	public static String nameField = "name";
	public static String avatarFileIdField = "avatar_file_id";
	public static String companyNameField = "company_name";
	public static String customerComIdField = "customer_com_id";
	public static String emailsField = "emails";
	public static String phonesField = "phones";
	public static String positionField = "position";
	public static String remarkField = "remark";
	public static String birthdayField = "birthday";
	public static String followerUidsField = "follower_uids";
	public static String ownerUidsField = "owner_uids";
	public static String fileIdsField = "file_ids";
	public static String statusStrField = "status_str";
	public static String statusRemarkField = "status_remark";
	public static String topLeadersVisibleField = "is_top_leaders_visible";
	public static String extInfoField = "ext_info";

    private String customerId;
    /**
     * The list is held by reference, so pairs the caller adds before the task runs are sent too.
     */
    private List<NameValuePair> formParams;

    public CustomerFormTask(String customerId, List<NameValuePair> formParams) {
        this.formParams = formParams;
        this.customerId = customerId;
    }

    @Override
    protected BaseContent buildContent() {
        return GroupApi.updateCustomer("", "", customerId, formParams);
    }

}
