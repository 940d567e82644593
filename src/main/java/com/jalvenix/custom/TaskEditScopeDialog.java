package com.jalvenix.custom;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

public class TaskEditScopeDialog extends ListChoiceDialog {

	protected TaskEditScopeDialog(Context context, String title,
			ArrayList<String> items, DialogInterface.OnClickListener listener) {
		super(context, title, items, listener);

	}

	/**
	 * is_sharemember wins over is_receiver. Each case gives two entries: index 0 for this
	 * occurrence only, 1 for this and later ones. Cancel follows at index 2.
	 */
	public static TaskEditScopeDialog create(Activity activity, boolean is_sharemember, boolean is_receiver, DialogInterface.OnClickListener onClickListener) {
		ArrayList<String> items = new ArrayList<String>();


		if(is_sharemember)
		{
			items.add("仅认领此次任务");
			items.add("认领此次及以后的任务");
		}
		else if(is_receiver)
		{
			items.add("仅删除此次任务");
			items.add("删除此次及以后的任务");
		}
		else
		{
			items.add("仅修改此次任务");
			items.add("修改此次及以后的任务");
		}

		TaskEditScopeDialog dialog = new TaskEditScopeDialog(
				(Context) activity, "请选择", items, onClickListener);

		return dialog;
	}

}
