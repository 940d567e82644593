/*
 * Turns a server result's error code into user feedback, either a dialog or a toast followed by
 * closing the screen, chosen by the first rule in a static list whose code matches. A null result
 * closes the screen without any rule lookup.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.jalvenix.content.BaseContent;
import com.valmedor.www.IKanApplication;

import java.util.ArrayList;

public class ErrorHandler
{
    /**
     * Rule type values; a rule with any other type still matches but shows nothing.
     */
    private static final String DIALOG_TYPE = "DIALOG";
    private static final String TOAST_TYPE = "TOAST";

    public static class ErrorRule
    {
        private String errorCode = "";
        private String type = "";
        private String message = "";

        ErrorRule(String errorCode, String type, String message)
        {
            this.errorCode = errorCode;
            this.type = type;
            this.message = message;
        }

        public String getErrorCode()
        {
            return errorCode;
        }

        public String getMessage()
        {
            return message;
        }

        public String getType()
        {
            return type;
        }

        public void setErrorCode(String errorCode)
        {
            this.errorCode = errorCode;
        }

        public void setMessage(String message)
        {
            this.message = message;
        }

        public void setType(String type)
        {
            this.type = type;
        }
    }

    /**
     * Scanned in list order by handleError; only the first rule whose code equals the result's
     * error code is applied.
     */
    private static ArrayList<ErrorRule> errorRules = new ArrayList<ErrorRule>();


    public static void handleError(Activity activity, BaseContent result)
    {
        if(result == null)
        {
            // A null result closes the activity after a delay and skips the rules.
            IKanApplication.finishActivityDelayed(activity);

            return;
        }

        for(ErrorRule rule: errorRules)
        {
            if(!rule.getErrorCode().equals(result.getErrorcode()))
                continue;

            if(rule.getType().equals(DIALOG_TYPE))
            {
                ErrorHandler.showDialog(activity, rule.getMessage());
            }
            else if(rule.getType().equals(TOAST_TYPE))
            {
                ErrorHandler.showToast(activity, rule.getMessage());
            }

            // Stops at the first code match even when its type showed nothing.
            break;
        }
    }

    /**
     * 显示消息并关闭当前activity
     */
    public static void showToast(Activity activity, String message)
    {
        GroupsHelper.showToast(message,10);
        // Unlike showDialog, this also closes the activity.
        IKanApplication.finishActivityDelayed(activity);
    }

    /**
     * 显示消息对话框
     */
    public static void showDialog(final Activity activity, String message)
    {
        AlertDialog.Builder builder = DialogHelper.createTitledDialog(activity, "");

        builder.setMessage(message);
        // The listener is empty, so the button only performs the dialog's own dismissal and the
        // activity stays open.
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });
        // Back and outside touches do not close the dialog; only the button does.
        builder.setCancelable(false);

        builder.create();

        builder.show();
    }
}
