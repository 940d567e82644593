/*
 * Lets the user pick a department group, a project or a customer and hands the choice back to the
 * caller as a result intent. onCreate reads the launching intent's extras, wires the views, loads
 * the recent items, builds the searchable pool and only then binds one adapter to the recent list
 * and one to the match list. Each edit of the search box filters the pool into the match list by a
 * case-insensitive substring test on a type-prefixed label. Tapping a row, tapping the header row
 * or getting a result for request 44 sets RESULT_OK with the chosen ids and finishes. Otherwise
 * the result stays RESULT_CANCELED.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.CustomerListContent.CustomerItemContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class SearchProjectActivity extends GroupsBaseActivity {
    private ListView recordList, searchList;
    private TextView recentText, emptyText;
    private LinearLayout personRoot,cancelButton,clearButton;
    private EditText searchEdit;
    private RelativeLayout searchListRoot;
    private SearchResultAdapter searchAdapter;
    private SearchResultAdapter recordAdapter;
    /**
     * readExtra overwrites these with the launching intent's extras, so the empty defaults last
     * only until onCreate runs it.
     */
    private String jobId = "",groupId="",projectId="",jobCycleEnable="";
    private ArrayList<GroupUser> groupUsers = null;
    private String anotherUserId = "";
    /**
     * items backs recordList, allItems is the pool that search filters, and highlightItems holds
     * the current matches. searchAdapter keeps a reference to highlightItems, so search changes
     * that list in place rather than replacing it.
     */
    private ArrayList<Object> items = new ArrayList<Object>();
    private ArrayList<Object> allItems = new ArrayList<Object>();
    private ArrayList<Object> highlightItems = new ArrayList<Object>();

    @Override
    public void onCurrentUserChanged(boolean isFirstRun) {

    }

    private void init(){
        emptyText = (TextView)findViewById(R.id.empty_text);

        searchListRoot = (RelativeLayout)findViewById(R.id.search_list_root);
        recordList = (ListView)findViewById(R.id.record_list);
        searchList = (ListView)findViewById(R.id.search_list);

        searchListRoot.setVisibility(View.GONE);

        // The header is inflated without a parent and added to recordList, so the private-job row
        // and the recent label scroll with the recent entries.
        View view = getLayoutInflater().inflate(R.layout.record_project_headview, null);
        personRoot = (LinearLayout)view.findViewById(R.id.person_root);
        recentText = (TextView)view.findViewById(R.id.recent_text);
        recordList.addHeaderView(view);
        // The private-job row is hidden only when the company's ext config sets
        // disable_create_private_job to "1". The same test in updateData removes private projects
        // from the pool.
        if(currentUser.getCom_info()!=null&&currentUser.getCom_info().getExt_config()!=null
                &&currentUser.getCom_info().getExt_config().getDisable_create_private_job().equals("1")){
            personRoot.setVisibility(View.GONE);
        }
        personRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Empty group and project ids are the answer for a private job with no group or
                // project.
                intent.putExtra("INTENT_GROUP_ID_KEY", "");
                intent.putExtra("INTENT_PROJECT_ID_KEY", "");
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit reruns search on the whole current text, not just the changed span.
                search(s.toString());
            }
        };
        searchEdit = (EditText)findViewById(R.id.search_title_bar_search_edit);
        searchEdit.addTextChangedListener(textWatcher);
        searchEdit.setHint("搜索部门，项目或客户");

        cancelButton = (LinearLayout)findViewById(R.id.search_titlebar_cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        clearButton = (LinearLayout)findViewById(R.id.search_title_bar_clear_btn);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires afterTextChanged, so search("") also runs and applies
                // the same clearing and hiding.
                searchEdit.setText("");
                highlightItems.clear();
                searchListRoot.setVisibility(View.GONE);
                clearButton.setVisibility(View.GONE);
            }
        });

        // The default result is RESULT_CANCELED, so leaving through cancel or back reports no
        // choice. Only a later setResult(RESULT_OK, ...) replaces it.
        setResult(RESULT_CANCELED);
    }

    /**
     * Replaces items with a new list rather than filling it, so this must run before setAdapters.
     * recordAdapter captures whatever list items references when it is built. The recent label is
     * hidden when there is nothing to list.
     */
    private void updateRecent(){
        items = GroupDataService.getInstance().getRecentItems();
        if(items.isEmpty()){
            recentText.setVisibility(View.GONE);
        }else{
            recentText.setVisibility(View.VISIBLE);
        }
    }

    private void setAdapters(){
        recordAdapter = new SearchResultAdapter(items);
        recordList.setAdapter(recordAdapter);

        // Binding highlightItems itself means search only needs notifyDataSetChanged to refresh
        // the match list. search calls it on searchAdapter, so no search may run before this line.
        searchAdapter = new SearchResultAdapter(highlightItems);
        searchList.setAdapter(searchAdapter);
    }

    private ArrayList<GroupInfo> groupInfos = null;
    private ArrayList<GroupUser> groupUserList = null;
    private ArrayList<ProjectItemContent> projectItems = null;
    /**
     * Rebuilds allItems from scratch in a fixed order: projects, then permitted groups, then
     * customers. jobId and anotherUserId must already hold the intent's values.
     */
    private void updateData(){
        allItems.clear();
        boolean disablePrivateJob = currentUser.getCom_info()!=null&& currentUser.getCom_info().getExt_config()!=null
                &&currentUser.getCom_info().getExt_config().getDisable_create_private_job().equals("1")?true:false;
        // Projects join the pool only when no job id was passed. Private projects are skipped when
        // the company disables private jobs.
        if(jobId.equals("")){
            ArrayList<ProjectItemContent> projectItemContents = GroupDataService.getInstance().getProjects();
            if(projectItemContents!=null){
                for(ProjectItemContent item : projectItemContents){
                    if(item.checkIsPrivateProject()){
                        if(!disablePrivateJob){
                            allItems.add(item);
                        }
                    }else{
                        allItems.add(item);
                    }
                }
            }
        }
        // This local list is filled by walking the company group tree from its root.
        ArrayList<GroupInfo> groupInfos = new ArrayList<GroupInfo>();
        appendGroups(GroupDataService.getInstance().getCompanyGroupInfo(), groupInfos,false);
        allItems.addAll(groupInfos);
        // A user with no group membership gets projects and groups but no customers, because of
        // this early return.
        if(!GroupDataService.getInstance().hasUserInAnyGroup(currentUser.getId())){
            return;
        }
        ArrayList<Object> customerListContent = new ArrayList<Object>();
        // With no other user given, list the company's customers. Otherwise list the entries from
        // getCustomersOfUser for that user.
        if(anotherUserId.equals("")){
            if(GroupDataService.getInstance().getCustomers() != null){
                customerListContent.addAll(GroupDataService.getInstance().getCustomers());
            }
        }else{
            customerListContent.addAll(GroupDataService.getInstance().getCustomersOfUser(anotherUserId));
        }
        allItems.addAll(customerListContent);
    }

    // Collects every group in which the current user has a role, together with all of its subgroups.
    private void appendGroups(GroupInfo groupInfo, ArrayList<GroupInfo> groupInfos, boolean hasPermission){
        if(groupInfo == null){
            return;
        }
        // Once a group qualifies, hasPermission is true for its whole subtree, so descendants are
        // added without their own role check. Because the flag is a parameter, siblings are
        // unaffected. Example: root without a role, child A with one, A's child B without one
        // gives [A, B] in depth-first order.
        if(hasPermission ||(groupInfo.getParentUserRole(currentUser.getId(), true)!=null)){
            groupInfos.add(groupInfo);
            hasPermission = true;
        }
        if(groupInfo.getGroup_subs() != null){
            for(GroupInfo someGroupInfo : groupInfo.getGroup_subs()){
                appendGroups(someGroupInfo, groupInfos, hasPermission);
            }
        }
    }

    /**
     * These are view type ids returned by getItemViewType. typeOther also serves as the view type
     * count.
     */
    private final int typeGroup = 1;
    private final int typeCustomer = 2;
    private final int typeProject = 3;
    private final int typeOther = 4;

    /**
     * highlightItems is cleared first on every call, so results never carry over from an earlier
     * query.
     */
    private void search(String queryString){
        highlightItems.clear();
        if(queryString.equals("")){
            searchListRoot.setVisibility(View.GONE);
            clearButton.setVisibility(View.GONE);
        }else{
            clearButton.setVisibility(View.VISIBLE);
            searchListRoot.setVisibility(View.VISIBLE);
            // The query is lowercased once, and each candidate's type-prefixed label is lowercased
            // before the contains test. Example: query "Al" becomes "al" and matches a project
            // titled "Alpha" through its prefixed, lowercased label. A query equal to a type
            // prefix matches every item of that type.
            queryString = queryString.toLowerCase();
            for (Object object : allItems){
                if(object instanceof CustomerItemContent){
                    CustomerItemContent item = (CustomerItemContent)object;
                    // An instanceof check is false for null, so this null check is never true.
                    if(item==null){
                        continue;
                    }
                    String result = "客户" + item.getName();
                    if(result.toLowerCase().contains(queryString)){
                        highlightItems.add(item);
                    }
                }else if(object instanceof GroupInfo){
                    GroupInfo item = (GroupInfo)object;
                    String result = "部门" + item.getGroup_name();
                    if(result.toLowerCase().contains(queryString)){
                        highlightItems.add(item);
                    }
                }else if(object instanceof ProjectItemContent){
                    ProjectItemContent item = (ProjectItemContent)object;
                    String result = "项目"+ item.getTitle();
                    if(result.toLowerCase().contains(queryString)){
                        highlightItems.add(item);
                    }
                }
            }
            // The empty-result text is shown only for a non-empty query with no matches.
            if(highlightItems.isEmpty()){
                emptyText.setVisibility(View.VISIBLE);
            }else{
                emptyText.setVisibility(View.GONE);
            }
            searchAdapter.notifyDataSetChanged();
        }
    }

    class SearchResultAdapter extends BaseAdapter{
        private ArrayList<Object> items;

        public SearchResultAdapter(ArrayList<Object> items){
            this.items = items;
        }

        @Override
        public int getViewTypeCount() {
            // Returning 4 leaves room for types 1 to 3.
            return typeOther;
        }

        @Override
        public int getItemViewType(int position) {
            final Object item = getItem(position);
            if(item instanceof GroupInfoContent.GroupInfo){
                return typeGroup;
            }else if(item instanceof CustomerItemContent){
                return typeCustomer;
            }else if(item instanceof ProjectItemContent){
                return typeProject;
            }else{
                // An object of any other class gets -1, and getView leaves that row's text and
                // listener as they were.
                return -1;
            }
        }

        @Override
        public int getCount() {
            if(items == null){
                return 0;
            }
            return items.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            final Object item = getItem(position);
            final int itemType = getItemViewType(position);

            SearchResultViewHolder viewHolder = null;
            // Rows are recycled: a new view is inflated only when none is given, and the holder
            // stored in the tag spares repeated findViewById calls.
            if(convertView == null){
                convertView = getLayoutInflater().inflate(R.layout.project_list_item, null);
                viewHolder = new SearchResultViewHolder();
                viewHolder.headText = (TextView) convertView.findViewById(R.id.head_text);
                viewHolder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.root);
                viewHolder.divider = convertView.findViewById(R.id.divider);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (SearchResultViewHolder) convertView.getTag();
            }
            // The divider is hidden on the last row of this adapter's list only.
            if (position == items.size() - 1) {
                viewHolder.divider.setVisibility(View.GONE);
            } else {
                viewHolder.divider.setVisibility(View.VISIBLE);
            }
            // Each case sets the label and replaces rootLayout's click listener, so a recycled row
            // never keeps the previous item's action.
            switch (itemType){
                case typeCustomer:
                    final CustomerItemContent customerItemContent = (CustomerItemContent)item;
                    if(customerItemContent!=null){
                        viewHolder.headText.setText("[客户]"+customerItemContent.getName());
                        viewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                // A customer pick returns only the customer id and sets no group
                                // or project key.
                                intent.putExtra("INTENT_CUSTOMER_ID_KEY", customerItemContent.getId());
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        });
                    }
                    break;
                case typeGroup:
                    final GroupInfo groupInfo = (GroupInfo)item;
                    if(groupInfo!=null){
                        viewHolder.headText.setText("[部门]"+groupInfo.getGroup_name());
                        viewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.putExtra("INTENT_GROUP_ID_KEY", groupInfo.getGroup_id());
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        });
                    }
                    break;
                case typeProject:
                    final ProjectItemContent projectItemContent = (ProjectItemContent)item;
                    if(projectItemContent!=null){
                        viewHolder.headText.setText("[项目]"+projectItemContent.getTitle());
                        viewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                // A project pick returns the project id together with the group it
                                // came from.
                                intent.putExtra("INTENT_PROJECT_ID_KEY", projectItemContent.getId());
                                intent.putExtra("INTENT_GROUP_ID_KEY", projectItemContent.getFrom_group_id());
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
            return convertView;
        }

        class SearchResultViewHolder{
            private TextView headText;
            private RelativeLayout rootLayout;
            private View divider;
        }
    }

    private void readExtra(){
        // getStringExtra reads each value by key. groupUsers and jobCycleEnable are stored here
        // but not read anywhere else in this class.
        jobId = getIntent().getStringExtra("INTENT_JOB_ID_KEY");
        groupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
        projectId = getIntent().getStringExtra("INTENT_PROJECT_ID_KEY");
        jobCycleEnable = getIntent().getStringExtra("INTENT_JOB_CYCLE_ENABLE_KEY");
        groupUsers = getIntent().getParcelableArrayListExtra("INTENT_GROUP_USER_LIST_KEY");
        anotherUserId = getIntent().getStringExtra("INTENT_ANOTHER_USER_ID_KEY");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 44 is handled; other codes go only to the superclass.
        if(requestCode==44){
            if(resultCode==RESULT_OK){
                projectId = data.getStringExtra("INTENT_PROJECT_ID_KEY");
                // A cross-department project clears the group id; any other project takes the
                // group it came from. If the project is not found, groupId keeps its value from
                // the intent.
                ProjectItemContent projectItemContent = GroupDataService.getInstance().findProject(projectId);
                if(projectItemContent!=null&&projectItemContent.getIs_crossdep().equals("true")){
                    groupId = "";
                }
                if(projectItemContent != null){
                    if(projectItemContent.getIs_crossdep().equals("true")){
                        groupId = "";
                    }else {
                        groupId = projectItemContent.getFrom_group_id();
                    }
                }
            }else if(resultCode==RESULT_CANCELED&&jobId.equals("")&&groupId.equals("")&&projectId.equals("")
                    &&currentUser.getCom_info()!=null&&currentUser.getCom_info().getExt_config()!=null
                    &&currentUser.getCom_info().getExt_config().getDisable_create_private_job().equals("1")){
                groupId = GroupsHelper.getGroupIdOfUser(currentUser.getId());
            }
            // Every result for request 44 ends here with RESULT_OK, even a cancel, and passes on
            // the current groupId and projectId.
            Intent intent = new Intent();
            intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
            intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_project);
        // readExtra must come before updateData, which reads jobId and anotherUserId. updateRecent
        // and updateData must fill their lists before setAdapters binds them.
        readExtra();
        init();
        updateRecent();
        updateData();
        setAdapters();
    }
}
