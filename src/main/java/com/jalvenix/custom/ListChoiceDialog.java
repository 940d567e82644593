/*
 * Wraps an AlertDialog that shows either a list of strings or a ListAdapter, with a title. A tap
 * dismisses the dialog and then passes the tapped index to the caller's listener. The string
 * version adds one extra last entry that cancels the dialog and does not reach the listener.
 */
package com.jalvenix.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListAdapter;

import com.jalvenix.base.DialogHelper;

import java.util.ArrayList;

public class ListChoiceDialog {
	public AlertDialog dialog;
	
	public ListChoiceDialog(Context context, String title, final ArrayList<String> items,
			final DialogInterface.OnClickListener listener) {
		// Adds the cancel entry to the caller's own list. A list passed in a second time gets a
		// second copy.
		items.add("取消");
		CharSequence[] optionsChars = items
				.toArray(new CharSequence[items.size()]);
		dialog = DialogHelper.createTitledDialog(context, "").setItems(optionsChars,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// Matching is by text, so any caller item equal to the cancel string also
						// cancels. For every other row, which is the index in the caller's
						// original list.
						if(!items.get(which).equals("取消"))
						{
							dismiss();
							if (listener != null) {
								listener.onClick(dialogInterface, which);
							}
						}
						else
						{
							// Uses cancel rather than dismiss, so any cancel listener set on the
							// dialog runs.
							dialog.cancel();
						}
					}
				}).setTitle(title).create();

	}
	
	public ListChoiceDialog(Context context, String title, ListAdapter adapter, final DialogInterface.OnClickListener listener)
	{
		// Every adapter row dismisses the dialog and is forwarded. This version adds no cancel
		// row.
		dialog = DialogHelper.createTitledDialog(context, "").setAdapter(adapter, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				dismiss();
				if (listener != null) {
					listener.onClick(dialogInterface, which);
				}				
			}
		}).setTitle(title).create();
	}

	public void dismiss()
	{
		dialog.dismiss();
	}
	
	public void show() {
		dialog.show();
	}
}
