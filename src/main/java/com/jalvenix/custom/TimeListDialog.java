/*
 * Shows a list of dates in a dialog; tapping a row reports that date to the listener unless it
 * equals the already selected one, and the dialog dismisses either way. Optional scores from
 * setScores appear beside each date, matched by the date formatted as YYYY-MM-DD. The window is
 * sized once in the constructor and can be moved later through setGravity and setOffsetY.
 */
package com.jalvenix.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.ScoreListContent;
import com.valmedor.www.R;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.HashMap;

public class TimeListDialog extends Dialog {
	
	private Context context;
	private Window window                = null;
	private ListView listView;
	private ArrayList<DateTime> dates;
	private DateTime selectedTime;
	OnTimeSelectedListener listener;
	/**
	 * Maps a day key to its score text; filled only by setScores.
	 */
	private HashMap<String, String> dayScores = new HashMap<String, String>();
	private TimeListAdapter adapter = null;
	private boolean showScore = false;
	
	public TimeListDialog(Context context, ArrayList<DateTime> dates, DateTime selectedTime, boolean showScore, OnTimeSelectedListener listener) {
		super(context,R.style.transparent_bg_dialog);
		this.dates = dates;
		this.selectedTime = selectedTime;
		this.listener = listener;
		this.showScore = showScore;
		initView();
	}


	private void initView() {
		this.setContentView(R.layout.dialog_time_list);
		listView = (ListView) this.findViewById(R.id.time_list);
		adapter = new TimeListAdapter();
		listView.setAdapter(adapter);
		
		window = this.getWindow();
		WindowManager.LayoutParams attributes = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		if(showScore){
			attributes.width = GroupsHelper.dpToPx(180);
		}else{
			attributes.width = GroupsHelper.dpToPx(160);
		}
		attributes.y = GroupsHelper.dpToPx(150);

		// At most seven rows are visible at once
		int maxi = 7 ;
		if(dates != null && dates.size()<7){
			maxi = dates.size();
		}
		// Height is 40 dp per visible row plus 8 dp: 3 dates give 128 dp, and ten dates are capped
		// at 7 rows, 288 dp.
		attributes.height = GroupsHelper.dpToPx(40)*maxi+GroupsHelper.dpToPx(8);
		// This overrides the CENTER gravity set above, so the 150 dp y offset is measured from the
		// top of the screen.
		attributes.gravity = Gravity.TOP;
		
		
		window.setAttributes(attributes);
		
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);
		scrollToSelected();
	}

	/**
	 * Scrolls so the date equal to selectedTime is the first row; when there is none, or either
	 * value is null, the list stays at its top.
	 */
	private void scrollToSelected() {
		if(dates == null || selectedTime == null){
			return;
		}
		for (int i = 0 ; i < dates.size() ; i++) {
			DateTime _time = dates.get(i);
			if (selectedTime.equals(_time)){
				listView.setSelection(i);
				break;
			}
		}
	}
	
	public void setGravity(int g) {
		WindowManager.LayoutParams attributes = window.getAttributes();
		attributes.gravity = g;
		window.setAttributes(attributes);
	}
	

	public class TimeListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			if(dates == null){
				return 0;
			}
			return dates.size();
		}

		@Override
		public Object getItem(int position) {
			if(dates == null){
				return null;
			}
			return dates.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click handler works from the date itself.
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			TimeViewHolder holder;
			if(view == null){
				view = getLayoutInflater().inflate(R.layout.listarray_time_list, null);
				holder = new TimeViewHolder();
				holder.dayText = (TextView)view.findViewById(R.id.time_day);
				holder.weekText = (TextView)view.findViewById(R.id.time_week);
				holder.scoreText = (TextView)view.findViewById(R.id.time_score);
				holder.rootLayout = (LinearLayout) view.findViewById(R.id.time_root);
				view.setTag(holder);
			}else{
				holder = (TimeViewHolder)view.getTag();
			}
			final DateTime date = (DateTime) getItem(position);
			holder.dayText.setText(date.getMonth()+"月"+date.getDay()+"日");
			
			holder.weekText.setText(GroupsHelper.getWeekdayName(date.getWeekDay()));
			
			holder.rootLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// With no selection any tapped date is reported; tapping the already selected
					// date only dismisses.
					if(selectedTime == null){
						if(listener != null){
							listener.onTimeSelected(date);
						}
					}else{
						if(!selectedTime.equals(date)){
							if(listener != null){
								listener.onTimeSelected(date);
							}
						}
					}
					TimeListDialog.this.dismiss();
				}
			});
			
			// Keys stored by setScores must use this same YYYY-MM-DD form, or no score is found
			// for the row.
			String score = dayScores.get(date.format("YYYY-MM-DD"));
			// With scores on, a missing score keeps the slot INVISIBLE so it still takes its
			// space; with scores off the slot is GONE.
			if(showScore){
				if(score != null){
					holder.scoreText.setText(score);
					holder.scoreText.setVisibility(View.VISIBLE);
				}else{
					holder.scoreText.setVisibility(View.INVISIBLE);
				}
			}else{
				holder.scoreText.setVisibility(View.GONE);
			}
			
			return view;
		}
		
		
		public class TimeViewHolder{
			TextView dayText;
			TextView weekText;
			TextView scoreText;
			LinearLayout rootLayout;
		}

	}
	
	public interface OnTimeSelectedListener{
		public void onTimeSelected(DateTime time);
	}


	/**
	 * Replaces all scores; items whose score is the string 0 are left out so those days show none,
	 * and a null argument just clears the map before the list is redrawn.
	 */
	public void setScores(ScoreListContent data) {
		dayScores.clear();
		if(data != null){
			for(ScoreListContent.ScoreItem item : data.getData()){
				if(!item.getScore().equals("0")){
					dayScores.put(item.getDayis(), item.getScore());
				}
			}
		}
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
	}


	public void setOffsetY(int y) {
		WindowManager.LayoutParams attributes = window.getAttributes();
		attributes.y = y;
		window.setAttributes(attributes);
	}
}
