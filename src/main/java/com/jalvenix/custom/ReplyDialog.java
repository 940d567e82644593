/*
 * Shows a bottom-anchored comment box over a GroupsBaseActivity and posts the entered text as a
 * task comment. The constructor builds the views, which requests the keyboard, and switches the
 * activity window to resize for it. Tapping send closes the dialog and starts a CommentTask. The
 * task shows a submitting dialog, calls GroupApi off the main thread and toasts on success.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.WorksInOneDayContent;
import com.jalvenix.net.GroupApi;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

/** 浮层形式的评论对话框 */
public class ReplyDialog extends Dialog {
	private GroupsBaseActivity activity;

	public ReplyDialog(final GroupsBaseActivity activity,
			final WorksInOneDayContent content) {
		super(activity, R.style.dialog);

		// Assigned before setupViews, which reads this field for the screen width and the keyboard
		// call.
		this.activity = activity;

		setupViews(activity, content);
		setSoftInputMode(activity,
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	/**
	 * 控件绑定及动作响应
	 */
	private void setupViews(final Context ctx,
			final WorksInOneDayContent content) {
		setContentView(R.layout.dialog_reply);
		Window win = this.getWindow();
		WindowManager.LayoutParams params = win.getAttributes();
		win.setGravity(Gravity.BOTTOM);
		params.width = GroupsHelper.getScreenWidth(this.activity, 0);
		win.setAttributes(params);
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);

		final TextView replyButton = (TextView) findViewById(R.id.chat_reply_btn);
		final TextView replyEdit = (TextView) findViewById(R.id.chat_reply_edit);

		replyEdit.requestFocus();
		GroupsHelper.focusAndShowKeyboard(activity, replyEdit);

		replyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String reply = replyEdit.getText().toString().trim();
				// Blank or whitespace-only input shows a toast and leaves the dialog open.
				if (reply.equals("")) {
					GroupsHelper.showToast("请输入评论内容", 10);
					return;
				}
				ReplyDialog.this.dismiss();
				new CommentTask(content, reply).execute();
			}
		});

	}

	/**
	 * 设置软键盘弹出模式
	 */
	public static void setSoftInputMode(Activity activity, int mode) {
		// Skipped for a finishing activity; the attributes are written back only when the mode
		// changes.
		if (activity.isFinishing()) {
			return;
		}
		Window window = activity.getWindow();
		WindowManager.LayoutParams wlap = window.getAttributes();
		if (wlap.softInputMode != mode) {
			wlap.softInputMode = mode;
			activity.getWindow().setAttributes(wlap);
		}
	}

	private class CommentTask extends AsyncTask {
		private WorksInOneDayContent content;

		public CommentTask(WorksInOneDayContent content, String comment) {
			this.comment = comment;
			this.content = content;
		}

		private String comment;
		private BaseContent result = null;

		@Override
		protected Object doInBackground(Object... params) {
			// Only the comment text and the content's task id are filled in, with "task_comment"
			// as the kind; the response is kept for onPostExecute.
			result = GroupApi.addTaskCommentWithMentions("", "", comment,
					content.getTask_id(), "task_comment", "", "", "", "", null);
			return null;
		}

		@Override
		protected void onPostExecute(Object o) {
			activity.dismissProgressDialog();
			// The success toast appears only when checkResponse accepts the result.
			if (GroupsHelper.checkResponse(result, activity, false)) {
				GroupsHelper.showToast("发送成功", 10);
			}
			super.onPostExecute(o);
		}

		@Override
		protected void onPreExecute() {
			activity.showSubmittingDialog();
			super.onPreExecute();
		}

	}

}
