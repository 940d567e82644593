/*
 * Lets the user pick, from one level of a company-type tree, the descriptions or departments that
 * fit their company during company creation, then either opens the next level or creates the
 * company. onCreate reads four values from the launching intent: the company type, the accumulated
 * init config, the company name and an optional logo path. bindData fills an expandable list
 * through CompanyFunctionAdapter in single- or multi-select mode. submitSelection merges the picks
 * into the config's team list. If the adapter reports a selected sub-group, the same screen opens
 * again for it with the updated config; otherwise the config is serialized to JSON and saved
 * through SaveCompanyTask, after the logo is uploaded first when a path was given.
 */
package com.jalvenix.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.base.adapter.CompanyFunctionAdapter;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.CompanyInitConfigContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.OrganizationDetailContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.FileUploadManager;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

import java.util.ArrayList;

public class CompanyFunctionOptionActivity extends GroupsBaseActivity
{
	private LinearLayout titleLeftButton;
	private Button finishButton;
	private TextView titleText;
	
	private ExpandableListView functionList;
	
	/**
	 * Node of the company-type tree shown on this screen; its items fill the list and its name
	 * becomes the title.
	 */
	private CompanyInitConfigContent.CompanyTypeContent companyType;

	/**
	 * Config built up across successive screens; its team list collects every pick and is what
	 * gets serialized on the last step.
	 */
	private ApplicationConfigContent.InitConfigContent initConfig;

    private CompanyFunctionAdapter optionAdapter;
	
	/**
	 * Team entries chosen on earlier screens, read from initConfig in onCreate; submitSelection
	 * uses it to skip picks that are already present.
	 */
	private ArrayList<String> selectedItems;
	
	private String companyName;
	private String filePath;
    /**
     * JSON of initConfig produced on the last step and kept in a field so the upload callback can
     * still reach it after the upload finishes.
     */
    private String configJson;
	
	private void initViews()
	{
		titleLeftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		finishButton = (Button)findViewById(R.id.finish);
		titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		functionList = (ExpandableListView)findViewById(R.id.function_list);
	}
	
	private void bindData()
	{
		if(companyType == null)
		    return;
		
		titleText.setText(companyType.getName());
		
		View headerView = getLayoutInflater().inflate(R.layout.listview_head_text, null);
		TextView headerTextView = (TextView)headerView.findViewById(R.id.head_text);

		// Only the exact value "0" gives single-select mode with the "pick the best description"
		// header; null or any other value gives multi-select with the "which departments" header.
		if(companyType.getMutiple_select() != null && companyType.getMutiple_select().equals("0"))
		{
		    optionAdapter = new CompanyFunctionAdapter(this, companyType.getItems(), false);
            headerTextView.setText("请选择最符合您公司的描述");
            functionList.addHeaderView(headerView);
		}
		else
		{
            optionAdapter = new CompanyFunctionAdapter(this, companyType.getItems(), true);
            headerTextView.setText("请选择您公司是否包含下列部门");
            functionList.addHeaderView(headerView);
		}
		functionList.setAdapter(optionAdapter);
		
		titleLeftButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
         });

        finishButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submitSelection();
            }
        });
	}
	
	@Override
	public void onCurrentUserChanged(boolean isLoginSucceed)
	{
		
	}
	
	private void submitSelection()
	{
		ArrayList<String> tempItem = optionAdapter.getSelectedTypes();
		CompanyInitConfigContent.CompanyTypeContent selectedGroup = optionAdapter.getSelectedGroup();

		// An empty selection stops here with a prompt, so no next screen opens and nothing is
		// saved.
		if(tempItem == null || tempItem.isEmpty())
		{
		    GroupsHelper.showToast("请选择", Toast.LENGTH_SHORT);
			return;
		}

		ArrayList<String> addItems = new ArrayList<String>();
		
		// Drops picks already on the team and keeps earlier entries first; e.g. team [A, B] and
		// picks [B, C] give [A, B, C]. Repeats within the picks themselves are not removed.
		for(String item : tempItem)
		{
		    if(selectedItems.contains(item))
                continue;

			addItems.add(item);
		}
		
		// A new list is built and set on initConfig rather than appending to selectedItems.
		ArrayList<String> team = new ArrayList<String>(selectedItems);
		team.addAll(addItems);
		initConfig.setTeam(team);

		if(selectedGroup == null) // 创建公司最后步骤(没有下级)
		{
			// EmptyValueFilter is applied while serializing the config, and the resulting JSON is
			// sent as is by SaveCompanyTask.
			configJson = JSON.toJSONString(initConfig, new GroupsHelper.EmptyValueFilter());
            if(!TextUtils.isEmpty(filePath))
            {
                uploadFileThenSave();
            }
            else
            {
                // Without a logo the company is saved with an empty file URL.
                new SaveCompanyTask(companyName, configJson, "").executeOnExecutor(NetTask.executor);
            }
		}
		else
		{
		    // Carries the merged config and the logo path on to the next level, so the final
		    // screen in the chain sees every earlier pick.
		    ActivityLauncher.openCompanyFunctionOption(CompanyFunctionOptionActivity.this, companyName, filePath, initConfig, selectedGroup);
		}
	}

	/**
     * 先上传LOGO再保存公司信息
     */
    private void uploadFileThenSave()
    {
        // Upload request for the single logo file, tagged with type "1".
        FileItemContent fileItem = new FileItemContent();
        fileItem.setFile_path(filePath);
        fileItem.setType("1");
        ArrayList<FileItemContent> requestFileList = new ArrayList<FileItemContent>();
        requestFileList.add(fileItem);
        FileUploadManager fileUploadManager = new FileUploadManager(requestFileList,
                new FileUploadManager.UploadListener()
                {
                    @Override
                    public void onUploadSuccess(ArrayList<FileItemContent> responseFileList)
                    {
                        // An empty response list counts as a failure: the dialog shown in
                        // onUploadStart is closed, a failure toast is shown, and no save is
                        // attempted.
                        if(!responseFileList.isEmpty())
                        {
                            String fileUrl = "";
                            fileUrl = responseFileList.get(0).getFile_url();
                            // Only the first returned file's URL is used as the logo URL.
                            new SaveCompanyTask(companyName, configJson, fileUrl).executeOnExecutor(NetTask.executor);
                            
                        }
                        else
                        {
                            dismissProgressDialog();
                            GroupsHelper.showToast("上传失败", 10);
                            return;
                        }
                    }

                    @Override
                    public void onUploadFailure()
                    {
                    	dismissProgressDialog();
                    	GroupsHelper.showToast("上传失败", 10);
                    }
                    
                    @Override
                    public void onUploadStart()
                    {
                    	showSubmittingDialog();
                    }
                });
        fileUploadManager.startUpload();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_function_option);
		
		companyType = (CompanyInitConfigContent.CompanyTypeContent) getIntent().getSerializableExtra(GlobalDefine.companyTypeContentKey);
		initConfig = (ApplicationConfigContent.InitConfigContent) getIntent().getSerializableExtra(GlobalDefine.companyConfigKey);
		companyName = getIntent().getStringExtra(GlobalDefine.companyNameKey);
		filePath = getIntent().getStringExtra(GlobalDefine.companyLogoPathKey);
		
		if(initConfig == null || companyType == null)
		{
		    finish();
		}
		
		selectedItems = initConfig.getTeam();
		
		// A config with no team yet starts from an empty list so the contains checks in
		// submitSelection have a list to search.
		if(selectedItems == null)
		{
			selectedItems = new ArrayList<String>();
		}
		
		initViews();
		
		bindData();
	}
	
	/**
	 * Creates the company on a background thread and, on a valid reply, stores the new company on
	 * the current user and moves on to the post-creation screen.
	 */
	class SaveCompanyTask extends AsyncTask<Void, Void, Void>
    {
        private OrganizationDetailContent companyData;
        private ProgressDialog progressDialog = null;
        
        /**
         * Values captured at construction, so the request uses what was current when the task was
         * built.
         */
        String companyName;
        String configJson;
        String fileUrl;
        
        SaveCompanyTask(String companyName, String configJson, String fileUrl)
        {
            this.companyName = companyName;
            this.configJson = configJson;
            this.fileUrl = fileUrl;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            companyData = GroupApi.createOrganization(companyName, configJson, fileUrl);
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
        	dismissProgressDialog();
        	
        	// When the response check fails or carries no data, this method only closes the dialog
        	// and the user stays on this screen.
        	if (GroupsHelper.checkResponse(companyData, CompanyFunctionOptionActivity.this, false)
             		&& companyData.getData() != null)
        	{
        		// Updates the logged-in user with the new company and persists the session. It
        		// then loads the returned group tree into GroupDataService before setting up its
        		// user, and finally opens the next screen.
        		currentUser.setLoginCom_info(companyData.getData().getCompany_info());
     			
        		UserSession.saveCurrentUser(IKanApplication.appContext);
        		GroupDataService.getInstance().setCompanyGroupInfo(companyData.getData().getGroups_tree());
        		GroupDataService.getInstance().setupServiceUser();

        		ActivityLauncher.openInitCreateCompany(CompanyFunctionOptionActivity.this);
        	}
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute()
        {
            showSubmittingDialog();

            super.onPreExecute();
        }
    }
}
