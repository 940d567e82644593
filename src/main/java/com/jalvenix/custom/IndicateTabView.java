/*
 * Lays out a row of equal-width text tabs over a thin grey bottom line, with a coloured slider bar
 * marking the selected tab. addTabs builds a container per title holding the title and a hidden
 * badge, and onLayout then splits the width evenly and sizes and places both the tabs and the
 * slider. Selecting by title records currentTab and moves the slider with a translate animation,
 * but only after a layout pass has set laidOut. Tapping a title only passes its tag to the
 * listener and does not select the tab itself.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;
import com.valmedor.www.R;

import java.util.ArrayList;

public class IndicateTabView extends RelativeLayout {
	
	public interface OnTabChangedListener {
		void onTabChanged(String tabTitle);
	}
	
	public class TabHolder {
		public LinearLayout container;
		public TextView title;
		public TextView badge;
	}
	
	private int width = 0;
	private int height = 0;
	private OnTabChangedListener tabChangedListener = null;
	private Context context = null;
	private ArrayList<TabHolder> tabs = new ArrayList<IndicateTabView.TabHolder>();
	private LinearLayout indicatorSlider = null;
	private LinearLayout bottomLine = null;
	private boolean sliderMarginTop = false;
	public static final int tabPadding = GroupsHelper.dpToPx(10.0f);
	/**
	 * -1 means nothing selected yet; getCurSelectTabString returns an empty string in that case.
	 */
	public int currentTab = -1;
	/**
	 * Set by the first onLayout that finds tabs; until then slideIndicator does nothing and
	 * onLayout positions the slider from currentTab.
	 */
	private boolean laidOut = false;
	private int textSize = 16;
	private Typeface textTypeface = Typeface.DEFAULT;
	private int padding = 0;
	
	public IndicateTabView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public IndicateTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public IndicateTabView(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * Width of one tab in pixels, set in onLayout by integer division of the view width; zero
	 * before that.
	 */
	int tabWidth;
	
	/**
	 * Sets the slider's final left margin at once, then plays a translation from the old offset
	 * back to zero so it appears to glide. Example, bottom style, tabWidth 200, from 1 to 3:
	 * leftMargin = 625, distance = 400, so the animation starts 400px left, at the old spot; 300ms
	 * with animation, 0ms without.
	 */
	private void slideIndicator(int from, int to ,boolean needAnimation) {

		if(!laidOut) {
			return;
		}
		
		// With no previous selection the move is treated as starting from tab 0.
		if(from == -1) {
			slideIndicator(0, to,needAnimation);
			return;
		}
		
		RelativeLayout.LayoutParams params = (LayoutParams) indicatorSlider.getLayoutParams();
		
		// Top style spans the whole tab; bottom style is inset 25px, matching the tabWidth - 50
		// width set in onLayout.
		if(sliderMarginTop) {
			
			params.leftMargin = tabWidth * to;
		} else {
			params.leftMargin = tabWidth * to + 25;
		}
		
		int distance = (to - from) * tabWidth;
		indicatorSlider.setLayoutParams(params);
		TranslateAnimation a = new TranslateAnimation(-distance, 0, 0, 0);
		if(needAnimation)
			a.setDuration(300);
		else
			a.setDuration(0);
		indicatorSlider.startAnimation(a);
	}
	
	/**
	 * The slider gets default layout params from addView and is only sized in onLayout; the grey
	 * line is a 1px strip pinned to the bottom.
	 */
	private void init(Context context) {
		this.context = context;
		this.setBackgroundColor(0xFFF9F9F9);
		
		indicatorSlider = new LinearLayout(context);
		indicatorSlider.setBackgroundColor(0xFF4385F5);	
		this.addView(indicatorSlider);
		
		bottomLine = new LinearLayout(context);
		bottomLine.setBackgroundColor(0xFFB2B2B2);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomLine.setLayoutParams(params);
		this.addView(bottomLine);
	}
	
	/**
	 * Appends to any existing tabs rather than replacing them. Text size, padding and slider style
	 * are read here, so they only affect tabs added after they are set.
	 */
	public void addTabs(ArrayList<String> titles) {
		
		for(int i=0;i<titles.size();i++) {
			
			LinearLayout tabContainer = new LinearLayout(context);
			tabContainer.setOrientation(LinearLayout.HORIZONTAL);
			tabContainer.setGravity(Gravity.CENTER);
			TabHolder holder = new TabHolder();
			holder.container = tabContainer;
			
			TextView title = new TextView(context);
			title.setTextColor(0xff333333);
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			title.setGravity(Gravity.CENTER);
			title.setText(titles.get(i));
			// The original title is kept as the tag, so clicks report it even after setTabTitle
			// changes the shown text.
			title.setTag(titles.get(i));
			if(padding > 0)
				title.setPadding(padding, padding, padding, padding);
			
			title.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					
					String tag = (String) view.getTag();
					if(tabChangedListener != null) {
						tabChangedListener.onTabChanged(tag);
					}
				}
			});
			
			title.setLineSpacing(GroupsHelper.dpToPx(3.0f), 1);
			holder.title = title;
			// Top style pushes the title 3dp down; bottom style adds it with no margin.
			if(sliderMarginTop) {
				
				LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				titleParams.setMargins(0, GroupsHelper.dpToPx(3.0f), 0, 0);
				tabContainer.addView(title, titleParams);
			} else {
				LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				tabContainer.addView(title, titleParams);
			}
			
			
			// Each badge is a 20dp square, hidden until setBadgeCount gives it a positive count.
			LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(GroupsHelper.dpToPx(20.0f), GroupsHelper.dpToPx(20.0f));
			badgeParams.leftMargin = GroupsHelper.dpToPx(4.0f);
			TextView badge = new TextView(context);
			badge.setTextColor(0x0fffffff);
			badge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			badge.setGravity(Gravity.CENTER);
			badge.setText("99");
			badge.setTextColor(0xffffffff);
			badge.setBackgroundResource(R.drawable.check_in_late_button);
			badge.setVisibility(View.GONE);
			holder.badge = badge;
			tabContainer.addView(badge, badgeParams);
			tabs.add(holder);
			this.addView(tabContainer);
		}
		
		// Requests layout so onLayout assigns widths and positions to the new containers.
		this.requestLayout();
	}
	
	/**
	 * Picks the first tab whose shown text contains the given string, so "News" also matches
	 * "Latest News"; if none match, index stays 0. currentTab is updated even when the slider move
	 * is skipped before layout.
	 */
	public void selectTab(String title) {
		
		int index = 0;
		for(int i=0;i<tabs.size();i++) {
			
			TabHolder holder = tabs.get(i);
			String src = holder.title.getText().toString();

			if(src.contains(title)) {
				index = i;
				break;
			}
		}

		slideIndicator(currentTab, index,true);
		currentTab = index;
	}

	/**
	 * Same search as selectTab, but the slider jumps with a zero-length animation.
	 */
	public void selectTabWithoutAnimation(String title) {

		int index = 0;
		for(int i=0;i<tabs.size();i++) {

			TabHolder holder = tabs.get(i);
			String src = holder.title.getText().toString();

			if(src.contains(title)) {
				index = i;
				break;
			}
		}

		slideIndicator(currentTab, index,false);
		currentTab = index;
	}

	/**
	 * Counts above 99 show as 99, zero or less hides the badge, and an index at or past the tab
	 * count is ignored.
	 */
	public void setBadgeCount(int index, int count) {
		
		if(index < tabs.size()) {
			if(count > 0) {
				tabs.get(index).badge.setVisibility(View.VISIBLE);
				
				if(count > 99) {
					tabs.get(index).badge.setText("99");
				} else {
					tabs.get(index).badge.setText(count + "");
				}
				
			} else {
				tabs.get(index).badge.setVisibility(View.GONE);
			}
		}
	}
	
	public int getCurSelectTab() {
		return currentTab;
	}
	
	public String getCurSelectTabString() {
		return currentTab == -1 ? "" : tabs.get(currentTab).title.getText().toString();
	}
	
	public void setTabSpannedTitle(int index, Spanned title) {
		if (index < tabs.size()) {
			tabs.get(index).title.setText(title);
		}
	}
	public void setTabTitle(int index, String title) {
		if(index < tabs.size()) {
			tabs.get(index).title.setText(title);
		}
	}
	
	
	/**
	 * In top style the selected tab uses the slider colour and ignores selectColor.
	 */
	public void setTabTextColors(int curSel, int selectColor, int unSelectColor) {
		
		for(int i=0;i<tabs.size();i++) {
			if(curSel == i) {
				if(sliderMarginTop) {
					tabs.get(i).title.setTextColor(0xFF4385F5);
				} else {
					tabs.get(i).title.setTextColor(selectColor);
				}
			} else {
				tabs.get(i).title.setTextColor(unSelectColor);
			}
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		// Sizes are recomputed only when the bounds change, or until the first full layout.
		if(!changed && laidOut) {
			return;
		}
		
		width = r - l;
		height = b - t;
		
		if(tabs.size() == 0) {
			return;
		}
		
		// Integer division: 1001px over 4 tabs gives 250, leaving 1px unused at the right.
		tabWidth = width / tabs.size();
		
		
		LayoutParams params = (LayoutParams) indicatorSlider.getLayoutParams();
		if(sliderMarginTop) {
			params.width = tabWidth;
		} else {
			params.width = tabWidth - 50;
		}
		
		params.height = GroupsHelper.dpToPx(3.0f);
		System.out.println(params.height);

		// Bottom style places the 3dp slider against the bottom edge; top style keeps its top
		// margin as it was.
		if(!sliderMarginTop){
			params.topMargin = height - params.height;
		}
		// Only the first layout sets the slider's position from currentTab; later moves go through
		// slideIndicator.
		if(!laidOut) {
			
			if(!sliderMarginTop) {
				params.leftMargin = currentTab * tabWidth + 25;
			} else {
				params.leftMargin = currentTab * params.width;
			}
		}
		
		indicatorSlider.setLayoutParams(params);
		
		// Each container sits at its slot by left margin and is 3dp shorter than the view, the
		// same as the slider height.
		for(int i=0;i<tabs.size();i++) {
		
			LayoutParams tp = (LayoutParams) tabs.get(i).container.getLayoutParams();
			tp.width = tabWidth;
			tp.height = height - GroupsHelper.dpToPx(3.0f);
			tp.leftMargin = tabWidth * i;
			tabs.get(i).container.setLayoutParams(tp);
		}
		
		laidOut = true;
	}

	public void setBackgroudColor(int color){
		this.setBackgroundColor(color);
	}

	public void setIndicateSliderIsMarginTop(boolean marginTop){
		sliderMarginTop = marginTop;
	}

	public void setIndicateTextSize(int textSize){
		this.textSize	= textSize;
	}

	public void setIndicateTextType(Typeface typeface){
		this.textTypeface = typeface;
	}
	
	public void setOnTabChangedListener(OnTabChangedListener listener) {
		tabChangedListener = listener;
	}

	/**
	 * Overloads rather than overrides View.setPadding; the value is applied to all four sides of
	 * titles created by later addTabs calls.
	 */
	public void setPadding(int padding) {
		this.padding = padding;
	}

	/**
	 * Passing true hides both the slider and the bottom line; false shows them.
	 */
	public void setSliderVisiable(boolean b){
		if(b){
			indicatorSlider.setVisibility(GONE);
			bottomLine.setVisibility(GONE);
		}else{
			indicatorSlider.setVisibility(VISIBLE);
			bottomLine.setVisibility(VISIBLE);
		}
	}

	/**
	 * Uses fixed colours: the selected tab gets the slider colour in top style or the default
	 * title colour otherwise, and every other tab a lighter grey.
	 */
	public void setTitleColorIndex(int index){
		for(int i=0;i<tabs.size();i++) {
			if(index == i) {
				if(sliderMarginTop) {
					tabs.get(i).title.setTextColor(0xFF4385F5);
				} else {
					tabs.get(i).title.setTextColor(0xff333333);
				}
			} else {
				tabs.get(i).title.setTextColor(0xff999999);
			}
		}
	}
}
