/*
 * Lists device contacts and known group users so the current user can add them to the group named
 * by the INTENT_GROUP_ID_KEY extra, or invite them. onCreate builds the views, then
 * LoadContactsTask reads contacts off the main thread. Each contact whose first phone or email
 * matches a cached group user goes into allUsers, and every other contact goes into allContacts.
 * When loading completes, filterContacts fills the filtered lists that ContactAdapter reads. Row
 * buttons start AddMembersTask for users or GroupMemberAdder for plain contacts, and both record
 * new member ids in addedUserIds, which setOwnerResult puts in the result intent.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenix.base.ContactLoader;
import com.jalvenix.base.ContactLoader.ContactEntry;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.GroupMemberAdder;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.SessionManager;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.HashMap;

public class InviteContactActivity extends GroupsBaseActivity {

	private static final String personalLabel = "个人";
	private static final String groupLabel = "群组";
	private static final String unregisteredInviteHint = "邀请未注册用户";

	private LinearLayout leftButton;
	private LinearLayout rightButton;
	private TextView rightText;
	private ListView contactList;
	private ContactAdapter adapter;
	private String groupId;
	/**
	 * Contacts with no matching group user; guarded by its own monitor because loadContacts fills
	 * it on a background thread while filterContacts reads it on the main thread.
	 */
	private ArrayList<ContactEntry> allContacts = new ArrayList<ContactEntry>();
	private ArrayList<ContactEntry> filteredContacts = new ArrayList<ContactEntry>();
	/**
	 * Group users matched to a contact by matchContact; each carries that contact's name as its
	 * name hint.
	 */
	private ArrayList<GroupUser> allUsers = new ArrayList<GroupUser>();
	/**
	 * The adapter shows every entry of filteredUsers first, then filteredContacts.
	 */
	private ArrayList<GroupUser> filteredUsers = new ArrayList<GroupUser>();
	
	private EditText searchEdit;
	private LinearLayout clearButton;
	/**
	 * Latest text from onTextChanged, read by afterTextChanged to run the filter.
	 */
	private CharSequence searchText = "";
	
	/**
	 * Lookup from a user's phone, or from the email when the phone is empty, to the cached user;
	 * matchContact builds it on first use and it is emptied when loading finishes.
	 */
	private HashMap<String, GroupUser> usersByPhone = null;
	
	/**
	 * Ids of users added on this screen, returned to the caller through setOwnerResult.
	 */
	private ArrayList<String> addedUserIds = new ArrayList<String>();
	/**
	 * Group looked up in onCreate; when it is null, isGroupMember is false for every user.
	 */
	private GroupInfo groupInfo = null;
	
	public void initViews() {
		leftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InviteContactActivity.this.finish();
			}
		});
		rightText = (TextView)findViewById(R.id.groups_titlebar_right_text);
		rightText.setText("确定");
		rightButton = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InviteContactActivity.this.finish();
			}
		});
		contactList = (ListView)findViewById(R.id.invite_concat_list);
		// Hides the keyboard on any touch of the list; returning false lets the list still scroll
		// and handle taps.
		contactList.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				GroupsHelper.hideKeyboard(InviteContactActivity.this, searchEdit);
				return false;
			}
		});
		
		searchEdit = (EditText)findViewById(R.id.title_bar_search_edit);
		searchEdit.setHint("搜索名字,手机号码或email");
		
		searchEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				searchText = s;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Filters on every edit, and shows the clear button only while the search box
				// holds text.
				filterContacts(searchText.toString());
				if (searchText.toString().equals("")) {
					clearButton.setVisibility(View.INVISIBLE);
				} else {
					clearButton.setVisibility(View.VISIBLE);
				}
			}
		});
		
		
		// The adapter must exist before filterContacts first runs, since filterContacts notifies
		// it.
		adapter = new ContactAdapter();
		contactList.setAdapter(adapter);
		
		clearButton = (LinearLayout) findViewById(R.id.title_bar_search_clear_btn);
		clearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Does nothing when the box is already empty; setText also fires the watcher, so
				// the filter runs from there as well as from the explicit call.
				if (!searchEdit.getText().toString().equals("")) {
					searchEdit.setText("");
					filterContacts("");
					GroupsHelper.hideKeyboard(InviteContactActivity.this, searchEdit);
				}
			}
		});
	}
	
	public class LoadContactsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			loadContacts();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Empties the lookup once every contact has been matched; the map stays non-null.
			if (usersByPhone != null) {
				usersByPhone.clear();
			}
			// An empty query copies all users and contacts into the filtered lists and refreshes
			// the list.
			filterContacts("");

			super.onPostExecute(result);
		}
		
	}
	
	// A contact whose phone or email belongs to a known user is listed with the users instead
	public boolean matchContact(ContactEntry contact) {
		boolean found = false;
		String key = "";
		// Builds the lookup on first use from the cached group users. A user with a phone is keyed
		// by phone only, one without a phone is keyed by email, and one with neither is skipped,
		// so the empty key below never matches.
		if (usersByPhone == null) {
			usersByPhone = new HashMap<String, GroupUser>();
			ArrayList<GroupUser> users = GroupDataService.getInstance().getCachedGroupUsers();
			if (users != null) {
				for (GroupUser user : users) {
					if (!user.getPhone().equals("")) {
						usersByPhone.put(user.getPhone(), user);
					} else if (!user.getEmail().equals("")){
						usersByPhone.put(user.getEmail(), user);
					}
				}
			}
		}
		
		// Only the contact's first phone is compared, or its first email when it has no phones.
		// Example: a contact with phones 111 and 222 matches a user keyed 111 but never one keyed
		// 222.
		if (contact.getPhones() != null && !contact.getPhones().isEmpty()) {
			key = contact.getPhones().get(0);
		} else if (contact.getEmails() != null && !contact.getEmails().isEmpty()) {
			key = contact.getEmails().get(0);
		}
		
		if (usersByPhone.containsKey(key)) {
			found = true;
			GroupUser user = usersByPhone.get(key);
			// The matched user keeps the contact's name as a hint, which the row shows in brackets
			// after the nickname.
			user.setName_hint(contact.getName());
			allUsers.add(user);
		}
 		return found;
	}
	
	private void loadContacts() {
		ContactLoader loader = new ContactLoader(InviteContactActivity.this);
		ArrayList<ContactEntry> contacts = loader.getContactsWithValidNumbers();
		// A null list leaves both lists empty.
		if (contacts == null) {
			return;
		}
		for (ContactEntry contact : contacts) {
			// Locks per contact so that filterContacts on the main thread never reads allContacts
			// mid-update; matchContact adds matched users to allUsers inside the same lock.
			synchronized (allContacts) {
				if (!matchContact(contact)) {
					allContacts.add(contact);
				}
			}
		}
	}
	
	/**
	 * Rebuilds both filtered lists with a case-insensitive substring test. A contact passes on its
	 * name, or else on its first phone or first email. A user passes on its nickname, or else on
	 * its phone, or its email when the phone is empty. Example: query AN matches the name Dan, and
	 * 138 matches a contact whose first phone is 13800001111.
	 */
	public void filterContacts(String text) {
		filteredContacts.clear();
		filteredUsers.clear();
		synchronized (allContacts) {
		if (text.equals("")) {
			filteredContacts.addAll(allContacts);
			filteredUsers.addAll(allUsers);
		} else {
			String name = "";
			for (ContactEntry contact : allContacts) {
				name = contact.getName().toLowerCase();
				if (!name.contains(text.toLowerCase())) {
					String target = "";
					if (contact.getPhones() != null && !contact.getPhones().isEmpty()) {
						target = contact.getPhones().get(0);
					} else if (contact.getEmails() != null && !contact.getEmails().isEmpty()) {
						target = contact.getEmails().get(0);
					}
					
					if (target.toLowerCase().contains(text.toLowerCase())) {
						filteredContacts.add(contact);
					}
				} else if (name.contains(text.toLowerCase())) {
					filteredContacts.add(contact);
				}
			}
			
			for (GroupUser user : allUsers) {
				String name1 = user.getNickname().toLowerCase();
				if (name1.contains(text.toLowerCase())) {
					filteredUsers.add(user);
				} else {
					String target1 = "";
					if (!user.getPhone().equals("")) {
						target1 = user.getPhone();
					} else if (!user.getEmail().equals("")){
						target1 = user.getEmail();
					}
					if (target1.toLowerCase().contains(text.toLowerCase())) {
						filteredUsers.add(user);
					}
				}
			}
		}
		}
		// Scrolls back to the first row so that a shorter result is not shown from an old offset.
		adapter.notifyDataSetChanged();
		contactList.setSelection(0);
	}
	
	@Override
	public void onCurrentUserChanged(boolean updated) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_concat);
		groupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
		if (groupId == null) {
			groupId = "";
		}
		
		groupInfo = GroupDataService.getInstance().findGroupInfo(groupId);
		initViews();
		new LoadContactsTask().executeOnExecutor(NetTask.executor);
		setOwnerResult();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

    public class ContactAdapter extends BaseAdapter {

        public class ViewHolder {
            TextView nameText;
            TextView infoText;
            ImageView avatar;
            ImageView selectIcon;
            TextView inviteButton;
        }

        @Override
        public int getCount() {
            // Users fill the first rows and contacts fill the rest.
            return  filteredUsers.size() + filteredContacts.size();
        }

        @Override
        public Object getItem(int position) {
            // Example: with 2 users and 3 contacts, position 1 is the second user and position 3
            // is contact index 1.
            if (position < filteredUsers.size()) {
                return  filteredUsers.get(position);
            } else {
                return  filteredContacts.get(position - filteredUsers.size());
            }
        }

        @Override
        public long getItemId(int position) {
            // Row ids are not used; every row reports 0.
            return 0L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return buildView(position, convertView);
        }

        public View buildView(int position, View view) {
            ViewHolder holder;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.contact_listarry, null);
                holder = new ViewHolder();
                holder.nameText = (TextView) view.findViewById(R.id.contact_name);
                holder.infoText = (TextView) view.findViewById(R.id.contact_info);
                holder.avatar = (ImageView) view.findViewById(R.id.contact_avatar);
                holder.selectIcon = (ImageView) view.findViewById(R.id.contact_select_icon);
                holder.inviteButton = (TextView) view.findViewById(R.id.contact_invite_btn);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Reset first because a recycled row keeps the visibility set for its last item.
            holder.inviteButton.setVisibility(View.GONE);
            final Object object = getItem(position);
            if (object instanceof GroupUser) {
                final GroupUser user = (GroupUser)object;
                holder.selectIcon.setVisibility(View.GONE);
                holder.nameText.setText(user.getNickname() +  "(" + user.getName_hint() +")");
                holder.infoText.setText(user.getGroup_hint());

                ImageLoader.getInstance().displayDisk(user.getAvatar(), holder.avatar,
                        DefaultBitmaps.getAvatarNull(), imageCache);

                // Users already in the group show a fixed note instead of the add button; other
                // users show their phone, or their email when the phone is empty.
                if (isGroupMember(user.getUser_id())) {
                   holder.inviteButton.setVisibility(View.GONE);
                    holder.infoText.setText("已是部门成员");
                } else {
                    holder.inviteButton.setVisibility(View.VISIBLE);
                    holder.inviteButton.setText("添加");
                    holder.inviteButton.setBackgroundResource(R.drawable.blue_btn_bg);
                    if (!user.getPhone().equals("")) {
                        holder.infoText.setText(user.getPhone());
                    } else {
                        holder.infoText.setText(user.getEmail());
                    }

                    // Adds this single user through AddMembersTask.
                    holder.inviteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addUserToGroup(user);
                        }
                    });
                }

            } else if (object instanceof ContactEntry) {
                final ContactEntry entry = (ContactEntry) getItem(position);
                holder.nameText.setText(entry.getName());
                if (entry.getPhones() != null && !entry.getPhones().isEmpty()) {
                    holder.infoText.setText(entry.getPhones().get(0));
                } else if (entry.getEmails() != null && !entry.getEmails().isEmpty()) {
                    holder.infoText.setText(entry.getEmails().get(0));
                } else {
                    holder.infoText.setText("");
                }
                holder.avatar.setImageBitmap(DefaultBitmaps.getAvatarNull());

                holder.inviteButton.setVisibility(View.VISIBLE);
                // Contacts invited on this screen are marked checked by inviteContact's success
                // callback; their rows show a grey button with a no-op listener.
                if (entry.isChecked()) {
                    holder.inviteButton.setText("已邀请");
                    holder.inviteButton.setOnClickListener(new GroupsHelper.NoopClickListener());
                    holder.inviteButton.setBackgroundResource(R.drawable.gray_dark_btn_nor);
                } else {
                    holder.inviteButton.setText("邀请");
                    holder.inviteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            inviteContact(entry);
                        }
                    });
                    holder.inviteButton.setBackgroundResource(R.drawable.groups_green_bt);
                }
            }
            // The select icon is hidden for both kinds of row.
            holder.selectIcon.setVisibility(View.GONE);

            return view;
        }
    }
	
	/**
	 * Wraps one user in a list because AddMembersTask submits a batch.
	 */
	public void addUserToGroup(GroupUser user) {
		ArrayList<GroupUser> users = new ArrayList<GroupUser>();
		users.add(user);
		new AddMembersTask(users).executeOnExecutor(NetTask.executor);
	}
	
	/**
	 * Submits users to the group on the shared network executor behind a non-cancelable progress
	 * dialog, then updates the local group cache on success.
	 */
	public class AddMembersTask extends AsyncTask<Void, Void, Void> {

		private BaseContent result;
		private ArrayList<GroupUser> users;
		String pendingText = "";
		private ProgressDialog progressDialog = null;
		/**
		 * Set in the background when the current user is among the users being added.
		 */
		private boolean isOwnerAdded = false;
		
		
		AddMembersTask(ArrayList<GroupUser> users) {
			this.users = users;
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = DialogUtils.createTitledProgressDialog(InviteContactActivity.this, "提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (users != null && users.size() != 0) {
				String memberIds = "";
				for (GroupUser user : users) {
					// Ids are joined with a bar and none follows the last one; for example, users
					// a and b give a|b.
					memberIds += user.getUser_id();
					if (users.indexOf(user) < users.size() - 1) {
						memberIds += "|";
					}
					if (user.getUser_id().equals(currentUser.getId())) {
						isOwnerAdded = true;
					}
				}
				// With a null or empty list no request is made and result stays null.
				result = GroupApi.addGroupMembers(currentUser.getId(), currentUser.getToken(),
						groupId, memberIds, false);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.cancel();
			if (GroupsHelper.checkResponse(this.result, InviteContactActivity.this, false)) {
				// The company group info is captured before the cache updates and restored after
				// them.
				GroupInfo companyGroupInfo = GroupDataService.getInstance().getCompanyGroupInfo();
				for (GroupUser user : users) {
					// Each user is cloned, and the clone is given role 0 before it is added to the
					// cached group.
					GroupUser newUser = (GroupUser)user.clone();
					newUser.setUser_role(0);
					GroupDataService.getInstance().addGroupUserToGroup(newUser, groupId);
					addedUserIds.add(user.getUser_id());
				}
				// Adding the current user to the group triggers a reconnect and a full group
				// update.
				if (isOwnerAdded) {
					GroupDataService.getInstance().reconnectNow();
					GroupDataService.getInstance().refreshGroupData();
				}
				GroupDataService.getInstance().setCompanyGroupInfo(companyGroupInfo);
				adapter.notifyDataSetChanged();
			} else if (this.result != null && this.result.getErrorcode().equals("60042")) {
				GroupsHelper.showMemberLimitDialog(InviteContactActivity.this);
			} else {
				GroupsHelper.showToast("添加成员失败", 10);
			}
		}
	}
	
	/**
	 * Invites a plain contact by its first phone, or its first email when it has no phone; when it
	 * has neither, the key is empty.
	 */
	public void inviteContact(final ContactEntry entry) {
		String contact = "";
		if (entry.getPhones() != null && !entry.getPhones().isEmpty()) {
			contact = entry.getPhones().get(0);
		} else if (entry.getEmails() != null && !entry.getEmails().isEmpty()) {
			contact = entry.getEmails().get(0);
		}
		
		GroupMemberAdder helper = new GroupMemberAdder(this, SessionManager.getCompanyId(), entry, new GroupMemberAdder.AddMemberCallback() {
			
			@Override
			public void onSuccess(Object result) {
				// Marks the row as invited so that buildView shows the grey button.
				entry.setChecked(true);
				adapter.notifyDataSetChanged();
				@SuppressWarnings("unchecked")
				ArrayList<GroupUser> users = (ArrayList<GroupUser>)result;
				// The first returned user is given the invited phone or email and cached, and its
				// id is recorded for the caller's result.
				if (users != null && !users.isEmpty()) {
					if (entry.getPhones() != null && !entry.getPhones().isEmpty()) {
						users.get(0).setPhone(entry.getPhones().get(0));
					} else if (entry.getEmails() != null && !entry.getEmails().isEmpty()) {
						users.get(0).setEmail(entry.getEmails().get(0));
					}
					
					GroupDataService.getInstance().addCachedGroupUsers(users);
					addedUserIds.add(users.get(0).getUser_id());
				}
				
			}
			
			@Override
			public void onFailure(Object result) {
				
			}
		});
		
		helper.addEntry(contact, entry.getName(), groupId);
		helper.submit();

	}
	
	/**
	 * Membership comes from the group info loaded once in onCreate.
	 */
	private boolean isGroupMember(String userId) {
		if (groupInfo != null) {
			GroupUser user = groupInfo.getUser(userId);
			return (user != null);
		} else {
			return false;
		}
	}
	
	/**
	 * Called once in onCreate with the addedUserIds list, so the result is RESULT_OK even when
	 * nothing is added.
	 */
	private void setOwnerResult() {
		Intent intent = new Intent();
		intent.putStringArrayListExtra("INTENT_JOB_SELECT_OWNERS_KEY", addedUserIds);
		setResult(Activity.RESULT_OK, intent);
	}
}
