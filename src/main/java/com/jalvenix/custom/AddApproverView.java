/*
 * Shows an ordered, editable list of approver rows inside approver_root, plus an add button whose
 * label names the next ordinal. Rows are inflated by addApprover or appendApprover, and each row
 * holds its GroupUser as the view tag, which is where the get methods read the list back from.
 * After every add or remove, one of two refresh passes, chosen by isSetted, renumbers the rows and
 * rewires arrows, delete buttons and taps. Taps are reported through ApproverListener. setSetted,
 * setSettedNum and setSetting only store flags, which take effect on the next add or remove.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.valmedor.www.R;

import java.util.ArrayList;

public class AddApproverView extends LinearLayout {

	private Context context = null;
	private LayoutInflater inflater = null;

	private LinearLayout approverContainer = null;
	private LinearLayout addApproverRoot = null;
	private LinearLayout addAboveApproverRoot = null;
	private TextView addApproverText = null;

	private ApproverListener listener = null;

	/**
	 * isSetting lets row 0 be deleted in the setting pass, isSetted selects
	 * refreshSettedApprovers, and settedNum is how many rows at the end of the container stay
	 * fixed in that pass.
	 */
	private boolean isSetting = false;
	private boolean isSetted = false;
	private int settedNum = 0;

	/**
	 * Callbacks for the two add buttons, a row tap (passing the row's tag at tap time) and a
	 * completed removal; every call site checks for a null listener first.
	 */
	public interface ApproverListener {
		void onAddApprover();

		void onAddAboveApprover();

		void onApproverClick(GroupUser user);

		void onApproverRemoved();
	}

	public AddApproverView(Context context) {
		super(context);

		init(context);
	}

	public AddApproverView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public void release() {

	}

	private void init(Context context) {
		// Returns before inflating in the layout editor preview, so every child field stays null
		// there.
		if (isInEditMode())
			return;
		setBackgroundColor(0xffffffff);

		this.context = context;
		// The context must be an Activity; any other Context makes this cast throw.
		inflater = ((Activity) context).getLayoutInflater();
		View approverView = inflater.inflate(R.layout.view_add_approver, null);
		addView(approverView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		approverContainer = (LinearLayout) approverView
				.findViewById(R.id.approver_root);
		addApproverRoot = (LinearLayout) approverView
				.findViewById(R.id.add_approver_root);
		addApproverRoot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onAddApprover();
			}
		});

		addAboveApproverRoot = (LinearLayout) approverView
				.findViewById(R.id.add_above_approver_root);
		addAboveApproverRoot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onAddAboveApprover();
			}
		});
		addApproverText = (TextView) approverView
				.findViewById(R.id.add_approver_text);

		// The container is still empty here, so the row loop does nothing; the setting pass sets
		// the add button to its first label, while the set pass would leave it untouched.
		if (!isSetted) {
			refreshSettingApprovers();
		} else {
			refreshSettedApprovers();
		}
	}

	/**
	 * Any status other than "0" counts as a hint: "1" marks placeholder rows made by the add
	 * methods, and "2" is set by replaceApprover.
	 */
	private boolean hasApproverHint(GroupUser approver) {
		if (!approver.getApproverHintStatus().equals("0"))
			return true;

		return false;
	}

	/**
	 * Asks for confirmation with the row's name in quotes; only the positive button removes the
	 * row, and the negative button just dismisses.
	 */
	private void confirmRemove(String approverName, final View approverView) {
		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				removeApproverView(approverView);
			}
		};
		DialogHelper.createTitledDialog(
				context,
				new StringBuilder().append("确定移除").append("\"").append(approverName)
						.append("\"?").toString())
				.setPositiveButton("确定", l)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();
	}

	/**
	 * In set mode the last settedNum rows are fixed: they have no delete button and are tappable
	 * only when their user has a hint. Earlier rows, which addApprover inserts at index 0, get a
	 * delete button and a tap handler. Example: 5 rows with settedNum 2 gives fixed rows 3 and 4.
	 */
	private void refreshSettedApprovers() {
		int count = approverContainer.getChildCount();

		for (int i = 0; i < count; i++) {
			final View approverView = approverContainer.getChildAt(i);
			TextView approverIndex = (TextView) approverView
					.findViewById(R.id.approver_index);
			// Labels are rebuilt from the row position on every pass, so they stay in sequence
			// after inserts and removals.
			approverIndex.setText(new StringBuilder().append("第")
					.append(GroupsHelper.toChineseNumber(i + 1)).append("审批人")
					.toString());

			ImageView approverArrow = (ImageView) approverView
					.findViewById(R.id.approver_arrow);
			RelativeLayout approverDeleteBtn = (RelativeLayout) approverView
					.findViewById(R.id.approver_delete_btn);

			final TextView approverName = (TextView) approverView
					.findViewById(R.id.approver_name);
			if (i >= count - settedNum) {
				GroupUser user = (GroupUser) approverView.getTag();

				if (hasApproverHint(user)) {
					approverArrow.setVisibility(View.VISIBLE);
					approverView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (listener != null) {
								GroupUser user = (GroupUser) v.getTag();
								listener.onApproverClick(user);
							}
						}
					});
				} else {
					approverArrow.setVisibility(View.INVISIBLE);
					// Setting a null listener still makes the view clickable, so clickable is
					// turned off after it.
					approverView.setOnClickListener(null);
					approverView.setClickable(false);
				}
				approverDeleteBtn.setVisibility(View.GONE);
			} else {
				approverArrow.setVisibility(View.GONE);
				approverDeleteBtn.setVisibility(View.VISIBLE);

				approverDeleteBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reads the name at click time, so a name changed later by replaceApprover
						// is the one shown in the dialog.
						String approverName = ((TextView) approverView
								.findViewById(R.id.approver_name)).getText()
								.toString();
						confirmRemove(approverName, approverView);
					}
				});

				approverView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							GroupUser user = (GroupUser) v.getTag();
							listener.onApproverClick(user);
						}
					}
				});
			}
		}
	}

	/**
	 * In the setting pass, row 0 shows the arrow and cannot be deleted unless isSetting is true;
	 * every other row gets a delete button. Every row gets a fresh tap handler that replaces the
	 * one from the previous pass.
	 */
	private void refreshSettingApprovers() {
		int count = approverContainer.getChildCount();
		for (int i = 0; i < count; i++) {
			final View approverView = approverContainer.getChildAt(i);
			TextView approverIndex = (TextView) approverView
					.findViewById(R.id.approver_index);
			approverIndex.setText(new StringBuilder().append("第")
					.append(GroupsHelper.toChineseNumber(i + 1)).append("审批人")
					.toString());

			ImageView approverArrow = (ImageView) approverView
					.findViewById(R.id.approver_arrow);
			RelativeLayout approverDeleteBtn = (RelativeLayout) approverView
					.findViewById(R.id.approver_delete_btn);

			final TextView approverName = (TextView) approverView
					.findViewById(R.id.approver_name);
			if (i == 0 && !isSetting) {
				approverArrow.setVisibility(View.VISIBLE);
				approverDeleteBtn.setVisibility(View.GONE);
			} else {
				approverArrow.setVisibility(View.GONE);
				approverDeleteBtn.setVisibility(View.VISIBLE);

				approverDeleteBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String approverName = ((TextView) approverView
								.findViewById(R.id.approver_name)).getText()
								.toString();
						confirmRemove(approverName, approverView);
					}
				});
			}

			approverView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						GroupUser user = (GroupUser) v.getTag();
						listener.onApproverClick(user);
					}
				}
			});
		}

		// The add button names the next ordinal: with 2 rows it uses toChineseNumber(3).
		if (count == 0)
			addApproverText.setText("+添加审批人");
		else
			addApproverText.setText("+添加第"
					+ GroupsHelper.toChineseNumber(count + 1) + "审批人");
	}

	/**
	 * Inflates a row for user and mutates user. An empty user_id is replaced by the current row
	 * count as a string and marked as a placeholder with status "1" and grey text, while a real id
	 * gets status "0". Example: with 2 rows, an empty id becomes "2".
	 */
	public void addApprover(GroupUser user) {
		View approverView = inflater.inflate(R.layout.listarray_approver, null);
		TextView approverName = (TextView) approverView
				.findViewById(R.id.approver_name);

		if (user.getUser_id().equals("")) {
			user.setUser_id(new StringBuilder()
					.append(approverContainer.getChildCount()).toString());
			user.setApproverHintStatus("1");
			approverName.setTextColor(0xffaaaaaa);
		} else {
			user.setApproverHintStatus("0");
			approverName.setTextColor(0xff000000);
		}

		approverName.setText(user.getNickname());
		// Names longer than 12 characters use 12dip text; shorter names use 14dip.
		if (user.getNickname().length() > 12)
			approverName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		else
			approverName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		approverView.setTag(user);
		approverView.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// In set mode new rows go to index 0, ahead of the fixed tail counted by settedNum;
		// otherwise they are appended.
		if (!isSetted) {
			approverContainer.addView(approverView);

			refreshSettingApprovers();
		} else {
			approverContainer.addView(approverView, 0);

			refreshSettedApprovers();
		}
	}

	/**
	 * Like addApprover, but it always appends in either mode, and it only shrinks the text for
	 * long placeholder names; other rows keep the text size from the row layout.
	 */
	public void appendApprover(GroupUser user) {
		View approverView = inflater.inflate(R.layout.listarray_approver, null);
		TextView approverName = (TextView) approverView
				.findViewById(R.id.approver_name);

		if (user.getUser_id().equals("")) {
			user.setUser_id(new StringBuilder()
					.append(approverContainer.getChildCount()).toString());
			user.setApproverHintStatus("1");
			approverName.setTextColor(0xffaaaaaa);
			if (user.getNickname().length() > 12)
				approverName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		} else {
			approverName.setTextColor(0xff000000);
			user.setApproverHintStatus("0");
		}
		approverName.setText(user.getNickname());
		approverView.setTag(user);
		approverView.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		approverContainer.addView(approverView);
		if (!isSetted)
			refreshSettingApprovers();
		else
			refreshSettedApprovers();
	}

	/**
	 * Swaps the normal add button for the add-above button, whose tap calls onAddAboveApprover.
	 */
	public void showAddAboveButton() {
		addApproverRoot.setVisibility(View.GONE);
		addAboveApproverRoot.setVisibility(View.VISIBLE);
	}

	/**
	 * Collects ids in row order and skips placeholders with status "1"; rows with status "0" or
	 * "2" are included.
	 */
	public ArrayList<String> getApproverIdList() {
		ArrayList<String> approverIds = new ArrayList<String>();

		int count = approverContainer.getChildCount();
		for (int i = 0; i < count; i++) {
			View approverView = approverContainer.getChildAt(i);
			GroupUser user = (GroupUser) approverView.getTag();
			if (!user.getApproverHintStatus().equals("1"))
				approverIds.add(user.getUser_id());
		}

		return approverIds;
	}

	/**
	 * Returns every row's tag in order, placeholders included.
	 */
	public ArrayList<GroupUser> getApproverList() {
		ArrayList<GroupUser> users = new ArrayList<GroupUser>();

		int count = approverContainer.getChildCount();
		for (int i = 0; i < count; i++) {
			users.add((GroupUser) approverContainer.getChildAt(i).getTag());
		}

		return users;
	}

	public ApproverListener getApproverListener() {
		return listener;
	}

	public int getSettedNum() {
		return settedNum;
	}

	public boolean isSetted() {
		return isSetted;
	}

	public boolean isSetting() {
		return isSetting;
	}

	/**
	 * Removes the row, renumbers the remaining rows with the pass for the current mode, then
	 * notifies the listener.
	 */
	public void removeApproverView(View deleteView) {
		approverContainer.removeView(deleteView);

		if (!isSetted)
			refreshSettingApprovers();
		else
			refreshSettedApprovers();

		if (listener != null)
			listener.onApproverRemoved();
	}

	/**
	 * Matches by user_id and removes only the first matching row in container order; when nothing
	 * matches, the list is left unchanged.
	 */
	public void removeApprover(GroupUser user) {
		for (int i = 0; i < approverContainer.getChildCount(); i++) {
			View approverView = approverContainer.getChildAt(i);
			GroupUser approver = (GroupUser) approverView.getTag();
			if (approver.getUser_id().equals(user.getUser_id())) {
				removeApproverView(approverView);
				break;
			}
		}
	}

	/**
	 * Swaps the name and tag of the first row whose id matches oldApprover, and mutates
	 * newApprover as the add methods do, except that a placeholder id is the row index. No refresh
	 * runs afterwards; the existing tap handlers still work because they read the tag at click
	 * time.
	 */
	public void replaceApprover(GroupUser oldApprover, GroupUser newApprover) {
		int count = approverContainer.getChildCount();
		for (int i = 0; i < count; i++) {
			View approverView = approverContainer.getChildAt(i);
			GroupUser approver = (GroupUser) approverView.getTag();
			if (approver.getUser_id().equals(oldApprover.getUser_id())) {
				TextView approverName = (TextView) approverView
						.findViewById(R.id.approver_name);
				approverName.setText(newApprover.getNickname());

				if (newApprover.getUser_id().equals("")) {
					newApprover.setUser_id(String.valueOf(i));
					approverName.setTextColor(0xffaaaaaa);
					newApprover.setApproverHintStatus("1");
				} else {
					approverName.setTextColor(0xff000000);
					newApprover.setApproverHintStatus("0");
				}

				// Outside setting mode, replacing a row whose old user had a hint gives the new
				// user status "2", overriding the "0" or "1" set above. hasApproverHint then
				// treats the row as hinted, and getApproverIdList still includes its id.
				if (!isSetting && hasApproverHint(approver))
					newApprover.setApproverHintStatus("2");

				if (newApprover.getNickname().length() > 12)
					approverName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				else
					approverName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

				approverView.setTag(newApprover);

				break;
			}
		}
	}

	public void setApproverListener(ApproverListener listener) {
		this.listener = listener;
	}

	/**
	 * These setters only store values, so the layout reflects them only after the next add or
	 * remove.
	 */
	public void setSetted(boolean isSetted) {
		this.isSetted = isSetted;
	}

	public void setSettedNum(int settedNum) {
		this.settedNum = settedNum;
	}

	public void setSetting(boolean isSetting) {
		this.isSetting = isSetting;
	}
}
