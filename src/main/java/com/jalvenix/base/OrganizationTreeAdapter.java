/*
 * Backs a list view that draws a group tree as flat rows with indentation guides. setData builds
 * the roots in one of two ways: three name-only placeholder groups around the service's top
 * groups, or one given group. rebuildVisibleGroups then flattens each root with its
 * getChildGroups() into visibleGroups, and getLineFlags is precomputed into a cache for every
 * non-root row. getView reads those flags to size the indent area, set the connector's bottom
 * margin and add vertical guide lines. A click opens a project list when all groups are shown, or
 * the group's settings otherwise.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class OrganizationTreeAdapter extends BaseAdapter {
	
	private Activity activity = null;
	
	/**
	 * Roots of the tree; isTopLevelId matches rows against these ids to decide which rows draw no
	 * guides.
	 */
	private ArrayList<GroupInfoContent.GroupInfo> topGroups = new ArrayList<GroupInfoContent.GroupInfo>();
	private ArrayList<GroupInfoContent.GroupInfo> visibleGroups = new ArrayList<GroupInfoContent.GroupInfo>();
	
	/**
	 * Keyed by group id and cleared on every rebuild, because flags depend on the current
	 * visibleGroups; groups sharing an id share one entry.
	 */
	private HashMap<String,LinkedList<Boolean>> lineFlagCache = new HashMap<String, LinkedList<Boolean>>();
	
	/**
	 * Chooses the click target in getView: project lists when true, group settings when false.
	 */
	private boolean showAllGroups = false;
	
	public OrganizationTreeAdapter(Activity context, GroupInfo group,boolean isAll) {
		super();
		this.activity = context;
		setData(group, isAll);
	}

	/**
	 * Rows come out in root order, each root followed directly by its getChildGroups() list; null
	 * roots are skipped.
	 */
	private void rebuildVisibleGroups()
	{
		visibleGroups.clear();
		
		for (GroupInfo topParent : topGroups)
		{
			if (topParent != null)
			{
				visibleGroups.add(topParent);
				visibleGroups.addAll(topParent.getChildGroups());
			}
		}
	}
	
	// One flag per ancestor level, outermost first: whether the group on that level is the last child of its parent
	private LinkedList<Boolean> getLineFlags(GroupInfo target)
	{
		if (lineFlagCache.containsKey(target.getGroup_id()))
			return lineFlagCache.get(target.getGroup_id());
		
		LinkedList<Boolean> flags = new LinkedList<Boolean>();
		String targetId = target.getGroup_id();
		
		// Walks upward: each step prepends whether the current id is the last sub of its parent,
		// then moves to that parent. Example: C is the last sub of B, and B is the first of two
		// subs of root A; the steps add true, then false in front, giving [false, true].
		GroupInfo parent = findParentGroup(targetId);
		while (parent != null)
		{
			flags.addFirst(isLastChildWithId(parent, targetId));
			
			targetId = parent.getGroup_id();
			parent = findParentGroup(targetId);
		}
		
		lineFlagCache.put(target.getGroup_id(), flags);
		return flags;
	}
	
	private GroupInfo findParentGroup(String groupId)
	{
		// Linear search in row order, so the first row listing the id as a sub wins, and a parent
		// that is not itself a visible row is never found, which ends the walk.
		for (GroupInfo group : visibleGroups)
		{
			if (hasChildWithId(group, groupId))
				return group;
		}
		
		return null;
	}
	
	private boolean hasChildWithId(GroupInfo parent, String childId)
	{
		if (parent.getGroup_subs() != null)
		{
			for (GroupInfo child : parent.getGroup_subs())
			{
				if (child.getGroup_id().equals(childId))
					return true; 
			}
		}
		return false;
	}
	
	private boolean isLastChildWithId(GroupInfo parent, String childId)
	{
		// True only when the match sits at the final index; with subs [X, Y] this gives true for Y
		// and false for X.
		for (int i = 0; i < parent.getGroup_subs().size(); i++)
		{
			if (parent.getGroup_subs().get(i).getGroup_id().equals(childId)
					&& i == parent.getGroup_subs().size() - 1)
				return true;
		}
		
		return false;
	}
	
	private boolean isTopLevelId(String id)
	{
		for (GroupInfo group : topGroups)
		{
			if (group.getGroup_id().equals(id))
				return true;
		}
		
		return false;
	}
	
	private void loadGroups()
	{
		topGroups.clear();
		
		// The placeholders get only a name, and the click handler in getView tells them apart by
		// that name; service groups sit between the second and third placeholder.
		GroupInfo fakeGroup = new GroupInfo();
		fakeGroup.setGroup_name("我收藏的项目");
		topGroups.add(fakeGroup);
		
		fakeGroup = new GroupInfo();
		fakeGroup.setGroup_name("跨部门项目");
		topGroups.add(fakeGroup);
		
		topGroups.addAll(GroupDataService.getInstance().getTopGroups());
		
		fakeGroup = new GroupInfo();
		fakeGroup.setGroup_name("个人");
		topGroups.add(fakeGroup);
		
		rebuildVisibleGroups();
		
		// Flags are filled only after rebuildVisibleGroups, because parent lookup searches
		// visibleGroups; root rows are skipped because they draw no guides.
		lineFlagCache.clear();		//clear cache
		for (GroupInfo group : visibleGroups)
		{
			if (isTopLevelId(group.getGroup_id()))
				continue;
			
			getLineFlags(group);
		}
	}
	
	@Override
	public int getCount() {
		return visibleGroups.size();
	}

	@Override
	public Object getItem(int position) {
		return visibleGroups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OrganizationViewHolder holder = null;
		
		System.out.println("getView OrganizationTreeAdapter " + position);

		// A new row inflates the layout and caches its views in a holder; a recycled row reuses
		// the holder stored in its tag.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.listarray_organization_tree, null);
			holder = new OrganizationViewHolder();
			
			holder.defaultLineItem = (RelativeLayout) convertView.findViewById(R.id.default_line_item);
			holder.treeContentRoot = (RelativeLayout) convertView.findViewById(R.id.tree_content_root);
			holder.treeLeftRoot = (RelativeLayout) convertView.findViewById(R.id.tree_left_root);
			holder.treeItemName = (TextView) convertView.findViewById(R.id.tree_item_name);
			holder.verticalLine = (ImageView) convertView.findViewById(R.id.default_vetical_line);
			
			convertView.setTag(holder);
			
		} else {
			holder = (OrganizationViewHolder) convertView.getTag();
		}
		
		final GroupInfo info = (GroupInfo) this.getItem(position);
		holder.treeItemName.setText(info.getGroup_name());
		
		// The listener is set again on every bind so a recycled row opens the group it now shows.
		holder.treeContentRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (showAllGroups)
				{
					if (info.getGroup_id().equals(""))
					{
						if (info.getGroup_name().equals("我收藏的项目"))
						{
							ActivityLauncher.openGroupProjectList(activity, "", false, true, null, null);
						}
						else if (info.getGroup_name().equals("跨部门项目"))
						{
							ActivityLauncher.openGroupProjectList(activity, "", true, false, null, null);
						}
						else if (info.getGroup_name().equals("个人"))
						{
							ActivityLauncher.openGroupProjectList(activity, "", false, false, null, null);
						}
					}
					else
					{
						ActivityLauncher.openGroupProjectList(activity, info.getGroup_id(), false, false,null,null);
					}
				}
				else
				{
					ActivityLauncher.openGroupSettingsByType(activity, info.getGroup_id());
				}
			}
		});
		
		// Root rows hide the guide area and connector and return before any flags are read.
		if (isTopLevelId(info.getGroup_id()))
		{
			holder.treeLeftRoot.setVisibility(View.GONE);
			holder.defaultLineItem.setVisibility(View.GONE);
			return convertView;
		}
		else
		{
			holder.treeLeftRoot.setVisibility(View.VISIBLE);
			holder.defaultLineItem.setVisibility(View.VISIBLE);
			// Guide lines from the row's previous bind are removed before new ones are added.
			holder.treeLeftRoot.removeAllViews();
		}
		

		LinkedList<Boolean> lineFlags = getLineFlags(info);
		
		RelativeLayout.LayoutParams layoutParams = (LayoutParams) holder.treeLeftRoot.getLayoutParams();
		// One 30dp column per ancestor level: three flags give a 90dp indent.
		layoutParams.width = lineFlags.size() * GroupsHelper.dpToPx(30);
		holder.treeLeftRoot.setLayoutParams(layoutParams);
		
		LayoutParams treeItemParams = (LayoutParams) holder.verticalLine.getLayoutParams();
		// When the row is its parent's last sub, the connector stops 20dp above the row bottom;
		// otherwise it runs the full height.
		if(lineFlags.getLast() == true){
			treeItemParams.bottomMargin = GroupsHelper.dpToPx(20);
		}else{
			treeItemParams.bottomMargin = GroupsHelper.dpToPx(0);
		}
		holder.verticalLine.setLayoutParams(treeItemParams);
		// Draws a 1dp grey line for each outer level whose ancestor is not a last child, since
		// that branch continues below; the final flag is left to the connector. Flags [false,
		// false, true] give lines at 9dp and 39dp.
		for (int i = 0; i < lineFlags.size() - 1; i++)
		{
			if (lineFlags.get(i))			//skip last child level
				continue;
			ImageView vLine = new ImageView(this.activity);
			vLine.setBackgroundColor(0xFFB9B9B9);
			LayoutParams params = new LayoutParams(GroupsHelper.dpToPx(1), LayoutParams.MATCH_PARENT);
			params.leftMargin = GroupsHelper.dpToPx(9) + GroupsHelper.dpToPx(30) * i;
			holder.treeLeftRoot.addView(vLine, params);
		}			
		
		return convertView;
	}
		
	public class OrganizationViewHolder {
		RelativeLayout defaultLineItem;
		RelativeLayout treeContentRoot;
		RelativeLayout treeLeftRoot;
		TextView treeItemName;
		ImageView verticalLine;
	}
	
	/**
	 * Both branches end the same way: roots replaced, rows rebuilt, cache cleared and refilled for
	 * non-root rows.
	 */
	public void setData(GroupInfo info,boolean isAll) {
		showAllGroups = isAll;
		
		if (isAll)
		{
			loadGroups();
		}
		else
		{
			topGroups.clear();
			topGroups.add(info);
			rebuildVisibleGroups();
			
			lineFlagCache.clear();		//clear cache
			for (GroupInfo group : visibleGroups)
			{
				if (isTopLevelId(group.getGroup_id()))
					continue;
				
				getLineFlags(group);
			}
		}
	}
}
