/*
 * Shows one leave application as a read-only page. bindData must run before onCreateView, because
 * setHalfWidth reads the stored activity and fillData reads the stored wrapper. onCreateView
 * inflates the layout, sets up four disabled items, fills them from the wrapper's item and then
 * calls the host's showContent.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalvenix.activity.ApplicationDetailActivity;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.ApplicationContent;
import com.jalvenix.custom.ApplicationSettingItemView;
import com.valmedor.www.R;

public class ApplicationLeaveFragment extends DataFragment {

    /**
     * Labels in subtype order: the label at index i belongs to subtype i + 1, so reordering this
     * array changes which label each stored subtype shows.
     */
    private static final String[] leaveTypes = { "事假", "病假", "丧假", "婚假", "年休假", "调休假", "产假", "陪产假", "探亲假" };
    
    private ApplicationSettingItemView typeItem;
    private ApplicationSettingItemView daysItem;
    private ApplicationSettingItemView startDateItem;
    private ApplicationSettingItemView endDateItem;
    
    private ApplicationDetailActivity activity;
    private int position = 0;
    private LayoutInflater inflater = null;
    private ApplicationContent.ApplicationWrapper wrapper = null;
    
    /**
     * Each item gets a label, an empty action listener and a disabled state, so tapping it does
     * nothing and the page stays display-only.
     */
    private void initViews(View parent) {
        typeItem = parent.findViewById(R.id.setting_type);
        typeItem.bind(0, "类型", new ApplicationSettingItemView.ActionListener() {
            @Override
            public void onAction() {
            }
        });
        setHalfWidth(typeItem);
        typeItem.disable();
        
        daysItem = parent.findViewById(R.id.setting_days);
        daysItem.bind(0, "时长(天)", new ApplicationSettingItemView.ActionListener() {
            @Override
            public void onAction() {
            }
        });
        // Keeps the duration on one line.
        daysItem.setSingleLine(true);
        daysItem.disable();
        setHalfWidth(daysItem);
        
        startDateItem = parent.findViewById(R.id.setting_start_date);
        startDateItem.bind(0, "开始", new ApplicationSettingItemView.ActionListener() {
            @Override
            public void onAction() {
            }
        });
        setHalfWidth(startDateItem);
        startDateItem.disable();
        
        endDateItem = parent.findViewById(R.id.setting_end_date);
        endDateItem.bind(0, "结束", new ApplicationSettingItemView.ActionListener() {
            @Override
            public void onAction() {
            }
        });
        setHalfWidth(endDateItem);
        endDateItem.disable();
    }
    
    /**
     * Casts to LinearLayout.LayoutParams, so the item's parent must be a LinearLayout or this
     * throws ClassCastException. It uses the bound activity, so it only works after bindData; if
     * the helper returns 1080, each item gets 540 px.
     */
    private void setHalfWidth(View item) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)item.getLayoutParams();
        lp.width = GroupsHelper.getScreenWidth(activity, 0) / 2;
        item.setLayoutParams(lp);
    }
    
    private void fillData() {
        // A missing or unparseable duration falls back to 0, which shows as "0.0" without going
        // through formatNumber; any other value is passed to formatNumber as a string with 1 as
        // its second argument.
        Double days = GroupsHelper.parseDoubleOr(wrapper.getItem().getDuration(), 0D);
        if (days == 0D) {
            daysItem.setTextContent("0.0");
        } else {
            daysItem.setTextContent(GroupsHelper.formatNumber("" + days, 1));
        }
        
        // subtype is 1-based
        int typeIndex = GroupsHelper.parseIntOr(wrapper.getItem().getSubtype(), 0);
        // Only subtypes 1 to 9 have a label. For example, subtype 3 gives index 2. Any other
        // value, including an unparseable subtype (which falls back to 0), leaves the type empty.
        if (typeIndex >= 1 && typeIndex <= leaveTypes.length) {
            typeItem.setTextContent(leaveTypes[typeIndex - 1]);
        }
        
        // Both times are cut down to their date part by toDateOnly before they are shown.
        startDateItem.setTextContent(GroupsHelper.toDateOnly(wrapper.getItem().getStime()));
        endDateItem.setTextContent(GroupsHelper.toDateOnly(wrapper.getItem().getEtime()));
    }

    /**
     * The casts throw ClassCastException unless the host is an ApplicationDetailActivity and the
     * data is an ApplicationWrapper.
     */
    @Override
    public void bindData(Activity activity, Object data, int position) {
        this.activity = (ApplicationDetailActivity)activity;
        this.wrapper = (ApplicationContent.ApplicationWrapper)data;
        this.position = position;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        // attachToRoot is false because the fragment system attaches the returned view itself.
        View thisFrag = inflater.inflate(R.layout.page_detail_application_leave, container, false);
        initViews(thisFrag);
        fillData();
        // Called only after the fields are filled, so the host shows the page with its data
        // already in place.
        activity.showContent();
        return thisFrag;
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * Does nothing, because the page has no refresh state to show.
     */
    @Override
    public void setRefreshing(boolean refreshing) {
    }

}
