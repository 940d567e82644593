/*
 * Shows a radio-style dialog for choosing a pay level. It has one row per level, plus a
 * more-than-1000 row that stands for null, and a cancel row. The constructor builds every view at
 * once: first the level rows, then the extra rows. The shared selectedIcon field tracks the
 * highlighted icon. A tap on a choice highlights it, reports it to OnLevelSelectListener and
 * closes the dialog 100 ms later.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.PayLevelInfoAndMemoContent.PayLevelInfoAndMemo;
import com.valmedor.www.R;

import java.util.ArrayList;

public class PeopleNumChooseDialog extends Dialog {

	private ArrayList<PayLevelInfoAndMemo> levels;
	private PayLevelInfoAndMemo selectedLevel;
	private OnLevelSelectListener listener;

	private ImageView selectedIcon;
	private LinearLayout choicesContainer;
	private RelativeLayout moreThan1000Option;
	private ImageView moreThan1000Icon;

	Window window = null;
	Activity activity = null;

	public PeopleNumChooseDialog(Activity activity, OnLevelSelectListener listener, ArrayList<PayLevelInfoAndMemo> levels, PayLevelInfoAndMemo selectedLevel) {
		super(activity, R.style.dialog);
		this.listener = listener;
		this.activity = activity;
		this.levels = levels;
		this.selectedLevel = selectedLevel;

		// Views are built here, so they exist before show. setupExtraOptions runs after the level
		// rows, so a null selectedLevel ends with the more-than-1000 icon as selectedIcon.
		this.buildChoices();
	}

	private void buildChoices()
	{
		setContentView(R.layout.dialog_payment_choose_people_num);

		choicesContainer = (LinearLayout)findViewById(R.id.choose_root);

		for (int i = 0; i < levels.size(); i++)
		{
			final PayLevelInfoAndMemo level = levels.get(i);

			final RelativeLayout choice = (RelativeLayout) getLayoutInflater().inflate(R.layout.listarray_payment_choose, null);
			choicesContainer.addView(choice, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GroupsHelper.dpToPx(50.0f)));

			TextView titleText = (TextView)choice.findViewById(R.id.choose_text);
			final ImageView icon = (ImageView) choice.findViewById(R.id.choose_img);

			titleText.setText(level.getLevel() + "人");

			// Compares by identity, so selectedLevel must be the same object as an element of
			// levels. An equal copy leaves no row highlighted. Because the copy is not null, the
			// more-than-1000 row stays unhighlighted too.
			if(selectedLevel == level)
			{
				icon.setImageResource(R.drawable.groups_radio_actived);
				selectedIcon = icon;
			}
			else
			{
				icon.setImageResource(R.drawable.groups_radio_disactive);
			}

			choice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					icon.setImageResource(R.drawable.groups_radio_actived);
					// Marks the tapped icon first, then clears the old one only if it is a
					// different icon.
					if(selectedIcon != null && selectedIcon != icon)
					{
						selectedIcon.setImageResource(R.drawable.groups_radio_disactive);
					}
					if(listener != null)
					{
						listener.onLevelSelected(level);
					}
					// The 100 ms delay lets the new radio image show before the dialog closes.
					v.postDelayed(dismissRunnable, 100L);
				}
			});
		}

		window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		// The width is 90% of the screen width. The height gives 50 dp to each level plus two rows
		// for the extra options. For example, 3 levels gives 5 × 50 = 250 dp, converted to pixels.
		lp.width = (int) (GroupsHelper.getScreenWidth(this.activity, 0) * 0.9f);
		lp.height = GroupsHelper.dpToPx(50.0f) * (levels.size() + 2);

		window.setAttributes(lp);

		setupExtraOptions();

		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}

	/**
	 * Receives the chosen level, or null for the more-than-1000 option.
	 */
	public interface OnLevelSelectListener {
		void onLevelSelected(PayLevelInfoAndMemo level);
	}

	/**
	 * Shared by both kinds of choice click to close the dialog after its delay.
	 */
	public Runnable dismissRunnable = new Runnable() {

		@Override
		public void run() {
			dismiss();
		}
	};

	public void setupExtraOptions()
	{
		RelativeLayout cancel = (RelativeLayout)findViewById(R.id.people_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});

		moreThan1000Option = (RelativeLayout)findViewById(R.id.people_more_than_1000);
		moreThan1000Icon = (ImageView)findViewById(R.id.people_more_than_1000_img);
		// A null selection means the more-than-1000 option is the current choice.
		if(selectedLevel == null)
		{
			selectedIcon = moreThan1000Icon;
			moreThan1000Icon.setImageResource(R.drawable.groups_radio_actived);
		}

		moreThan1000Option.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moreThan1000Icon.setImageResource(R.drawable.groups_radio_actived);
				if(selectedIcon != null && selectedIcon != moreThan1000Icon)
				{
					selectedIcon.setImageResource(R.drawable.groups_radio_disactive);
				}
				if(listener != null)
				{
					// Null is how this option reaches the listener.
					listener.onLevelSelected(null);
				}
				v.postDelayed(dismissRunnable, 100L);
			}
		});
	}

}
