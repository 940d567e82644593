/*
 * Shows one mail folder's messages, or a search across the accounts and folders named in an
 * incoming LocalSearch, in a swipeable pull-to-refresh list, with a search overlay on top of it.
 * Loader 0 feeds the main list and loader 1 feeds the search list, both querying the email content
 * provider with PROJECTION and an SQL order from buildSortOrder. Pull-to-refresh and the load-more
 * footer start work in MessagingController; the listener's callbacks post codes to a Handler,
 * which updates the title, footer and list. The refreshing and refreshPending flags, shared by
 * these paths, tell a pull refresh from a load-more and block overlapping requests. Swipe actions
 * call back into this activity to toggle read state, delete after confirmation, or hand a message
 * to GroupMessageDispatcher.
 */
package com.jalvenix.activity.mail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.PullToRefreshSwipeListView;
import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.controller.MessagingListener;
import com.melletix.k9.Preferences;
import com.melletix.k9.groups.GroupMessageDispatcher;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mailstore.LocalFolder;
import com.melletix.k9.mailstore.LocalMessage;
import com.melletix.k9.search.ConditionsTreeNode;
import com.melletix.k9.search.LocalSearch;
import com.melletix.k9.search.SearchSpecification.Attribute;
import com.melletix.k9.search.SearchSpecification.SearchCondition;
import com.melletix.k9.search.SearchSpecification.SearchField;
import com.melletix.k9.search.SqlQueryBuilder;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.adapter.MailListAdapter;
import com.jalvenix.custom.DropDownMenu;
import com.jalvenix.custom.LoadMoreFooter;
import com.jalvenix.custom.MailFolderSwitchDialog;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.service.GroupNotificationManager;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the callback for both cursor loaders, told apart by loader id, and as the swipe listener
 * of the main adapter.
 */
public class MailListActivity extends GroupsBaseActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, MailListAdapter.MailSwipeListener {

    public static final String ACTION_NOTIFY_MAILLIST = "action.notify.maillist";
    /**
     * Codes that messagingListener posts to handler; handleMessage checks MSG_AUTH_FAILED before
     * all others and returns early for it.
     */
    private static final int MSG_SYNC_FAILED = -1;
    private static final int MSG_SYNC_FINISHED = 0;
    private static final int MSG_COMMAND_COMPLETED = 1;
    private static final int MSG_AUTH_FAILED = 2;
    /**
     * Column order is part of the contract: the code reads cursors by position, e.g. 0 id, 1 uid,
     * 3 subject, 5-7 sender, to and cc lists, 8 read, 9 flagged, 12 attachment_count, 13
     * folder_id, 14 preview, 16 account_uuid. Inserting a column before "flagged" would make
     * FlaggedComparator read attachment_count-1's neighbour instead, so indexes must move with it.
     */
    private static final String[] PROJECTION = { "id", "uid", "internal_date", "subject", "date",
            "sender_list", "to_list", "cc_list", "read", "flagged", "answered", "forwarded",
            "attachment_count", "folder_id", "preview", "root", "account_uuid", "name"
    };
    private TextView titleText;
    private LinearLayout titleLeftBtn;
    private LinearLayout titleRightBtn;
    private RelativeLayout searchBtn;
    private RelativeLayout bottomCreateBtn;
    /**
     * Read from the intent; it hides the folder switcher, disables pull-to-refresh, marks rows
     * read one by one, and pre-fills the compose screen with the search name.
     */
    private boolean customerMode = false;
    private PullToRefreshSwipeListView mailListView;
    /**
     * Set only when the search names exactly one account; otherwise it stays "" and is still
     * placed into the provider URI.
     */
    private String accountUuid = "";
    /**
     * Set only for a single-account, single-folder search, or later by the folder picker; the
     * title and footer logic compare it against the account's inbox, drafts and sent names.
     */
    private String folderName = "";
    /**
     * Server-side message total from the last finished sync, decremented on inbox deletes;
     * updateLoadMoreState compares it with the number of rows loaded.
     */
    private int totalMessageCount = 0;
    private Account account;
    private LocalSearch localSearch;
    private Preferences accountManager;
    private LinearLayout titleCenterBtn;
    private MessagingController messagingController;
    private boolean singleAccount;
    /**
     * Filled by loadSortSettings; buildSortOrder and createSortComparator read all three fields,
     * with dateAscending used only as the secondary date order.
     */
    private Account.SortType sortType = Account.SortType.SORT_DATE;
    private boolean sortAscending = true;
    private boolean dateAscending = false;
    private MailListAdapter mailAdapter = null;
    private MailListAdapter searchAdapter = null;
    private LinearLayout searchCancelBtn;
    private TextView searchCancelText;
    private RelativeLayout searchCover;
    private ListView searchListView;
    private LinearLayout searchTitleLeftBtn;
    private RelativeLayout searchEmptyHint;
    private EditText searchEdit;
    private LinearLayout searchClearBtn;
    /**
     * When true, onCreate starts a pull refresh right after the first loader is set up.
     */
    private boolean refreshOnStart = false;
    /**
     * True while a sync or load-more is in flight; both the pull and footer handlers ignore new
     * requests while it is set.
     */
    private boolean refreshing = false;
    /**
     * Set together with refreshing only by the footer's load-more click, so the handler can tell
     * that path from a pull refresh.
     */
    private boolean refreshPending = false;
    /**
     * Current trimmed search text; onCreateLoader reads it when building the search conditions for
     * loader 1.
     */
    private String searchQuery = "";
    private TextView titleLeftText;
    private LoadMoreFooter footerView;
    /**
     * Forwards controller events to handler instead of touching views, so all UI changes happen in
     * handleMessage on the thread that created the handler, the activity's main thread.
     */
    private MessagingListener messagingListener =
            new MessagingListener() {
                @Override
                public void synchronizeMailboxFailed(Account account, String folder, String message) {
                    super.synchronizeMailboxFailed(account, folder, message);

                    // Failures are forwarded only while a refresh or load-more is marked as
                    // running, so an unrelated failure does not stop the pull indicator.
                    if (refreshing || refreshPending) {
                        handler.sendEmptyMessage(MSG_SYNC_FAILED);
                    }
                    System.out.println("synchronizeMailboxFailed ");
                }

                @Override
                public void synchronizeMailboxFinished(Account account, String folder, int totalMessagesInMailbox, int numNewMessages) {
                    super.synchronizeMailboxFinished(account, folder, totalMessagesInMailbox, numNewMessages);
                    // The total is stored even when nothing is marked as running, so a later
                    // updateLoadMoreState can still use it.
                    totalMessageCount = totalMessagesInMailbox;
                    if (refreshing || refreshPending) {
                        handler.sendEmptyMessage(MSG_SYNC_FINISHED);
                    }
                    System.out.println("synchronizeMailboxFinished totalMessagesInMailbox" + totalMessagesInMailbox);
                }

                @Override
                public void synchronizeMailboxStarted(Account account, String folder) {
                    super.synchronizeMailboxStarted(account, folder);
                    // Setting the flag here means a sync reported to this listener also gets its
                    // finished or failed callback forwarded, even if this screen did not start it.
                    refreshing = true;
                    System.out.println("synchronizeMailboxStarted mLastTotalCount");
                }

                @Override
                public void controllerCommandCompleted(boolean command) {
                    super.controllerCommandCompleted(command);
                    System.out.println("controllerCommandCompleted ");
                    // Forwarded unconditionally; the handler refreshes title and footer and
                    // redraws the list without changing the refresh flags.
                    handler.sendEmptyMessage(MSG_COMMAND_COMPLETED);
                }

                @Override
                public void authenticationFailed() {
                    super.authenticationFailed();
                    handler.sendEmptyMessage(MSG_AUTH_FAILED);
                }
            };
    /**
     * The Handler() constructor binds to the looper of the creating thread, which is the main
     * thread when the activity is instantiated.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            System.out.println("handleMessage " + msg.what);
            if (msg.what == MSG_AUTH_FAILED) {
                showAuthErrorDialog();
                return;
            }
            // Title and footer are recomputed for every code except auth failure, since the unread
            // count and total may have changed.
            updateTitle();
            updateLoadMoreState();
            // A failed sync stops the pull indicator and clears both flags, but skips redrawing
            // the list because no rows changed.
            if (msg.what == MSG_SYNC_FAILED) {
                mailListView.completeRefresh();
                refreshing = false;
                refreshPending = false;
                return;
            } else if (msg.what == MSG_COMMAND_COMPLETED) {
                mailAdapter.notifyDataSetChanged();
                return;
            }

            // Only the pull-to-refresh path sets refreshing without refreshPending, so
            // mailListView.completeRefresh() runs only for that path. The load-more path sets both flags and
            // skips it.
            if (refreshing && !refreshPending) {
                mailListView.completeRefresh();
            }
            mailAdapter.notifyDataSetChanged();
            // Clearing the flags last re-enables the pull and footer handlers for the next
            // request.
            refreshing = false;
            refreshPending = false;
        }
    };
    /**
     * In-memory counterparts of the SQL orders, keyed by sort type, used by createSortComparator;
     * five sort types have an entry.
     */
    private static final Map<Account.SortType, Comparator<Cursor>> SORT_COMPARATORS;

    static {

        Map<Account.SortType, Comparator<Cursor>> map = new EnumMap
                <Account.SortType, Comparator<Cursor>>(Account.SortType.class);
        map.put(Account.SortType.SORT_ATTACHMENT, new AttachmentComparator());
        map.put(Account.SortType.SORT_DATE, new SentDateComparator());
        map.put(Account.SortType.SORT_ARRIVAL, new ArrivalDateComparator());
        map.put(Account.SortType.SORT_FLAGGED, new FlaggedComparator());
        map.put(Account.SortType.SORT_UNREAD, new UnreadComparator());

        // Wrapped as unmodifiable because the static map is shared by every instance of the
        // activity.
        SORT_COMPARATORS = Collections.unmodifiableMap(map);
    }

    /**
     * ORs together: subject, preview, cc, sender and to each containing the query, plus cc, sender
     * and to containing each address GroupDataService returns for the query. With two returned
     * addresses that gives 5 + 2 × 3 = 11 conditions.
     */
    private ConditionsTreeNode buildSearchCondition() {

        SearchCondition subject =
                new SearchCondition(SearchField.SUBJECT, Attribute.CONTAINS, searchQuery);
        SearchCondition preview =
                new SearchCondition(SearchField.PREVIEW, Attribute.CONTAINS, searchQuery);
        ConditionsTreeNode tree = new ConditionsTreeNode(subject).or(preview);
        ArrayList<String> userEmails = GroupDataService.getInstance().findEmailsByKeyword(searchQuery);
        ArrayList<SearchField> fields = new ArrayList<SearchField>();
        fields.add(SearchField.CC);
        fields.add(SearchField.SENDER);
        fields.add(SearchField.TO);
        for (SearchField field : fields) {
            tree = tree.or(new SearchCondition(field, Attribute.CONTAINS, searchQuery));
        }
        for (String email : userEmails) {
            for (SearchField field : fields) {
                tree = tree.or(new SearchCondition(field, Attribute.CONTAINS, email));
            }
        }
        return tree;
    }

    /**
     * Builds an SQL ORDER BY string: primary column and direction, an optional date column, then
     * id. For SORT_FLAGGED ascending with dateAscending false the result is "(flagged != 1) ASC,
     * date DESC, id DESC"; for SORT_DATE descending it is "date DESC, id DESC".
     */
    private String buildSortOrder() {
        String sortColumn = "date";
        switch (sortType) {
            case SORT_ARRIVAL:
                sortColumn = "internal_date";
                break;
            case SORT_SUBJECT:
                sortColumn = "subject COLLATE NOCASE";
                break;
            case SORT_SENDER:
                sortColumn = "sender_list";
                break;
            case SORT_UNREAD:
                sortColumn = "read";
                break;
            case SORT_FLAGGED:
                // The expression is 0 for flagged rows and 1 otherwise, so an ascending order
                // lists flagged mail first.
                sortColumn = "(flagged != 1)";
                break;
            case SORT_ATTACHMENT:
                // Rows with at least one attachment give 0, so an ascending order lists them
                // first.
                sortColumn = "(attachment_count < 1)";
                break;
            default:
                sortColumn = "date";
                break;

        }

        if (!sortAscending) {
            sortColumn += " DESC";
        } else {
            sortColumn += " ASC";
        }
        String secondarySort;
        // A date tie-breaker is skipped when the primary key is already a date; the trailing ", "
        // in the other branch joins onto the id clause.
        if (sortType == Account.SortType.SORT_DATE ||
                sortType == Account.SortType.SORT_ARRIVAL) {
            secondarySort = "";
        } else {
            secondarySort = "date" + (dateAscending ? " ASC, " : " DESC, ");
        }
        // id DESC is the last tie-breaker, so rows with equal keys still get a fixed order.
        String sortOrder = sortColumn + ", " + secondarySort + "id DESC";

        return sortOrder;
    }

    /**
     * A null adapter cursor means loader 0 has not delivered yet, so initLoader is enough;
     * otherwise restartLoader discards the old query and rebuilds it from the current localSearch
     * and sort settings.
     */
    private void restartMailListLoader() {
        if (mailAdapter.getCursor() == null) {
            getLoaderManager().initLoader(0, null, MailListActivity.this);
        } else {
            getLoaderManager().restartLoader(0, null, MailListActivity.this);
        }
    }

    /**
     * Must run after initViews, because it writes to titleLeftText and both adapters. If no search
     * extra is given and there is no default account it calls finish() and leaves localSearch
     * null, which onCreate checks.
     */
    private void readIntentExtras() {

        accountManager = Preferences.getPreferences(this);
        messagingController = MessagingController.getInstance(this);
        localSearch = (LocalSearch) getIntent().getParcelableExtra("INTENT_MAIL_SEARCH_CONTENT_KEY");
        if (localSearch == null) {
            if (accountManager == null || accountManager.getDefaultAccount() == null) {
                finish();
                return;
            }
            Account defaultAccount = accountManager.getDefaultAccount();
            // Without a search extra, the default account's inbox becomes the only allowed folder
            // and its uuid the only account.
            localSearch = new LocalSearch(defaultAccount.getInboxFolderName());
            localSearch.addAllowedFolder(defaultAccount.getInboxFolderName());
            localSearch.addAccountUuid(defaultAccount.getUuid());
        }
        String displayName =
                getIntent().getStringExtra("INTENT_MAIL_USER_CUSTOMER_NAME_KEY");
        if (displayName != null && !displayName.equals("")) {
            titleLeftText.setText(displayName);
        }
        customerMode =
                getIntent().getBooleanExtra("INTENT_MAIL_USER_CUSTOMER_KEY", false);
        mailAdapter.setCorrespondenceMode(customerMode);
        searchAdapter.setCorrespondenceMode(customerMode);
        String[] accountUuids = localSearch.getAccountUuids();
        singleAccount = false;
        // account is set only in the single-account case; when the search covers all accounts or
        // several uuids, it stays null.
        if (accountUuids.length == 1 && !localSearch.searchAllAccounts()) {
            singleAccount = true;
            account = accountManager.getAccount(accountUuids[0]);
            accountUuid = accountUuids[0];
        }

        if (singleAccount && localSearch.getFolderNames().size() == 1) {
            folderName = localSearch.getFolderNames().get(0);
        }
        refreshOnStart =
                getIntent().getBooleanExtra("INTENT_MAIL_REFRESH_KEY", false);
    }

    /**
     * Unpacks the packed sender, to and cc strings of the row and passes them with subject and
     * preview to GroupMessageDispatcher; reached through the swipe's convert-to-task action.
     */
    private void showMessageMenu(final Cursor cursor) {
        String senderList = cursor.getString(5);
        String toList = cursor.getString(6);
        String ccList = cursor.getString(7);

        Address[] sender = Address.unpack(senderList);
        Address[] to = Address.unpack(toList);
        Address[] cc = Address.unpack(ccList);
        String preview = cursor.getString(14);
        String subject = cursor.getString(3);
        GroupMessageDispatcher dispatcher =
                new GroupMessageDispatcher(this, sender, to, cc, subject, preview);
        dispatcher.dispatch();
    }

    /**
     * Opens the row's folder by its folder_id, fetches the message by uid and deletes it through
     * the controller. A null folder from openFolder ends the method early; otherwise the folder is
     * closed in finally whether or not the lookup throws.
     */
    private void deleteMessage(final Cursor cursor) {
        String uid = cursor.getString(1);
        LocalFolder folder = openFolder(account, cursor.getLong(13));
        if (folder == null) {
            return;
        }
        try {
            LocalMessage message = folder.getMessage(uid);

            messagingController.deleteMessages(Collections.singletonList(message),
                    messagingListener);
            // Only inbox deletes lower the totals, since updateLoadMoreState uses
            // totalMessageCount only in the inbox branch; e.g. 30 total with 30 rows stays idle
            // after one delete (29 vs 29).
            if (folder.getName().equals(account.getInboxFolderName())) {
                totalMessageCount--;
                GroupDataService.getInstance().decrementTotalCount();
            }
        } catch (MessagingException e) {
            Log.e("k9", "Something went wrong while fetching a message", e);
        } finally {
            folder.close();
        }
    }

    private void setSearchText(String searchText) {
        // Assigned before the loader call because onCreateLoader reads searchQuery when it builds
        // loader 1.
        searchQuery = searchText;
        if (searchAdapter.getCursor() == null) {
            getLoaderManager().initLoader(1, null, this);
        } else {
            getLoaderManager().restartLoader(1, null, this);
        }
    }

    /**
     * Must run first in onCreate: readIntentExtras and later calls use the views and both adapters
     * created here.
     */
    private void initViews() {

        titleText = (TextView) findViewById(R.id.groups_titlebar_title);
        titleCenterBtn = (LinearLayout) findViewById(R.id.groups_titlebar_center_btn);
        titleCenterBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showFolderPicker();
            }
        });
        titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleLeftText.setText("返回");
        titleLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleRightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        titleRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOverflowMenu();
            }
        });
        searchBtn = (RelativeLayout) findViewById(R.id.mail_list_search_btn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening search overlays the cover and hides the main list; the text is cleared
                // and the keyboard shown so typing starts a fresh query.
                searchCover.setVisibility(View.VISIBLE);
                mailListView.setVisibility(View.GONE);
                searchEdit.setText("");
                searchEdit.requestFocus();
                searchEmptyHint.setVisibility(View.INVISIBLE);
                GroupsHelper.focusAndShowKeyboard(MailListActivity.this, searchEdit);
            }
        });
        bottomCreateBtn = (RelativeLayout) findViewById(R.id.mail_list_bottom_create);
        bottomCreateBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In customer mode the search name is the only entry passed to openMailComposeWithRecipients.
                if (customerMode) {
                    ArrayList<String> folderNames =
                            new ArrayList<String>();
                    folderNames.add(localSearch.getName());
                    ActivityLauncher.openMailComposeWithRecipients(MailListActivity.this, folderNames, "", "");
                } else {
                    ActivityLauncher.openMailCompose(MailListActivity.this);
                }
            }
        });
        mailListView = (PullToRefreshSwipeListView) findViewById(R.id.mail_list);

        searchTitleLeftBtn = (LinearLayout) findViewById(R.id.search_titlebar_left_btn);
        searchTitleLeftBtn.setVisibility(View.GONE);
        searchCancelBtn = (LinearLayout) findViewById(R.id.search_titlebar_right_btn);
        searchCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-queries the main list before making it visible again when the search is
                // closed.
                restartMailListLoader();
                searchCover.setVisibility(View.GONE);
                searchEmptyHint.setVisibility(View.GONE);
                mailListView.setVisibility(View.VISIBLE);
                GroupsHelper.hideKeyboard(MailListActivity.this, searchEdit);
            }
        });
        searchCancelText = (TextView) findViewById(R.id.search_titlebar_right_text);
        searchCancelText.setText("取消");
        searchClearBtn = (LinearLayout) findViewById(R.id.search_clear_btn);
        searchClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.setText("");
            }
        });
        searchEdit = (EditText) findViewById(R.id.search_edit);
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed, so text made only of spaces searches with an empty query.
                String text = s.toString().trim();
                setSearchText(text);
            }
        });
        searchEmptyHint = (RelativeLayout) findViewById(R.id.search_result_empty_hint);
        searchCover = (RelativeLayout) findViewById(R.id.search_cover);
        footerView = new LoadMoreFooter(this, mailListView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets both flags so the handler skips completeRefresh for this path; a click
                // while any refresh runs does nothing.
                if (!refreshing) {
                    refreshing = true;
                    refreshPending = true;
                    footerView.showLoading();
                    messagingController
                            .loadMoreMessages(account, folderName, messagingListener);
                }
            }
        });
        footerView.showIdle();
        // The activity is the swipe listener, receiving onDelete, onToggleRead and onConvertToTask
        // from the adapter.
        mailAdapter = new MailListAdapter(this, mailListView, null, 0);
        mailAdapter.setSwipeListener(this);
        mailListView.setAdapter(mailAdapter);
        mailListView.setSwipeListViewListener(mailAdapter);
        mailListView.setOnRefreshListener(new PullToRefreshSwipeListView.PullToRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull refresh sets only refreshing, which lets handleMessage stop the pull
                // indicator when the sync ends; the footer is set idle for the duration.
                if (!refreshing) {
                    refreshing = true;
                    footerView.showIdle();
                    MessagingController.getInstance(MailListActivity.this)
                            .synchronizeMailbox(account, folderName, messagingListener, null);
                }
            }
        });
        searchListView = (ListView) findViewById(R.id.search_list);
        searchAdapter = new MailListAdapter(this, searchListView, null, 0);
        searchListView.setAdapter(searchAdapter);
        // The search adapter also acts as the item click handler of the search list.
        searchListView.setOnItemClickListener(searchAdapter);

    }

    /**
     * Returns the opened folder or null when any exception is thrown; the caller owns the returned
     * folder and must close it.
     */
    private LocalFolder openFolder(Account account, long folderId) {
        try {
            LocalFolder folder = account.getLocalStore().getFolderById(
                    folderId);
            folder.open(1);
            return folder;
        } catch (Exception e) {
            Log.e("k9", "getFolderNameById() failed.", e);
        }
        return null;
    }

    /**
     * Must run after readIntentExtras: with a single account the account's own sort settings
     * apply, otherwise the values from K9.
     */
    private void loadSortSettings() {

        if (singleAccount) {
            sortType = account.getSortType();
            sortAscending = account.isSortAscending(sortType);
            dateAscending = account.isSortAscending(Account.SortType.SORT_DATE);
        } else {
            sortType = K9.getSortType();
            sortAscending = K9.isSortAscending(sortType);
            dateAscending = K9.isSortAscending(Account.SortType.SORT_DATE);
        }
    }

    /**
     * Looks up the account from the row's account_uuid column and flags the single message id; a
     * null cursor is ignored.
     */
    private void setMessageFlag(Cursor cursor, Flag flag, boolean newState) {
        if (cursor == null) {
            return;
        }
        String uuid = cursor.getString(16);
        long id = cursor.getLong(0);
        Account messageAccount = accountManager.getAccount(uuid);
        messagingController.setFlag(messageAccount, Collections.singletonList(id), flag, newState);
    }

    /**
     * In customer mode, collects the ids of unread rows (read column not 1) from the adapter,
     * grouped by account, and issues one setFlag per account; e.g. two unread rows from one
     * account and one from another give two calls. Otherwise the whole current folder is marked
     * read in one call.
     */
    private void markAllSeen() {
        if (customerMode) {
            Map<Account, List<Long>> remoteUnread = new HashMap<Account, List<Long>>();
            Map<Account, List<Long>> localUnread = new HashMap<Account, List<Long>>();
            Set<Account> accounts = new HashSet<Account>();
            int count = mailAdapter.getCount();
            for (int i = 0; i < count; i++) {
                Cursor cursor = (Cursor) mailAdapter.getItem(i);
                boolean isRead = cursor.getInt(8) == 1;
                if (!isRead) {
                    String accountUuid = cursor.getString(16);
                    Account account = accountManager.getAccount(accountUuid);
                    accounts.add(account);
                    List<Long> remoteIdList = remoteUnread.get(account);
                    if (remoteIdList == null) {
                        remoteIdList = new ArrayList<Long>();
                        remoteUnread.put(account, remoteIdList);
                    }
                    remoteIdList.add(cursor.getLong(0));
                }
            }
            for (Account account : accounts) {
                List<Long> remoteIdList = remoteUnread.get(account);
                List<Long> localIdList = localUnread.get(account);
                if (remoteIdList != null && !remoteIdList.isEmpty()) {
                    messagingController.setFlag(account, remoteIdList, Flag.SEEN, true);
                }
                if (localIdList != null && !localIdList.isEmpty()) {
                    messagingController.setFlag(account, localIdList, Flag.SEEN, true);
                }
            }
        } else {
            messagingController.markAllMessagesRead(account, folderName);
        }
    }

    /**
     * Finishes when no default account exists; otherwise re-registers messagingListener, which
     * onPause removes, seeds totalMessageCount from GroupDataService and refreshes the title.
     */
    @Override
    public void onCurrentUserChanged(boolean customerMode) {

        if (accountManager.getDefaultAccount() == null) {
            finish();
            return;
        }
        messagingController.addListener(messagingListener);
        totalMessageCount = GroupDataService.getInstance().getTotalWorkCount();
        updateTitle();
    }

    @Override
    public void onToggleRead(final Cursor cursor, boolean isRead) {
        setMessageFlag(cursor, Flag.SEEN, isRead);
    }

    /**
     * In-memory mirror of buildSortOrder: primary comparator, date comparator unless the primary
     * is a date, then IdComparator. SORT_UNREAD descending with dateAscending false yields
     * [Reverse(Unread), Reverse(SentDate), Id].
     */
    protected Comparator<Cursor> createSortComparator() {
        List<Comparator<Cursor>> chain = new ArrayList<Comparator<Cursor>>(3);

        Comparator<Cursor> comparator = SORT_COMPARATORS.get(sortType);

        if (sortAscending) {
            chain.add(comparator);
        } else {
            chain.add(new ReverseComparator<Cursor>(comparator));
        }
        if (sortType != Account.SortType.SORT_DATE &&
                sortType != Account.SortType.SORT_ARRIVAL) {
            comparator = SORT_COMPARATORS.get(Account.SortType.SORT_DATE);
            if (dateAscending) {
                chain.add(comparator);
            } else {
                chain.add(new ReverseComparator<Cursor>(comparator));
            }
        }
        comparator = new IdComparator();
        chain.add(comparator);
        return new ChainComparator<Cursor>(chain);
    }

    /**
     * Finds the "_id" column on the first comparison and reuses that index for the life of this
     * instance. It returns 1 when cursor1's id is less than or equal to cursor2's and -1
     * otherwise, so larger ids sort first, like "id DESC".
     */
    public static class IdComparator implements Comparator<Cursor> {
        private int lastIdColumn = -1;

        @Override
        public int compare(Cursor cursor1, Cursor cursor2) {

            if (lastIdColumn == -1) {
                lastIdColumn = cursor1.getColumnIndex("_id");
            }
            return ((cursor1.getLong(lastIdColumn) <= cursor2.getLong(lastIdColumn)) ? 1 : -1);
        }
    }

    /**
     * Maps flagged rows (column 9 equal to 1) to 0 and the rest to 1; a flagged row against an
     * unflagged one gives 0 - 1 = -1, so flagged sorts first.
     */
    public static class FlaggedComparator implements Comparator<Cursor> {

        @Override
        public int compare(Cursor cursor1, Cursor cursor2) {
            return (cursor1.getInt(9) == 1 ? 0 : 1) -
                    (cursor2.getInt(9) == 1 ? 0 : 1);
        }
    }

    /**
     * Same scheme as FlaggedComparator on attachment_count: any positive count maps to 0 and sorts
     * first.
     */
    public static class AttachmentComparator implements Comparator<Cursor> {
        @Override
        public int compare(Cursor cursor1, Cursor cursor2) {
            return (cursor1.getInt(12) > 0 ? 0 : 1) -
                    (cursor2.getInt(12) > 0 ? 0 : 1);
        }
    }

    /**
     * Subtracts the read columns, so unread (0) comes before read (1) in ascending order.
     */
    public static class UnreadComparator implements Comparator<Cursor> {
        @Override
        public int compare(Cursor cursor1, Cursor cursor2) {
            return cursor1.getInt(8) - cursor2.getInt(8);
        }
    }

    public static class ArrivalDateComparator implements Comparator<Cursor> {
        @Override
        public int compare(Cursor cursor1, Cursor cursor2) {
            // Compares instead of subtracting, since casting the difference of two long dates to
            // int could overflow and flip the sign.
            long date1 = cursor1.getLong(2);
            long date2 = cursor2.getLong(2);
            if (date1 == date2) {
                return 0;
            }
            return (date1 < date2) ? -1 : 1;
        }
    }

    public static class SentDateComparator implements Comparator<Cursor> {
        @Override
        public int compare(Cursor cursor1, Cursor cursor2) {
            // Sent date (column 4), compared explicitly for the same overflow reason as the
            // arrival comparator.
            long date1 = cursor1.getLong(4);
            long date2 = cursor2.getLong(4);
            if (date1 < date2) {
                return -1;
            }
            if (date1 == date2) {
                return 0;
            }
            return 1;
        }
    }

    /**
     * Reverses an order by swapping the arguments passed to the wrapped comparator.
     */
    public static class ReverseComparator<T> implements Comparator<T> {

        private Comparator<T> mOriginalComparator;

        public ReverseComparator(Comparator<T> origComparator) {
            mOriginalComparator = origComparator;
        }

        @Override
        public int compare(final T object1, final T object2) {
            return mOriginalComparator.compare(object2, object1);
        }
    }

    /**
     * Returns the first non-zero result in list order; an empty list, or all comparators tying,
     * gives 0.
     */
    public static class ChainComparator<T> implements Comparator<T> {
        private List<Comparator<T>> comparators;

        public ChainComparator(List<Comparator<T>> comparators) {
            this.comparators = comparators;
        }

        @Override
        public int compare(T object1, T object2) {
            int result = 0;
            for (Comparator<T> comparator : comparators) {
                result = comparator.compare(object1, object2);
                if (result != 0) {
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Routes the cursor by loader id: search results replace the search list and scroll it to the
     * top, main results replace the main list. The footer is then recomputed because the row count
     * may have changed; a null cursor is ignored.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
        System.out.println("onLoadFinished");
        if (cursor == null) {
            return;
        }
        if (arg0.getId() == 1) {
            searchAdapter.swapCursor(cursor);
            searchListView.setSelection(0);
        } else if (arg0.getId() == 0) {
            mailAdapter.swapCursor(cursor);
        }
        updateLoadMoreState();
    }

    /**
     * The authDialog field keeps repeated auth failures from stacking dialogs: a new one is built
     * only when none is showing, and the dismiss listener clears the field.
     */
    private void showAuthErrorDialog() {
        if (authDialog == null) {
            AlertDialog.Builder titleDialog = DialogHelper.createTitledDialog(this, "云帆助手提示");
            titleDialog.setMessage("您的邮箱验证失败，请重新设置").setPositiveButton("设置", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityLauncher.openMailAdvancedSetup(MailListActivity.this, "", "", "", false);
                }

            })
                    .setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .create();
            authDialog = titleDialog.show();
            authDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface arg0) {
                    authDialog = null;
                }
            });
        }

    }

    /**
     * Non-null only while the auth error dialog is showing.
     */
    AlertDialog authDialog = null;

    /**
     * The first entry is offered only in the inbox or in customer mode. The pick handler compares
     * the chosen string against the same literals, so a label changed in one place must change in
     * both.
     */
    public void showOverflowMenu() {
        ArrayList<String> actions = new ArrayList<String>();
        if (folderName.equals(account.getInboxFolderName()) || customerMode) {
            actions.add("标记全部为已读");
        }
        actions.add("设置");
        new DropDownMenu(this, actions, new DropDownMenu.OnItemPickedListener() {
            @Override
            public void onItemPicked(Object item) {
                String action = (String) item;
                if (action.equals("标记全部为已读")) {
                    markAllSeen();
                } else if (action.equals("设置")) {
                    ActivityLauncher.openMailSettings(MailListActivity.this);
                }
            }
        }).show(titleRightBtn);
    }

    /**
     * Deletion runs only from the positive button; the negative button just closes the dialog.
     */
    private void confirmDelete(final Cursor cursor) {
        DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteMessage(cursor);
            }
        };
        AlertDialog.Builder titleDialog = DialogHelper.createTitledDialog(this, "是否确认删除邮件?");
        titleDialog.setPositiveButton("确定", onclicklistener)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create().show();
    }

    @Override
    public void onDelete(final Cursor cursor) {
        confirmDelete(cursor);
    }

    @Override
    public void onConvertToTask(final Cursor cursor) {
        showMessageMenu(cursor);
    }

    /**
     * Picking a different folder replaces localSearch with a search for that one folder of
     * accountUuid, then re-queries, retitles and updates refresh and footer state; picking the
     * current folder does nothing.
     */
    private void showFolderPicker() {

        MailFolderSwitchDialog folderSwitchDialog =
                new MailFolderSwitchDialog(this, new MailFolderSwitchDialog.FolderSelectListener() {

                    @Override
                    public void onFolderSelected(String folderName) {

                        if (!MailListActivity.this.folderName.equals(folderName)) {
                            MailListActivity.this.folderName = folderName;
                            localSearch = new LocalSearch(MailListActivity.this.folderName);
                            localSearch.addAccountUuid(accountUuid);
                            localSearch.addAllowedFolder(folderName);
                            restartMailListLoader();
                            updateTitle();
                            updateRefreshState();
                        }
                    }

                });
        folderSwitchDialog.show();
    }

    /**
     * Pull-to-refresh is enabled only for the inbox outside customer mode. Folders other than
     * inbox, drafts and sent keep their previous setting.
     */
    private void updateRefreshState() {
        // Each branch stops any running pull indicator before setting whether pulling is allowed.
        if (customerMode) {
            mailListView.completeRefresh();
            mailListView.setPullToRefresh(false);
        } else if (folderName.equals(account.getInboxFolderName())) {
            mailListView.completeRefresh();
            mailListView.setPullToRefresh(true);
        } else if (folderName.equals(account.getDraftsFolderName())) {
            mailListView.completeRefresh();
            mailListView.setPullToRefresh(false);
        } else if (folderName.equals(account.getSentFolderName())) {
            mailListView.completeRefresh();
            mailListView.setPullToRefresh(false);
        }
        // Footer state depends on the same folder, so it is recomputed here as well.
        updateLoadMoreState();
    }

    /**
     * Shows load-more only in the inbox outside customer mode when the server total exceeds loaded
     * rows: total 120 with 25 rows shows it, total 25 or 0 leaves it idle. Other folders leave the
     * footer as it was.
     */
    private void updateLoadMoreState() {
        if (customerMode) {
            footerView.showIdle();
        } else if (folderName.equals(account.getInboxFolderName())) {
            if (totalMessageCount == 0 || mailAdapter.getCount() == 0) {
                footerView.showIdle();
                return;
            } else {
                if (totalMessageCount > mailAdapter.getCount()) {
                    footerView.showLoadMore();
                } else {
                    footerView.showIdle();
                }
            }

        } else if (folderName.equals(account.getDraftsFolderName())) {
            footerView.showIdle();
        } else if (folderName.equals(account.getSentFolderName())) {
            footerView.showIdle();
        }
    }

    /**
     * Customer mode hides the folder switcher and leaves the title alone. Otherwise the inbox
     * shows its unread count and the drafts and sent folders their total, appended as "(3)" only
     * when above zero; an exception leaves the count at 0.
     */
    private void updateTitle() {
        if (customerMode) {
            titleCenterBtn.setVisibility(View.GONE);
            return;
        }
        int count = 0;
        try {
            LocalFolder folder = account.getLocalStore().getFolder(folderName);
            folder.open(1);
            if (folderName.equals(account.getInboxFolderName())) {
                count = folder.getUnreadMessageCount();
            } else {
                count = folder.getMessageCount();
            }
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        String countStr = "";

        if (count > 0) {
            countStr = "(" + count + ")";
        }

        if (folderName.equals(account.getInboxFolderName())) {
            titleText.setText("收件箱" + countStr);
        } else if (folderName.equals(account.getDraftsFolderName())) {
            titleText.setText("草稿箱" + countStr);
        } else if (folderName.equals(account.getSentFolderName())) {
            titleText.setText("已发送" + countStr);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful result from a launched screen starts a pull refresh.
        if (resultCode == Activity.RESULT_OK) {
            mailListView.startRefresh();
        } else if (resultCode == 61) {
            setResult(61);
            finish();
            ActivityLauncher.openMailChooseProvider(this);
        }
    }

    /**
     * Order matters: views first, then intent data that writes into them, then a return if
     * readIntentExtras already finished the activity, then sort settings, which need the account,
     * and finally the main loader.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_list);
        initViews();
        readIntentExtras();
        if (localSearch == null) {
            return;
        }
        // Runs after readIntentExtras, so singleAccount and account are already set.
        loadSortSettings();
        getLoaderManager().initLoader(0, null, this);
        GroupNotificationManager.getInstance().cancelMailNotification();
        if (refreshOnStart) {
            mailListView.startRefresh();
        }
        // Customer mode disables pull-to-refresh at start; otherwise the folder picker's
        // updateRefreshState sets it.
        if (customerMode) {
            updateRefreshState();
        }
        GroupDataService.getInstance().saveWorkCountData(0);
    }

    /**
     * Both ids query the provider's "account/<uuid>/messages" URI with PROJECTION and
     * buildSortOrder. The WHERE text and its bound args come from SqlQueryBuilder. Loader 1 adds
     * the search tree to the search; any other id, or an exception while building loader 1,
     * returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        System.out.println("onCreateLoader");
        if (id == 1) {
            try {
                // Works on a clone so and() leaves localSearch unchanged; otherwise each keystroke
                // would add its conditions to the main list's search as well.
                LocalSearch queryLocalSearch = localSearch.clone();
                queryLocalSearch.and(buildSearchCondition());
                Uri uri =
                        Uri.withAppendedPath(
                                com.melletix.k9.provider.EmailProvider.CONTENT_URI,
                                "account/" + accountUuid + "/messages");
                String[] projection = PROJECTION;
                StringBuilder query = new StringBuilder();
                List<String> queryArgs = new ArrayList<String>();
                SqlQueryBuilder.buildWhereClause(account, queryLocalSearch.getConditions(), query,
                        queryArgs);
                String selection = query.toString();
                // Values travel as selection args separate from the SQL text, matching the
                // placeholders SqlQueryBuilder writes.
                String[] selectionArgs = queryArgs.toArray(new String[] {});
                String sortOrder = buildSortOrder();
                CursorLoader cursorLoader =
                        new CursorLoader(this, uri, projection, selection, selectionArgs,
                                sortOrder);
                return cursorLoader;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == 0) {
            Uri uri =
                    Uri.withAppendedPath(
                            com.melletix.k9.provider.EmailProvider.CONTENT_URI,
                            "account/" + accountUuid + "/messages");
            String[] projection = PROJECTION;
            StringBuilder query = new StringBuilder();
            List<String> queryArgs = new ArrayList<String>();
            SqlQueryBuilder.buildWhereClause(account, localSearch.getConditions(), query,
                    queryArgs);
            String selection = query.toString();
            String[] selectionArgs = queryArgs.toArray(new String[] {});
            String sortOrder = buildSortOrder();
            CursorLoader cursorLoader =
                    new CursorLoader(this, uri, projection, selection, selectionArgs,
                            sortOrder);
            return cursorLoader;
        }
        return null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while the search cover is showing closes the search through the cancel button's
        // handler instead of leaving the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (searchCover.getVisibility() == View.VISIBLE) {
                searchCancelBtn.performClick();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Drops each adapter's cursor so no reference to a released cursor stays in a list.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        System.out.println("onLoaderReset");
        if (loader.getId() == 1) {
            searchAdapter.swapCursor(null);
        } else if (loader.getId() == 0) {
            mailAdapter.swapCursor(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with addListener in onCurrentUserChanged, so a paused screen gets no controller
        // callbacks.
        messagingController.removeListener(messagingListener);
    }

}
