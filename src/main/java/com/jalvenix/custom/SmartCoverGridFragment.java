/*
 * Builds one page of a paged grid of shortcut items, placing square cells in a RelativeLayout by
 * their left and top margins in three columns. bind supplies the item list and page index, and
 * setCoverButton supplies the SmartCoverNewButton that creates each cell's view. Both are needed
 * before onCreateView calls refreshGrid. refreshGrid sizes the grid, reports the pager height back
 * to SmartCoverNewButton and adds the cells, with a staggered slide-in only the first time.
 * Tapping the page background collapses the cover button.
 */
package com.jalvenix.custom;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.jalvenix.activity.fragment.TabBaseFragment;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.List;

public class SmartCoverGridFragment extends TabBaseFragment {
	private static final int COLUMNS = 3;
	private LayoutInflater inflater = null;
	private RelativeLayout gridRoot;
	private int rowCount = 0;
	private List<ApplicationConfigItem> items = new ArrayList<ApplicationConfigItem>();
	private SmartCoverNewButton coverButton;
	private boolean animated = false;
	private RelativeLayout fragmentRoot;
	private int pageIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_smart_cover_new_button, container, false);
		initViews(view);
		return view;
	}

	private void initViews(View view) {
		gridRoot = (RelativeLayout) view.findViewById(R.id.smart_cover_new_btn_root);
		fragmentRoot = (RelativeLayout) view.findViewById(R.id.smart_cover_new_btn_fragment_root);
		fragmentRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the page outside the cells collapses the cover button.
				if (coverButton != null) coverButton.setExpanded(false);
			}
		});
		refreshGrid();
	}

	@Override
	public void bind(GroupsBaseActivity activity, Object object, int index, TabPagerAdapter pagerAdapter) {
		super.attachHost(activity, index, pagerAdapter);
		// This is an unchecked cast, so the object passed in must be a List of
		// ApplicationConfigItem.
		items = (List<ApplicationConfigItem>) object;
		pageIndex = index;
	}
	
	public RelativeLayout getGridRoot() {
		return gridRoot;
	}

	public void refreshGrid() {
		gridRoot.removeAllViews();

		// rowCount is the item count divided by 3, rounded up: 7 items give 3 rows, and 6 items
		// give 2.
		if (items.size() % COLUMNS == 0)
			rowCount = items.size() / COLUMNS;
		else
			rowCount = items.size() / COLUMNS + 1;
		// Every page after the first is given three rows, whatever its item count.
		if (pageIndex > 0) rowCount = 3;
		// columnWidth is both the width and the height of each cell. For a 1080px screen it is
		// 360.
		int columnWidth = GroupsHelper.getScreenWidth(activity, 0) / COLUMNS;

		gridRoot.removeAllViews();
		
		int coffset = GroupsHelper.dpToPx(60);
		RelativeLayout.LayoutParams rootParams = (RelativeLayout.LayoutParams)gridRoot.getLayoutParams();
		// With more than six items, the last row contributes only the 60dp offset instead of a
		// full cell. For 7 items on a 1080px screen the height is 360 * 2 + dpToPx(60).
		if (items.size() > 6) {
			rootParams.height = columnWidth * (rowCount-1) + coffset;
		} else {
			rootParams.height = columnWidth * rowCount;
		}
		Log.v("rootParams.height", "" + rootParams.height);
		gridRoot.setLayoutParams(rootParams);
		
		// The pager is told the grid height plus 50dp.
		SmartCoverNewButton.setViewPagerHeight(rootParams.height + GroupsHelper.dpToPx(50));
		for (int i = 0; i < rowCount; i++) {
			int columns = COLUMNS;
			// The last row holds the remainder: with 7 items, row 2 gets 7 - 6 = 1 cell. The index
			// check below stops at the end of the list.
			if (i == rowCount - 1) {
				columns = items.size() - COLUMNS * i;
			}
			for (int j = 0; j < columns; j++) {
				int index = i * COLUMNS + j;
				if (index >= items.size())
					break;
				ApplicationConfigItem item = items.get(index);
				RelativeLayout itemView = coverButton.createItemView(item);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						columnWidth, columnWidth);
				params.leftMargin = j * columnWidth;
				params.topMargin = i * columnWidth;
				
				// Cells in the third row are placed at the middle column. With more than five
				// items, their top is one cell height plus the 60dp offset, instead of two cell
				// heights.
				if (i == 2) {
					params.leftMargin = columnWidth;
					if (items.size() > 5) {
						params.topMargin = coffset + columnWidth * (i-1);
						
					}
				}
				itemView.setLayoutParams(params);
				
				// Animations are attached only on the first build and only from API 11. The delay
				// grows by 60ms per cell, so cell 4 gets 60 + 4 * 60 = 300ms. The cell's left
				// offset and its distance to the grid's bottom are passed along.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !animated) {
					Animation animation = SmartCoverNewButton.SlideAnimations.createSlideInAnimation(activity,
							60 + (i*COLUMNS+j)*60, params.leftMargin, rootParams.height - params.topMargin);
					itemView.setAnimation(animation);
				}
					
				gridRoot.addView(itemView);
			}
		}
		// Later refreshes skip the slide-in, because this flag stays set.
		animated = true;
	}
	
	public void setCoverButton(SmartCoverNewButton coverButton) {
		this.coverButton = coverButton;
	}

	@Override
	public void refreshData(boolean isReverse) {
		
	}

}
