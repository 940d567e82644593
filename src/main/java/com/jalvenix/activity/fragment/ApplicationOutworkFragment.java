/*
 * Shows a field-work application as a read-only page: a destination and start and end times.
 * bindData stores the host activity and the wrapper. onCreateView then inflates the layout, sets
 * up three disabled items and fills them from the wrapper's item, so bindData must come first.
 * Item widths come from the activity's screen width or from a fixed dp size.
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

public class ApplicationOutworkFragment extends DataFragment {

    private ApplicationSettingItemView destinationItem;
    private ApplicationSettingItemView startDateItem;
    private ApplicationSettingItemView endDateItem;
    
    private ApplicationDetailActivity activity;
    private int position = 0;
    private LayoutInflater inflater = null;
    private ApplicationContent.ApplicationWrapper wrapper = null;
    
    private void initViews(View parent) {
        // The destination reuses the view with id setting_days from this layout.
        destinationItem = parent.findViewById(R.id.setting_days);
        destinationItem.bind(0, "目的地", new ApplicationSettingItemView.ActionListener() {
            @Override
            public void onAction() {
            }
        });
        destinationItem.disable();
        // Two text lines give a long destination room to wrap.
        destinationItem.setTextLines(2);
        setItemWidth(destinationItem, true);
        
        startDateItem = parent.findViewById(R.id.setting_start_date);
        startDateItem.bind(0, "开始", new ApplicationSettingItemView.ActionListener() {
            @Override
            public void onAction() {
            }
        });
        startDateItem.disable();
        setItemWidth(startDateItem, false);
        
        endDateItem = parent.findViewById(R.id.setting_end_date);
        endDateItem.bind(0, "结束", new ApplicationSettingItemView.ActionListener() {
            @Override
            public void onAction() {
            }
        });
        endDateItem.disable();
        setItemWidth(endDateItem, false);
    }
    
    /**
     * The full-width item takes the helper's screen width with 188 as its second argument. Date
     * items get a fixed 94 dp converted to pixels. The cast needs a LinearLayout parent.
     */
    private void setItemWidth(View item, boolean fullWidth) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)item.getLayoutParams();
        if (fullWidth) {
            lp.width = GroupsHelper.getScreenWidth(activity, 188);
        } else {
            lp.width = GroupsHelper.dpToPx(94.0f);
        }
        item.setLayoutParams(lp);
    }
    
    private void fillData() {
        // The destination text is shown exactly as stored. Both times go through splitDateTime,
        // not the date-only helper.
        destinationItem.setTextContent(wrapper.getItem().getDstloc());
        startDateItem.setTextContent(GroupsHelper.splitDateTime(wrapper.getItem().getStime()));
        endDateItem.setTextContent(GroupsHelper.splitDateTime(wrapper.getItem().getEtime()));
    }

    @Override
    public void bindData(Activity activity, Object data, int position) {
        // The casts throw ClassCastException unless the host is an ApplicationDetailActivity and
        // the data is an ApplicationWrapper.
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
        View thisFrag = inflater.inflate(R.layout.page_detail_application_outwork, container, false);
        initViews(thisFrag);
        fillData();
        // Called only once the items hold their data.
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
    
    @Override
    public void setRefreshing(boolean refreshing) {
    }

}
