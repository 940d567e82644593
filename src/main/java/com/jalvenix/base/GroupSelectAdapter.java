/*
 * Builds and renders a selectable tree of organisation groups, users, contact favourites, project
 * items and plain-string titles for a picker screen whose behaviour is chosen by an integer mode.
 * The static factory create fills an in-memory tree state manager through buildTree, which walks
 * the root group (or the "crm" special group) recursively via addNodes and filters branches by the
 * current user's role. Rows are bound in getView, which dispatches on the node value's type.
 * Clicks go through onItemClick, which per mode either toggles membership in the caller-owned
 * selection set, forwards the node to the SelectionCallback, or expands and collapses it.
 * Selection and "already present" checks match users by user id and groups by group id rather than
 * by object identity. The static lastAllCompanyGroup carries the synthetic whole-company node from
 * buildTree to the constructor and to refresh.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.content.ContactFavContent;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.ExcelAppModuleContent.ApproverReferenceContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.treeview.InMemoryTreeStateManager;
import com.jalvenix.custom.treeview.TreeBuilder;
import com.jalvenix.custom.treeview.TreeNode;
import com.jalvenix.custom.treeview.TreeStateManager;
import com.jalvenix.custom.treeview.TreeViewAdapter;
import com.jalvenix.service.GroupDataService;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@SuppressWarnings("deprecation")
public class GroupSelectAdapter extends TreeViewAdapter<Object> {

	/**
	 * Optional receiver of clicks and selection changes; every call site checks it for null before
	 * use.
	 */
	private SelectionCallback listener;
	/**
	 * Owned by the caller (passed into create) and changed in place, so the caller reads the final
	 * selection from its own reference; it can hold GroupUser, GroupInfo and other node values.
	 */
	private Set<Object> selectedNodes;
	private int mode = MODE_CONTACTS_BASE;
	/**
	 * Entries from userPlainInfo that already belong to the target; they are shown greyed or with
	 * a hint, cannot be toggled, and count toward the administrator limits in toggleSelection.
	 */
	private ArrayList<Object> initialItems = new ArrayList<Object>();
	/**
	 * Captured when the adapter is constructed and re-read only in refresh, while buildTree and
	 * addNodes fetch the session user again on every build.
	 */
	private UserProfile curUser = SessionManager.getCurrentUser();
	private ImageCache imageCallback;
	private String selectTitle;
	private ApproverReferenceContent approverReference;
	/**
	 * Set only in the whole-company modes (MODE_ALL_GROUPS, MODE_EXTRA), by copying the static
	 * node that the last buildTree created.
	 */
	public GroupInfoContent.GroupInfo allCompanyGroup;
	/**
	 * Written by buildTree only in MODE_ALL_GROUPS when the user manages the organisation or is in
	 * the root group; being static, the latest build replaces it for all instances.
	 */
	private static GroupInfo lastAllCompanyGroup;
	
	
	public final static int MODE_CONTACTS_BASE = 0;
	public final static int MODE_ROLE_PICK = 1;
	public final static int MODE_GROUP_MEMBERS = 2;
	public final static int MODE_MANAGER_PICK = 3;
	public final static int MODE_DEPT_HEAD = 4;
	public final static int MODE_LEADER_PICK = 5;
	public final static int MODE_ENTERPRISE_ADMIN = 6;
	public final static int MODE_GROUP_ROOT = 7;
	public final static int MODE_CROSS_DEPT = 8;
	public final static int MODE_DEPT_SCOPE = 9;
	public final static int MODE_PRIVATE_SCOPE = 10;
	public final static int MODE_CLOCK_ADMIN = 11;
	public final static int MODE_ALL_GROUPS = 12;
	public final static int MODE_TASK_SCOPE = 13;
	public final static int MODE_APPROVER = 14;
	public final static int MODE_PROJECT_FAV = 15;
	public final static int MODE_CONTACT_CRM = 16;
	public final static int MODE_PROJECT_LIST = 17;
	public final static int MODE_MOBILE_CRM = 18;
	public final static int MODE_SCHEDULE = 19;
	public final static int MODE_REPORT = 20;
	public final static int MODE_FORM = 21;
	public final static int MODE_FLOW = 22;
	public final static int MODE_TODO = 23;
	public final static int MODE_NOTICE = 24;
	public final static int MODE_FILE = 25;
	public final static int MODE_TASK_MEMBER = 26;
	public final static int MODE_ATTENDANCE_ADMIN = 27;
	public final static int MODE_DOC = 28;
	public final static int MODE_PROJECT_MEMBER = 29;
	public final static int MODE_MILESTONE = 30;
	public final static int MODE_CUSTOMER = 31;
	public final static int MODE_VENDOR = 32;
	public final static int MODE_EXTRA = 33;
	
	/**
	 * These three labels serve both as tree node values and as markers that bindTitleView and
	 * getItemHeight compare against, so the same constants must be used in both places.
	 */
	private static final String VIEW_BY_DEPARTMENT_LABEL = "按部门查看";
	private static final String MY_FAVORITE_PROJECTS_LABEL = "我收藏的项目";
	private static final String NO_FAVORITE_PROJECTS_HINT = "您还没有收藏的项目";

	
	/**
	 * Implemented by the hosting screen: onNodeClick for navigation-style clicks,
	 * onSelectionChanged after each toggle, onCollectClick for the favourite buttons on contact
	 * and project rows.
	 */
	public interface SelectionCallback {
		public void onNodeClick(TreeNode<Object> node);
		public void onSelectionChanged(TreeNode<Object> node, boolean selected);
		public void onCollectClick(TreeNode<Object> node,ViewHolder holder);
	}
	
	/**
	 * Private so that instances come only from create, which builds the tree into the manager
	 * before construction.
	 */
	private GroupSelectAdapter(Activity activity,
			SelectionCallback listener, Set<Object> selectedNodes, TreeStateManager<Object> manager, int mode, String selectTitle, ArrayList<?> userPlainInfo,ImageCache imageCallback,ExcelAppModuleContent.ApproverReferenceContent approverReference) {
		
		super(activity, manager, 1);
		this.listener=listener;
		this.selectedNodes=selectedNodes;
		this.mode = mode;
		this.imageCallback= imageCallback;
		this.selectTitle = selectTitle;
		this.approverReference = approverReference;
		// The items are copied into this adapter's own list, so later changes to the caller's list
		// do not affect isInitialItem.
		if (userPlainInfo != null) {
			this.initialItems.addAll(userPlainInfo);
		}
		// Takes over the whole-company node that buildTree just created, so toggleSelection can
		// add or remove that same instance.
		if(this.mode == MODE_ALL_GROUPS || this.mode== MODE_EXTRA){
			allCompanyGroup = lastAllCompanyGroup;
		}
	}

	/**
	 * Adds the users and subgroups of group beneath parent (null means top level), then recurses
	 * into every subgroup. In the filtered modes a subgroup the user has no role in is not added
	 * itself; recursion continues with parent null, so its accessible descendants rise to the top
	 * level. For example, in MODE_CROSS_DEPT with A containing B, where the user has a role only
	 * in B, A is skipped and B becomes a root node with its own children below it.
	 */
	private static void addNodes(TreeBuilder<Object> treeBuilder, GroupInfo group, Object parent, int mode, String selectTitle, ApproverReferenceContent approverReference) {
		
		UserProfile user_c = SessionManager.getCurrentUser();
		
		if (mode == MODE_MANAGER_PICK || mode == MODE_CONTACTS_BASE  
				|| mode == MODE_DEPT_HEAD || mode == MODE_LEADER_PICK || mode == MODE_ENTERPRISE_ADMIN || mode == MODE_GROUP_ROOT
				|| mode == MODE_CLOCK_ADMIN || mode == MODE_TASK_SCOPE || mode == MODE_APPROVER ||mode == MODE_FILE ||
				mode == MODE_ATTENDANCE_ADMIN) {
			// User-listing modes add every direct user, even at the top level when parent is null.
			if(group.getGroup_users() != null){
				for (GroupUser cur : group.getGroup_users()) {
					treeBuilder.addNode(parent, cur, false);
				}
			}
		}else if(mode == MODE_MOBILE_CRM && parent != null){
			if(group.getGroup_users() != null){
				boolean isManager = group.isCurGroupManagerOrUpGroupMem(user_c.getId());
				for (GroupUser cur : group.getGroup_users()) {
					if(isManager){
						treeBuilder.addNode(parent, cur, false);
					}else{
						if(cur.getUser_id().equals(user_c.getId())){
							treeBuilder.addNode(parent, cur, false);
						}
					}
				}
			}
		}
		if (group.getGroup_subs() != null) {
			for (GroupInfo sub : group.getGroup_subs()) {
				// The special "no_group" subgroup is dropped together with its descendants in
				// role-pick mode; in private-scope mode it is added without descending into it.
				if(sub.getGroup_special().equals("no_group")){
					if(mode == MODE_ROLE_PICK){
						continue;
					}else if(mode == MODE_PRIVATE_SCOPE){
						treeBuilder.addNode(parent, sub, true);
						continue;
					}
				}
				
				// In contact CRM mode a subgroup that does not contain the user is hidden, and its
				// descendants are searched at the top level.
				if(mode == MODE_CONTACT_CRM && sub.getUser(user_c.getId()) == null){
					addNodes(treeBuilder, sub, null, mode,selectTitle, approverReference);
				}else{
					if (mode == MODE_CROSS_DEPT || mode == MODE_DEPT_SCOPE || mode == MODE_PROJECT_LIST) {
						if(sub.getParentUserRole(user_c.getId(),true) == null){
							addNodes(treeBuilder, sub, null, mode,selectTitle, approverReference);
							continue;
						}
					}
					// Organisation managers and users whose role lookup on the subgroup yields "2"
					// fall through to the normal add below; everyone else gets only the hoisted
					// descendants.
					if(mode == MODE_PRIVATE_SCOPE || mode == MODE_ROLE_PICK){
						if(user_c.isOrganizationManager() || isSubGroupManager(sub,user_c.getId())){
						
						}else{
							addNodes(treeBuilder, sub, null, mode,selectTitle, approverReference);
							continue;
						}
					}
					// Whole-company modes hide subgroups from non-managers who have no role in
					// them, keeping reachable descendants at the top level.
					if (mode == MODE_ALL_GROUPS || mode == MODE_EXTRA) {
						if(!user_c.isOrganizationManager() && !hasParentRole(sub,user_c.getId(),true)){
							addNodes(treeBuilder, sub, null, mode,selectTitle,approverReference);
							continue;
						}
					}
					
					if(mode == MODE_MOBILE_CRM && !hasParentRole(sub,user_c.getId(),true)){
						addNodes(treeBuilder, sub, null, mode,selectTitle,approverReference);
						continue;
					}
					
						// 按创建者所在部门筛选时，只加入当前用户所在的部门
						if(approverReference != null && approverReference.getLogic().equals("creator.groups.ids")){
							// When filtering by the creator's departments, a subgroup is placed at
							// the top level, and only if the current user belongs to it.
							if(sub.getUser(user_c.getId())!=null){treeBuilder.addNode(null, sub, true);}
						}else{
								treeBuilder.addNode(parent, sub, true);
						}
						// Recursion passes sub as the new parent so its users and subgroups nest
						// under it.
						addNodes(treeBuilder, sub, sub, mode,selectTitle,approverReference);
				}
			}
		}
	}

	/**
	 * Builds the tree first, then wraps the same manager in the adapter. A null title becomes an
	 * empty string.
	 */
	@SuppressWarnings("unchecked")
	public static GroupSelectAdapter create(Activity activity, SelectionCallback aListener,
			Set<Object> selectedNodes, int mode, String selectTitle, ArrayList<?> userPlainInfo,ImageCache imageCallback, ApproverReferenceContent approverReference) {
		String title = selectTitle;
		if(selectTitle == null) title = "";
		TreeStateManager<Object> manager = new InMemoryTreeStateManager<Object>();

		buildTree(manager, mode, title,approverReference); // 此处获得了部门数据
		// Visible count minus one excludes the whole-company node. If the remaining count equals
		// the preselected size, every group is already chosen, so the whole-company node is
		// checked too. Example: 5 visible (company + 4 groups) with 4 preselected gives 4 == 4,
		// and the node is added.
		if((mode == MODE_ALL_GROUPS || mode== MODE_EXTRA) && (manager.getVisibleCount() - 1) == selectedNodes.size()){
			selectedNodes.add(lastAllCompanyGroup);
		}
		@SuppressWarnings("rawtypes")
		GroupSelectAdapter adapter = new GroupSelectAdapter(activity, aListener, selectedNodes,
				manager, mode, title, userPlainInfo,imageCallback,approverReference);

		
		return adapter;
	}

	/**
	 * Adding relies on the set's own equality. Removal for users and groups searches by id,
	 * because the set may hold a different instance for the same user or group, for instance one
	 * supplied by the caller.
	 */
	private void updateSelection(boolean isSelect, Object content){
		if(isSelect){
			selectedNodes.add(content);
		}else{
			if(content instanceof GroupUser){
				GroupUser userItem = (GroupUser)content;
				for (Iterator<Object> iter = selectedNodes.iterator(); iter.hasNext();) {
					Object element = iter.next();
					if(element instanceof GroupUser){
						GroupUser user = (GroupUser)element;
						if(userItem.getUser_id().equals(user.getUser_id())){
							// The loop breaks right after removing, because continuing to iterate
							// a standard set after removing through the set would throw
							// ConcurrentModificationException; only the first match is removed.
							selectedNodes.remove(element);
							break;
						}
					}
				}
			}else if(content instanceof GroupInfo){
				GroupInfo groupItem = (GroupInfo)content;
				for (Iterator<Object> iter = selectedNodes.iterator(); iter.hasNext();) {
					Object element = iter.next();
					if(element instanceof GroupInfo){
						GroupInfo group = (GroupInfo)element;
						if(groupItem.getGroup_id().equals(group.getGroup_id())){
							selectedNodes.remove(element);
							break;
						}
					}
				}
			}else{
				selectedNodes.remove(content);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private  boolean areAllChildrenSelected(Object content){
		List<Object> childs = getStateManager().getChildren(content);
		boolean result = true;
		for (Object object : childs) {
			
			if(isSelected(object)){
				continue;
			}else{
				result = false;
				break;
			}
		}
		return result;
	}
	
	private void dispatchNodeClick(TreeNode<Object> node){
		if(listener !=null){
			listener.onNodeClick(node);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void toggleSelection(TreeNode<Object> node){
		boolean isSelect = isSelected(node.getValue())?false:true;
		if(node.getValue() instanceof GroupInfo){
			if(mode == MODE_GROUP_MEMBERS){
				GroupInfo group_item = (GroupInfo)node.getValue();
				// In group-members mode, "no_group" and real groups exclude each other: choosing
				// "no_group" wipes the selection, and choosing any other group drops the
				// no-department group.
				if(isSelect && group_item.getGroup_special().equals("no_group")){
					selectedNodes.clear();
				}else if(isSelect){
					updateSelection(false, GroupDataService.getInstance().getRootGroup().getNoDepartment());
				}
			}
			else if(mode == MODE_FORM){
				// Form mode is single-choice: selecting clears everything first, so only the new
				// group remains.
				if(isSelect){
						selectedNodes.clear();
						updateSelection(false, GroupDataService.getInstance().getRootGroup().getNoDepartment());
				}
			}
			else if(mode == MODE_ALL_GROUPS || mode == MODE_EXTRA){
				// Id "1" is the whole-company node created in buildTree: checking it selects
				// everything visible, and unchecking it clears the selection.
				if(((GroupInfo)node.getValue()).getGroup_id().equals("1")){
					if(isSelect){
						selectAllVisible();
					}else{
						selectedNodes.clear();
					}
				}
			}
			updateSelection(isSelect, node.getValue());
			if(mode == MODE_ALL_GROUPS || mode == MODE_EXTRA){
				if(!((GroupInfo)node.getValue()).getGroup_id().equals("1")){
					if(isSelect){
						// After an ordinary group is checked, the whole-company node is added once
						// all other visible nodes are selected. Example: 4 visible (company + 3),
						// and checking the third group makes the size 3 == 4 - 1. Unchecking any
						// group removes it.
						if(selectedNodes.size() == getStateManager().getVisibleCount() -1){
							selectedNodes.add(allCompanyGroup);
						}
					}else{
						selectedNodes.remove(allCompanyGroup);
					}
				}
			}
			// Project favourite mode replaces the selection with the chosen group plus its child
			// groups. Unchecking a group whose parent group is selected narrows the selection to
			// that group's subtree; otherwise the selection is emptied, which overrides the
			// updateSelection call above.
			if(mode == MODE_PROJECT_FAV){
				GroupInfo group_c = (GroupInfo)node.getValue();
				if(isSelect){
					selectedNodes.clear();
					selectedNodes.add(group_c);
					for (GroupInfo group : group_c.getChildGroups()) {
						selectedNodes.add(group);
					}
				} else {
					GroupInfo group2 = GroupDataService.getInstance().findGroupInfo(group_c.getParent_id());
					if (group2 != null && selectedNodes.contains(group2)) {
						selectedNodes.clear();
						selectedNodes.add(group_c);
						for (GroupInfo group : group_c.getChildGroups()) {
							selectedNodes.add(group);
						}
					} else {
						selectedNodes.clear();
					}
				}
			}
			notifyDataChanged();
			if(listener !=null){
				listener.onSelectionChanged(node, isSelect);
			}
		}
		//用户选择
		else if(node.getValue() instanceof GroupUser){
			// The limit counts existing members plus picks; with 4 initial and 2 selected the sum
			// is 6, so a seventh is refused with a toast and nothing changes. Attendance
			// administrators are capped the same way at 3.
			if(mode == MODE_ENTERPRISE_ADMIN && isSelect  && (initialItems.size() + selectedNodes.size()) >= 6){
				ResponseUtils.showToast("企业管理员人数不能超过6个", 10);
				return;
			}
			if(mode == MODE_ATTENDANCE_ADMIN&& isSelect  && (initialItems.size() + selectedNodes.size()) >= 3){
				ResponseUtils.showToast("考勤管理员人数不能超过3个", 10);
				return;
			}
			// Task-scope and approver modes allow a single user, so a new pick replaces the
			// previous one.
			if(mode == MODE_TASK_SCOPE || mode == MODE_APPROVER ){
				if(isSelect){
					selectedNodes.clear();//单指列表只能单选
				}
			}
				updateSelection(isSelect, node.getValue());
				notifyDataChanged();
				if(listener !=null){
					listener.onSelectionChanged(node, isSelect);
				}
		}
	}
	
	/**
	 * True when the group reports a parent role for uid; the lookup always passes true, so the
	 * result depends only on g and uid.
	 */
	private static boolean hasParentRole(GroupInfo g,String uid,boolean isTemp){
		if (g.getParentUserRole(uid, true) != null)
			return true;
		else return false;
	}
	/**
	 * True only when the parent role lookup returns exactly "2"; a null role gives false.
	 */
	private static boolean isSubGroupManager(GroupInfo g,String uid){
		String role = g.getParentUserRole(uid, true);
		if(role != null && role.equals("2"))
			return true;
		else return false;
	}
	
	/**
	 * Rebuilds the whole tree from scratch, because builder.clear empties the manager; refresh
	 * relies on this. If there is no source group or no session user, the tree is left empty.
	 */
	private static void buildTree(TreeStateManager<Object> manager, int mode, String selectTitle,ApproverReferenceContent approverReference) {
		TreeBuilder<Object> builder = new TreeBuilder<Object>(manager);
		builder.clear();
		
		UserProfile user = SessionManager.getCurrentUser();
		GroupInfo group = GroupDataService.getInstance().getRootGroup(); //获得部门数据
		// Mobile CRM builds from the special "crm" group instead of the organisation root.
		if(mode == MODE_MOBILE_CRM){
			group = GroupDataService.getInstance().getSpecialGroup("crm");
		}
		if(group == null || user == null)
			return;
		
		// Header rows placed before the organisation tree; contacts-base and file modes get none.
		if(mode != MODE_CONTACTS_BASE && mode != MODE_FILE) {
			if (mode == MODE_PROJECT_LIST) {
				ArrayList<ProjectItemContent> tempDatas = GroupDataService.getInstance().getProjectList();
				ArrayList<ProjectItemContent> projectList = new ArrayList<>();
				// Keeps projects that are not archived and are marked favourite (both flags
				// compared with "1"); a null list adds nothing.
				for (int i = 0; tempDatas != null && i < tempDatas.size(); i++) {
					ProjectItemContent item = tempDatas.get(i);
					
					//过滤归档项目
					if (!item.getIs_archive().equals("1")) {
						if (item.getIs_fav().equals("1")) {
							projectList.add(item);
						}
					}
				}
				
				// Project-list order: favourites label, the favourite projects or an empty-state
				// hint, then the department label and a cross-department entry, with the
				// department tree following.
				builder.addNode(null, MY_FAVORITE_PROJECTS_LABEL, true);
				if (!projectList.isEmpty()) {
					for (int j = 0; j < projectList.size(); j++) {
						builder.addNode(null, projectList.get(j), false);
					}
				} else {
					builder.addNode(null, NO_FAVORITE_PROJECTS_HINT, true);
				}
				builder.addNode(null, VIEW_BY_DEPARTMENT_LABEL, true);
				builder.addNode(null, "跨部门项目", false);
			} else if (mode != MODE_DEPT_SCOPE && mode != MODE_CONTACT_CRM) {
				if ((mode == MODE_ALL_GROUPS || mode == MODE_EXTRA)
						&& (user.isOrganizationManager() || group.getUser(user.getId()) != null)) {
					if (mode == MODE_ALL_GROUPS) {
						lastAllCompanyGroup = new GroupInfo();
						lastAllCompanyGroup.setGroup_id("1");
						lastAllCompanyGroup.setGroup_name("全体");
						builder.addNode(null, lastAllCompanyGroup, true);
					}
				} else if (mode == MODE_CROSS_DEPT) {
					builder.addNode(null, "跨部门项目", false);
				}
			} else {
				UserProfile userprofile = SessionManager.getCurrentUser();
				// The personal entry is added unless the company's extra config has
				// disable_create_private_job set to "1"; missing company info or config counts as
				// not disabled.
				if(userprofile.getCom_info() == null || userprofile.getCom_info().getExt_config() == null
						|| !userprofile.getCom_info().getExt_config().getDisable_create_private_job().equals("1")){
					builder.addNode(null, "个人", false);
				}
			}
		}
		
		boolean isBuild=true;
		
		// && binds tighter than ||, so the root is shown directly for every mode except these
		// four, and for these four only when the user has a role in the root group; otherwise the
		// else branch hoists reachable subgroups.
		if (mode != MODE_CROSS_DEPT && mode != MODE_DEPT_SCOPE && mode != MODE_CONTACT_CRM && mode != MODE_PROJECT_LIST
				|| group.getUserRole(user.getId()) != null) {
			// Managers fall through to the standard root build; other users see only the subgroups
			// they may manage, raised to the top level.
			if(mode == MODE_PRIVATE_SCOPE || mode == MODE_ROLE_PICK){
				if(user.isOrganizationManager() || isSubGroupManager(group,user.getId())){
					
				}else{
					addNodes(builder, group, null, mode, selectTitle, null);
					isBuild=false;
				}
			}else if(mode == MODE_CLOCK_ADMIN){
				builder.addNode(null, group, true);
				addNodes(builder, group, group, mode, selectTitle, null);
				isBuild=false;
			}else if((mode == MODE_MOBILE_CRM) && !hasParentRole(group,user.getId(),true)){//仅当前mode 的角色筛选，不影响其它mode 外的范围设定
				addNodes(builder, group, null, mode, selectTitle,null);
				isBuild=false;
			}else if(mode == MODE_EXTRA || mode == MODE_ALL_GROUPS){
				if (!user.isOrganizationManager()) {
					if(!hasParentRole(group,user.getId(),true)){
						addNodes(builder, group, null, mode, selectTitle,null);
						isBuild=false;
					}
				}
			}
			// 按创建者所在部门筛选时，只有当前用户在该部门中才加入根部门
			if(isBuild){
				if(approverReference != null && approverReference.getLogic().equals("creator.groups.ids")){
					if(group.getUser(user.getId())!=null){builder.addNode(null, group, true);}
				}else{
						builder.addNode(null, group, true);
				}
				addNodes(builder, group, group, mode, selectTitle,approverReference);	
			}
		}else{
			addNodes(builder, group, null, mode, selectTitle,null);
		}
		
		// 未禁用个人任务时追加“个人”项
		if (mode == MODE_CROSS_DEPT || mode == MODE_PROJECT_LIST) {
			UserProfile userprofile = SessionManager.getCurrentUser();
			if(userprofile.getCom_info() == null || userprofile.getCom_info().getExt_config() == null
					|| !userprofile.getCom_info().getExt_config().getDisable_create_private_job().equals("1")){
				builder.addNode(null, "个人", false);
			}
		}
	}

	/**
	 * select all currently visible nodes.
	 */
	private void selectAllVisible() {
		selectedNodes.clear();
		List<Object> visibles = getStateManager().getVisibleList();
		selectedNodes.addAll(visibles);
	}
	
	/**
	 * Every part of the row is reset before the mode-specific setup, because rows are reused for
	 * nodes of other types and would otherwise keep earlier visibility and text.
	 */
	private View bindGroupView(View view, final TreeNode<Object> node, GroupInfo group){
		ViewHolder holder = (ViewHolder)view.getTag();
		holder.nameText.setText(group.getGroup_name());
		holder.avatarRoot.setVisibility(View.GONE);
		holder.nameText.setTextColor(0xFF333333);
		holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		holder.collectionRoot.setVisibility(View.GONE);
		holder.clickIcon.setVisibility(View.GONE);
		holder.selectIcon.setVisibility(View.GONE);
		holder.operateHint.setVisibility(View.GONE);
		holder.organizationRoot.setVisibility(View.VISIBLE);
		holder.dividerRoot.setVisibility(View.GONE);
		holder.collectProjectRoot.setVisibility(View.GONE);
		holder.emptyHintText.setVisibility(View.GONE);
		holder.nameText.setVisibility(View.VISIBLE);
		holder.nameText.setPadding(0, 0, 0, 0);
		UserProfile user = SessionManager.getCurrentUser();
		switch(mode){
		case MODE_ROLE_PICK:
			// Greyed when the group is already present, or when a non-manager's parent role for it
			// is not "2"; onItemClick applies the same test to block the click.
			String role = group.getParentUserRole(curUser.getId(), true);
			if(isInitialItem(group)){
				holder.nameText.setTextColor(0xFF999999);
			}else if(!curUser.isOrganizationManager() && (role == null || !role.equals("2"))){// 非企业管理员只能选择自己管理的分组
				holder.nameText.setTextColor(0xFF999999);
			}else{
				holder.nameText.setTextColor(0xFF333333);
			}
			break;
		case MODE_ALL_GROUPS:
		case MODE_EXTRA:
		case MODE_CUSTOMER:
		case MODE_MOBILE_CRM:
		case MODE_GROUP_MEMBERS:
		case MODE_FORM:
		case MODE_PROJECT_FAV:
		case MODE_PROJECT_MEMBER:
			// The checkbox handles its own click, so tapping it toggles selection just as the row
			// click does in these modes.
			holder.selectIcon.setVisibility(View.VISIBLE);
			holder.selectIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					toggleSelection(node);
				}
			});
			setCheckIcon(isSelected(node.getValue()), holder.selectIcon);
			if(mode == MODE_MOBILE_CRM){
				if(!group.isCurGroupManagerOrUpGroupMem(user.getId())){
					// INVISIBLE rather than GONE keeps the row aligned while hiding the checkbox
					// from users who may not pick this CRM group.
					holder.selectIcon.setVisibility(View.INVISIBLE);
				}
			}
			break;
		case MODE_LEADER_PICK:
		case MODE_MANAGER_PICK:
		case MODE_ENTERPRISE_ADMIN:
		case MODE_CLOCK_ADMIN:
		case MODE_ATTENDANCE_ADMIN:
		case MODE_DEPT_HEAD:
		case MODE_TASK_SCOPE:
		case MODE_APPROVER:
			// The count is the size of the group's direct user list, not of its descendants.
			holder.nameText.setText(Html.fromHtml("<font color=#333333>" + group.getGroup_name() +"</font><font color=#C1C1C1>(" + group.getGroup_users().size()+")</font>"));
			break;
		case MODE_FILE:
		case MODE_GROUP_ROOT:
		case MODE_CONTACTS_BASE:
			// In browsing modes the arrow forwards the group to onNodeClick instead of selecting
			// it.
			holder.clickIcon.setVisibility(View.VISIBLE);
			holder.nameText.setText(Html.fromHtml("<font color=#333333>" + group.getGroup_name() +"</font><font color=#C1C1C1>(" + group.getGroup_users().size()+")</font>"));
			holder.clickIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dispatchNodeClick(node);
				}
			});
			break;
		}
		
		return view;
	}
	
	/**
	 * A favourite points either to a group (non-empty group id) or to a user (another_uid); the
	 * name and avatar come from GroupDataService lookups, and the star shows whether that pair is
	 * collected.
	 */
	private View bindContactView(View view, final TreeNode<Object> node, final ContactFavContent contactInfo){
		
		
		final ViewHolder holder = (ViewHolder)view.getTag();
		holder.organizationRoot.setVisibility(View.VISIBLE);
		holder.dividerRoot.setVisibility(View.GONE);
		holder.collectProjectRoot.setVisibility(View.GONE);
		holder.adminIcon.setVisibility(View.GONE);
		holder.emptyHintText.setVisibility(View.GONE);
		holder.nameText.setVisibility(View.VISIBLE);
		
		if(!contactInfo.getGroup_id().equals("")){
			GroupInfo group = GroupDataService.getInstance().findGroupInfo(contactInfo.getGroup_id());
			if(group != null ){
				holder.nameText.setText(group.getGroup_name());
				ImageLoader.getInstance().displayMemory(group.getGroup_pic(), holder.avatar,
						DefaultBitmaps.getAvatarNull(), imageCallback);
			}
		}
		else{
			GroupUser user = GroupDataService.getInstance().getUserById(contactInfo.getAnother_uid());
			if(user != null){
				holder.nameText.setText(user.getNickname());
				ImageLoader.getInstance().displayMemory(user.getAvatar(), holder.avatar,
						DefaultBitmaps.getAvatarNull(), imageCallback);
			}
		}
		
		if(GroupDataService.getInstance().isCollected(contactInfo.getGroup_id() , contactInfo.getAnother_uid())){
			holder.collectionImage.setImageResource(R.drawable.icon_has_collect);
		}else{
			holder.collectionImage.setImageResource(R.drawable.icon_not_collect);
		}
		
		// The favourite toggle itself is left to the listener, which receives the holder so it can
		// update the star.
		holder.collectionRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null){
					listener.onCollectClick(node , holder);
				}
			}
		});
		
		//该账号不显示收藏按钮
		if(contactInfo.getAnother_uid().equals("52396ae0f5b787a72000000c")){
			holder.collectionRoot.setVisibility(View.GONE);
		}else {
			holder.collectionRoot.setVisibility(View.VISIBLE);
		}
		
		holder.avatarRoot.setVisibility(View.VISIBLE);
		holder.operateHint.setVisibility(View.GONE);
		holder.clickIcon.setVisibility(View.GONE);
		holder.selectIcon.setVisibility(View.GONE);
		holder.nameText.setTextColor(0xFF333333);
		holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		holder.nameText.setPadding(0, 0, 0, 0);
		return view;
	}
	/**
	 * Resets the shared row parts, then shows a checkbox in picker modes. Users already present
	 * get a text hint instead of a checkbox, and onItemClick refuses to toggle them.
	 */
	private View bindUserView(View view, final TreeNode<Object> node,GroupUser user) {
		final ViewHolder holder = (ViewHolder)view.getTag();
		holder.avatarRoot.setVisibility(View.VISIBLE);
		holder.organizationRoot.setVisibility(View.VISIBLE);
		holder.dividerRoot.setVisibility(View.GONE);
		holder.collectProjectRoot.setVisibility(View.GONE);
		holder.nameText.setText(user.getNickname());
		holder.nameText.setTextColor(0xFF333333);
		holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		holder.clickIcon.setVisibility(View.GONE);
		holder.collectionRoot.setVisibility(View.GONE);
		holder.nameText.setPadding(0, 0, 0, 0);
		holder.adminIcon.setVisibility(View.GONE);
		holder.emptyHintText.setVisibility(View.GONE);
		holder.nameText.setVisibility(View.VISIBLE);
		
		
		ImageLoader.getInstance().displayMemory(user.getAvatar(),  holder.avatar,
				DefaultBitmaps.getAvatarNull(), imageCallback);
		
		switch(mode){
		case MODE_MANAGER_PICK:
		case MODE_ENTERPRISE_ADMIN:
		case MODE_DEPT_HEAD:
		case MODE_LEADER_PICK:
		case MODE_CLOCK_ADMIN:
		case MODE_TASK_SCOPE:
		case MODE_APPROVER:
		case MODE_MOBILE_CRM:
		case MODE_ATTENDANCE_ADMIN:
			holder.operateHint.setVisibility(View.GONE);
			holder.selectIcon.setVisibility(View.VISIBLE);
			holder.selectIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					toggleSelection(node);
				}
			});
			setCheckIcon(isSelected(node.getValue()), holder.selectIcon);
			
			if(isInitialItem(user)){
				holder.operateHint.setVisibility(View.VISIBLE);
				holder.selectIcon.setVisibility(View.GONE);
				if(mode == MODE_LEADER_PICK){
					holder.operateHint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
					holder.operateHint.setText("已是责任人");
				}else if (mode == MODE_DEPT_HEAD){
					holder.operateHint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
					holder.operateHint.setText("已是部门成员");
				}else if(mode == MODE_ENTERPRISE_ADMIN){
					holder.operateHint.setText("已是企业管理员");
				}else if(mode == MODE_ATTENDANCE_ADMIN){
					holder.operateHint.setText("已是考勤管理员");
				}else if(mode == MODE_MANAGER_PICK){
					holder.operateHint.setText("已是讨论组成员");
				}else if (mode == MODE_TASK_SCOPE || mode == MODE_APPROVER ){
					holder.operateHint.setText("已是审批人");
				}
			}
			break;
		case MODE_FILE:
		case MODE_CONTACTS_BASE:
		case MODE_GROUP_ROOT:
			holder.operateHint.setVisibility(View.GONE);
			holder.selectIcon.setVisibility(View.GONE);
			break;
		default:
			break;
		
		}
		// The administrator suffix is decided by the current user's profile, whereas the badge
		// below depends on the listed user's own role value being above 0.
		if (curUser.isOrganizationManager(user.getUser_id())) {
			holder.nameText.setText(Html.fromHtml("<font color=#333333>" + user.getNickname() +"</font><font color=#C1C1C1>(管理员)</font>"));
		}
		
		if (user.getUser_role() > 0) {
			holder.adminIcon.setVisibility(View.VISIBLE);
		}else{
			holder.adminIcon.setVisibility(View.GONE);
		}
		
		return view;
	}
	
	/**
	 * Uses the project part of the row and hides the organisation part; the subtitle is HTML
	 * naming the owner, the department or the personal label, followed by a status tag.
	 */
	private View bindProjectView(View view, final TreeNode<Object> node, ProjectItemContent item) {
		final ViewHolder holder = (ViewHolder)view.getTag();
		holder.organizationRoot.setVisibility(View.GONE);
		holder.dividerRoot.setVisibility(View.GONE);
		holder.collectProjectRoot.setVisibility(View.VISIBLE);
		holder.projectNameText.setText(item.getTitle());
		holder.projectCollectRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null){
					listener.onCollectClick(node, holder);
				}
			}
		});
		
		if(item.getIs_fav().equals("1")){
			holder.projectCollectIcon.setImageResource(R.drawable.icon_has_collect);
		}else{
			holder.projectCollectIcon.setImageResource(R.drawable.icon_not_collect);
		}
		// A progress value that cannot be parsed is shown as 0.
		int progress = ResponseUtils.parseIntOr(item.getProgress(), 0);
		holder.progressText.setText(progress + "");
		
		holder.projectNumText.setText(item.getComplete_count() + "/" + item.getTotal_count());
		
		holder.groupNameText.setVisibility(View.VISIBLE);
		
		//项目所属部门或者个人，以及延期、未开始状态
		String projectSubtitle = "";
		// Cross-department projects show their owner string; otherwise an empty source group id
		// means a personal project, and any other value shows the group name.
		if (item.getIs_crossdep().equals("true")) {
			projectSubtitle = "<font color=#AAAAAA>" + item.getOwnerString()+ "&nbsp&nbsp</font>";
		} else {
			if (item.getFrom_group_id().equals("")) {
				projectSubtitle = "<font color=#AAAAAA>个人&nbsp&nbsp</font>";
			} else {
				projectSubtitle = "<font color=#AAAAAA>" + item.getFrom_group_name() + "&nbsp&nbsp</font>";
			}
		}
		
		// Only the delayed and not-started statuses add a tag; delayed is drawn in red.
		if (item.getProjectStatusText().equals("延期")) {
			projectSubtitle = projectSubtitle + "<font color=#FE6363>延期</font>";
		} else if (item.getProjectStatusText().equals("未开始")) {
			projectSubtitle = projectSubtitle + "<font color=#AAAAAA>未开始</font>";
		}
		
		holder.groupNameText.setText(Html.fromHtml(projectSubtitle));
		return view;
	}
	
	/**
	 * Picks the checked or unchecked drawable; the same routine serves group and user rows.
	 */
	private void setCheckIcon(boolean isCheck, ImageView icon){
		if(isCheck){
			icon.setImageResource(R.drawable.icon_contact_select);
		}else{
			icon.setImageResource(R.drawable.icon_contact_unselect);
		}
	}
	
	/**
	 * Title strings render as a plain row, as a counted header in contacts-base and file modes, or
	 * in project-list mode as a divider or an empty-state hint, depending on which label constant
	 * they equal.
	 */
	private View bindTitleView(View view, final TreeNode<Object> node,String title) {
		final ViewHolder holder = (ViewHolder)view.getTag();
		holder.nameText.setText(title);
		holder.avatarRoot.setVisibility(View.GONE);
		holder.operateHint.setVisibility(View.GONE);
		holder.clickIcon.setVisibility(View.GONE);
		holder.selectIcon.setVisibility(View.GONE);
		holder.collectionRoot.setVisibility(View.GONE);
		holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		holder.nameText.setPadding(0, 0, 0, 0);
		holder.nameText.setTextColor(0xFF333333);
		holder.organizationRoot.setVisibility(View.VISIBLE);
		holder.dividerRoot.setVisibility(View.GONE);
		holder.collectProjectRoot.setVisibility(View.GONE);
		holder.emptyHintText.setVisibility(View.GONE);
		holder.nameText.setVisibility(View.VISIBLE);
		
		switch (mode){
			case MODE_CONTACTS_BASE:
			case MODE_FILE:
				// The count shown is the contact list size plus one.
				int count = GroupDataService.getInstance().getContactList().size() + 1;
				holder.nameText.setText(Html.fromHtml("<font color=#333333>" + title + "</font><font color=#C1C1C1>(" + count + ")</font>"));
				break;
			case MODE_PROJECT_LIST:
				if (title.equals(VIEW_BY_DEPARTMENT_LABEL) || title.equals(MY_FAVORITE_PROJECTS_LABEL)) {
					holder.dividerRoot.setVisibility(View.VISIBLE);
					holder.dividerText.setText(title);
					holder.organizationRoot.setVisibility(View.GONE);
				} else if (title.equals(NO_FAVORITE_PROJECTS_HINT)) {
					holder.emptyHintText.setVisibility(View.VISIBLE);
					holder.emptyHintText.setText(title);
					holder.nameText.setVisibility(View.GONE);
				}
				break;
		}
		
		return view;
	}
	
	@Override
	public View getView(View convertView, TreeNode<Object> node) {
		View contentView = convertView;
		if(node.getValue() instanceof GroupInfo){
			contentView = bindGroupView(convertView, node,(GroupInfo)node.getValue());
		}else if(node.getValue() instanceof GroupUser){
			contentView = bindUserView(convertView, node,(GroupUser)node.getValue());
		}
		else if(node.getValue() instanceof String){
			
				contentView = bindTitleView(convertView, node,(String)node.getValue());
			}else if(node.getValue() instanceof ContactFavContent){
				contentView = bindContactView(convertView, node,(ContactFavContent)node.getValue());
		}else if(node.getValue() instanceof ProjectItemContent){
			contentView = bindProjectView(convertView, node, (ProjectItemContent)node.getValue());
		}
	    return contentView;
	}

	/**
	 * Fully expands every top-level node; an empty tree is skipped.
	 */
	public void expandAll(){
		List<Object> groupLv1 = getStateManager().getChildren(null);
		if(groupLv1.size() != 0){
			for (Object object : groupLv1) {
				getStateManager().expandEverythingBelow(object);
			}
		}
	}
	
	/**
	 * Opens each top-level node one level only, leaving deeper groups collapsed.
	 */
	public void expandFirstLevel(){
		List<Object> groupLv1 = getStateManager().getChildren(null);
		if(groupLv1.size() != 0){
			for (Object object : groupLv1) {
				getStateManager().expandDirectChildren(object);
			}
		}
	}
	
	/**
	 * Matches only a user against users and a group against groups, by id; any other value type
	 * never matches and returns false.
	 */
	public boolean isInitialItem(Object modelItem){//是否为已有数据元素
		for (Iterator<Object> iterator = initialItems.iterator(); iterator.hasNext();) {
			Object element = iterator.next();
			if((element instanceof GroupUser) && (modelItem instanceof GroupUser)){
				GroupUser user = (GroupUser)element;
				if(((GroupUser) modelItem).getUser_id().equals(user.getUser_id())){
					return true;
				}else{
					continue;
				}
			}
			if((element instanceof GroupInfo) && (modelItem instanceof GroupInfo)){
				GroupInfo group = (GroupInfo)element;
				if(((GroupInfo) modelItem).getGroup_id().equals(group.getGroup_id())){
					return true;
				}else{
					continue;
				}
			}
		}
		return false;
	}
	/**
	 * Users and groups match by id against same-typed entries; any other value, such as a title
	 * string or project item, falls back to the set's own contains.
	 */
	public boolean isSelected(Object modelItem){
		if(modelItem instanceof GroupUser){
			GroupUser user = (GroupUser)modelItem;
			for (Iterator<Object> iterator = selectedNodes.iterator(); iterator.hasNext();) {
				Object element = iterator.next();
				if(element instanceof GroupUser){
					GroupUser userItem = (GroupUser)element;
					if(user.getUser_id().equals(userItem.getUser_id())){
						return true;
					}else{
						continue;
					}
				}
			}
			return false;
		}else if(modelItem instanceof GroupInfo){
			GroupInfo group = (GroupInfo)modelItem;
			for (Iterator<Object> iterator = selectedNodes.iterator(); iterator.hasNext();) {
				Object element = iterator.next();
				if(element instanceof GroupInfo){
					GroupInfo groupItem = (GroupInfo)element;
					if(group.getGroup_id().equals(groupItem.getGroup_id())){
						return true;
					}else{
						continue;
					}
				}
			}
			return false;
		}else{
			return selectedNodes.contains(modelItem);
		}
	}
	
	/**
	 * Reloads the session user and rebuilds the tree in place. allCompanyGroup is re-pointed
	 * because a new build may create a new whole-company node. The selection set is not pruned, so
	 * entries for nodes that disappeared remain.
	 */
	public void refresh(){
		curUser = SessionManager.getCurrentUser();
		buildTree(getStateManager(), mode, selectTitle,approverReference);
		if(mode == MODE_ALL_GROUPS || mode == MODE_EXTRA){
			allCompanyGroup = lastAllCompanyGroup;
		}
		notifyDataChanged();
	}
	@SuppressWarnings("unchecked")
	public void setChildrenSelected(Object modelItem,boolean isSelect){

		for (Iterator<Object> iterator = getStateManager().getChildren(modelItem).iterator(); iterator.hasNext();) {
			Object element = iterator.next();
			updateSelection(isSelect, element);
			setChildrenSelected(element,isSelect);
		}
		notifyDataChanged();
	}

	/**
	 * Selecting marks each ancestor only if all of its children are now selected and unselects it
	 * otherwise; deselecting unselects every ancestor. Each check reads the current selection, so
	 * the order getParentList returns matters for higher levels.
	 */
	public void setParentsSelected(Object modelItem, boolean isSelect){
		for (Iterator<Object> iterator = getStateManager().getParentList(modelItem).iterator(); iterator.hasNext();) {
			Object element = iterator.next();
			if(isSelect){
				if(areAllChildrenSelected(element)){
					updateSelection(isSelect, element);
				}else{
					updateSelection(false, element);
				}
			}else{
				updateSelection(isSelect, element);
			}
		}
	}
	
	/**
	 * Returns without changes when the id is unknown; otherwise selects or unselects the user and
	 * reports it with the node the manager holds for that user.
	 */
	public void setUserSelectedById(String uid,boolean isSelect){
		GroupUser user = GroupDataService.getInstance().getUserById(uid);
		if(user ==null) return;
		updateSelection(isSelect,user);
		TreeNode<Object>  node = getStateManager().getNodeInfo(user);
		if(listener != null){
			listener.onSelectionChanged(node, isSelect);
			
		}
		notifyDataChanged();
	}
	/**
	 * Filled once in createView and stored as the row's tag; every binder reads it back through
	 * getTag, so rows must come from createView.
	 */
	public class ViewHolder{
		RelativeLayout avatarRoot,clickIcon,collectionRoot,organizationRoot,dividerRoot,collectProjectRoot,projectRoot;
		LinearLayout projectCollectRoot,projectBottomDivider;
		ImageView avatar,selectIcon,collectionImage,adminIcon,projectCollectIcon;
		TextView nameText,operateHint,dividerText,progressText,projectNumText,projectNameText,groupNameText,emptyHintText;
	}
	
	@Override
	public View createView(TreeNode<Object> node){
		View view = getActivity().getLayoutInflater().inflate(R.layout.organization_listarray, null);
		ViewHolder holder = new ViewHolder();
		holder.avatar = (ImageView)view.findViewById(R.id.organization_avatar);
		holder.avatarRoot = (RelativeLayout)view.findViewById(R.id.organization_avatar_root);
		holder.adminIcon = (ImageView)view.findViewById(R.id.organization_avatar_admin_icon);
		holder.nameText = (TextView)view.findViewById(R.id.organization_name);
		holder.clickIcon = (RelativeLayout)view.findViewById(R.id.organization_click_icon);
		holder.selectIcon = (ImageView)view.findViewById(R.id.organization_select_icon);
		holder.operateHint= (TextView)view.findViewById(R.id.organization_operate_hint);
		holder.collectionRoot= (RelativeLayout)view.findViewById(R.id.organization_collection_root);
		holder.collectionImage = (ImageView)view.findViewById(R.id.organization_collection_image);
		holder.organizationRoot = (RelativeLayout)view.findViewById(R.id.organization_root);
		holder.dividerRoot = (RelativeLayout)view.findViewById(R.id.divider_root);
		holder.dividerText = (TextView)view.findViewById(R.id.divider_text);
		holder.collectProjectRoot = (RelativeLayout)view.findViewById(R.id.collect_project_root);
		holder.projectRoot = (RelativeLayout)view.findViewById(R.id.project_root);
		holder.projectCollectRoot = (LinearLayout)view.findViewById(R.id.project_collect_root);
		holder.projectCollectIcon = (ImageView)view.findViewById(R.id.project_collect_icon);
		holder.progressText = (TextView)view.findViewById(R.id.project_progress_text);
		holder.projectNumText = (TextView)view.findViewById(R.id.project_num_text);
		holder.projectNameText = (TextView)view.findViewById(R.id.project_name);
		holder.projectBottomDivider = (LinearLayout)view.findViewById(R.id.project_bottom_divider);
		holder.groupNameText = (TextView)view.findViewById(R.id.group_name);
		holder.emptyHintText = (TextView)view.findViewById(R.id.organization_empty_hint);
		
	    view.setTag(holder);
		return getView(view, node);
	}
	
	@Override
	public int getItemHeight(TreeNode<Object> node) {
		// Only the two divider labels of project-list mode use the short 24dp height; all other
		// rows are 55dp.
		if (node.getValue() instanceof String) {
			if(mode == MODE_PROJECT_LIST) {
				String title = (String) node.getValue();
				if (title.equals(VIEW_BY_DEPARTMENT_LABEL)
						|| title.equals(MY_FAVORITE_PROJECTS_LABEL)) {
					return ResponseUtils.dpToPx(24);
				}
			}
		}
		
		
		return ResponseUtils.dpToPx(55);
	}
	
	@Override
	public void onItemClick(View view, Object item) {
		TreeNode<Object> node = getStateManager().getNodeInfo(item);
		if(mode == MODE_MOBILE_CRM){
			// Users always toggle; a group toggles only for managers of it or of a group above it.
			if(!(item instanceof GroupInfo) || ((GroupInfo)item).isCurGroupManagerOrUpGroupMem(curUser.getId())){
				toggleSelection(node);
			}
		} else if(mode == MODE_ROLE_PICK){
			// The cast holds because in role-pick mode neither buildTree nor addNodes adds
			// anything but GroupInfo nodes.
			GroupInfo g = (GroupInfo)item;
			String role =  g.getParentUserRole(curUser.getId(), true);
			if(!isInitialItem(g) && (curUser.isOrganizationManager() || (role != null && role.equals("2")))){
				dispatchNodeClick(node);
			}
		}else if(mode == MODE_CROSS_DEPT || mode == MODE_DEPT_SCOPE || mode == MODE_CONTACT_CRM || mode == MODE_PRIVATE_SCOPE || mode == MODE_PROJECT_LIST) {
			dispatchNodeClick(node);
		}else if(mode == MODE_PROJECT_FAV || mode == MODE_GROUP_MEMBERS || mode == MODE_FORM  || mode == MODE_ALL_GROUPS || mode == MODE_EXTRA || mode == MODE_CUSTOMER 
				|| mode == MODE_PROJECT_MEMBER) {
			toggleSelection(node);
		} else{
			if(item instanceof GroupUser){
				if(mode == MODE_MANAGER_PICK || mode == MODE_DEPT_HEAD || mode == MODE_LEADER_PICK || mode == MODE_CLOCK_ADMIN || mode == MODE_ENTERPRISE_ADMIN||mode == MODE_TASK_SCOPE||mode == MODE_APPROVER || mode == MODE_ATTENDANCE_ADMIN) {
					// Users who are already present cannot be toggled, which matches the hidden
					// checkbox in bindUserView.
					if(!isInitialItem((GroupUser)item)){
						toggleSelection(node);
					}
				}else if(mode == MODE_CONTACTS_BASE || mode == MODE_GROUP_ROOT || mode == MODE_FILE){
					dispatchNodeClick(node);
				}
			}else{
				// A non-leaf that is not a group, such as a title with children, is also reported
				// to the listener before the tree expands or collapses.
				if(!node.isLeaf() && !(item instanceof GroupInfo)){
					dispatchNodeClick(node);
				}
				// Title rows expand or collapse only in contacts-base and file modes; other nodes
				// always do.
				if(node.getValue() instanceof String){
					if(mode == MODE_CONTACTS_BASE|| mode == MODE_FILE){
						super.onItemClick(view, item);
					}
				}else{
					super.onItemClick(view, item);//展开树或收起树
				}
			}
		}
	}
	
	@Override
	public boolean isClickable(TreeNode<Object> node) {
		// Users and favourite contacts are never clickable rows here; titles are clickable only in
		// contacts-base and file modes.
		if(node.getValue() instanceof String){
			if(mode == MODE_CONTACTS_BASE|| mode == MODE_FILE){
				return true;
			}
			return false;
		}
		
		if(node.getValue() instanceof GroupUser){
			return false;
		}
		if(node.getValue() instanceof ContactFavContent){
			return false;
		}
		
		return true;
	}
	
	@Override
	public Drawable getIndicator(TreeNode<Object> node) {
		return null;
	}
	
	@Override
	public long getItemId(int index) {
		return index;
	}
	
}
