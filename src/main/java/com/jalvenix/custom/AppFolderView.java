/*
 * Shows a folder of app shortcuts as a full-window overlay attached to the activity's decor view,
 * with a draggable three-by-three pager of icons, a page-dot indicator and an editable folder
 * name. The overlay is built once and kept hidden; show binds a folder item, creates the adapter
 * and wires the click, drag and rearrange handlers, and hideFolder fades it out again. Dropping a
 * dragged item on its own slot records deletePosition so the adapter draws that cell's delete
 * button, while dropping it elsewhere reorders the grid and copies the new order back into the
 * folder. Removals, reorders and renames change the bound folder item in place and are reported
 * through AppFolderListener.
 */
package com.jalvenix.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.MessagingException;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.jalvenix.service.GroupDataService;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.List;

public class AppFolderView {
	public final static String TAG = "com.jalvenix.custom.b";

	private ViewGroup parentView = null;
	private View rootView = null;
	private IndicatePointView pointView;
	private LinearLayout gridRoot;
	private TextView folderNameView;
	private DraggableGridViewPager gridPager;
	private GroupsBaseActivity activity;
	private int statusBarHeight = 0;
	/**
	 * Folder bound by the latest show; removals, reorders and renames all write into its app list
	 * and name.
	 */
	private ApplicationConfigContent.ApplicationConfigItem folder = null;
	/**
	 * Created anew on each show and null until the first call to show.
	 */
	private FolderAppAdapter folderAdapter = null;
	/**
	 * Side of one grid cell in pixels, set in initView; the pager is three cells square and each
	 * cell's root is set to this height.
	 */
	private int itemSize;
	private Drawable savedBackground;
	private AppFolderListener listener;
	/**
	 * Adapter position whose delete button is showing, or -1 when none; getView,
	 * getDeleteButtonRect and handleOutsideTouch all read it.
	 */
	private int deletePosition = -1;

	/**
	 * When this activity is hosted by a parent activity, the parent's decor view is used so the
	 * overlay covers the whole outer window rather than only the embedded one.
	 */
	public AppFolderView(GroupsBaseActivity activity, AppFolderListener listener) {
		this.activity = activity;
		this.listener = listener;
		if (activity.getParent() != null) {
			parentView = (ViewGroup) activity.getParent().getWindow()
					.getDecorView();
		} else {
			parentView = (ViewGroup) activity.getWindow().getDecorView();
		}
		initView();
	}

	/**
	 * Reads the unread count of the default account's inbox from its local store; returns 0 when
	 * there are no preferences or no default account, or when the store throws.
	 */
	private int getUnreadCount() {
		Preferences preferences = Preferences.getPreferences(activity);
		Account account = null;
		if (preferences == null || preferences.getDefaultAccount() == null)
			return 0;
		else {
			try {
				account = preferences.getDefaultAccount();
				return account.getLocalStore().getFolder(
						account.getInboxFolderName()).getUnreadMessageCount();
			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	// Reads the system status bar height through the internal dimension resource
	private int getStatusBarHeight() {
		Class<?> c = null;
		Object obj = null;
		java.lang.reflect.Field field = null;
		int x = 0, sbar = 0;
		// Any failure along the reflection path leaves sbar at 0, and the overlay then gets no top
		// padding.
		try {
			c = Class.forName("com.android.internal.R$dimen");
			obj = c.newInstance();
			field = c.getField("status_bar_height");
			x = Integer.parseInt(field.get(obj).toString());
			sbar = activity.getResources().getDimensionPixelSize(x);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sbar;
	}

	/**
	 * Builds the overlay once: inflates it, adds it to the decor view at full size, hides it, then
	 * sizes the pager.
	 */
	private void initView() {
		statusBarHeight = getStatusBarHeight();
		rootView = activity.getLayoutInflater().inflate(
				R.layout.view_application_folder, null);
		folderNameView = (TextView) rootView.findViewById(R.id.folder_name);
		folderNameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showRenameDialog();
			}
		});
		// The overlay spans the whole decor view, so this top padding keeps the folder content
		// below the status bar.
		rootView.setPadding(0, statusBarHeight, 0, 0);
		// Taps that reach the background rather than a child close the folder.
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideFolder();
			}
		});
		gridRoot = (LinearLayout) rootView
				.findViewById(R.id.application_grid_root);
		pointView = (IndicatePointView) rootView
				.findViewById(R.id.indicate_point_view);
		ViewGroup.LayoutParams flp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		parentView.addView(rootView, flp);
		gridPager = (DraggableGridViewPager) rootView
				.findViewById(R.id.application_grid_view);
		rootView.setVisibility(View.GONE);
		// Cell size is a third of the width GroupsHelper.getScreenWidth returns for 40; for
		// example 1040 px gives 346 px cells and a 1038 px square pager.
		itemSize = (int) (GroupsHelper.getScreenWidth(activity, 40) / 3f);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) gridPager
				.getLayoutParams();
		lp.height = itemSize * 3;
		lp.width = itemSize * 3;
		gridPager.setLayoutParams(lp);
	}

	/**
	 * Rebuilds the folder's app list from the adapter's current order so a drag reorder reaches
	 * the model; the list is cleared first so no app is added twice.
	 */
	private void syncFolderApps() {
		folder.getFolder_apps().clear();
		for (int i = 0; i < folderAdapter.getCount(); i++) {
			ApplicationConfigContent.ApplicationConfigItem app = (ApplicationConfigItem) folderAdapter
					.getItem(i);
			folder.getFolder_apps().add(app);
		}
	}

	/**
	 * Removes the item from the folder model, hands the updated list to folderAdapter, leaves
	 * delete mode and recomputes the page dots before telling the listener.
	 */
	private void removeApp(ApplicationConfigItem item) {
		folder.getFolder_apps().remove(item);
		folderAdapter.n(folder.getFolder_apps());
		hideDeleteButton();
		// Nine apps per page
		int pageSize = folder.getFolder_apps().size() / 9;
		// The page count rounds up: 10 apps give 10 / 9 = 1 plus 1 for the remainder, so 2 dots,
		// while 0 apps give no dots.
		if (folder.getFolder_apps().size() % 9 != 0) {
			pageSize++;
		}
		pointView.setPointCount(pageSize);
		if (listener != null) {
			listener.onAppRemoved(folder, item);
		}
	}

	/**
	 * Opens a text dialog pre-filled with the current name and the cursor at its end; a name that
	 * is blank after trimming is refused with a toast and leaves the folder unchanged.
	 */
	private void showRenameDialog() {
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(activity, "修改文件夹名称");
		View rootView = DialogHelper.createTextEntryView(activity);

		builder.setView(rootView);
		final EditText editText = (EditText) rootView
				.findViewById(R.id.dialog_edit);
		editText.setText(folder.getName());
		editText.setSelection(folder.getName().length());

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String newTitle = editText.getText().toString().trim();
				if (!"".equals(newTitle)) {
					GroupsHelper.hideKeyboard(activity, editText);
					folder.setName(newTitle);
					folderNameView.setText(newTitle);
					if (listener != null) {
						listener.onFolderRenamed(newTitle);
					}
				} else {
					GroupsHelper.showToast("请输入文件夹名称", 10);
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				GroupsHelper.hideKeyboard(activity, editText);
			}
		});
		builder.show();
		// The keyboard is requested after show so the entry field is already on screen.
		GroupsHelper.focusAndShowKeyboard(activity, editText);
	}

	/**
	 * Leaves delete mode, then fades the overlay from full to 0.3 alpha over 100 ms and sets it
	 * GONE only when the fade ends, so isShowing stays true during the fade.
	 */
	public void hideFolder() {
		hideDeleteButton();
		com.nineoldandroids.animation.AnimatorSet animatorSet = new com.nineoldandroids.animation.AnimatorSet();
		animatorSet.playTogether(com.nineoldandroids.animation.ObjectAnimator.ofFloat(rootView,
				"alpha", 1.0F, 0.3F));
		animatorSet.setDuration(100);
		animatorSet.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
			@Override
			public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {
			}

			@Override
			public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {
			}

			@Override
			public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
			}

			@Override
			public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
				rootView.setVisibility(View.GONE);
			}
		});
		animatorSet.start();
	}
	
	/**
	 * Lets the host close delete mode on a touch anywhere except the visible delete button;
	 * returns true only when it closed it, and false when no button is shown because the rect is
	 * then zero-width.
	 */
	public boolean handleOutsideTouch(MotionEvent event) {
		boolean handled = false;
		Rect rect = getDeleteButtonRect();
		if (rect.width() != 0 && !rect.contains((int) event.getRawX(), (int)event.getRawY())) {
			hideDeleteButton();
			handled = true;
		}
		return handled;
	}

	/**
	 * Resets deletePosition and redraws the grid so getView hides every delete button; needs
	 * folderAdapter, which exists only after show.
	 */
	public void hideDeleteButton() {
		deletePosition = -1;
		folderAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns the screen bounds of the delete button of the cell at deletePosition, or an all-zero
	 * rect when none is marked or the pager has no view for that position.
	 */
	public Rect getDeleteButtonRect() {
		Rect rect = new Rect(0, 0, 0, 0);
		View deleteView = null;
		if (deletePosition != -1) {
			deleteView = gridPager.getItemView(deletePosition);
			if (deleteView != null) {
				RelativeLayout deleteBtn = (RelativeLayout) deleteView
						.findViewById(R.id.item_delete_btn);
				int deleteBtnLocation[] = new int[2];
				deleteBtn.getLocationOnScreen(deleteBtnLocation);
				rect = new Rect(deleteBtnLocation[0], deleteBtnLocation[1],
						deleteBtnLocation[0] + deleteBtn.getWidth(),
						deleteBtnLocation[1] + deleteBtn.getHeight());
			}
		}
		return rect;
	}

	public boolean isShowing() {
		return rootView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Makes the overlay visible with a 100 ms fade from 0.3 to full alpha, matching where
	 * hideFolder leaves it, then binds the folder; the adapter and every listener of an earlier
	 * call are replaced.
	 */
	public void show(ApplicationConfigItem folder, boolean showRenameDialog) {
		rootView.setVisibility(View.VISIBLE);
		com.nineoldandroids.animation.AnimatorSet animatorSet = new com.nineoldandroids.animation.AnimatorSet();
		animatorSet.playTogether(com.nineoldandroids.animation.ObjectAnimator.ofFloat(rootView,
				"alpha", 0.3F, 1.0F));
		animatorSet.setDuration(100);
		animatorSet.start();

		this.folder = folder;
		folderNameView.setText(folder.getName());
		// Three columns; the adapter reads deletePosition and itemSize from this view while
		// drawing.
		folderAdapter = new FolderAppAdapter(activity.getApplicationContext(),
				folder.getFolder_apps(), 3);
		int pageSize = folder.getFolder_apps().size() / 9;
		if (folder.getFolder_apps().size() % 9 != 0) {
			pageSize++;
		}
		pointView.setPointCount(pageSize);
		// Each show starts the dots on the first page.
		pointView.setCurrentPoint(0);
		gridPager.setAdapter(folderAdapter);
		gridPager
				.setOnPageChangeListener(new DraggableGridViewPager.OnPageChangeListener() {
					// Keeps the dot indicator on the page the pager settles on.
					@Override
					public void onPageSelected(int position) {
						pointView.setCurrentPoint(position);
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageScrollStateChanged(int arg0) {
					}
				});

		// A tap highlights the cell, launches the app unless the item is itself a folder, and
		// after 500 ms clears the highlight and closes the overlay, so tapping a folder entry only
		// closes it.
		gridPager.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				final FolderAppAdapter.FolderAppViewHolder holder = (FolderAppAdapter.FolderAppViewHolder) view
						.getTag();
				holder.rootLayout.setBackgroundColor(-1775893);
				final ApplicationConfigContent.ApplicationConfigItem item = (ApplicationConfigItem) folderAdapter
						.getItem(position);
				if (!item.isFolder()) {
					GroupDataService.getInstance().onAppItemClick(activity, item);
				}

				view.postDelayed(new Runnable() {
					@Override
					public void run() {
						holder.rootLayout.setBackgroundColor(0x00ffffff);
						hideFolder();
					}
				}, 500);

			}
		});

		gridPager
				.setOnDragListener(new DraggableGridViewPager.OnDragListener() {

					// At drag start the cell takes its edit look: its background is saved, the
					// delete button shown and the badge hidden, with the badge's previous
					// visibility stored in its own tag.
					@Override
					public void onDragStart(int index, View view) {
						final FolderAppAdapter.FolderAppViewHolder holder = (FolderAppAdapter.FolderAppViewHolder) view
								.getTag();
						savedBackground = holder.rootLayout
								.getBackground();

						holder.deleteButton.setVisibility(View.VISIBLE);
						holder.countView.setTag(new Integer(
								holder.countView.getVisibility()));
						holder.countView.setVisibility(View.INVISIBLE);
					}
				});

		gridPager
				.setOnRearrangeListener(new DraggableGridViewPager.OnRearrangeListener() {
					@Override
					public void onRearrange(int oldIndex,
							int newIndex) {
						// Dropping an item in place marks it for deletion
						if (oldIndex == newIndex) {
							deletePosition = oldIndex;
						} else {
							// A real move reorders the adapter's items, copies that order into the
							// folder, leaves delete mode and reports the new order.
							Log.i(TAG, "OnRearrangeListener.onRearrange from="
									+ oldIndex + ", to=" + newIndex);
							org.askerov.dynamicgrid.DynamicGridUtils.e(
									folderAdapter.getItems(), oldIndex, newIndex);
							syncFolderApps();
							hideDeleteButton();
							if (listener != null) {
								listener.onFolderOrderChanged(AppFolderView.this.folder);
							}
						}
					}
				});

		// The rename dialog opens only after every handler is set, on top of the now visible
		// overlay.
		if (showRenameDialog) {
			showRenameDialog();
		}
	}

	/**
	 * Grid adapter for the folder's apps; as an inner class it reads deletePosition and itemSize
	 * and calls removeApp on the enclosing view.
	 */
	class FolderAppAdapter extends org.askerov.dynamicgrid.BaseDynamicGridAdapter {
		public FolderAppAdapter(Context context, List<?> items, int columnCount) {
			super(context, items, columnCount);
		}

		/**
		 * Recycles cells through the holder kept in the view tag; only the cell at deletePosition
		 * shows its delete button and hides its badge, every other cell keeps the badge state bind
		 * gave it.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			FolderAppViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.item_folder_app_grid, null);
				holder = new FolderAppViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (FolderAppViewHolder) convertView.getTag();
			}
			ApplicationConfigItem application = (ApplicationConfigItem) getItem(position);
			holder.bind(application);

			if (position == deletePosition) {
				holder.deleteButton.setVisibility(View.VISIBLE);
				holder.countView.setVisibility(View.INVISIBLE);
			} else {
				holder.deleteButton.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
		
		public class FolderAppViewHolder {
			private TextView titleView;
			private ImageView iconView;
			private RelativeLayout rootLayout;
			private RelativeLayout deleteButton;
			private TextView countView;

			/**
			 * Each cell's root is set to itemSize high so three rows fill the pager, which is 3 *
			 * itemSize high.
			 */
			private FolderAppViewHolder(View convertView) {
				titleView = (TextView) convertView.findViewById(R.id.item_title);
				iconView = (ImageView) convertView.findViewById(R.id.item_img);
				rootLayout = (RelativeLayout) convertView.findViewById(R.id.item_root);
				deleteButton = (RelativeLayout) convertView.findViewById(R.id.item_delete_btn);
				countView = (TextView) convertView.findViewById(R.id.notification_count);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rootLayout.getLayoutParams();
				lp.height = itemSize;
				rootLayout.setLayoutParams(lp);
			}

			/**
			 * Fills a cell for one item; the background is reset to transparent because a recycled
			 * view may still carry the tap highlight.
			 */
			void bind(final ApplicationConfigItem item) {
				GlobalDefine.getThemeConfig(UserSession.getTheme());
				// The listener is replaced on every bind, so a recycled cell's delete button
				// always removes the item it currently shows.
				deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						removeApp(item);
					}
				});
				rootLayout.setBackgroundColor(0x00ffffff);
				titleView.setText(item.getName());
				// Folders get the fixed folder icon; apps with an empty icon URL get a default
				// chosen by name, the rest load through ImageLoader with a default bitmap and the
				// activity's image cache.
				if (item.isFolder()) {
					iconView.setImageResource(R.drawable.folder);
				} else {
					if (item.getIcon_url().equals("")) {
						iconView.setImageResource(GlobalDefine.getDefaultAppIcon(item.getName()));
					} else {
						ImageLoader.getInstance().displayDisk(item.getIcon_url(), iconView, DefaultBitmaps.getWebAppDefaultIcon(), activity.imageCache);
					}
				}

				// The badge caps at two digits: 5 shows 5, 150 shows 99+, and zero or less hides
				// it.
				int unReadCount = item.getAppUnReadCount();
				if (unReadCount > 0) {
					countView.setVisibility(View.VISIBLE);
					if (unReadCount > 99) {
						countView.setText("99+");
					} else {
						countView.setText("" + unReadCount);
					}
				} else {
					countView.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Host callbacks for each change the overlay makes to a folder: a removed app, a new app order
	 * and a new name.
	 */
	public interface AppFolderListener {
		public void onAppRemoved(ApplicationConfigContent.ApplicationConfigItem folder,
				ApplicationConfigContent.ApplicationConfigItem item);

		public void onFolderOrderChanged(ApplicationConfigContent.ApplicationConfigItem folder);

		public void onFolderRenamed(String name);
	}
}
