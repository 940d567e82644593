/*
 * Shows the current user's announcements in a pull-to-refresh swipe list and pages them from
 * GroupApi 20 at a time. A refresh loads page 1 and replaces the list, and the footer's load-more
 * button appends the next page. Each row reveals a delete button on a left swipe, and a long press
 * opens a delete menu. Both run DeleteAnnouncementTask only when the user wrote the announcement
 * or manages the organization. On success the row is dismissed through the list, whose onDismiss
 * callback removes it from the shared announcements list. Swipe callbacks report list positions
 * that include header views, so the adapter subtracts the header count and the delete task adds it
 * back.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.PullToRefreshSwipeListView;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeListViewListener;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.AnnouncementListContent;
import com.jalvenix.content.AnnouncementListContent.AnnouncementItemContent;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.custom.LoadMoreFooter;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.TimeZone;

public class AnnouncementListActivity extends GroupsBaseActivity
{
	public final static String actionAnnouncementList = "action.notify.announcementlist";
	private PullToRefreshSwipeListView listView;
	private AnnouncementAdapter adapter;
	private LinearLayout titleLeftBtn;
	private TextView titleLeftText;

	private LinearLayout titleRightBtn;
	private TextView titleRightText;

	/**
	 * Backing list for the adapter, indexed without header views: a page-1 response replaces its
	 * contents, later pages append, and a dismissed row removes its entry.
	 */
	private ArrayList<AnnouncementItemContent> announcements = new ArrayList<AnnouncementItemContent>();

	/**
	 * Last page that loaded successfully; load-more asks for the page after it, so a failed
	 * load-more retries the same page.
	 */
	private int currentPage = 1;
	private LoadMoreFooter loadMoreHelper;
	/**
	 * The load in flight, or null when none runs; loadAnnouncements uses it as the single-load
	 * guard.
	 */
	private LoadAnnouncementsTask loadTask = null;

	/**
	 * Must run after setContentView, since every view comes from findViewById, and before the
	 * first startRefresh so the refresh listener is registered.
	 */
	private void initViews()
	{
		listView = (PullToRefreshSwipeListView) findViewById(R.id.announcement_list);
		listView.setOnRefreshListener(new PullToRefreshSwipeListView.PullToRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// A refresh always asks for page 1, which cancels any running load in
				// loadAnnouncements.
				loadAnnouncements(1);
			}
		});
		loadMoreHelper = new LoadMoreFooter(this, listView, new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// For example, after pages 1 and 2 have loaded, currentPage is 2 and this requests
				// page 3.
				loadAnnouncements(currentPage + 1);
			}
		});

		adapter = new AnnouncementAdapter();
		listView.setAdapter(adapter);
		// The adapter doubles as the swipe listener, so row taps, long presses and dismissals
		// reach its callbacks.
		listView.setSwipeListViewListener(adapter);
		// A left swipe reveals the row's back view, which holds the delete button.
		listView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
		listView.setSwipeActionLeft(SwipeListView.SWIPE_ACTION_REVEAL);
		listView.setSwipeActionRight(3);

		listView.setOffsetLeft(GroupsHelper.getScreenWidth(this, 80));
		listView.setOffsetRight(0);
		listView.setAnimationTime(0);
		// Opening one row's back view closes any other open row.
		listView.setOnlyOneOpenedWhenSwipe(true);

		titleLeftBtn = (LinearLayout) this.findViewById(R.id.groups_titlebar_left_btn);
		titleLeftBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		titleLeftText = (TextView) this.findViewById(R.id.groups_titlebar_left_text);
		titleLeftText.setText("公告");

		titleRightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titleRightBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// onActivityResult refreshes the list when this screen returns RESULT_OK for its
				// request code.
				ActivityLauncher.openCreateAnnouncement(AnnouncementListActivity.this);
			}
		});
		titleRightText = (TextView) this.findViewById(R.id.groups_titlebar_right_text);
		titleRightText.setText("新建公告");

	}

	private void loadAnnouncements(int page)
	{
		// Only one load runs at a time: a load-more started while a task is in flight is dropped,
		// not queued, while a refresh cancels the running task and starts over. loadTask is
		// cleared again in onPostExecute.
		if (loadTask != null && page == 1)
		{
			// cancel(false) doesn't interrupt the request, but AsyncTask then calls onCancelled
			// instead of onPostExecute, so the old response is dropped and can't clear the new
			// loadTask.
			loadTask.cancel(false);
			loadTask = null;
		}
		if (loadTask == null)
		{
			loadTask = new LoadAnnouncementsTask(page);
			loadTask.executeOnExecutor(NetTask.executor);
		}
	}

	@Override
	public void onCurrentUserChanged(boolean succ)
	{
		// Closes any revealed delete button when the user changes.
		listView.closeOpenedItems();
	}

	/**
	 * Fetches one page on a background thread; onPreExecute and onPostExecute run on the main
	 * thread and update the outer list, footer and paging state.
	 */
	public class LoadAnnouncementsTask extends AsyncTask<Void, Void, Void>
	{
		private int page;
		AnnouncementListContent response;

		public LoadAnnouncementsTask(int pagenum)
		{
			this.page = pagenum;

		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// The page size of 20 must match the size check in onPostExecute that decides whether
			// more pages exist.
			response = GroupApi.getAnnouncementList(currentUser.getId(), currentUser.getToken(), page, 20);

			return null;
		}

		protected void onPreExecute()
		{
			super.onPreExecute();
			// Page 1 shows the pull-to-refresh indicator instead, so the footer spinner appears
			// only for later pages.
			if (page > 1)
			{
				loadMoreHelper.showLoading();
			}
		}

		protected void onPostExecute(Void v)
		{
			super.onPostExecute(v);

			// Clearing the guard first lets the next refresh or load-more start.
			loadTask = null;
			if (page == 1)
			{
				// The refresh indicator stops whether or not the request succeeded.
				listView.completeRefresh();
			}
			if (GroupsHelper.checkResponse(response, AnnouncementListActivity.this, false))
			{
				currentPage = page;
				// A short page means no more data: 13 rows leave the footer idle, while exactly 20
				// keep load-more visible, and the next call then returns fewer and idles it.
				if (response.getData().size() < 20)
				{
					loadMoreHelper.showIdle();
				}
				else
				{
					loadMoreHelper.showLoadMore();
				}
				if (page == 1)
					announcements.clear();
				announcements.addAll(response.getData());
				adapter.notifyDataSetChanged();
			}
			else
			{
				// On failure a first page leaves the footer idle, while a later page keeps
				// load-more so the user can retry the unchanged currentPage + 1.
				if (page == 1)
				{
					loadMoreHelper.showIdle();
				}
				else
				{
					loadMoreHelper.showLoadMore();
				}
			}
		}
	}

	/**
	 * Builds rows from announcements and handles the swipe list's gestures; most listener
	 * callbacks are empty because only tap, long press and dismiss matter here.
	 */
	public class AnnouncementAdapter extends BaseAdapter implements SwipeListViewListener
	{
		public class ViewHolder
		{
			private RelativeLayout root;
			private ImageView updateIcon;
			private TextView textView;
			private TextView groupView;
			private TextView readView;
			private TextView dateView;
			private RelativeLayout deleteBtn;
		}

		@Override
		public int getCount()
		{
			return announcements.size();
		}

		@Override
		public Object getItem(int position)
		{
			return announcements.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		public void removeItemView(int index)
		{

			listView.removeViewAt(index);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = new ViewHolder();
			if (convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.listarray_announcement, null);
				holder = new ViewHolder();
				holder.root = (RelativeLayout) convertView.findViewById(R.id.announcement_root);
				holder.updateIcon = (ImageView) convertView.findViewById(R.id.announcement_update_icon);
				holder.textView = (TextView) convertView.findViewById(R.id.announcement_text);
				holder.groupView = (TextView) convertView.findViewById(R.id.announcement_group);
				holder.readView = (TextView) convertView.findViewById(R.id.announcement_read);
				holder.dateView = (TextView) convertView.findViewById(R.id.announcement_date);
				holder.deleteBtn = (RelativeLayout) convertView.findViewById(R.id.group_del_btn);

				// The holder is stored as the view's tag so a recycled row skips the findViewById
				// lookups.
				convertView.setTag(holder);

			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			final AnnouncementItemContent item = (AnnouncementItemContent) getItem(position);

			holder.textView.setText(item.getTitle());
			// The flag is compared with the string "1"; any other value gets the normal title
			// color.
			if (item.getIs_urgent().equals("1"))
			{
				holder.textView.setTextColor(0xffff4e4e);
			}
			else
			{
				holder.textView.setTextColor(0xff333333);
			}
			if (item.getIs_read().equals("1"))
			{
				// INVISIBLE rather than GONE keeps the icon's space, so read and unread rows line
				// up.
				holder.updateIcon.setVisibility(View.INVISIBLE);
			}
			else
			{
				holder.updateIcon.setVisibility(View.VISIBLE);
			}
			holder.readView.setText(item.getRead_num() + "人已读," + item.getUnread_num() + "人未读");

			holder.groupView.setText(buildGroupNames(item.getGroup_ids()));

			holder.dateView.setText(buildAuthorLine(item.getAuthor_user_id(), item.getIssue_time(), item.getAuthor_nickname()));

			// A new listener is bound on each getView so it captures this row's item and adapter
			// position, which is the index DeleteAnnouncementTask expects.
			holder.deleteBtn.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{

					// Only the author or an organization manager may delete; anyone else sees the
					// row close and a message dialog.
					if (item.getAuthor_user_id().equals(currentUser.getId()) || currentUser.isOrganizationManager())
					{
						new DeleteAnnouncementTask(item.getAnn_id(), position).executeOnExecutor(NetTask.executor);
					}
					else
					{
						listView.closeOpenedItems();

						DialogHelper.createTitledDialog(topActivity, "").setMessage("这是别人发布的公告，你没有权限删除。").setPositiveButton("知道了", null).show();
					}
				}
			});

			return convertView;
		}

		/**
		 * Uses the author's nickname from the GroupDataService cache; if the user is no longer
		 * found there, the server-supplied nickname with a departed marker is used. Then comes a
		 * fixed "published at" label and the time.
		 */
		private String buildAuthorLine(String user_id, String issueDate, String nickname)
		{
			StringBuilder authorLine = new StringBuilder();
			GroupUser user = GroupDataService.getInstance().getUserById(user_id);
			if (user != null)
			{
				authorLine.append(user.getNickname());
			}
			else
			{
				authorLine.append(nickname + "(已离职)");
			}

			authorLine.append("发布于");

			// date4j parses the issue time; the current year is taken in the device's default time
			// zone.
			DateTime news_date = new DateTime(issueDate);
			DateTime today_date = DateTime.now(TimeZone.getDefault());

			//如果不是本年的，则加上年份
			if (today_date.getYear().intValue() == news_date.getYear().intValue())
			{
				// In date4j "hh" is the 24-hour hour, so a same-year date prints month-day
				// hour:minute, and another year gets the four-digit year in front.
				authorLine.append(news_date.format("MM-DD hh:mm"));

			}
			else
			{
				authorLine.append(news_date.format("YYYY-MM-DD hh:mm"));
			}
			return authorLine.toString();
		}

		/**
		 * A null list gives an empty string; a single "all" entry gives the whole-organization
		 * label. Otherwise each id is looked up in GroupDataService, and an unknown id becomes a
		 * deleted-department label; for example a known and an unknown id give that group's name,
		 * a comma, then the deleted label.
		 */
		private String buildGroupNames(ArrayList<String> list)
		{
			StringBuilder sb = new StringBuilder();
			if (list != null)
			{
				//组织全体，显示为全体
				if (list.size() == 1 && list.get(0).equals("all"))
				{
					sb.append("全体");
				}
				else
				{
					for (int i = 0; i < list.size(); i++)
					{
						GroupInfo group = GroupDataService.getInstance().findGroupInfo(list.get(i));
						if (group != null)
						{
							sb.append(group.getGroup_name());
						}
						else
						{
							sb.append("已删除部门");
						}
						// A comma is added after every name except the last, so there is no
						// trailing separator.
						if (i != list.size() - 1)
						{
							sb.append(",");
						}
					}
				}

			}
			return sb.toString();
		}

		/**
		 * Closes the open row first, then offers delete and cancel; the choice is told apart by
		 * its label text, and cancel only dismisses the dialog.
		 */
		private void showDeleteDialog(final AnnouncementItemContent item, final int index)
		{
			listView.closeOpenedItems();
			ArrayList<String> items = new ArrayList<String>();

			items.add("删除");
			items.add("取消");

			final CharSequence[] labels = items.toArray(new CharSequence[items.size()]);

			Builder builder = DialogHelper.createTitledDialog(AnnouncementListActivity.this, "");
			builder.setItems(labels, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					if (labels[which].equals("删除"))
					{
						// The same author-or-manager rule as the row's delete button is checked
						// again here, because a long press reaches this menu without that button.
						if (item.getAuthor_user_id().equals(currentUser.getId()) || currentUser.isOrganizationManager())
						{

							new DeleteAnnouncementTask(item.getAnn_id(), index).executeOnExecutor(NetTask.executor);
						}
						else
						{
							DialogHelper.createTitledDialog(topActivity, "").setMessage("这是别人发布的公告，你没有权限删除。").setPositiveButton("知道了", null).show();
						}
					}
				}
			}).setTitle("请选择").create().show();
		}

		@Override
		public void onStartClose(int position, boolean right)
		{
		}

		@Override
		public void onListChanged()
		{

		}

		@Override
		public boolean canSwipeLeft(int position)
		{
			return true;
		}

		@Override
		public void onFirstListItem()
		{
		}

		@Override
		public boolean canSwipeRight(int position)
		{
			return true;

		}

		@Override
		public void onLastListItem()
		{
		}

		@Override
		public void onClickBackView(int position)
		{
		}

		@Override
		public boolean onLongPress(int position)
		{

			// Converts the list position to an adapter index: with one header, list position 3 is
			// announcements index 2. Returning true consumes the long press.
			showDeleteDialog((AnnouncementItemContent) getItem(position - listView.getHeaderViewsCount()), position - listView.getHeaderViewsCount());
			return true;

		}

		@Override
		public void onDismiss(int[] positions)
		{
			// list positions include the header views
			for (int i = 0; i < positions.length; i++)
			{
				int index = positions[i] - listView.getHeaderViewsCount();
				announcements.remove(index);
			}
			// adapter is the outer field holding this same instance, so this refreshes the rows
			// after the removal.
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onChoiceStarted()
		{

		}

		@Override
		public void onChoiceEnded()
		{

		}

		@Override
		public void onClickFrontView(int position)
		{
			// Subtracts the header count as onLongPress does; marking the item read here only
			// hides its unread icon locally before the detail screen opens.
			AnnouncementItemContent item = (AnnouncementItemContent) getItem(position - listView.getHeaderViewsCount());
			if (!item.getIs_read().equals("1"))
			{
				item.setIs_read("1");
			}
			notifyDataSetChanged();
			ActivityLauncher.openAnnouncementDetail(AnnouncementListActivity.this, item.getAnn_id());

		}

		@Override
		public void onMove(int position, float x)
		{
		}

		@Override
		public void onStartOpen(int position, int action, boolean right)
		{
		}

		@Override
		public void onChoiceChanged(int position, boolean selected)
		{
		}

		@Override
		public boolean handlesRelease(int position)
		{
			return false;
		}

		@Override
		public int onChangeSwipeMode(int position)
		{
			return -1;
		}

		@Override
		public void onClosed(int position, boolean fromRight)
		{
		}

		@Override
		public void onOpened(int position, boolean toRight)
		{
		}

		@Override
		public void onRelease(int position, float x, SwipeListView.ReleaseResult result)
		{
		}
	}

	/**
	 * Deletes one announcement on the server; position is the adapter index, and a progress dialog
	 * covers the request from onPreExecute to onPostExecute.
	 */
	public class DeleteAnnouncementTask extends AsyncTask<Void, Void, Void>
	{
		private String announcementId = "";
		private int position;
		private ProgressDialog progressDialog = null;

		public DeleteAnnouncementTask(String id, int itemposition)
		{
			announcementId = id;
			position = itemposition;
		}

		private BaseContent response;

		@Override
		protected Void doInBackground(Void... params)
		{

			// The request also carries the company id from the current user's company info.
			response = GroupApi.deleteAnnouncement(currentUser.getId(), currentUser.getToken(), announcementId, currentUser.getCom_info().getId());

			return null;
		}

		protected void onPostExecute(Void v)
		{

			// onPreExecute always runs before onPostExecute, so the dialog has been created by
			// now.
			progressDialog.cancel();
			if (GroupsHelper.checkResponse(response, AnnouncementListActivity.this, false))
			{
				listView.closeOpenedItems();
				// dismiss takes a list position, so the header count is added back; the list then
				// calls onDismiss, which removes the entry from announcements.
				listView.dismiss(position + listView.getHeaderViewsCount());
				// Clears the cached notice keyed "ann_" plus the id so no stale notification
				// remains for the deleted announcement.
				GroupDataService.getInstance().clearNotice("ann_" + announcementId);
				GroupsHelper.showToast("删除成功", 10);
			}
			else
			{
				GroupsHelper.showToast("删除失败", 10);
			}
			super.onPostExecute(v);
		}

		@Override
		protected void onPreExecute()
		{
			progressDialog = DialogUtils.createTitledProgressDialog(AnnouncementListActivity.this, "请等待...");
			progressDialog.show();
			super.onPreExecute();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 54 && resultCode == Activity.RESULT_OK)
		{
			// Reloads after an announcement was created, the same way onCreate starts the first
			// refresh.
			listView.startRefresh();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_announcement_list);
		initViews();
		// initViews must come first so the refresh listener and adapter exist when the refresh
		// starts.
		listView.startRefresh();
	}

}
