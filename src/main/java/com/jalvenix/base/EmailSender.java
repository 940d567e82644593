/*
 * Starts an email action for one address, in one of two modes chosen by the constructor: the
 * three-argument constructor opens a local mail search for that address, and the four-argument one
 * opens a compose screen with subject and body. startSend is the only public entry point and reads
 * the default account first. When no account exists, it either shows a one-time guide dialog or
 * goes straight to the system chooser. When an account exists, dispatchSend routes to searchLocal
 * or sendToGroupMail according to useAccountSearch.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.search.ConditionsTreeNode;
import com.melletix.k9.search.LocalSearch;
import com.melletix.k9.search.SearchSpecification.Attribute;
import com.melletix.k9.search.SearchSpecification.SearchCondition;
import com.melletix.k9.search.SearchSpecification.SearchField;

import java.util.ArrayList;

public class EmailSender {

    private Activity activity;
    private Account account;
    /**
     * True only from the three-argument constructor and false from the four-argument one;
     * dispatchSend reads it to pick search or compose.
     */
    private boolean useAccountSearch = false;
    /**
     * Used only as the title of the search result list, so it stays empty in compose mode.
     */
    private String resultTitle = "";
    private String email = "";
    private String subject = "";
    private String body = "";

    /**
     * Reached only when startSend found a default account, which searchLocal needs because it
     * dereferences account.
     */
    private void dispatchSend() {
        if (useAccountSearch) {
            searchLocal();
        } else {
            sendToGroupMail();
        }
    }

    private void openEmailChooser() {
        // This reads the email field; from the next line on, the local Intent named email shadows
        // it for the rest of the method.
        String [] recipients = {email};
        Intent email = new Intent(Intent.ACTION_SENDTO);
        // The mailto: data on ACTION_SENDTO limits the chooser to apps that handle mail, while the
        // recipient travels in the EXTRA_EMAIL array.
        email.setData(Uri.parse("mailto:"));
        email.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
        email.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        email.putExtra(android.content.Intent.EXTRA_TEXT, body);
        activity.startActivity(Intent.createChooser(email, "电子邮件"));
    }

    /**
     * An empty address gives an empty recipient list instead of a list holding one blank entry.
     */
    private void sendToGroupMail() {
        ArrayList<String> emails = new ArrayList<String>();
        if(!email.equals("")) {
            emails.add(email);
        }
        ActivityLauncher.openMailComposeWithRecipients(activity, emails, subject, body);
    }

    /**
     * Builds a keyword search for the address, limited to the default account's UUID, and then
     * narrows it with the folder and header conditions below.
     */
    private void searchLocal() {

        LocalSearch sourceSearch = new LocalSearch(email);
        sourceSearch.addAccountUuid(account.getUuid());

        final SearchCondition inInbox = new SearchCondition(SearchField.FOLDER, Attribute.EQUALS, account.getInboxFolderName());
        // Matches the account's sent folder by name and is ORed with the inbox condition on the
        // next line.
        final SearchCondition nonDraftMsg = new SearchCondition(SearchField.FOLDER ,Attribute.EQUALS, account.getSentFolderName());
        final ConditionsTreeNode searchConditions = new ConditionsTreeNode(nonDraftMsg).or(inInbox);

        // Mail in the inbox or the sent folder whose To, Sender or Cc contains the address.
        SearchCondition receiver = new SearchCondition(SearchField.TO, Attribute.CONTAINS, email);
        SearchCondition sender = new SearchCondition(SearchField.SENDER, Attribute.CONTAINS, email);
        SearchCondition cc = new SearchCondition(SearchField.CC, Attribute.CONTAINS, email);

        ConditionsTreeNode receiverConditions = new ConditionsTreeNode(receiver).or(sender).or(cc);
        // An exception here is only printed, and the list screen below still opens with
        // sourceSearch in whatever state it has reached.
        try {
            sourceSearch.and(receiverConditions.and(searchConditions));
        } catch(Exception e) {
            e.printStackTrace();
        }

        ActivityLauncher.openMailListSearch(activity, sourceSearch, resultTitle);
    }

    /**
     * The positive button opens the provider choice screen and the negative button falls back to
     * the system chooser.
     */
    private void showMailOptionDialog() {
        DialogHelper.createTitledDialog(activity, "是否使用晨星协同收发邮件?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityLauncher.openMailChooseProvider(activity);
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openEmailChooser();
            }
        }).create().show();
        // The guide flag is cleared as soon as the dialog is shown, before any button is pressed,
        // so dismissing the dialog also clears it.
        AppSettingsStore.clearSendMailGuide();
    }

    public void startSend() {

        // The account is looked up again on each call, so an account added after construction is
        // picked up.
        account = Preferences.getPreferences(activity).getDefaultAccount();
        if(account==null) {
            if(AppSettingsStore.isSendMailGuide()) {
                showMailOptionDialog();
            } else {
                openEmailChooser();
            }
        } else {
            dispatchSend();
        }
    }

    public EmailSender(Activity activity, String resultTitle, String address) {
        super();
        this.activity = activity;
        this.resultTitle = resultTitle;
        this.email = address;
        this.useAccountSearch = true;
    }

    public EmailSender(Activity activity, String address, String subject, String body) {
        super();
        this.activity = activity;
        this.email = address;
        this.subject = subject;
        this.body = body;
        this.useAccountSearch = false;
    }
}
