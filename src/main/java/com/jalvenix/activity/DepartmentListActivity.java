/*
 * Lists the groups whose ids arrive in the intent extra "INTENT_GROUP_LIST_KEY", and opens a
 * group's settings when its row is tapped. onCreate reads the ids, then initViews builds the title
 * bar and the list and attaches the adapter. loadGroups then fills groupInfos by matching the ids
 * against every group held by GroupDataService and asks the adapter to redraw. The inner adapter
 * reads groupInfos directly, so what it shows is whatever loadGroups last put there. The layout's
 * execution button, label and divider are hidden.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.service.GroupDataService;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class DepartmentListActivity extends GroupsBaseActivity{

    private ListView                                      listView           = null;

    private LinearLayout                                  titleBarLeftBtn    = null;
    private TextView                                      titleBarLeftText   = null;

    private LinearLayout                                  userExecutionBtn   = null;
    private TextView                                      groupExecutionText = null;
    private ImageView                                     dividerLine        = null;

    private DepartmentAdapter                             adapter            = null;

    /**
     * Rows the adapter shows. The list is created on the first load and cleared and refilled on
     * later loads, so the adapter always reads one live instance.
     */
    private ArrayList<GroupInfoContent.GroupInfo>         groupInfos          = null;
    /**
     * Ids from the intent. They are null when the extra is absent, and then no rows are shown.
     */
    private ArrayList<String>                             groupIds          = null;
    /**
     * Must run before loadGroups, because loadGroups calls notifyDataSetChanged on the adapter
     * created here.
     */
    private void initViews() {
        this.titleBarLeftBtn = (LinearLayout) this.findViewById(R.id.groups_titlebar_left_btn);
        this.titleBarLeftBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               finish();
            }
        });
        this.titleBarLeftText = (TextView) this.findViewById(R.id.groups_titlebar_left_text);
        this.titleBarLeftText.setText("部门");

        this.userExecutionBtn = (LinearLayout)this.findViewById(R.id.user_execution_btn);
        this.userExecutionBtn.setVisibility(View.GONE);
        this.groupExecutionText = (TextView)this.findViewById(R.id.group_execution);
        this.groupExecutionText.setVisibility(View.GONE);
        this.dividerLine = (ImageView)this.findViewById(R.id.line);
        this.dividerLine.setVisibility(View.GONE);

        this.listView = (ListView)this.findViewById(R.id.group_list);
        adapter = new DepartmentAdapter();
        this.listView.setAdapter(adapter);

    }
    /**
     * Appends to groupInfos instead of replacing it, so it relies on loadGroups having created or
     * cleared the list first. Row order follows getAllGroups, not the id list: ids [B, A] against
     * groups [A, B, C] give rows A then B. Ids with no matching group are skipped. A repeated id
     * adds no extra row, because each group is tested once.
     */
    private void filterGroups(){
        // A null or empty id list leaves groupInfos empty and the screen blank.
        if(groupIds!=null && !groupIds.isEmpty()
        ){
            for(GroupInfoContent.GroupInfo groupInfo : GroupDataService.getInstance().getAllGroups()){
                // Null entries from getAllGroups are skipped before their id is read.
                if(groupInfo !=null && groupIds.contains(groupInfo.getGroup_id())
                ){
                    groupInfos.add(groupInfo);
                }

            }
        }
    }
    private void loadGroups() {
        if(groupInfos==null
        ){
            groupInfos = new ArrayList<GroupInfoContent.GroupInfo>();
        }else{
            groupInfos.clear();
        }
        filterGroups();
        // Makes the ListView ask getCount again; without it, rows added after setAdapter would not
        // appear.
        adapter.notifyDataSetChanged();

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_execution);
        groupIds = this.getIntent().getStringArrayListExtra("INTENT_GROUP_LIST_KEY");
        initViews();
        loadGroups();
    }

    @Override
    public void onCurrentUserChanged(boolean organizationChanged) {

    }

    public class DepartmentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Covers calls that come before loadGroups has created the list.
            if(groupInfos==null){
                return 0;
            }
            return groupInfos.size();
        }

        @Override
        public Object getItem(int position) {

            return groupInfos.get(position);
        }

        @Override
        public long getItemId(int position) {

            // The id is the position plus one, so the first row reports 1; it is not derived from
            // the group id.
            return position+1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder = null;
            // Views are inflated only when there is no recycled one. The ViewHolder kept in the
            // tag spares findViewById calls when a view is reused.
            if(convertView==null){
                convertView = getLayoutInflater().inflate(R.layout.listarray_user_execution_item,null);
                viewHolder = new ViewHolder();
                viewHolder.avatar = (ImageView)convertView.findViewById(R.id.group_avatar);
                viewHolder.nameText = (TextView)convertView.findViewById(R.id.group_name);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder)convertView.getTag();
            }

            Object object = this.getItem(position);

            if(object instanceof GroupInfoContent.GroupInfo){
                final GroupInfoContent.GroupInfo groupInfo = (GroupInfoContent.GroupInfo)object;
                viewHolder.nameText.setText(groupInfo.getGroup_name());

                ImageLoader.getInstance().displayDisk(groupInfo.getGroup_pic(),viewHolder.avatar, DefaultBitmaps.getGroupDefaultHead(), imageCache);

                // The listener is replaced on every bind, so a recycled row opens the group it now
                // shows, not the one it was first built for.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityLauncher.openGroupSettingsByType(DepartmentListActivity.this,groupInfo.getGroup_id());
                    }
                });
            }

            return convertView;
        }
        public class ViewHolder{
            ImageView avatar;
            TextView nameText;
        }

    }
}
