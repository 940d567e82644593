/*
 * Displays a travel application read-only: departure and return date and place, then one row per
 * destination. bindData must run before onCreateView, which uses the stored activity and wrapper
 * to fill the views and then calls the activity's showContent. Every setting item is bound with an
 * empty action and disabled, so nothing on the page can be edited. Each left and right cell is
 * sized by setHalfWidth to half the screen width, so the two sit side by side.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalvenix.activity.ApplicationDetailActivity;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.ApplicationContent;
import com.jalvenix.custom.ApplicationSettingItemView;
import com.valmedor.www.R;

public class ApplicationDetailTravelFragment extends DataFragment{

    /**
     * Set by bindData; setHalfWidth and onCreateView use it, so it must be set before the view is
     * created.
     */
    private ApplicationDetailActivity    activity = null;
    private int requestIndex = 0;
    /**
     * Kept from onCreateView so addDestinationView can inflate destination rows while fillData
     * runs.
     */
    private LayoutInflater inflater = null;

    private ApplicationContent.ApplicationWrapper wrapper = null;

    private ApplicationSettingItemView departureTimeItem = null;
    private ApplicationSettingItemView departureLocationItem = null;
    private ApplicationSettingItemView returnTimeItem = null;
    private ApplicationSettingItemView returnLocationItem = null;
    /**
     * Receives one inflated row per destination; its child count also gives each row its ordinal
     * label.
     */
    private LinearLayout destinationContainer = null;

    private void addDestinationView(ApplicationContent.DestinationItem item)
    {
        // Inflated with no parent, so the row's layout params come from the addView call below.
        View child = inflater.inflate(R.layout.listarray_application_travel, null);
        // The row is added before its label is built, so getChildCount below already counts it.
        // The first destination sees 1 and the second sees 2, giving ordinals that start at one.
        destinationContainer.addView(child, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ApplicationSettingItemView arriveTimeItem = (ApplicationSettingItemView) child.findViewById(R.id.setting_1);
        arriveTimeItem.bind(0, "抵达时间", new ApplicationSettingItemView.ActionListener() {

            @Override
            public void onAction() {

            }
        });
        // setHalfWidth casts the layout params to LinearLayout.LayoutParams, so this item's parent
        // in the row layout must be a LinearLayout.
        setHalfWidth(arriveTimeItem);
        arriveTimeItem.disable();
        // Only the date part of the arrival time is shown, through GroupsHelper.toDateOnly.
        arriveTimeItem.setTextContent(GroupsHelper.toDateOnly(item.getArrdate()));

        ApplicationSettingItemView dstItem = (ApplicationSettingItemView) child.findViewById(R.id.setting_2);
        dstItem.bind(0, "第"+ GroupsHelper.toChineseNumber(destinationContainer.getChildCount()) +"目的地", new ApplicationSettingItemView.ActionListener() {

            @Override
            public void onAction() {

            }
        });
        dstItem.disable();
        dstItem.setTextContent(item.getName());
        // The destination cell is sized through its RelativeLayout wrapper rather than the item
        // itself, and its delete control is hidden because this page only displays.
        RelativeLayout root = (RelativeLayout) child.findViewById(R.id.setting_2_root);
        setHalfWidth(root);
        LinearLayout deleteButton = (LinearLayout) child.findViewById(R.id.setting_2_delete);
        deleteButton.setVisibility(View.GONE);
    }

    /**
     * The start and end rows reuse the ids setting_1 and setting_2, so each lookup is scoped to
     * its own row container instead of the whole view. Otherwise both lookups would return the
     * same views.
     */
    private void initViews(View view)
    {
        LinearLayout top = (LinearLayout) view.findViewById(R.id.setting_travel_start);
        departureTimeItem = (ApplicationSettingItemView) top.findViewById(R.id.setting_1);
        departureTimeItem.bind(0, "出发时间", new ApplicationSettingItemView.ActionListener() {

            @Override
            public void onAction() {

            }
        });
        setHalfWidth(departureTimeItem);
        departureTimeItem.disable();
        departureLocationItem = (ApplicationSettingItemView) top.findViewById(R.id.setting_2);
        departureLocationItem.bind(0, "出发地点", new ApplicationSettingItemView.ActionListener() {

            @Override
            public void onAction() {
            }
        });
        departureLocationItem.disable();
        RelativeLayout root = (RelativeLayout) top.findViewById(R.id.setting_2_root);
        setHalfWidth(root);


        LinearLayout bottom = (LinearLayout) view.findViewById(R.id.setting_travel_end);
        returnTimeItem = (ApplicationSettingItemView) bottom.findViewById(R.id.setting_1);
        returnTimeItem.bind(0, "返回时间", new ApplicationSettingItemView.ActionListener() {

            @Override
            public void onAction() {

            }
        });
        setHalfWidth(returnTimeItem);
        returnTimeItem.disable();
        returnLocationItem = (ApplicationSettingItemView) bottom.findViewById(R.id.setting_2);
        returnLocationItem.bind(0, "返回地点", new ApplicationSettingItemView.ActionListener() {

            @Override
            public void onAction() {
            }
        });
        returnLocationItem.disable();
        root = (RelativeLayout) bottom.findViewById(R.id.setting_2_root);
        setHalfWidth(root);


        // Left empty here; fillData appends the destination rows.
        destinationContainer = (LinearLayout) view.findViewById(R.id.setting_travel_place_root);
    }

    /**
     * Width is half of GroupsHelper.getScreenWidth(activity, 0), using integer division. A value
     * of 1080 gives 540, and 1081 also gives 540. The view's layout params must be LinearLayout
     * params, or the cast fails.
     */
    @SuppressWarnings("deprecation")
	private void setHalfWidth(View view) {
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) view.getLayoutParams();
        int screenWidth = GroupsHelper.getScreenWidth(activity, 0);
        int width = screenWidth / 2;
        llp.width = width;
        view.setLayoutParams(llp);
    }

    /**
     * Must run after initViews, because it writes into those item views. Each call appends
     * destination rows, and a null destination list adds none.
     */
    private void fillData() {
        departureTimeItem.setTextContent(GroupsHelper.toDateOnly(wrapper.getItem().getStime()));
        departureLocationItem.setTextContent(wrapper.getItem().getStartloc());
        returnTimeItem.setTextContent(GroupsHelper.toDateOnly(wrapper.getItem().getEtime()));
        returnLocationItem.setTextContent(wrapper.getItem().getBackloc());
        if(wrapper.getItem().getDsts() != null) {
            for (ApplicationContent.DestinationItem child : wrapper.getItem().getDsts()) {
                addDestinationView(child);
            }
        }
    }

    /**
     * Only stores its arguments; the casts fail if the activity or data is of another type. Views
     * are not touched here, because they may not exist yet.
     */
    @Override
    public void bindData(Activity activity, Object data, int index) {
        this.activity = (ApplicationDetailActivity) activity;
        this.wrapper = (ApplicationContent.ApplicationWrapper) data;
        this.requestIndex = index;
    }

    /**
     * Intentionally empty; the data is already shown in onCreateView.
     */
    @Override
    public void setRefreshing(boolean refreshing) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Stored before fillData runs, because addDestinationView inflates with this field.
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.page_detail_application_travel, container, false);
        initViews(view);
        fillData();

        // Called only after every field and destination row is filled.
        activity.showContent();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }



    @Override
    public void onResume() {
        super.onResume();
    }

}
