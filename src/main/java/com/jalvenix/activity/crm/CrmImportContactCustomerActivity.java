/*
 * Lets the user pick contacts from ContactLoader, either to upload as CRM customers or to return
 * as conference members, as chosen by an int extra read in onCreate. Contacts are loaded once into
 * allContacts. Each search edit and side-bar letter then works on displayList, the filtered copy
 * that the adapter shows. In customer mode, the phones and emails of existing customers fill
 * importedKeys; rows matching them show as already imported and cannot be picked, and picks go
 * into selectedCustomers for a CustomerUploadTask. In member mode, picks become
 * ConferrenceMemberContent entries keyed by contact id and are returned through the activity
 * result.
 */
package com.jalvenix.activity.crm;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ContactLoader;
import com.jalvenix.base.ContactLoader.ContactEntry;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ConferrenceMemberContent;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.custom.AzSideBar;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.CustomerUploadTask;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Both modes share one layout and one list; operateType, fixed in onCreate, decides which
 * selection collection and which submit path are used.
 */
public class CrmImportContactCustomerActivity extends GroupsBaseActivity {
    /**
     * Values of the INTENT_CUSTOMER_OPERATE_TYPE_KEY extra. Any other value loads no contacts,
     * sets no title and gives the confirm button no action.
     */
    public static final int TYPE_CUSTOMER = 0;
    public static final int TYPE_MEMBER = 1;

    private ListView contactList;
    private EditText searchEdit;

    /**
     * Subset of allContacts that matches the current search. The adapter and scrollToLetter index
     * into it, so positions are relative to this list, not to allContacts.
     */
    private ArrayList<ContactEntry> displayList = new ArrayList<>();
    private ArrayList<ContactEntry> allContacts = new ArrayList<>();
    /**
     * Compared by reference in isSelected, so it only recognizes the same ContactEntry objects
     * held in allContacts.
     */
    private ArrayList<ContactEntry> selectedCustomers = new ArrayList<>();
    /**
     * Used as a set, where only the keys matter and every value is an empty string. It is filled
     * only in customer mode.
     */
    private HashMap<String, String> importedKeys = new HashMap<>();

    private RelativeLayout searchBar;
    private LinearLayout searchClearBtn;
    private LinearLayout searchCancelBtn;
    private AzSideBar sideBar;
    private TextView sideBarHint;
    private RelativeLayout selectAllRoot;
    private ImageView selectAllIcon;
    private ContactAdapter adapter;
    private int operateType = TYPE_CUSTOMER;

    /**
     * Member-mode picks, keyed by the contact id that isSelected and the row click use to find and
     * remove them.
     */
    private HashMap<String, ConferrenceMemberContent> selectedMembers = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crm_import_contact_customer);

        // Read before loadContacts and initTitleBar, since both branch on it.
        operateType = getIntent().getIntExtra("INTENT_CUSTOMER_OPERATE_TYPE_KEY", TYPE_CUSTOMER);

        // Order matters: contacts must be loaded first because initListView adds the select-all
        // header only when allContacts is non-empty, and filterContacts needs the adapter and list
        // that initListView creates.
        loadContacts();
        initTitleBar();
        filterContacts("");

        // Leaving by back or by the title back button reports cancellation; importCustomers
        // finishes without changing this, and only submitMembers replaces it.
        setResult(RESULT_CANCELED);
    }
    
    private void initTitleBar() {
        // Runs first so that adapter and contactList exist before anything below can call
        // filterContacts.
        initListView();
        LinearLayout backBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        TextView titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        if (operateType == TYPE_CUSTOMER) {
            titleText.setText("选择导入客户");
        } else if (operateType == TYPE_MEMBER) {
            titleText.setText("添加会议成员");
        }

        LinearLayout newCustomerBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn_1);
        newCustomerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Customer mode refuses an empty selection, while member mode submits even when
                // nothing is picked and returns an empty list.
                if (operateType == TYPE_CUSTOMER) {
                    if (selectedCustomers.isEmpty()) {
                        GroupsHelper.showToast("请选择导入客户", 10);
                    } else {
                        importCustomers();
                    }
                } else if (operateType == TYPE_MEMBER) {
                    submitMembers();
                }
            }
        });
        TextView newCustomerText = (TextView) findViewById(R.id.groups_titlebar_right_text_1);
        newCustomerText.setText("确定");

        LinearLayout filterBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        filterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // searchBar and searchEdit are assigned further down and are set by the time this
                // click runs. Reopening the bar resets the list to all contacts but does not clear
                // the edit text.
                searchBar.setVisibility(View.VISIBLE);
                searchEdit.requestFocus();
                GroupsHelper.focusAndShowKeyboard(CrmImportContactCustomerActivity.this, searchEdit);
                filterContacts("");
            }
        });

        searchBar = (RelativeLayout) findViewById(R.id.search_title);
        searchClearBtn = (LinearLayout) findViewById(R.id.search_title_bar_clear_btn);
        searchClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.setText("");
                filterContacts("");
            }
        });

        searchEdit = (EditText) findViewById(R.id.search_title_bar_search_edit);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The text is trimmed, so a query of only spaces shows every contact.
                filterContacts(s.toString().trim());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searchCancelBtn = (LinearLayout) findViewById(R.id.search_titlebar_cancel_btn);
        searchCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text also fires onTextChanged, so the list is refiltered there as
                // well.
                searchEdit.setText("");
                filterContacts("");
                GroupsHelper.hideKeyboard(CrmImportContactCustomerActivity.this, searchEdit);
                searchBar.setVisibility(View.GONE);
            }
        });

        sideBarHint = (TextView) findViewById(R.id.contact_sidebar_select);
        sideBar = (AzSideBar) findViewById(R.id.contact_sidebar);
        sideBar.setOnTouchingLetterChangedListener(new AzSideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onLetterChanged(String letter) {
                scrollToLetter(letter);
            }
        });
    }

    private void loadContacts() {
        ContactLoader contactLoader = new ContactLoader(this);
        ArrayList<ContactLoader.ContactEntry> contacts = contactLoader.loadContacts();
        // A null result leaves allContacts empty, so initListView adds no select-all header.
        if (contacts != null) {
            if (operateType == TYPE_CUSTOMER) {
                allContacts.addAll(contacts);
            } else if (operateType == TYPE_MEMBER) {
                for (ContactLoader.ContactEntry contact : contacts) {
                    // Member mode keeps only contacts with at least one phone, because a member is
                    // added by phone number.
                    if (contact.getPhones() != null && !contact.getPhones().isEmpty()) {
                        allContacts.add(contact);
                        // 没有contactId时用当前时间生成一个
                        if (TextUtils.isEmpty(contact.getContactId())) {
                            // selectedMembers is keyed by this id. The list size keeps ids made
                            // within the same millisecond apart.
                            contact.setContactId("" + System.currentTimeMillis() + "_" + allContacts.size());
                        }
                    }
                }
            }
        }

        // Existing customers are walked in both modes, but only customer mode records their keys.
        // importedKeys therefore stays empty in member mode, and no row shows as imported there.
        ArrayList<CustomerListContent.CustomerItemContent> customers = GroupDataService.getInstance().getCustomers();
        for (CustomerListContent.CustomerItemContent customer : customers) {
            if (operateType == TYPE_CUSTOMER) {
                if (customer.getEmails() != null) {
                    for (String email : customer.getEmails()) {
                        // A contact counts as imported when any one of its phones or emails equals
                        // a key here by exact string match.
                        importedKeys.put(email, "");
                    }
                }
                if (customer.getPhones() != null) {
                    for (String phone : customer.getPhones()) {
                        importedKeys.put(phone, "");
                    }
                }
            }
        }
    }

    private void initListView() {
        contactList = (ListView) findViewById(R.id.contact_list);
        adapter = new ContactAdapter();

        // The header reuses the contact row layout as a select-all toggle. selectAllIcon stays
        // null otherwise, which updateSelectAllIcon and scrollToLetter check.
        if (!allContacts.isEmpty() && operateType == TYPE_CUSTOMER) {
            View headView = getLayoutInflater().inflate(R.layout.listarray_crm_import_contact_customer, null);
            contactList.addHeaderView(headView);
            TextView contactName = (TextView) headView.findViewById(R.id.contact_name);
            contactName.setText("全选");
            TextView contactInfo = (TextView) headView.findViewById(R.id.contact_info);
            contactInfo.setVisibility(View.GONE);
            selectAllIcon = (ImageView) headView.findViewById(R.id.contact_select_icon);
            selectAllIcon.setImageResource(R.drawable.icon_contact_unselect);
            TextView operateHint = (TextView) headView.findViewById(R.id.contact_operate_hint);
            operateHint.setVisibility(View.GONE);
            selectAllRoot = (RelativeLayout) headView.findViewById(R.id.contact_root);
            selectAllRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelectAll();
                }
            });
        }

        contactList.setAdapter(adapter);
        contactList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the list still scroll and handle row clicks after the
                // keyboard is hidden.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    GroupsHelper.hideKeyboard(CrmImportContactCustomerActivity.this, searchEdit);
                }
                return false;
            }
        });
    }

    private void filterContacts(String query) {
        displayList.clear();
        // Matching is a case-insensitive substring test on the name; for example, the query "an"
        // keeps both "Anna" and "Dan".
        if (query.equals("")) {
            displayList.addAll(allContacts);
        } else {
            for (ContactEntry item : allContacts) {
                if (item.getName().toLowerCase().contains(query.toLowerCase())) {
                    displayList.add(item);
                }
            }
        }
        // The notify also refreshes the select-all icon through the adapter override, and the list
        // jumps back to the top after every change.
        adapter.notifyDataSetChanged();
        contactList.setSelection(0);
    }

    private void updateSelectAllIcon() {
        // Null in member mode or when no contacts were loaded, since no header exists then.
        if (selectAllIcon == null) {
            return;
        }

        // Shows as fully selected only when every row shown now that is not imported is selected.
        if (allShownSelected()) {
            selectAllIcon.setImageResource(R.drawable.icon_contact_select);
        } else {
            selectAllIcon.setImageResource(R.drawable.icon_contact_unselect);
        }
    }

    // 滚动到指定字母表序
    public void scrollToLetter(String letter) {
        // Only the first shown contact whose upper-cased initial equals the letter is used. With
        // no match, nothing scrolls and no hint shows.
        for (int n = 0; n < displayList.size(); n++) {
            ContactEntry contact = displayList.get(n);
            if (contact.getInitial().toUpperCase().equals(letter)) {
                // With the select-all header present, list position 0 is the header, so row n of
                // displayList sits at n + 1.
                if (selectAllIcon == null) {
                    contactList.setSelection(n);
                } else {
                    contactList.setSelection(n + 1);
                }

                // Message 1 makes the handler show the letter and schedule its hiding.
                Message sideMsg = sideBarHintHandler.obtainMessage();
                sideMsg.what = 1;
                sideMsg.obj = letter;
                sideBarHintHandler.sendMessage(sideMsg);
                break;
            }
        }
    }

    private void importCustomers() {
        ArrayList<CustomerListContent.CustomerItemContent> customers = new ArrayList<>();
        // Builds one customer record per selected contact, with the default owner and follower
        // lists filled in by CrmCreateCustomerActivity.
        for (ContactEntry contact : selectedCustomers) {
            CustomerListContent.CustomerItemContent customerItem = new CustomerListContent.CustomerItemContent();
            customerItem.setName(contact.getName());
            customerItem.setEmails(contact.getEmails());
            customerItem.setPhones(contact.getPhones());
            ArrayList<String> owenerUids = new ArrayList<>();
            ArrayList<String> followerUids = new ArrayList<>();
            CrmCreateCustomerActivity.fillDefaultUsers(owenerUids, followerUids);
            customerItem.setOwner_uids(owenerUids);
            customerItem.setFollower_uids(followerUids);
            customerItem.setSource_type("3");
            customerItem.setIs_top_leaders_visible("on");

            customers.add(customerItem);
        }

        NetTask task = new CustomerUploadTask(customers);
        task.setListener(new TaskListener() {
            @Override
            public void onStart() {
                showSubmittingDialog();
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onResult(BaseContent result) {
                // The progress dialog is dismissed before any branch, so it closes on success and
                // on failure alike.
                dismissProgressDialog();

                if (GroupsHelper.checkResponse(result, CrmImportContactCustomerActivity.this, false)) {
                    CustomerListContent customerList = (CustomerListContent) result;
                    // Returned customers go into GroupDataService, the same source loadContacts
                    // reads importedKeys from.
                    GroupDataService.getInstance().addCustomers(customerList.getData());
                    // Fewer returned records than selected contacts is reported as duplicates; for
                    // example, 5 selected and 3 returned shows that 2 customers already exist. A
                    // null list is treated as full success.
                    if (customerList.getData() == null || customerList.getData().size() == selectedCustomers.size()) {
                        GroupsHelper.showToast("导入成功", 10);
                    } else {
                        GroupsHelper.showToast("创建成功，有" + (selectedCustomers.size() - customerList.getData().size()) +
                                "个客户已存在", 10);
                    }
                    // The activity closes only on success; on failure it stays open with the
                    // selection intact.
                    finish();
                } else {
                    // Error code 300010 gets the customer-already-exists message. Any other
                    // failure, including a null result, shows the generic failure message.
                    if (result != null && result.getErrorcode().equals("300010")) {
                        GroupsHelper.showToast("该客户已存在，无法创建", 10);
                    } else {
                        GroupsHelper.showToast("创建失败", 10);
                    }
                }
            }
        });
        task.executeTask();
    }

    private boolean isSelected(ContactEntry entry) {
        // Member picks are found by contact id and customer picks by object identity; only member
        // mode fills selectedMembers, and only customer mode fills selectedCustomers.
        if (selectedMembers.containsKey(entry.getContactId())) {
            return true;
        }

        for (ContactEntry contactEntry : selectedCustomers) {
            if (contactEntry == entry) {
                return true;
            }
        }
        return false;
    }

    private void showPhoneDialog(final ContactEntry entry) {
        // The options are the contact's phones followed by a cancel label, and which indexes this
        // array, so the last index is the cancel entry.
        ArrayList<String> items = new ArrayList<String>();
        for (String phone : entry.getPhones()) {
            items.add(phone);
        }
        items.add("取消");

        final CharSequence[] phones = items.toArray(new CharSequence[items.size()]);
        DialogHelper.createTitledDialog(this, "").setItems(phones, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                CharSequence phone = phones[which];
                // Compared by text, so picking the cancel label adds nothing.
                if (!phone.equals("取消")) {
                    addMember(entry.getContactId(), entry.getName(), phone.toString());
                    // The row click already notified before this dialog was answered, so the list
                    // is refreshed again to show the new pick.
                    adapter.notifyDataSetChanged();
                }
            }
        }).create().show();
    }

    private void choosePhone(ContactEntry entry) {
        // A single phone is added at once without a dialog; with several phones, the user chooses
        // one.
        if (entry.getPhones() == null || entry.getPhones().isEmpty()) {
            GroupsHelper.showToast("该联系人无可用电话号码", 10);
        } else if (entry.getPhones().size() == 1) {
            addMember(entry.getContactId(), entry.getName(), entry.getPhones().get(0));
        } else {
            showPhoneDialog(entry);
        }
    }

    private void addMember(String id, String name, String phone) {
        ConferrenceMemberContent member = new ConferrenceMemberContent();
        member.setMember_name(name);
        member.setMember_phone(phone);
        member.setMember_type("2");
        selectedMembers.put(id, member);
    }

    /**
     * Already imported: a phone or email of the contact belongs to an existing customer, as the
     * row shows it.
     */
    private boolean isImported(ContactEntry entry) {
        for (String key : entry.getPhones()) {
            if (importedKeys.containsKey(key)) {
                return true;
            }
        }
        for (String key : entry.getEmails()) {
            if (importedKeys.containsKey(key)) {
                return true;
            }
        }
        return false;
    }

    // Imported rows cannot be selected, so they do not count.
    private boolean allShownSelected() {
        for (ContactEntry entry : displayList) {
            if (!isImported(entry) && !isSelected(entry)) {
                return false;
            }
        }
        return !displayList.isEmpty();
    }

    private void toggleSelectAll() {
        // Same test as the icon. Selecting all replaces, not merges, the earlier selection
        // with the rows shown now that are not imported yet.
        if (allShownSelected()) {
            // Clears everything, including selected contacts hidden by the current search.
            selectedCustomers.clear();
        } else {
            // For example, pick A, search so that only B shows, then tap select-all, and the
            // selection becomes just B.
            selectedCustomers.clear();
            for (ContactEntry entry : displayList) {
                if (!isImported(entry)) {
                    selectedCustomers.add(entry);
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

    public class ContactAdapter extends BaseAdapter {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = bindView(position, convertView);
            return view;
        }

        public View bindView(int position, View convertView) {
            // Recycled rows keep their ViewHolder in the tag, so every field below must be reset
            // on each bind, including the click listener.
            ViewHolder holder = null;
            final View view;
            if (convertView == null) {
                view = getLayoutInflater().inflate(R.layout.listarray_crm_import_contact_customer, null);
                holder = new ViewHolder();
                holder.nameText = (TextView) view.findViewById(R.id.contact_name);
                holder.infoText = (TextView) view.findViewById(R.id.contact_info);
                holder.selectIcon = (ImageView) view.findViewById(R.id.contact_select_icon);
                holder.operateHint = (TextView) view.findViewById(R.id.contact_operate_hint);
                holder.rootView = (RelativeLayout) view.findViewById(R.id.contact_root);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            // Positions here are displayList positions; ListView already offsets them past the
            // header row.
            final ContactEntry contact = (ContactEntry) getItem(position);
            holder.nameText.setText(contact.getName());

            boolean duplicated = false;
            StringBuilder extraInfo = new StringBuilder();
            // The first phone set here is always overwritten below by the joined text; for
            // example, phones 111 and 222 give "111,222".
            if (contact.getPhones() != null && !contact.getPhones().isEmpty()) {
                for (String phone : contact.getPhones()) {
                    if (importedKeys.containsKey(phone)) {
                        duplicated = true;
                    }
                    extraInfo.append(phone + ",");
                }
                holder.infoText.setText(contact.getPhones().get(0));
            }
            // Emails are shown and checked only in customer mode. Phones are checked in both
            // modes, though importedKeys is empty in member mode.
            if (operateType == TYPE_CUSTOMER && contact.getEmails() != null && !contact.getEmails().isEmpty()) {
                for (String email : contact.getEmails()) {
                    if (importedKeys.containsKey(email)) {
                        duplicated = true;
                    }
                    extraInfo.append(email + ",");
                }
            }
            if (extraInfo.length() == 0) {
                holder.infoText.setText("");
            } else {
                // Drops the trailing comma left by the loops.
                extraInfo.replace(extraInfo.length() - 1, extraInfo.length(), "");
                holder.infoText.setText(extraInfo.toString());
            }

            if (duplicated) {
                holder.selectIcon.setVisibility(View.GONE);
                holder.operateHint.setVisibility(View.VISIBLE);
                holder.operateHint.setText("已导入");
                // Clearing the listener matters because this view may have been recycled from a
                // selectable row.
                holder.rootView.setOnClickListener(null);
            } else {
                holder.selectIcon.setVisibility(View.VISIBLE);
                holder.operateHint.setVisibility(View.GONE);

                if (isSelected(contact)) {
                    holder.selectIcon.setImageResource(R.drawable.icon_contact_select);
                } else {
                    holder.selectIcon.setImageResource(R.drawable.icon_contact_unselect);
                }

                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a picked row deselects it. Tapping an unpicked row selects it
                        // directly in customer mode, while in member mode the pick happens in
                        // choosePhone, possibly after a dialog.
                        if (isSelected(contact)) {
                            if (operateType == TYPE_CUSTOMER) {
                                selectedCustomers.remove(contact);
                            } else if (operateType == TYPE_MEMBER) {
                                selectedMembers.remove(contact.getContactId());
                            }
                        } else {
                            if (operateType == TYPE_CUSTOMER) {
                                selectedCustomers.add(contact);
                            } else {
                                choosePhone(contact);
                            }
                        }

                        adapter.notifyDataSetChanged();
                    }
                });
            }

            return view;
        }

        @Override
        public int getCount() {
            if (displayList == null) {
                return 0;
            }
            return displayList.size();
        }

        @Override
        public Object getItem(int position) {
            if (displayList == null) {
                return null;
            }
            return displayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public void notifyDataSetChanged() {
            // Every refresh re-evaluates the select-all icon, so callers need not update it
            // separately.
            super.notifyDataSetChanged();
            updateSelectAllIcon();
        }

        public class ViewHolder {
            TextView nameText;
            TextView infoText;
            ImageView selectIcon;
            TextView operateHint;
            RelativeLayout rootView;
        }
    }

    public void submitMembers() {
        // HashMap iteration has no defined order, so the returned members are not in list order or
        // pick order.
        ArrayList<ConferrenceMemberContent> members = new ArrayList<>();
        for (Map.Entry<String, ConferrenceMemberContent> entry : selectedMembers.entrySet()) {
            members.add(entry.getValue());
        }

        Intent intent = new Intent();
        intent.putExtra("INTENT_CONFERRENCE_MEMBER_KEY", members);
        // Result code 65 replaces the RESULT_CANCELED set in onCreate.
        setResult(65, intent);
        finish();
    }

    /**
     * Message 1 shows the letter hint and schedules message 0 one second later to hide it.
     */
    private Handler sideBarHintHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 0:
                sideBarHint.setVisibility(View.INVISIBLE);
                break;
            case 1:
                // Removing the pending hide restarts the one-second timer; for example, touching A
                // and then B half a second later keeps the hint visible until one second after B.
                sideBarHintHandler.removeMessages(0);
                String letter = (String) msg.obj;
                sideBarHint.setText(letter);
                sideBarHint.setVisibility(View.VISIBLE);
                sideBarHintHandler.sendEmptyMessageDelayed(0, 1000);
                break;
            default:
                break;
            }
        }
    };

    @Override
    public void onCurrentUserChanged(boolean isKickOff) {

    }
}
