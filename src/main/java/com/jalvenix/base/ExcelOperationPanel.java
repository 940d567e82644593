/*
 * Shows the approval actions that the current user may take on the current block of a spreadsheet
 * approval flow, as a column of buttons inside a container the caller supplies. `showOperations`
 * stores the module, rebuilds the button column and wires one click handler per operation. A click
 * either submits the operation at once through `submitOperation`, asks to confirm archiving first,
 * or opens the custom flow editor. A successful submission ends the host activity with a result
 * intent that carries the updated data. `showOperations` must run before any button is pressed,
 * because the handlers read the module it stores.
 */
package com.jalvenix.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.ExcelDetailContent;
import com.jalvenix.task.ExcelDetailTask;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class ExcelOperationPanel
{
    /**
     * Vertical column that holds one inflated button row per operation; it is built once and
     * emptied again on each `showOperations` call.
     */
    private LinearLayout layout;
    private GroupsBaseActivity activity;
    /**
     * Set by `showOperations` and read when a button is clicked, so a click always acts on the
     * most recently shown module.
     */
    private ExcelAppModuleContent excelModule;
    private LinearLayout container;
    private int mode;

    public ExcelOperationPanel(GroupsBaseActivity activity, LinearLayout container, int mode)
    {
        this.activity = activity;
        this.container = container;
        layout = new LinearLayout(this.activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        
        this.mode = mode;
    }

    /**
     * Inflates one button row, appends it to the column and returns the button inside it, so
     * buttons appear in the order this is called.
     */
    private Button createButton()
    {
        View item1 = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_btn_item, null);
        Button tt = (Button)item1.findViewById(R.id.operate_btn);
        layout.addView(item1, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        return tt;
    }
    
    /**
     * Sends the operation for the module's id and current position, passing empty strings for the
     * three remaining task arguments. The listener shows a blocking dialog while the request runs
     * and dismisses it on any result.
     */
    private void submitOperation(String operation)
    {
        NetTask task = new ExcelDetailTask(excelModule.getId(), excelModule.getCurr_pos(), 
                operation,
                "", "", "");
        task.setListener(new TaskListener()
        {
            
            @Override
            public void onStart()
            {
                activity.showSubmittingDialog();
            }
            
            @Override
            public void onResult(BaseContent result)
            {
                activity.dismissProgressDialog();
                
                ExcelDetailContent tt = (ExcelDetailContent)result;
                
                // Only a response that passes the check leads to a toast, a result and finishing
                // the activity; otherwise the user stays on the screen.
                if(GroupsHelper.checkResponse(tt, activity, false))
                {
                    GroupsHelper.showToast("处理成功", 10);
                    Intent ii = new Intent();
                    ii.putExtra("INTENT_EXCEL_APP_CONTENT", tt.getData());
                    // Returns the updated data under the "INTENT_EXCEL_APP_CONTENT" extra with
                    // result code 63 to whichever activity started this one.
                    activity.setResult(63, ii);
                    activity.finish();
                }
            }
        });
        task.executeTask();
    }

    /**
     * Picks the background by operation code: "3", "8" and "9" get orange, "10" gets red, and any
     * other code, including unknown ones, falls back to blue.
     */
    private void styleOperationButton(String operation, Button button)
    {
        if(operation.equals("3") 
                || operation.equals("8") 
                || operation.equals("9"))
        {
            button.setBackgroundResource(R.drawable.btn_round_orange);
        }
        else if(operation.equals("10"))
        {
            button.setBackgroundResource(R.drawable.btn_round_red);
        }
        else
        {
            button.setBackgroundResource(R.drawable.btn_round_blue);
        }
    }
    
    /**
     * Submits operation "10" only when the positive button is pressed; the negative button's
     * listener does nothing.
     */
    private void confirmArchive()
    {
        DialogHelper
            .createTitledDialog(activity, "确定归档?")
            .setPositiveButton("确定", new DialogInterface.OnClickListener()
            {
                
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    submitOperation("10");
                }
            })
            .setNegativeButton("取消", new DialogInterface.OnClickListener()
            {
                
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            })
            .create().show();
    }
    
    public void showOperations(ExcelAppModuleContent excelModule)
    {
        this.excelModule = excelModule;
        // Emptying the column and detaching it before adding it again keeps it attached exactly
        // once, at the end of the container. Adding a view that still has a parent would throw.
        layout.removeAllViews();
        container.removeView(layout);
        container.addView(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        
        ExcelAppModuleContent module = this.excelModule;
        // Looks up the approver block at the module's current position; its operation list and
        // title drive the buttons built below.
        final ExcelAppModuleContent.ExcelAppApproverItem item = module.findBlockById(module.getCurr_pos());
        
        // When the current user does not need to handle this block, no buttons are created and the
        // column stays attached but empty.
        if(excelModule.isUserNeedHandleCurBlock(GroupsBaseActivity.currentUser.getId()))
        {
            ArrayList<String> operators = item.getShowShenpiOperation();
            for(int i = 0;i < operators.size(); i++)
            {
                final String operation = operators.get(i);
                
                Button tt = createButton();
                // Operation "7" is always blue and submits directly, without a confirmation step
                // or the editor.
                if(operation.equals("7"))
                {
                    String operationName = item.getOperationName(module, item.getTitle(), operation);
                    
                    tt.setBackgroundResource(R.drawable.btn_round_blue);
                    tt.setText(operationName);
                    tt.setOnClickListener(new View.OnClickListener()
                    {
                        
                        @Override
                        public void onClick(View v)
                        {
                            submitOperation("7");
                        }
                    });
                }
                else
                {
                    tt.setText(item.getOperationName(module, item.getTitle(), operation));
                    styleOperationButton(operation, tt);
                    tt.setOnClickListener(new View.OnClickListener()
                    {
                        
                        @Override
                        public void onClick(View v)
                        {
                            // Archiving ("10") goes through a confirmation dialog first. Every
                            // other operation opens the custom flow editor with the module and the
                            // operation code.
                            if(operation.equals("10"))
                            {
                                confirmArchive();
                            }
                            else
                            {
                                ActivityLauncher.openCustomFlowEdit(activity, ExcelOperationPanel.this.excelModule, operation);
                            }
                        }
                    });
                }
            }
        }

    }
}
