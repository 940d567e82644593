/*
 * Lets the user change one work-plan action's status and its explanatory remark, then hands the
 * edited action back to the caller. onCreate reads the serialized action and its list index from
 * the launching Intent before calling initViews, which depends on both being set. The status row
 * shows the label from codeToStatus, and tapping it opens a four-entry picker whose choice is
 * stored as a code through statusToCode. The confirm button requires a remark unless the code is
 * "0", copies the remark into the action, and returns the action and its unchanged index with
 * RESULT_OK.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.content.WorkPlanContent;
import com.jalvenix.custom.ApprovalFilterDialog;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class PlanActionEditActivity extends GroupsBaseActivity{
	private ImageView leftArrow;
	private TextView leftText;
	private LinearLayout leftButton;
	
	private TextView middleText;
	private LinearLayout middleButton;
	
	private TextView rightText;
	private LinearLayout rightButton;
	
	private LinearLayout bottomDivider;
	
	private RelativeLayout titleBarRoot;
	
	private TextView ownerHint;//执行人提示
	private TextView ownerText;
	private LinearLayout ownerArrow;
	private RelativeLayout ownerRoot;
	
	private TextView explanText;//情况说明提示
	private EditText explanEdit;
	
	private WorkPlanContent.PlanAction planAction;
	private int planActionIndex;
	
	/**
	 * Maps a status label to its stored code, "0" to "3". Any unknown label falls back to "0", and
	 * a null argument throws NullPointerException because equals is called on it.
	 */
	public static String statusToCode(String status) {
	    if (status.equals("进行中")) return "0";
	    if (status.equals("已完成")) return "1";
	    if (status.equals("未完成")) return "2";
	    if (status.equals("已取消")) return "3";
	    return "0";
	}
	/**
	 * Does the reverse of statusToCode, so "2" gives "未完成". Any unrecognised code shows the same
	 * label as code "0", so a bad stored value looks like an ordinary "进行中" action.
	 */
	public static String codeToStatus(String code) {
	    if(code.equals("0"))
	        return "进行中";
	    if(code.equals("1"))
	        return "已完成";

	    if(code.equals("2"))
	        return "未完成";

	    if(code.equals("3"))
	        return "已取消";
	    return "进行中";
	}

	private void initViews()
	{
		leftArrow = (ImageView) findViewById(R.id.groups_titlebar_left_arrow);
		
		leftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		leftText.setText("行动拆解状态变更");
		
		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//titlebar---------------
		middleText = (TextView) findViewById(R.id.groups_titlebar_middle_text);
		middleButton = (LinearLayout) findViewById(R.id.groups_titlebar_middle_btn);
		
		//########确定按钮
		rightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		rightText.setText("确定");
		rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//提交
				String remark = explanEdit.getText().toString();
				// Code "0" is the only status that may be saved with an empty remark. Every other
				// status needs an explanation, so the activity stays open with the toast and
				// returns nothing.
				if(!planAction.getStatus().equals("0") && TextUtils.isEmpty(remark))
				{
					GroupsHelper.showToast("请输入情况说明", 10);
					return;
				}
				// The remark reaches the action only here. Leaving through the left button
				// finishes without setResult, so the caller gets RESULT_CANCELED and no edited
				// action.
				planAction.setRemark(remark);
				saveAndFinish();
			}
		});
		bottomDivider = (LinearLayout) findViewById(R.id.groups_titlebar_bottom_divider);
		titleBarRoot = (RelativeLayout) findViewById(R.id.groups_titlebar_root);
		//-------------titlebar
		
		//#########执行人（状态）
		ownerHint = (TextView) findViewById(R.id.plan_owner_hint);
        ownerText = (TextView) findViewById(R.id.plan_owner);
        // planAction must already be assigned from the Intent at this point. Although the fields
        // are named for the owner, this row shows the status label.
        ownerText.setText(codeToStatus(planAction.getStatus()));
        
        ownerArrow = (LinearLayout) findViewById(R.id.plan_owner_arrow);
        ownerRoot = (RelativeLayout) findViewById(R.id.plan_owner_root);
        ownerRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showStatusPicker();
			}
		});
        
      //#########情况说明
      	explanText = (TextView) findViewById(R.id.explan_text);
      	
      	explanEdit = (EditText) findViewById(R.id.plan_explan_text);
      	explanEdit.setText(planAction.getRemark());
      	// Places the cursor after the existing remark. A null remark would throw here.
      	explanEdit.setSelection(planAction.getRemark().length());
	}

	private void saveAndFinish()
    {
        Intent intent = new Intent();

        // The action goes back under the same key it arrived with, together with the index read in
        // onCreate, which is 0 when the caller sent none.
        intent.putExtra("INTENT_WORK_PLAN_ACTION", planAction);
        intent.putExtra("INTENT_WORK_PLAN_ACTION_INDEX", planActionIndex);

        setResult(RESULT_OK, intent);
        finish();
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plan_acton_edit);
		
		// Both extras must be read before initViews, which dereferences planAction. A missing
		// index defaults to 0.
		planAction = (WorkPlanContent.PlanAction) getIntent().getSerializableExtra("INTENT_WORK_PLAN_ACTION");
		planActionIndex = getIntent().getIntExtra("INTENT_WORK_PLAN_ACTION_INDEX", 0);
		
		initViews();
	}

	@Override
	public void onCurrentUserChanged(boolean flag) {
		
	}
	
	public void showStatusPicker()
	{
		// The labels are added in code order "0" to "3", but the listener maps the chosen name
		// through statusToCode, so list position does not affect the stored code.
		ArrayList<ShenpiCustomItemContent> itemArray = new ArrayList<ShenpiCustomItemContent>();
        ShenpiCustomItemContent item1 = new ShenpiCustomItemContent();
        item1.setName("进行中");
        ShenpiCustomItemContent item2 = new ShenpiCustomItemContent();
        item2.setName("已完成");
        ShenpiCustomItemContent item4 = new ShenpiCustomItemContent();
        item4.setName("未完成");
        ShenpiCustomItemContent item5 = new ShenpiCustomItemContent();
        item5.setName("已取消");
        itemArray.add(item1);
        itemArray.add(item2);
        itemArray.add(item4);
        itemArray.add(item5);
        
        ApprovalFilterDialog dialog = new ApprovalFilterDialog(topActivity, itemArray);
		dialog.setItemSelectListener(new ApprovalFilterDialog.ItemSelectListener() {
			@Override
			public void onItemSelected(ShenpiCustomItemContent item) {
				// Picking any status other than "进行中" wipes the remark field, so the confirm check
				// then forces a fresh explanation. Choosing "进行中" keeps whatever text is there.
				if(!item.getName().equals("进行中")){
					explanEdit.setText("");
				}
				// The status is written into planAction at once, before the user confirms.
				planAction.setStatus(statusToCode(item.getName()));
				ownerText.setText(item.getName());
			}
		});
        dialog.show();
	}

}
