/*
 * Backs an expandable list of company type items. Each group row shows an item's name and hint
 * plus a selection indicator on the right, and the item's content strings become child rows drawn
 * as card segments. Tapping the indicator runs updateSelection. In multi-select mode it toggles
 * the item's type in selectedTypes; in single-select mode it resets every recorded indicator and
 * marks at most one group, remembering its position and sub-items. getGroupView re-applies the
 * icon from selectedTypes on each bind, so recycled rows match the stored state. The host reads
 * the result through getSelectedTypes and getSelectedGroup, and setData swaps the list and mode
 * without notifying the list.
 */
package com.jalvenix.base.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.CompanyInitConfigContent.CompanyTypeContent;
import com.jalvenix.content.CompanyInitConfigContent.CompanyTypeItemContent;
import com.jalvenix.custom.JustifyTextView;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class CompanyFunctionAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnGroupClickListener

{

	/**
	 * Group source: each element is one group row, and its getContent() list supplies that group's
	 * children. It may be null, in which case getGroupCount reports 0.
	 */
	private ArrayList<CompanyTypeItemContent> items;
	private GroupsBaseActivity activity;
	/**
	 * Types currently chosen, compared with equals against getType(). updateSelection recreates
	 * the list if it is ever null.
	 */
	private ArrayList<String> selectedTypes = new ArrayList<String>();
	/**
	 * Chooses how updateSelection toggles: true lets several types be selected, false keeps at
	 * most one.
	 */
	private boolean multiSelect;
	/**
	 * Sub-items of the group chosen in single-select mode, or null when nothing is chosen;
	 * multi-select mode never sets it.
	 */
	CompanyTypeContent selectedGroup;
	/**
	 * Indicator images bound by getGroupView, kept so single-select mode can reset them all to the
	 * unselected icon before marking the new choice.
	 */
	private ArrayList<ImageView> radioViews = new ArrayList<ImageView>();
	/**
	 * Position of the group chosen in single-select mode. -1 means none, and tapping the same
	 * position again clears the choice.
	 */
	private int selectedGroupPosition = -1; 
	public CompanyFunctionAdapter(GroupsBaseActivity activity, ArrayList<CompanyTypeItemContent> list, boolean multiSelect)
	{
		this.activity = activity;
		items = list;
		this.multiSelect = multiSelect;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		CompanyTypeItemContent family = (CompanyTypeItemContent) getGroup(groupPosition);
		if(family==null && family.getContent()==null && family.getContent().isEmpty())
			return "";
		
		// The child is the content string at childPosition in that group's list.
		return family.getContent().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		SubItemHolder holder;
		if(convertView == null)
		{
			// Inflated without a parent; a holder caches the two child views in the tag so
			// recycled rows skip findViewById.
			convertView = activity.getLayoutInflater().inflate(R.layout.company_function_sub_item, null);
			holder = new SubItemHolder();
			holder.content = (JustifyTextView)convertView.findViewById(R.id.content);
			holder.root = (RelativeLayout)convertView.findViewById(R.id.sub_content_root);
			convertView.setTag(holder);
		}
		else
			holder = (SubItemHolder)convertView.getTag();
		
		String content = (String) getChild(groupPosition, childPosition);
		if(content != null)
		holder.content.setText(content);
		
		// The last child gets the bottom card background and the others the middle one, so a group
		// reads as one card. For example, with 3 children, positions 0 and 1 get bg_card_mid and
		// position 2 gets bg_card_bottom.
		if(childPosition == getChildrenCount(groupPosition) - 1)
		{
			holder.root.setBackgroundResource(R.drawable.bg_card_bottom);
		}
		else
		{
			holder.root.setBackgroundResource(R.drawable.bg_card_mid);
		}
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A null or an empty content list both give 0 children, and onGroupClick relies on that to
		// block expansion.
		if(items.get(groupPosition).getContent() == null)
			return 0;
			
		if(items.get(groupPosition).getContent().isEmpty())
			return 0;
		
		return items.get(groupPosition).getContent().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return items.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		if(items != null)
		return items.size();
		
		return 0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		GroupHolder holder;
		if(convertView == null)
		{
			// Same holder pattern as child rows: the views are looked up once and stored in the
			// tag for reuse.
			convertView = activity.getLayoutInflater().inflate(R.layout.company_function_item, null);
			holder      = new GroupHolder();
			holder.contentTitleRoot = (RelativeLayout)convertView.findViewById(R.id.content_title_root);
			holder.title = (TextView)convertView.findViewById(R.id.title_name);
			holder.leftImg = (ImageView)convertView.findViewById(R.id.left_img);
			holder.contentTitle = (TextView)convertView.findViewById(R.id.content_title);
			holder.line = convertView.findViewById(R.id.line_1);
			holder.rightImgRoot = (RelativeLayout)convertView.findViewById(R.id.right_img_root);
			holder.rightImg = (ImageView)convertView.findViewById(R.id.right_img);
			holder.hint = (JustifyTextView)convertView.findViewById(R.id.title_hint);
			holder.titleRoot = (RelativeLayout)convertView.findViewById(R.id.title_root);
			convertView.setTag(holder);
		}
		else
			holder = (GroupHolder)convertView.getTag();
		
		final CompanyTypeItemContent group = (CompanyTypeItemContent) getGroup(groupPosition);
		
		// Reset to the unselected icon first because a recycled view may still show another row's
		// selection. The loop below switches it to the selected icon when this item's type is in
		// selectedTypes.
		holder.rightImg.setImageResource(R.drawable.groups_radio_disactive);
		
		if(selectedTypes != null)
			for(int i = 0; i < selectedTypes.size(); i++)
			{
				if(selectedTypes.get(i).equals(group.getType()))
				{
					holder.rightImg.setImageResource(R.drawable.ic_select);
					break;
				}
			}
		
		// Recorded so single-select mode in updateSelection can clear this indicator later.
		radioViews.add(holder.rightImg);
		
		
		
		if(group == null)
			return convertView;
		
		holder.title.setText(group.getName());
		// Groups with children get a fixed 60dp title row, an arrow, and a content title shown
		// only while expanded. Groups without children wrap their height and show the hint text
		// instead of the arrow.
		if(group.getContent() != null && !group.getContent().isEmpty())
		{
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) holder.titleRoot.getLayoutParams();
			// The height is written back through setLayoutParams because changing the params
			// object alone does not request a new layout.
			param.height = GroupsHelper.dpToPx(60);
			holder.titleRoot.setLayoutParams(param); 
			holder.contentTitle.setText(group.getHint());
			holder.leftImg.setVisibility(View.VISIBLE);
			holder.hint.setVisibility(View.GONE);
			// When expanded, the top-card background joins the children's mid and bottom
			// backgrounds below it; when collapsed, the whole-card background stands alone.
			if(isExpanded)
			{
				holder.leftImg.setImageResource(R.drawable.icon_workboard_arrow_up);
				holder.line.setVisibility(View.VISIBLE);
				holder.contentTitle.setVisibility(View.VISIBLE);
				holder.contentTitleRoot.setVisibility(View.VISIBLE);
				holder.titleRoot.setBackgroundResource(R.drawable.bg_card_top);
			}
			else
			{
				holder.leftImg.setImageResource(R.drawable.icon_workboard_arrow_down);
				holder.line.setVisibility(View.INVISIBLE);
				holder.contentTitle.setVisibility(View.GONE);
				holder.contentTitleRoot.setVisibility(View.INVISIBLE);
				holder.titleRoot.setBackgroundResource(R.drawable.bg_card_whole);
			}
		}
		else
		{
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) holder.titleRoot.getLayoutParams();
			param.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			holder.titleRoot.setLayoutParams(param);
			holder.hint.setVisibility(View.VISIBLE);
			holder.hint.setText(group.getHint());
			holder.leftImg.setVisibility(View.GONE);
			holder.line.setVisibility(View.INVISIBLE);
			holder.contentTitle.setVisibility(View.GONE);
			holder.contentTitleRoot.setVisibility(View.INVISIBLE);
			holder.titleRoot.setBackgroundResource(R.drawable.bg_card_whole);
		}
		
		// The listener is set on every bind so it captures this row's group and position. The
		// holder is passed so updateSelection can change this row's indicator directly.
		holder.rightImgRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updateSelection(group, holder, multiSelect,groupPosition);
			}
		});
		
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
	
	@Override
	public boolean onGroupClick(ExpandableListView arg0, View arg1,
			int groupPosition, long arg3) {
		// Returning true consumes the click, so groups without children never expand; other groups
		// fall through to the default expand and collapse handling.
		if(getChildrenCount(groupPosition) == 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Multi mode scans selectedTypes for the item's type and removes it, or adds it when absent,
	 * changing only this row's icon. Single mode clears selectedTypes and every recorded icon,
	 * then either deselects, if position equals selectedGroupPosition, or selects the tapped
	 * group. Example: tapping group 2 twice ends with selectedGroupPosition -1 and selectedTypes
	 * empty; tapping group 4 after group 2 ends with position 4 and one type.
	 */
	private void updateSelection(CompanyTypeItemContent itemContent, GroupHolder holder, boolean isMulti, int position)
	{
		if(isMulti)
		{
			if(selectedTypes == null)
				selectedTypes = new ArrayList<String>();
			
			boolean isSelected = false;
			
			for(int i = 0; i < selectedTypes.size(); i++)
			{
				if(selectedTypes.get(i).equals(itemContent.getType()))
				{
					isSelected = true;
					// Removing at i inside the loop is only done right before the break, so no
					// later index is skipped.
					selectedTypes.remove(i);
					holder.rightImg.setImageResource(R.drawable.groups_radio_disactive);
					break;
				}
			}
			
			if(!isSelected)
			{
				selectedTypes.add(itemContent.getType());
				holder.rightImg.setImageResource(R.drawable.ic_select);
			}
		}
		else
		{
			if(selectedTypes == null)
				selectedTypes = new ArrayList<String>();
			
			// Single mode starts from an empty list, so at most one type remains afterwards.
			selectedTypes.clear();
			
			for(ImageView imageView : radioViews)
				imageView.setImageResource(R.drawable.groups_radio_disactive);
			
			if(position == selectedGroupPosition)
			{
				holder.rightImg.setImageResource(R.drawable.groups_radio_disactive);
				selectedGroup = null;
				selectedGroupPosition = -1;
			}
			else
			{
				holder.rightImg.setImageResource(R.drawable.ic_select);
				selectedGroup = itemContent.getSub_items();
				selectedGroupPosition = position;
				selectedTypes.add(itemContent.getType());
			}

		}
	}
	
	/**
	 * Returns null until a group is chosen in single-select mode, and again after that group is
	 * deselected.
	 */
	public CompanyTypeContent getSelectedGroup()
	{
		return selectedGroup;
	}
	
	/**
	 * Builds a new list in the order of items, keeping only types found in selectedTypes, so
	 * stored types that are absent from the current items are left out. Example: items of types A,
	 * B, C with selectedTypes [C, A] give [A, C].
	 */
	public ArrayList<String> getSelectedTypes()
	{
		ArrayList<String> selectedItems = new ArrayList<String>();
		if(items != null)
			for(CompanyTypeItemContent item : items)
			{
				if(item.getType() != null)
					if(selectedTypes.contains(item.getType()))
						selectedItems.add(item.getType());
			}
		
		return selectedItems;
	}
	
	/**
	 * Replaces only the data and mode; selectedTypes, selectedGroup and radioViews keep their
	 * values, and the list is not notified here.
	 */
	public void setData(ArrayList<CompanyTypeItemContent> list, boolean isMulti)
	{
		items = list;
		multiSelect = isMulti;
	}

	/**
	 * Caches a group row's views in that row's tag.
	 */
	class GroupHolder
	{
		private TextView title;
		private JustifyTextView hint;
		private ImageView leftImg;
		private TextView contentTitle;
		private View line;
		private RelativeLayout rightImgRoot;
		private ImageView rightImg;
		private RelativeLayout contentTitleRoot;
		private RelativeLayout titleRoot;
	}
	
	class SubItemHolder
	{
		private JustifyTextView content;
		private RelativeLayout root;
	}


}
