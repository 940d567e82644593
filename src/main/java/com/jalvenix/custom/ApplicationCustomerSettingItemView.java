/*
 * A settings row with a title, an editor and a read-only text, inflated from a layout. bind
 * chooses TYPE_EDIT or TYPE_TEXT, and refreshView hides the part that type does not use and fills
 * the other from textContent, falling back to the hint in text mode. textContent is the shared
 * state: the editor's watcher rewrites it on each change, setTextContent stores it without
 * redrawing, and getTextContent and copyContent read it. setNumberDecima turns on trimming of
 * digits after the decimal point inside the watcher. The context is cast to Activity for inflating
 * and for the keyboard.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;
import com.valmedor.www.R;

public class ApplicationCustomerSettingItemView extends RelativeLayout {

    public interface SimpleCallback {
        void call();
    }

    /**
     * Starts as 0, the value of TYPE_TEXT, until bind sets it.
     */
    private int type;
    private Context context;
    private String textContent = "";
    private String hint = "";
    /**
     * refreshView compares this with "1": "1" hides the option image and any other value shows it.
     */
    private String showOption = "1";
    private LayoutInflater inflater;
    private TextView titleView;
    private EditText editView;
    private LinearLayout textRoot;
    private ImageView optionImage;
    private TextView textView;
    private EditTextListener editTextListener = null;
    private boolean decimalEnabled = false;
    private int decimalPlaces = 2;
    private int editTextColor = 0xff333333;
    private int contentHintColor = 0xff999999;
    private int editHintColor = 0xffaaaaaa;
    private int titleColor = 0xff333333;
    // 条目类型：文本、编辑、无

    public static final int TYPE_TEXT = 0;
    public static final int TYPE_EDIT = 1;
    public static final int TYPE_NONE = 2;

    public interface EditTextListener {
        void onTextChanged(String newText);
    }

    public ApplicationCustomerSettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ApplicationCustomerSettingItemView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        // In the layout editor nothing is inflated, so every view field stays null.
        if (isInEditMode()) {
            return;
        }

        this.context = context;
        inflater = ((android.app.Activity) context).getLayoutInflater();
        // The layout is inflated with a null parent and then added with full-size params, so the
        // layout root's own layout params are not applied.
        View itemView = inflater.inflate(R.layout.view_customer_application_setting_item, null);
        this.addView(itemView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        optionImage = (ImageView) itemView.findViewById(R.id.setting_option_img);
        titleView = (TextView) itemView.findViewById(R.id.setting_title);
        titleView.setTextColor(titleColor);
        editView = (EditText) itemView.findViewById(R.id.setting_edit);
        editView.setTextColor(editTextColor);
        editView.setHintTextColor(editHintColor);
        editView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (decimalEnabled) {
                    String temp = s.toString();
                    int posDot = temp.indexOf(".");
                    // Trimming happens wherever the dot is, so ".123" is cut too.
                    if (posDot >= 0) {
                        // Counts the digits after the dot. For "3.14159" with decimalPlaces 2 the
                        // count is 5, so everything from index 4 is deleted, leaving "3.14". The
                        // deletion runs the watcher again, and then the text passes this check.
                        if (temp.length() - posDot - 1 > decimalPlaces) {
                            s.delete(posDot + decimalPlaces + 1, temp.length());
                        }
                    }
                }
                // Stored trimmed; the listener receives the same value after any decimal trimming.
                textContent = s.toString().trim();
                if (editTextListener != null) {
                    editTextListener.onTextChanged(textContent);
                }
            }
        });
        textRoot = (LinearLayout) itemView.findViewById(R.id.setting_text_root);
        textView = (TextView) itemView.findViewById(R.id.setting_text);
    }

    /**
     * In edit mode this copies the editor's live text, and in text mode the stored textContent.
     * Empty values are not copied, and TYPE_NONE copies nothing.
     */
    public void copyContent() {
        if (type == TYPE_EDIT) {
            if (!editView.getText().toString().equals("")) {
                GroupsHelper.copyToClipboard(context,editView.getText().toString(),null);
            }
        } else if (type == TYPE_TEXT) {
            if(textContent!=null && !textContent.equals(""))
                {
                    GroupsHelper.copyToClipboard(context,textContent,null);
                }
        }
    }

    public EditTextListener getApplicationEditTextListener() {
        return editTextListener;
    }

    public String getTextContent() {

        return this.textContent.trim();
    }

    public String getTitle() {

        return this.titleView.getText().toString();
    }

    public void setDecimalInputType() {
        editView.setInputType(InputType.TYPE_CLASS_PHONE|InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    /**
     * The hint goes to both the editor and the text view so either mode can show it; refreshView
     * then applies the type and option flag.
     */
    public void bind(int type, String title, String hint,String showOption) {
        this.type = type;
        this.hint = hint;
        this.showOption = showOption;

        this.titleView.setText(title);
        this.editView.setHint(hint);
        this.textView.setText(hint);
        refreshView();
    }

    public void showKeyboard() {
        if (type == TYPE_EDIT) {
            editView.requestFocus();
            GroupsHelper.focusAndShowKeyboard((Activity) context, editView);
        }
    }

    public void refreshView() {
        if (type == TYPE_EDIT) {
            this.textRoot.setVisibility(View.GONE);
            // setText fires the watcher, which writes the trimmed text back into textContent.
            this.editView.setText(this.textContent);
        } else if (type == TYPE_TEXT) {
            this.editView.setVisibility(View.GONE);
            // Non-empty content is shown in editTextColor; otherwise the hint is shown in
            // contentHintColor.
            if(!textContent.equals("")) {
                textView.setText(textContent);
                textView.setTextColor(editTextColor);
            }
            else
            {
                textView.setText(hint);
                textView.setTextColor(contentHintColor);
            }
        }



        if (showOption.equals("1")) {
            optionImage.setVisibility(View.GONE);
        } else {
            optionImage.setVisibility(View.VISIBLE);
        }
    }



    public void setApplicationEditTextListener(EditTextListener editTextListener) {
        this.editTextListener = editTextListener;
    }

    /**
     * Enables trimming to the given number of places and switches the editor to a decimal input
     * type. Text already in the field is only trimmed on its next change.
     */
    public void setNumberDecima(int place) {
        this.decimalEnabled = true;
        this.decimalPlaces = place;
        setDecimalInputType();
    }

    public void setSingleLine(boolean b) {
        this.editView.setSingleLine(b);
    }

    public void setTextColor(int color) {
        this.editTextColor = color;
        refreshView();
    }

    /**
     * Only stores the value; it appears after the next refreshView, for example through bind or a
     * color setter.
     */
    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

    public void setTextHintColor(int color) {
        this.contentHintColor = color;
        refreshView();
    }

    public void setTextLines(int lineNum) {
        this.editView.setMaxLines(lineNum);
        this.textView.setMaxLines(lineNum);
    }

    public void setTitle(String title) {
        this.titleView.setText(title);
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
        this.titleView.setTextColor(titleColor);
    }

}
