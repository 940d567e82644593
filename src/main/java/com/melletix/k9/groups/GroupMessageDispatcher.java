/*
 * Turns a message's recipients and body into a new task draft and opens the create-task screen
 * with it. The constructor stores the content, normalizes the rich text, and reads the current
 * session user and default account; dispatch then picks one of four builders from the To
 * addresses. Each builder fills a fresh JobDetailContent with the content, followers (user ids
 * found by email among recipients) and owners, may link a customer, and passes it to
 * ActivityLauncher. Follower ids are added with remove-then-add, so each id appears at most once.
 */
package com.melletix.k9.groups;

import android.app.Activity;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.Address;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.SessionManager;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.JobDetailResultContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.service.GroupDataService;

import java.util.ArrayList;

public class GroupMessageDispatcher {
    Activity activity;
    String content;
    String contentRich;
    Address[] toAddresses;
    Address[] ccAddresses;
    Address[] bccAddresses;
    UserProfile currentUser;
    Account account;

    /**
     * currentUser and account are read once here, so dispatch does not see a later session or
     * default-account change. contentRich is stored normalized; content is stored as given.
     */
    public GroupMessageDispatcher(Activity activity, Address[] toAddresses, Address[] ccAddresses, Address[] bccAddresses, String content, String contentRich) {
        this.activity = activity;
        this.content = content;
        this.contentRich = normalizeNewlines(contentRich);
        this.toAddresses = toAddresses;
        this.ccAddresses = ccAddresses;
        this.bccAddresses = bccAddresses;
        currentUser = SessionManager.getCurrentUser();
        account = Preferences.getPreferences(activity).getDefaultAccount();
    }

    /**
     * Used when the first To address belongs to a customer. Only CC recipients who are group users
     * become followers; the current user becomes an owner if they manage this customer, otherwise
     * a follower.
     */
    private void buildForCustomer(CustomerListContent.CustomerItemContent customer, Address[] toAddresses, Address[] ccAddresses, Address[] bccAddresses, String content, String contentRich){
        JobDetailResultContent.JobDetailContent jobDetailContent = new JobDetailResultContent.JobDetailContent();
        jobDetailContent.setFollowers(new ArrayList<String>());
        jobDetailContent.setOwners(new ArrayList<GroupInfoContent.GroupUser>());

        jobDetailContent.setContent(content);
        jobDetailContent.setContent_rich(contentRich);
        jobDetailContent.setCustomer_id(customer.getId());
        if(customer.isCustomerManager(currentUser.getId())) {
            jobDetailContent.getOwners().add(GroupDataService.getInstance().getUserById(currentUser.getId()));
        } else {
            // Removing before adding keeps an id once and moves it to the end: followers [a, b]
            // with b added again stay [a, b], while adding a gives [b, a].
            jobDetailContent.getFollowers().remove(currentUser.getId());
            jobDetailContent.getFollowers().add(currentUser.getId());
        }

        if(ccAddresses != null) {
            for(int i = 0; i < ccAddresses.length; i++) {
                GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserByEmail(ccAddresses[i].getAddress());
                if(user != null) {
                    jobDetailContent.getFollowers().remove(user.getUser_id());
                    jobDetailContent.getFollowers().add(user.getUser_id());
                }
            }
        }
        ActivityLauncher.openCreateTaskFromDetail(activity, jobDetailContent, false);
    }

    /**
     * Used when the To list includes the sender's own address. CC and BCC recipients found as
     * group users become followers. A single customer shared by the CC and BCC addresses is linked
     * with the same manager rule as buildForCustomer; with no such customer the current user is
     * the owner.
     */
    private void buildFromRecipients(Address[] toAddresses, Address[] ccAddresses, Address[] bccAddresses, String content, String contentRich) {
        JobDetailResultContent.JobDetailContent jobDetailContent = new JobDetailResultContent.JobDetailContent();
        jobDetailContent.setFollowers(new ArrayList<String>());
        jobDetailContent.setOwners(new ArrayList<GroupInfoContent.GroupUser>());

        jobDetailContent.setContent(content);
        jobDetailContent.setContent_rich(contentRich);

        if (ccAddresses != null) {
            for (int i = 0; i < ccAddresses.length; i++) {
                GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserByEmail(ccAddresses[i].getAddress());
                if (user != null) {
                    jobDetailContent.getFollowers().remove(user.getUser_id());
                    jobDetailContent.getFollowers().add(user.getUser_id());
                }
            }
        }

        if (bccAddresses != null) {
            for (int i = 0; i < bccAddresses.length; i++) {
                GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserByEmail(bccAddresses[i].getAddress());
                if (user != null) {
                    jobDetailContent.getFollowers().remove(user.getUser_id());
                    jobDetailContent.getFollowers().add(user.getUser_id());
                }
            }
        }

        CustomerListContent.CustomerItemContent customer = findCustomerForAddresses(ccAddresses, bccAddresses);
        if(customer != null) {
            jobDetailContent.setCustomer_id(customer.getId());
            if(customer.isCustomerManager(currentUser.getId())) {
                jobDetailContent.getOwners().add(GroupDataService.getInstance().getUserById(currentUser.getId()));
            } else {
                jobDetailContent.getFollowers().remove(currentUser.getId());
                jobDetailContent.getFollowers().add(currentUser.getId());
            }
        } else {
            jobDetailContent.getOwners().add(GroupDataService.getInstance().getUserById(currentUser.getId()));
        }
        ActivityLauncher.openCreateTaskFromDetail(activity, jobDetailContent, false);
    }

    /**
     * The fallback: no recipients are consulted, and the current user is the only owner.
     */
    private void buildForSelf(String content, String contentRich) {
        JobDetailResultContent.JobDetailContent jobDetailContent = new JobDetailResultContent.JobDetailContent();
        jobDetailContent.setFollowers(new ArrayList<String>());
        jobDetailContent.setOwners(new ArrayList<GroupInfoContent.GroupUser>());

        jobDetailContent.setContent(content);
        jobDetailContent.setContent_rich(contentRich);
        jobDetailContent.getOwners().add(GroupDataService.getInstance().getUserById(currentUser.getId()));
        ActivityLauncher.openCreateTaskFromDetail(activity, jobDetailContent, false);
    }

    /**
     * Used when the first To address belongs to a group user. Followers come from CC and To
     * recipients, so that user is listed as a follower when found by email; BCC addresses only
     * feed the customer lookup.
     */
    private void buildForGroupUser(GroupInfoContent.GroupUser user, Address[] toAddresses, Address[] ccAddresses, Address[] bccAddresses, String content, String contentRich) {
        JobDetailResultContent.JobDetailContent jobDetailContent = new JobDetailResultContent.JobDetailContent();
        jobDetailContent.setFollowers(new ArrayList<String>());
        jobDetailContent.setOwners(new ArrayList<GroupInfoContent.GroupUser>());

        jobDetailContent.setContent(content);
        jobDetailContent.setContent_rich(contentRich);

        if (ccAddresses != null) {
            for (int i = 0; i < ccAddresses.length; i++) {
                GroupInfoContent.GroupUser ccUser = GroupDataService.getInstance().getUserByEmail(ccAddresses[i].getAddress());
                if (ccUser != null) {
                    jobDetailContent.getFollowers().remove(ccUser.getUser_id());
                    jobDetailContent.getFollowers().add(ccUser.getUser_id());
                }
            }
        }

        if (toAddresses != null) {
            for (int i = 0; i < toAddresses.length; i++) {
                GroupInfoContent.GroupUser toUser = GroupDataService.getInstance().getUserByEmail(toAddresses[i].getAddress());
                if (toUser != null) {
                    jobDetailContent.getFollowers().remove(toUser.getUser_id());
                    jobDetailContent.getFollowers().add(toUser.getUser_id());
                }
            }
        }

        CustomerListContent.CustomerItemContent customer = findCustomerForAddresses(ccAddresses, bccAddresses);
        if(customer != null) {
            jobDetailContent.setCustomer_id(customer.getId());
            if(customer.isCustomerManager(currentUser.getId())) {
                jobDetailContent.getOwners().add(GroupDataService.getInstance().getUserById(currentUser.getId()));
            } else {
                jobDetailContent.getFollowers().remove(currentUser.getId());
                jobDetailContent.getFollowers().add(currentUser.getId());
            }
        } else {
            jobDetailContent.getOwners().add(GroupDataService.getInstance().getUserById(currentUser.getId()));
        }
        ActivityLauncher.openCreateTaskFromDetail(activity, jobDetailContent, false);
    }

    /**
     * Returns the one customer that every matching CC and BCC address maps to, or null when none
     * match or two addresses map to different customer objects. Example: cc x→C1 with bcc y→C1
     * gives C1, while cc x→C1 with cc y→C2 gives null. Addresses with no customer are skipped, and
     * objects are compared by reference, not equals.
     */
    private CustomerListContent.CustomerItemContent findCustomerForAddresses(Address[] ccAddresses, Address[] bccAddresses) {
        CustomerListContent.CustomerItemContent customer = null;

        if (ccAddresses != null) {
            for (int i = 0; i < ccAddresses.length; i++) {
                CustomerListContent.CustomerItemContent ccCustomer = GroupDataService.getInstance().findCustomerByEmail(ccAddresses[i].getAddress());
                if (ccCustomer != null) {
                    if(customer != null && customer != ccCustomer) {
                        return null;
                    }
                    customer = ccCustomer;
                }
            }
        }

        if (bccAddresses != null) {
            for (int i = 0; i < bccAddresses.length; i++) {
                CustomerListContent.CustomerItemContent bccCustomer = GroupDataService.getInstance().findCustomerByEmail(bccAddresses[i].getAddress());
                if (bccCustomer != null) {
                    if(customer != null && customer != bccCustomer) {
                        return null;
                    }
                    customer = bccCustomer;
                }
            }
        }

        return customer;
    }

    /**
     * Does nothing unless showProfessionalUpgradeDialog returns true. Builders are chosen in this
     * priority: a customer found for the first To address, then a group user found for it, then
     * buildFromRecipients when any To address equals the account email or the current user's group
     * email, and otherwise buildForSelf.
     */
    public void dispatch() {
        if(GroupsHelper.showProfessionalUpgradeDialog(activity, "")) {
            GroupInfoContent.GroupUser currentGroupUser = GroupDataService.getInstance().getUserById(currentUser.getId());
            boolean createForSelf = false;
            for (int i = 0; i < toAddresses.length; i++) {
                // An exact, case-sensitive string match; one hit is enough.
                if (toAddresses[i].getAddress().equals(account.getEmail()) || toAddresses[i].getAddress().equals(currentGroupUser.getEmail())) {
                    createForSelf = true;
                    break;
                }
            }

            GroupInfoContent.GroupUser toGroupUser = null;
            CustomerListContent.CustomerItemContent customer = null;

            // Only the first To address is looked up, and only when no self address was found. A
            // contact that is neither a group user nor a customer leaves both null.
            if (!createForSelf && toAddresses.length > 0) {
                Object tecEntry = GroupDataService.getInstance().findContactByEmail(toAddresses[0].getAddress());
                if (tecEntry != null) {
                    if (tecEntry instanceof GroupInfoContent.GroupUser) {
                        toGroupUser = (GroupInfoContent.GroupUser)tecEntry;
                    } else if (tecEntry instanceof CustomerListContent.CustomerItemContent) {
                        customer = (CustomerListContent.CustomerItemContent)tecEntry;
                    }
                }
            }

            if(customer != null) {
                buildForCustomer(customer, toAddresses, ccAddresses, bccAddresses, content, contentRich);
            } else if(toGroupUser != null) {
                buildForGroupUser(toGroupUser, toAddresses, ccAddresses, bccAddresses, content, contentRich);
            } else if(createForSelf) {
                buildFromRecipients(toAddresses, ccAddresses, bccAddresses, content, contentRich);
            } else {
                buildForSelf(content, contentRich);
            }
        }
    }
    /**
     * Collapses runs of three or more identical line breaks by replacing each "\n\n\n" (or
     * "\r\r\r") with one until none is left. Five newlines become three, then one; four become
     * two, which stay because pairs are kept. Mixed "\r\n" sequences are untouched since they hold
     * no triple. Null is returned as null.
     */
    public String normalizeNewlines(String text) {
        if(text != null) {
            String result = text.replace("\n\n\n", "\n");
            while (result.contains("\n\n\n")) {
                result = result.replace("\n\n\n", "\n");
            }

            result = result.replace("\r\r\r", "\r");
            while (result.contains("\r\r\r")) {
                result = result.replace("\r\r\r", "\r");
            }
            return result;
        }
        return text;
    }
}
