/*
 * Supplies text cells for a header row of week labels, inflating one cell layout per label. Every
 * cell reports itself as disabled, so the header cannot be selected or clicked. Longer labels are
 * drawn one size smaller so they fit the cell.
 */
package com.jalvenix.custom.calendar;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valmedor.www.R;

import java.util.List;

public class WeekHeaderAdapter extends BaseAdapter {
	private Context context;
	private List<String> items;
	
	private LayoutInflater inflater;
	
	 /**
	  * Together with isEnabled returning false, this turns off selection and clicks for the whole
	  * header.
	  */
	 @Override
	 public boolean areAllItemsEnabled () {
		 return false;
	 }
	 
	 @Override
	 public boolean isEnabled (int position) {
		 return false;
	 }
	 
	public WeekHeaderAdapter(Context context, List<String> items) {
		this.context = context;
		this.items = items;
		
		// The inflater is fetched once here and reused for every cell.
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A cell is inflated only when no recycled view is offered.
			convertView = inflater.inflate(R.layout.week_cell, null);
		}
		
		TextView textView = (TextView)convertView.findViewById(R.id.text);
		// The cast needs every entry in items to be a String; a null entry fails on the length
		// check.
		String text = (String)getItem(position);
		// Labels of up to three characters get 12sp and longer ones get 11sp; for example, "Mon"
		// is drawn at 12sp and "Tues" at 11sp.
		if (text.length() <= 3) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		} else {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		}
		textView.setText(text);
		textView.setGravity(Gravity.CENTER);
		
		return convertView;
	}
}
