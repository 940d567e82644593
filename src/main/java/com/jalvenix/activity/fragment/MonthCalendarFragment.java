package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.custom.calendar.CalendarListener;
import com.jalvenix.custom.calendar.WeekHeaderAdapter;
import com.valmedor.www.R;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.TimeZone;

/**
 * Month grid of MyCalendarActivity, starting at the "year" and "month" arguments (month 1 to 12).
 * Days on which a task ends carry a dot; a tapped day is selected and reported to the listener,
 * and selectDate moves the grid to a day picked elsewhere.
 */
public class MonthCalendarFragment extends Fragment {

	private Activity activity;
	private CalendarListener listener;
	private DateTime month;
	private DateTime selected = DateTime.today(TimeZone.getDefault());
	private final HashSet<String> taskDays = new HashSet<String>();
	private TextView titleText;
	private DayAdapter dayAdapter;

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setListener(CalendarListener listener) {
		this.listener = listener;
	}

	/** Marks the days on which the given tasks end. */
	public void setJobs(ArrayList<JobItemContent> jobs) {
		taskDays.clear();
		for (JobItemContent job : jobs) {
			String end = job.getEnd_date_normal();
			if (end != null && end.length() >= 10) {
				taskDays.add(end.substring(0, 10));
			}
		}
		refresh();
	}

	public void selectDate(DateTime date) {
		selected = date;
		month = date.getStartOfMonth();
		refresh();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.page_month_calendar, container, false);
		Bundle args = getArguments();
		month = args != null && args.containsKey("year")
				? DateTime.forDateOnly(args.getInt("year"), args.getInt("month"), 1)
				: selected.getStartOfMonth();

		titleText = (TextView) view.findViewById(R.id.calendar_title);
		view.findViewById(R.id.calendar_prev).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				month = month.minusDays(1).getStartOfMonth();
				refresh();
			}
		});
		view.findViewById(R.id.calendar_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				month = month.getEndOfMonth().plusDays(1).getStartOfMonth();
				refresh();
			}
		});
		((GridView) view.findViewById(R.id.calendar_week)).setAdapter(
				new WeekHeaderAdapter(activity, Arrays.asList("日", "一", "二", "三", "四", "五", "六")));

		GridView days = (GridView) view.findViewById(R.id.calendar_days);
		dayAdapter = new DayAdapter();
		days.setAdapter(dayAdapter);
		days.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View cell, int position, long id) {
				DateTime date = dayAdapter.getItem(position);
				if (date != null) {
					selected = date;
					refresh();
					if (listener != null) {
						listener.onDateClick(date, cell);
					}
				}
			}
		});
		refresh();
		return view;
	}

	private void refresh() {
		if (titleText == null || month == null) {
			return;
		}
		titleText.setText(month.format("YYYY年M月"));
		dayAdapter.notifyDataSetChanged();
	}

	private class DayAdapter extends BaseAdapter {

		/** Blank cells before the 1st, so that it falls under its weekday (Sunday first). */
		private int leading() {
			return month.getWeekDay() - 1;
		}

		@Override
		public int getCount() {
			return leading() + month.getNumDaysInMonth();
		}

		@Override
		public DateTime getItem(int position) {
			int day = position - leading() + 1;
			return day < 1 ? null : DateTime.forDateOnly(month.getYear(), month.getMonth(), day);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView cell = convertView == null ? new TextView(activity) : (TextView) convertView;
			cell.setGravity(Gravity.CENTER);
			cell.setMinHeight((int) (44 * activity.getResources().getDisplayMetrics().density));
			DateTime date = getItem(position);
			if (date == null) {
				cell.setText("");
				cell.setBackgroundColor(Color.TRANSPARENT);
				return cell;
			}
			String key = date.format("YYYY-MM-DD");
			cell.setText(date.getDay() + (taskDays.contains(key) ? "\n•" : "\n "));
			boolean isSelected = date.isSameDayAs(selected);
			cell.setBackgroundColor(isSelected ? 0xFF3BA9FF : Color.TRANSPARENT);
			cell.setTextColor(isSelected ? Color.WHITE : Color.BLACK);
			return cell;
		}
	}
}
