/*
 * Shows a centered, cancelable dialog that lists the given items by name and reports the one the
 * user taps. The constructor builds the whole view at once, so the item list is fixed from
 * construction on. setItemSelectListener can still be called afterwards, because each click reads
 * the listener field at that moment. A tap on a name calls the listener and then dismisses the
 * dialog; with no listener set, taps do nothing and the dialog stays open.
 */
package com.jalvenix.custom;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class ApprovalFilterDialog extends Dialog {
	private GroupsBaseActivity activity;
	private ArrayList<ShenpiCustomItemContent> items;
	private ListView list;
	private ItemSelectListener listener;

	public interface ItemSelectListener {
		void onItemSelected(ShenpiCustomItemContent item);
	}

	/**
	 * Reads the enclosing dialog's items field directly, so a null list shows as an empty list
	 * rather than failing.
	 */
	private class FilterItemAdapter extends BaseAdapter {

		class ItemViewHolder {
			TextView nameView;
		}

		@Override
		public int getCount() {
			if (items == null)
				return 0;
			else
				return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder = null;
			// Rows are recycled: a row is inflated and its holder stored as the tag only when
			// convertView is null; otherwise the holder already in the tag is reused.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.listarray_filter_select_item, null);
				holder = new ItemViewHolder();
				holder.nameView = (TextView)convertView
						.findViewById(R.id.item_name);
				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}

			final ShenpiCustomItemContent item = (ShenpiCustomItemContent)getItem(position);
			holder.nameView.setText(item.getName());
			// The click listener is replaced on every bind, so a recycled row reports the item now
			// at this position, not the one it first showed.
			holder.nameView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if( listener != null){
						listener.onItemSelected(item);
						ApprovalFilterDialog.this.dismiss();
					}
				}
			});
			return convertView;
		}

	}

	public ApprovalFilterDialog(GroupsBaseActivity activity,
			ArrayList<ShenpiCustomItemContent> items) {
		super(activity, R.style.dialog);
		this.activity = activity;
		this.items = items;
		initView();
	}

	private void setupList() {
		list = (ListView) findViewById(R.id.filter_lsitview);
		list.setAdapter(new FilterItemAdapter());
	}

	private void initView() {
		setContentView(R.layout.dialog_filter);
		Window window = getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		int width = GroupsHelper.getScreenWidth(activity, 0);
		GroupsHelper.getScreenHeight(activity, 0);
		// The width is 90% of the value from getScreenWidth, truncated to int; for example, 1080
		// gives 972.
		wl.width = (int) (width * 0.9);

		window.setAttributes(wl);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		setupList();
	}

	public void setItemSelectListener(ItemSelectListener listener) {
		this.listener = listener;
	}
}
