/*
 * Lets the user search organizations by name or ID and apply to join one. The title bar button or
 * the keyboard's search key stores the trimmed keyword, clears the result list and calls
 * loadNextPage. loadNextPage works out the next page from how many results are already held and
 * runs SearchTask on the shared NetTask executor. Each page is appended to the organizations list
 * that OrganizationAdapter draws from. Only one search is held at a time in searchTask; onPause
 * cancels it and onResume starts it again. Tapping join opens a message dialog whose confirm runs
 * ApplyTask, and on success the organization is returned to the caller.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.OrganizationInfoContent;
import com.jalvenix.content.SearchOrganizationContent;
import com.jalvenix.custom.LoadMoreFooter;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class SearchOrganizationActivity extends GroupsBaseActivity {

	private ListView searchListView;
	private TextView emptyHintView;
	private LoadingView loadingView;
	private LoadMoreFooter loadMoreController;

	/**
	 * Results from every page loaded so far for the current keyword. Its size decides the next
	 * page number, so it must be cleared whenever the keyword changes.
	 */
	private ArrayList<OrganizationInfoContent> organizations = new ArrayList<OrganizationInfoContent>();
	private OrganizationAdapter adapter = null;
	/**
	 * The search in flight, or null once one has finished. A cancelled task stays referenced here,
	 * which is how onResume tells that a search was interrupted.
	 */
	private SearchTask searchTask = null;

	private EditText searchEditText;
	private LinearLayout clearButton;
	/**
	 * Keyword being paged through. It is only set from a non-empty trimmed entry and is reused by
	 * every later page and by the restart in onResume.
	 */
	private String keyword = "";

	/**
	 * Cancels any running search first so two pages never append at once. For example, 40 items
	 * held gives 40 / 20 + 1 = page 3, and an empty list gives page 1.
	 */
	private void loadNextPage() {
		if (searchTask != null) {
			searchTask.cancel(true);
		}

		// Pages hold 20 items each and are numbered from 1
		int page = organizations.size() / 20 + 1;
		searchTask = new SearchTask(keyword, page);
		searchTask.executeOnExecutor(NetTask.executor);
	}

	/**
	 * Asks for the message sent with a join request. The message is prefilled from the current
	 * user's nickname, the cursor is placed at its end, and the keyboard is shown once the dialog
	 * is up.
	 */
	private void showApplyDialog(final OrganizationInfoContent organization) {
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(this, "附言");
		View dialogView = DialogHelper.createTextEntryView(this);

		builder.setView(dialogView);
		final EditText input = (EditText) dialogView
				.findViewById(R.id.dialog_edit);
		input.setText("我是" + currentUser.getNickname());
		input.setSelection(input.getText().toString().length());

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String content = input.getText().toString().trim();
				// An empty message only shows a toast. The dialog closes on any button tap, so the
				// user must tap join again.
				if ("".equals(content)) {
					GroupsHelper.showToast("请输入附言", 10);
					return;
				}
				// organization is the same object held in the list, because getItem returns the
				// list element. ApplyTask's status change therefore lands in the list too.
				ApplyTask task = new ApplyTask(organization, content);
				task.executeOnExecutor(NetTask.executor);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				GroupsHelper.hideKeyboard(SearchOrganizationActivity.this,
						input);
			}
		});
		builder.show();
		GroupsHelper
				.focusAndShowKeyboard(SearchOrganizationActivity.this, input);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_company);
		initViews();
		// Defaults the result to cancelled, so leaving by any path other than a successful apply
		// reports no choice to the caller.
		setResult(RESULT_CANCELED);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancelling leaves searchTask set, because onPostExecute, which nulls it, does not run
		// for a cancelled task. onResume relies on that.
		if (searchTask != null) {
			searchTask.cancel(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts the search stopped in onPause again for the same keyword and page.
		if (searchTask != null && searchTask.isCancelled()) {
			// The page is recomputed from the list, which the cancelled task never changed.
			loadNextPage();
		}
	}

	public void initViews() {
		LinearLayout backButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		LinearLayout createBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		createBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This local shadows the field. The field is only overwritten when the entry is
				// non-empty, so a blank entry leaves the previous search intact.
				String keyword = searchEditText.getText().toString().trim();

				if (keyword.equals("")) {
					GroupsHelper.showToast("请输入组织名称或ID", 10);
				} else {
					SearchOrganizationActivity.this.keyword = keyword;
					GroupsHelper
							.hideKeyboard(SearchOrganizationActivity.this,
									searchEditText);
					// Clearing before loadNextPage makes the page count start again at 1 for the
					// new keyword.
					organizations.clear();
					adapter.notifyDataSetChanged();
					loadNextPage();
				}

			}
		});

		clearButton = (LinearLayout) findViewById(R.id.title_bar_search_clear_btn);
		clearButton.setVisibility(View.INVISIBLE);
		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!searchEditText.getText().toString().equals("")) {
					searchEditText.setText("");
				}
			}
		});

		searchEditText = (EditText) findViewById(R.id.title_bar_search_edit);
		searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Handles the keyboard's search key the same way as the title bar button. True is
				// returned only for that action, so other editor actions keep their default
				// handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String keyword = searchEditText.getText().toString().trim();
					if (keyword.equals("")) {
						GroupsHelper.showToast("请输入组织名称或ID", 10);
					} else {
						SearchOrganizationActivity.this.keyword = keyword;
						GroupsHelper.hideKeyboard(
								SearchOrganizationActivity.this, searchEditText);
						organizations.clear();
						adapter.notifyDataSetChanged();
						loadNextPage();
					}
					return true;
				}
				return false;
			}
		});

		searchEditText.setHint("组织名称或ID");
		searchEditText.requestFocus();
		searchEditText.addTextChangedListener(new TextWatcher() {
			// Holds the latest content from onTextChanged. afterTextChanged shows the clear button
			// only when that content is non-empty.
			private CharSequence text = "";

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				text = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (text.toString().equals("")) {
					clearButton.setVisibility(View.INVISIBLE);
				} else {
					clearButton.setVisibility(View.VISIBLE);
				}
			}
		});

		searchListView = (ListView) findViewById(R.id.search_list);
		// Tapping the footer asks for the following page of the same keyword.
		loadMoreController = new LoadMoreFooter(this, searchListView,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadNextPage();
					}
				});
		adapter = new OrganizationAdapter();
		searchListView.setAdapter(adapter);
		emptyHintView = (TextView) findViewById(R.id.empty_hint);
		emptyHintView.setVisibility(View.INVISIBLE);

		loadingView = (LoadingView) findViewById(R.id.wait_loading);
		loadingView.setVisibility(View.INVISIBLE);
	}

	public class OrganizationAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (organizations == null) {
				return 0;
			} else {
				return organizations.size();
			}
		}

		@Override
		public Object getItem(int position) {
			if (organizations == null) {
				return null;
			}

			return organizations.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View view = null;

			// Views are inflated once per row and their children are cached in a ViewHolder tag.
			// Recycled rows reuse the holder, so every view state set below must be set again for
			// each item.
			if (convertView == null) {
				view = getLayoutInflater().inflate(
						R.layout.listarray_organization_item, null);

				holder = new ViewHolder();
				holder.avatarView = (ImageView) view
						.findViewById(R.id.company_avatar);
				holder.joinButton = (Button) view
						.findViewById(R.id.company_join_btn);
				holder.nameView = (TextView) view
						.findViewById(R.id.company_name);
				holder.rootView = (RelativeLayout) view
						.findViewById(R.id.company_root);
				holder.infoView = (TextView) view
						.findViewById(R.id.company_info);
				holder.stateView = (TextView) view
						.findViewById(R.id.company_apply_state);
				holder.stateView = (TextView) view
						.findViewById(R.id.company_apply_state);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				view = convertView;
			}

			final OrganizationInfoContent organization = (OrganizationInfoContent) getItem(position);
			ImageLoader.getInstance().displayDisk(organization.getCompany_logo(), holder.avatarView,
					DefaultBitmaps.getCompanyIcon(), imageCache);

			holder.nameView.setText(organization.getCompany_name());
			// A new listener is bound on every call, so a recycled row's button applies to the
			// organization it now shows.
			holder.joinButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showApplyDialog(organization);
				}
			});

			StringBuilder info = new StringBuilder();
			// The info text holds only the creator, and only when a nickname is present. Otherwise
			// it is set empty, which clears text left over from a recycled row.
			if (!organization.getCreator_nickname().equals("")) {
				info.append("创建人:" + organization.getCreator_nickname() + " ");
			}
			holder.infoView.setText(info.toString());

			// Membership is checked before application status: a member sees the state label and
			// no join button. is_apply "0" or "4" offers join, and "1" shows the state label
			// instead.
			if (organization.getIs_member().equals("1")) {
				holder.stateView.setVisibility(View.VISIBLE);
				holder.stateView.setText("已是组织成员");
				holder.joinButton.setVisibility(View.GONE);
			} else if (organization.getIs_apply().equals("0")) {
				holder.stateView.setVisibility(View.GONE);
				holder.joinButton.setVisibility(View.VISIBLE);
			} else if (organization.getIs_apply().equals("1")) {
				holder.stateView.setText("等待审核");
				holder.stateView.setVisibility(View.VISIBLE);
				holder.joinButton.setVisibility(View.GONE);
			} else if (organization.getIs_apply().equals("4")) {
				holder.stateView.setVisibility(View.GONE);
				holder.joinButton.setVisibility(View.VISIBLE);
			}

			return view;
		}

		public class ViewHolder {
			RelativeLayout rootView;
			ImageView avatarView;
			TextView nameView;
			Button joinButton;
			TextView infoView;
			TextView stateView;
		}
	}

	/**
	 * Fetches one page of results. The keyword and page are captured at creation, so later edits
	 * to the activity's keyword do not affect a running request.
	 */
	public class SearchTask extends AsyncTask<Void, Void, Void> {

		private int page;
		private String keyword;
		private SearchOrganizationContent response;

		SearchTask(String keyword, int page) {
			this.keyword = keyword;
			this.page = page;
		}

		@Override
		protected Void doInBackground(Void... params) {
			response = GroupApi.searchCompanies(currentUser.getId(),
					currentUser.getToken(), keyword, page);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Nulling marks the search as finished, so onResume will not restart it.
			searchTask = null;
			loadingView.setVisibility(View.INVISIBLE);
			searchListView.setVisibility(View.VISIBLE);
			if (GroupsHelper.checkResponse(response,
					SearchOrganizationActivity.this, true)) {
				// A response without data or items ends the request. On page 1 the footer goes
				// idle; on later pages it offers load more again so the user can retry.
				if (response.getData() == null
						|| response.getData().getItems() == null) {
					if (page == 1) {
						loadMoreController.showIdle();
					} else {
						loadMoreController.showLoadMore();
					}
					return;
				}

				// A page shorter than 20 means no more results. For example, 7 items leaves the
				// footer idle, while exactly 20 shows load more even if the next page turns out
				// empty.
				if (response.getData().getItems().size() < 20) {
					loadMoreController.showIdle();
					if (response.getData().getItems().size() == 0) {
						if (page == 1) {
							GroupsHelper.showToast("没有符合的组织", 10);
						} else {
							GroupsHelper.showToast("没有更多结果了", 10);
						}
					}
				} else {
					loadMoreController.showLoadMore();
				}
				organizations.addAll(response.getData().getItems());
				adapter.notifyDataSetChanged();

			} else {
				// A failed check keeps later pages retryable, as in the empty-data case.
				if (page == 1) {
					loadMoreController.showIdle();
				} else {
					loadMoreController.showLoadMore();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The first page swaps the whole list for the loading view; later pages show progress
			// only in the footer.
			if (page == 1) {
				loadingView.setVisibility(View.VISIBLE);
				searchListView.setVisibility(View.INVISIBLE);
			} else {
				loadMoreController.showLoading();
			}
		}
	}

	/**
	 * Sends a join request with the user's message. On success it marks the organization as
	 * applied and returns it to the caller under INTENT_CHOOSE_ORGANIZATION_LIST_KEY.
	 */
	public class ApplyTask extends AsyncTask<Void, Void, Void> {

		private OrganizationInfoContent organization;
		private String message;
		private BaseContent response;
		private ProgressDialog progressDialog = null;

		ApplyTask(OrganizationInfoContent organization, String message) {
			this.organization = organization;
			this.message = message;
		}

		@Override
		protected Void doInBackground(Void... params) {
			response = GroupApi.userApply(currentUser.getId(),
					currentUser.getToken(), organization.getId(), message);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// progressDialog is created in onPreExecute, which always runs before this on the UI
			// thread.
			progressDialog.cancel();
			if (GroupsHelper.checkResponse(response,
					SearchOrganizationActivity.this, false)) {
				organization.setIs_apply("1");
				Intent intent = new Intent();
				// The Parcelable cast throws ClassCastException unless OrganizationInfoContent
				// implements Parcelable.
				intent.putExtra(
						"INTENT_CHOOSE_ORGANIZATION_LIST_KEY",
						(Parcelable) organization);
				// setResult has to come before finish for the result to reach the caller.
				setResult(RESULT_OK, intent);
				finish();
				GroupsHelper.showToast("已发出申请，请耐心等待", 10);
			} else {
				GroupsHelper.showToast("申请失败，请重试", 10);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = DialogUtils.createTitledProgressDialog(
					SearchOrganizationActivity.this, "提交中...");
			// Not cancelable, so the user cannot dismiss it and send a second request while one is
			// pending.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	@Override
	public void onCurrentUserChanged(boolean isLogin) {

	}
}
