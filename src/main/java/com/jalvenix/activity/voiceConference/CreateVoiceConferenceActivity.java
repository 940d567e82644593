/*
 * Builds the member list for a new voice conference before it is created. On start, the current
 * user is added if the group directory has a phone number for them. The title bar's right button
 * then opens a menu of sources: three sources start picker screens whose results come back through
 * onActivityResult, and the fourth opens a dialog for a hand-typed number. Every addition goes
 * into one shared members list, which MemberAdapter reads directly and which addMembers
 * de-duplicates by phone number. Tapping a row reopens the same dialog to edit that member in
 * place.
 */
package com.jalvenix.activity.voiceConference;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenix.activity.crm.CrmImportContactCustomerActivity;
import com.jalvenix.activity.crm.CrmUserCustomerListActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.ConferrenceMemberContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.ValidationUtils;

import java.util.ArrayList;

/**
 * 电话会议创建界面
 */
public class CreateVoiceConferenceActivity extends GroupsBaseActivity {
	/**
	 * Created at the end of initViews, so addMembers, which refreshes it, must only run after
	 * initViews.
	 */
	private MemberAdapter memberAdapter;
	
	/**
	 * The only data behind MemberAdapter; rows appear in insertion order.
	 */
	private ArrayList<ConferrenceMemberContent> members = new ArrayList<ConferrenceMemberContent>();	//选择电话
	
	private String roomName; 
	
	/**
	 * 控件
	 */
	private EditText nameEdit;	// 房间名称
	private EditText descEdit;	// 描述
	private LinearLayout leftButton;
	private TextView leftTitle;
	private LinearLayout rightButton;
	private TextView rightTitle;
	private Button confirmButton;
	private ListView phoneList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_voice_conference);
		
		// The self entry is put straight into members before initViews, so it goes in without
		// addMembers, which needs memberAdapter. The adapter's first count then already includes
		// it.
		addSelfMember();
		initViews();
	}
	
	@Override
	public void onCurrentUserChanged(boolean reloaded) {
	}
	
	/**
	 * The current user is added only if the directory has them and their phone number is
	 * non-empty. Their entry is tagged with type "0", while hand-typed entries get "2".
	 */
	private void addSelfMember(){
		GroupInfoContent.GroupUser member = GroupDataService.getInstance().getUserById(currentUser.getId());
		
		if(member != null){
			if(!TextUtils.isEmpty(member.getPhoneno())){
				ConferrenceMemberContent memberContent = new ConferrenceMemberContent();
				memberContent.setMember_id(member.getUser_id());
				memberContent.setMember_name(member.getNickname());
				memberContent.setMember_phone(member.getPhoneno());
				memberContent.setMember_type("0");
				members.add(memberContent);
			}
		}
	}
	
	/**
	 * 添加成员
	 * @param membersInfo
	 */
	private void addMembers(ArrayList<ConferrenceMemberContent> membersInfo){
		// Each incoming member is checked against the list by exact phone-number equality. Because
		// members grows inside this loop, repeats within membersInfo itself are also dropped. For
		// example, two incoming entries both with phone "123" add just the first one. An incoming
		// phone must be non-null, since equals is called on it.
		for(ConferrenceMemberContent member : membersInfo){
			boolean exist = false;
			for(ConferrenceMemberContent temp : members){
				if(member.getMember_phone().equals(temp.getMember_phone())){
					exist = true;
					break;
				}
			}
			
			if(!exist){
				members.add(member);
			}
		}
		
		// The list is refreshed once, after the whole batch has been merged.
		memberAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 检查房间名称
	 */
	private void validateRoomName(){
		String name = nameEdit.getText().toString();
		// An empty name only shows a toast; the method returns nothing and blocks nothing.
		if(TextUtils.isEmpty(name)){
    		GroupsHelper.showToast("请输入房间名?", 10);
		}
	}
	
	/**
	 * 控件初始化
	 */
	private void initViews() {
		// room name
		nameEdit = (EditText) this.findViewById(R.id.edit_name);
	
        leftButton = (LinearLayout)this.findViewById(R.id.groups_titlebar_left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                //返回到前一个ACTIVITY
            	CreateVoiceConferenceActivity.this.finish();
            }
        });
        
        //标题
        leftTitle = ((TextView)this.findViewById(R.id.groups_titlebar_left_text));
        leftTitle.setText("新的会议");
        rightButton = (LinearLayout)this.findViewById(R.id.groups_titlebar_right_btn);
        // Despite the "创建" label, this button opens the menu for adding members.
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               showAddMenu();
            }
        });
        
        //标题
        rightTitle = ((TextView)this.findViewById(R.id.groups_titlebar_right_text));
        rightTitle.setText("创建");
        
        phoneList = (ListView)this.findViewById(R.id.phone_list);
        
        // From this point on, memberAdapter is set and addMembers can run.
        memberAdapter = new MemberAdapter();
        phoneList.setAdapter(memberAdapter);
    }
	
    /**
     * Reads members directly and does not keep a copy. Every item id is 0, so ids do not tell rows
     * apart.
     */
    public class MemberAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return members.size();
		}

		@Override
		public Object getItem(int position) {
			return members.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MemberViewHolder viewHolder = null;
			// Each row view is inflated only once. Its child views are cached in the tag so that
			// recycled rows skip the lookups.
			if(null == convertView){
		        convertView = getLayoutInflater().inflate(R.layout.listarray_create_conferrence_member, null);
		        viewHolder = new MemberViewHolder();
		        viewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
		        viewHolder.rootView = (LinearLayout) convertView.findViewById(R.id.root);
		        convertView.setTag(viewHolder);
			}else{
				viewHolder = (MemberViewHolder) convertView.getTag(); 
			}
			
			final ConferrenceMemberContent member = (ConferrenceMemberContent) getItem(position);
			
			StringBuilder nameStr = new StringBuilder();
			// A row whose member id equals the current user's id shows "我" instead of a name.
			// Every row text then reads like "name (phone)".
			if(member.getMember_id().equals(currentUser.getId())){
				nameStr.append("我");
			}else{
				nameStr.append(member.getMember_name());
			}
			nameStr.append(" (" + member.getMember_phone() + ")");
			
			viewHolder.nameView.setText(nameStr.toString());
			// The listener is replaced on every bind, so a recycled row opens the dialog for the
			// member it now shows, not the one it was built for.
			viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showMemberDialog(member);
				}
			});
			
			return convertView;
		}
		
		public class MemberViewHolder{
			TextView nameView;
			LinearLayout rootView;
		}
    }
    
    /**
     * A choice is handled by matching the label text, so each label added here must match one in
     * the if-chain below. "取消" matches no branch and only closes the menu.
     */
    private void showAddMenu(){
		ArrayList<String> items = new ArrayList<String>();
		items.add("同事");
		items.add("客户");
		items.add("从电话本添加");
		items.add("添加电话号码");
		items.add("取消");
		final CharSequence[] items2 = items.toArray(new CharSequence[items.size()]);
		
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(CreateVoiceConferenceActivity.this, "");

		builder.setItems(items2, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				final CharSequence selItem = items2[item];

				if (selItem.equals("同事")) {
					// This branch and the next two start picker screens; the members they return
					// arrive in onActivityResult.
					ActivityLauncher.openCrmAddCustomerOwnerForCustomer(CreateVoiceConferenceActivity.this, 7, "", null);
				} else if (selItem.equals("客户")) {
					ActivityLauncher.openCrmUserCustomerList(CreateVoiceConferenceActivity.this, "", CrmUserCustomerListActivity.CUSTOMER_OPERATE_TYPE_5);
				} else if (selItem.equals("从电话本添加")) {
					ActivityLauncher.openCrmImportContacts(CreateVoiceConferenceActivity.this, CrmImportContactCustomerActivity.TYPE_MEMBER);
				}else if (selItem.equals("添加电话号码")) {
					// Passing null makes the dialog add a new member rather than edit one.
					showMemberDialog(null);
				}
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
    
    /**
     * One dialog covers two cases: adding when member is null, and editing when it is given.
     * Editing changes the passed object itself.
     */
    private void showMemberDialog(final ConferrenceMemberContent member){
    	AlertDialog.Builder builder = DialogHelper.createTitledDialog(CreateVoiceConferenceActivity.this, "添加电话号码");
    	View view = DialogHelper.createTwoTextEntryView(CreateVoiceConferenceActivity.this);
    	builder.setView(view);
    	final EditText nameEdit = (EditText) view.findViewById(R.id.dialog_edit);
    	nameEdit.setHint("姓名(选填)");
    	final EditText phoneEdit = (EditText) view.findViewById(R.id.dialog_edit2);
    	phoneEdit.setHint("手机或电话(固话请加区号)");
    	phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
    	if(member != null){
    		nameEdit.setText(member.getMember_name());
    		// Puts the cursor at the end of the name. This assumes the member's name is not null.
    		nameEdit.setSelection(member.getMember_name().length());
    		phoneEdit.setText(member.getMember_phone());
    	}
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				String name = nameEdit.getText().toString().trim();
				String phone = phoneEdit.getText().toString().trim();
				
				// A phone that fails isNumeric shows a toast and returns. The builder's positive
				// button still closes the dialog, so the typed entry is discarded.
				if(!ValidationUtils.isNumeric(phone)){
					GroupsHelper.showToast("请输入正确的号码", 10);
					return;
				}
				
				// A new entry goes through addMembers, so a phone already in the list is silently
				// dropped. The name may be empty.
				if(member == null){
					ArrayList<ConferrenceMemberContent> membersInfo = new ArrayList<ConferrenceMemberContent>();
					ConferrenceMemberContent content = new ConferrenceMemberContent();
					content.setMember_id("");
					content.setMember_name(name);
					content.setMember_phone(phone);
					content.setMember_type("2");
					membersInfo.add(content);
					addMembers(membersInfo);
				}else{
					// An edit changes the existing object in place, so only a refresh is needed.
					member.setMember_name(name);
					member.setMember_phone(phone);
					memberAdapter.notifyDataSetChanged();
				}
				
				GroupsHelper.hideKeyboard(CreateVoiceConferenceActivity.this, nameEdit);//隐藏键盘
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				GroupsHelper.hideKeyboard(CreateVoiceConferenceActivity.this, nameEdit);//隐藏键盘
			}
		});
		builder.show();
		
		// This runs after show(), so the name field receives focus and the keyboard once the
		// dialog is on screen.
		GroupsHelper.focusAndShowKeyboard(CreateVoiceConferenceActivity.this, nameEdit);
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only result code 65 is handled. The intent must carry a serialized list under
		// "INTENT_CONFERRENCE_MEMBER_KEY", and data is assumed non-null here.
		if(resultCode == 65){
			@SuppressWarnings("unchecked")
			ArrayList<ConferrenceMemberContent> membersInfo = (ArrayList<ConferrenceMemberContent>) data.getSerializableExtra("INTENT_CONFERRENCE_MEMBER_KEY");
			if(membersInfo != null){
				addMembers(membersInfo);
			}
		}
	}
}
