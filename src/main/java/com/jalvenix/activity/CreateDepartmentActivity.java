/*
 * Shows a form for creating a department under a chosen parent. It checks the name and parent,
 * creates the group on the server in the background, adds it to the cached company tree, and
 * returns the new id. The parent id comes from the intent or from the organization chooser through
 * onActivityResult. The result stays RESULT_CANCELED unless creation succeeds, in which case the
 * new group id is returned as the result. The group settings screen is then opened before this
 * activity finishes.
 */
package com.jalvenix.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ProgressDialogs;
import com.jalvenix.content.CreateGroupContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

public class CreateDepartmentActivity extends GroupsBaseActivity
{
    private LinearLayout titleLeftButton;
    private TextView titleText;
    private LinearLayout titleRightButton;
    private TextView titleRightText;

    private RelativeLayout parentRoot;
    private TextView parentNameText;
    private EditText nameEdit;

    /**
     * Starts as the intent value and is replaced by the chooser's result; null or empty means no
     * parent has been chosen yet.
     */
    private String parentId;

    /**
     * Shows a "please choose" placeholder when no parent is set; otherwise it shows the
     * department's name from the cached company tree, which must contain that id.
     */
    private void refreshParentName()
    {
        if(parentId == null || parentId.equals(""))
        {
            this.parentNameText.setText("请选择");
        }
        else
        {
            GroupInfo group = GroupDataService.getInstance().getCompanyGroupInfo().getDepartment(parentId);
            this.parentNameText.setText(group.getGroup_name());
        }
    }

    public void initViews()
    {
        this.titleLeftButton = (LinearLayout)this.findViewById(R.id.groups_titlebar_left_btn);
        this.titleLeftButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick (View v)
            {
                CreateDepartmentActivity.this.finish();
            }
        });

        this.titleText = (TextView)this.findViewById(R.id.groups_titlebar_left_text);
        this.titleText.setText("新建部门");

        this.titleRightButton = (LinearLayout)this.findViewById(R.id.groups_titlebar_right_btn);
        this.titleRightButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick (View v)
            {
                String name = nameEdit.getText().toString().trim();
                // Trimming first means a name made only of spaces is rejected as empty.
                if (name.equals(""))
                {
                    GroupsHelper.showToast("部门名称不能为空", 10);
                    return;
                }
                // The limit of 20 applies to GroupsHelper's display width, not to the number of
                // characters in the string.
                if(GroupsHelper.getStringDisplayWidth(name) > 20)
                {
                    GroupsHelper.showToast("部门名称过长,请不要超过20个汉字或40个英文字符", 10);
                    return;
                }
                if (parentId == null || parentId.equals(""))
                {
                    GroupsHelper.showToast("请选择上级部门", 10);
                    return;
                }

                GroupsHelper.hideKeyboard(CreateDepartmentActivity.this, nameEdit);

                CreateDepartmentTask createTask = new CreateDepartmentTask(name);
                // Runs on NetTask's shared executor instead of AsyncTask's default one.
                createTask.executeOnExecutor(NetTask.executor);
            }
        });

        this.parentRoot = (RelativeLayout)this.findViewById(R.id.create_department_parent_root);
        this.parentRoot.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick (View v)
            {
                ActivityLauncher.chooseOrganizationForGroup(CreateDepartmentActivity.this, 1, "", null);
            }
        });

        this.titleRightText = (TextView)this.findViewById(R.id.groups_titlebar_right_text);
        this.titleRightText.setText("确定");


        this.parentNameText = (TextView)this.findViewById(R.id.create_department_parent_name);
        this.nameEdit = (EditText)this.findViewById(R.id.department_name_edit);
        
        nameEdit.postDelayed(new Runnable()
        {

            @Override
            public void run ()
            {
                GroupsHelper.focusAndShowKeyboard(CreateDepartmentActivity.this, nameEdit);
            }
        }, 200);

        this.refreshParentName();
    }

    /**
     * onPreExecute shows a blocking dialog, doInBackground makes the create call, and
     * onPostExecute closes the dialog and either updates the local tree and result or shows a
     * failure toast.
     */
    public class CreateDepartmentTask extends AsyncTask<Void, Void, Void>
    {
        private String departmentName = null;
        private CreateGroupContent  result;
        private ProgressDialog progressDialog = null;
        public CreateDepartmentTask(String departmentName)
        {
            super();
            this.departmentName = departmentName;
        }

        @Override
        protected Void doInBackground (Void... params)
        {
            // Reads the activity's current parentId at run time, together with the current user's
            // id and token.
            this.result = GroupApi.createGroup(currentUser.getId(), currentUser.getToken(), parentId, departmentName);
            return null;
        }

        @Override
        protected void onPostExecute (Void httpResult)
        {
            progressDialog.cancel();
            // Success needs both a passing response check and non-null data, because the data
            // supplies the new group and its id below.
            if(GroupsHelper.checkResponse(result, CreateDepartmentActivity.this, false) && result.getData() != null)
            {
                GroupDataService groupInfoService = GroupDataService.getInstance();
                GroupInfo groupInfo = groupInfoService.getCompanyGroupInfo();
                // The new department is attached under its parent in the cached tree, and the tree
                // is stored back through setCompanyGroupInfo.
                GroupInfo topGroupInfo = groupInfo.getDepartment(parentId);
                topGroupInfo.addSubDep(result.getData());
                groupInfoService.setCompanyGroupInfo(groupInfo);

                Intent intent = new Intent();
                // The result uses the same key this activity reads its parent id from.
                intent.putExtra("INTENT_GROUP_ID_KEY", result.getData().getGroup_id());
                CreateDepartmentActivity.this.setResult(RESULT_OK, intent);

                ActivityLauncher.openGroupSettingsByType(CreateDepartmentActivity.this, result.getData().getGroup_id());
                // The settings screen is launched first, and this activity is then finished with a
                // delay.
                IKanApplication.finishActivityDelayed(CreateDepartmentActivity.this);
            }
            else
            {
                GroupsHelper.showToast("创建部门失败!", 10);
            }
            super.onPostExecute(httpResult);
        }

        @Override
        protected void onPreExecute ()
        {
            progressDialog = ProgressDialogs.createTitledProgressDialog(CreateDepartmentActivity.this, "提交中...");
            // A non-cancelable dialog keeps the user from dismissing it while the request is still
            // running.
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 36 with RESULT_OK changes the parent; any other result leaves the
        // current choice as it was.
        if(requestCode == 36)
        {
            if(resultCode == RESULT_OK)
            {
                parentId = data.getStringExtra("INTENT_GROUP_ID_KEY");
                this.refreshParentName();
                
            }
        }
    }

    @Override
    public void onCurrentUserChanged (boolean isChangedWorkGroup)
    {
        
    }
    
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_department);

        this.parentId = this.getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
        this.initViews();
        // The result defaults to canceled and is only replaced with RESULT_OK when the create task
        // succeeds.
        this.setResult(RESULT_CANCELED);
    }

}
