/*
 * Runs the call-meeting screen: it binds the title bar, recharge button and setting rows to this
 * activity as the shared click listener, and onClick dispatches by view id. Back finishes,
 * recharge shows a dialog of amounts, the bill row opens BillActivity in the summary kind, and the
 * author row opens a group-user selector seeded with the current user. A result with request code
 * 36 and result code 64 stores the returned follower list and shows its size.
 */
package com.jalvenix.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.UserProfile;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class CallMeetingRechargeActivity extends GroupsBaseActivity implements View.OnClickListener
{
    /**
     * 充值金额
     */
    private Button rechargeButton;
    private LinearLayout titleLeftLayout;
    private TextView titleText;
    private TextView remainText;
    private TextView priceText;
    private RelativeLayout authorLayout;
    private RelativeLayout billLayout;
    private TextView numberText;
    private TextView remindNumberText;
    private RelativeLayout remindAuthorLayout;
    
    /**
     * Replaced by each matching result in onActivityResult, and its size is what numberText
     * displays.
     */
    ArrayList<GroupInfoContent.GroupUser> followers;
    ArrayList<GroupInfoContent.GroupUser> remindFollowers;
    /**
     * Lives as long as the activity. Each inviteMembers call clears it before adding the current
     * user.
     */
    private ArrayList<GroupInfoContent.GroupUser> selectedUsers = new ArrayList<GroupInfoContent.GroupUser>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_meeting);
        bindViews();
        setupListeners();
    }
    
    private void bindViews()
    {
        titleLeftLayout = (LinearLayout) findViewById(R.id.bill_titlebar_left_btn);
        titleLeftLayout.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.bill_titlebar_middle_text);
        titleText.setText("电话会议");
        
        rechargeButton = (Button) findViewById(R.id.call_meeting_recharge);
        rechargeButton.setOnClickListener(this);
        
        authorLayout = (RelativeLayout)findViewById(R.id.call_meeting_author_layout);
        authorLayout.setOnClickListener(this);
        billLayout = (RelativeLayout)findViewById(R.id.call_meeting_bill_layout);
        billLayout.setOnClickListener(this);
        remainText = (TextView) findViewById(R.id.call_meeting_remain);
        priceText = (TextView) findViewById(R.id.call_meeting_price);
        numberText = (TextView) findViewById(R.id.call_meeting_number);
        
        remindAuthorLayout = (RelativeLayout)findViewById(R.id.call_meeting_remind_author_layout);
        remindAuthorLayout.setOnClickListener(this);
        remindNumberText = (TextView)findViewById(R.id.call_meeting_remind_number);
    }
    
    private void setupListeners()
    {
        
    }
    
    @Override
    public void onCurrentUserChanged(boolean logout)
    {
        
    }

    @Override
    public void onClick(View v)
    {
        // Every clickable view registered in bindViews points to this method, so a view with no
        // case here falls through to default and nothing happens.
        int id = v.getId();
        switch (id)
        {
            case R.id.bill_titlebar_left_btn:
                finish();
                break;
            case R.id.call_meeting_recharge:
                showRechargeOptions();
                break;
            case R.id.call_meeting_bill_layout:
            {
                final Intent intent = new Intent(this,
                        BillActivity.class);
                // Uses the same literal extra key that BillActivity reads, so the bill opens in
                // the summary kind.
                intent.putExtra("GlobalDefine.BILL_KIND", BillActivity.KIND_SUMMARY);
                startActivity(intent);
                break;
            }
            case R.id.call_meeting_author_layout:
                inviteMembers();
                break;
            default:
                break;
        }
    }
    
    /**
     * Builds a GroupUser from the session's current profile so that the selector opens with the
     * current user already in the list; clearing first keeps repeated taps from adding duplicates.
     */
    private void inviteMembers()
    {
        final UserProfile currentUser = UserSession.getCurrentUser();
        final GroupInfoContent.GroupUser user = new GroupInfoContent.GroupUser();
        user.setUser_id(currentUser.getId());
        user.setNickname(currentUser.getNickname());
        user.setAvatar(currentUser.getAvatar());
        selectedUsers.clear();
        selectedUsers.add(user);
        // Starts the selector with request code 26 and the one-entry list.
        ActivityLauncher.selectGroupUsersWithComponent(this, 26,"", selectedUsers);
    }
    
    /**
     * 弹出充值选项对话框
     */
    private void showRechargeOptions()
    {
        /**
         * 创建充值金额选项
         */
        final ArrayList<String> optionList = new ArrayList<String>();
        // The amounts are strings in display order, with the cancel label last, so the dialog's
        // which index lines up with items.
        optionList.add("10");
        optionList.add("50");
        optionList.add("100");
        optionList.add("200");
        optionList.add("500");
        optionList.add("1000");
        optionList.add("取消");
        final CharSequence[] items = optionList.toArray(new CharSequence[optionList.size()]);

        /**
         * 创建弹出Dialog
         */
        DialogHelper.createTitledDialog(this, "").setItems(items, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                
                // items holds the same String objects added to optionList, so comparing with the
                // literal cancel label matches the last entry.
                CharSequence item = items[which];
                if (!item.equals("取消"))
                {
                    String option = item.toString();
                }
            }
        }).create().show();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent)
    {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        // Both the request code and the result code must match before the extra is read.
        if(requestCode == 36 && resultCode == 64){
            followers = returnedIntent.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
            numberText.setText("" + followers.size());
        }
    }
}
