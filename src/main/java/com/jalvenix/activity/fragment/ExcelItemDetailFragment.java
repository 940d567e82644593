/*
 * Shows one entry of an approval record's table-like field as read-only rows. bindData must run
 * before onCreateView: it reads the fragment arguments and the host activity, and bindItem then
 * stores the app content and fills the row list from the chosen entry. onCreateView creates an
 * ApplicationItemListBuilder over that list and the content root, and refreshViews rebuilds the
 * rows. openEditor launches the editor. A result with code 63 carries updated content, and the
 * fragment takes its entry again by key and index, rebinds and rebuilds the views.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.jalvenix.activity.CustomFlowArrayDetailActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.ApplicationItemListBuilder;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.valmedor.www.R;

import java.util.ArrayList;

public class ExcelItemDetailFragment extends TouchFragment {

    @Override
    public void setRefreshing(boolean refreshing) {
    }

    @Override
    public void handleTouch(MotionEvent event) {

    }

    private CustomFlowArrayDetailActivity activity
            ;
    private int itemIndex;

    private String itemKey;

    private ExcelAppModuleContent.ExcelAppApproverItem approverItem = null;

    private String appId;

    private LinearLayout contentRoot;
    private ScrollView scrollView;


    private ApplicationItemListBuilder contentBuilder = null;

    private ArrayList<ShenpiCustomItemContent> items = new ArrayList<>();

    private ExcelAppModuleContent excelContent = null;

    /**
     * Clears and refills the same list instance rather than assigning a new one, since that
     * instance was handed to the builder in onCreateView. Each row is marked not editable, and
     * this changes the entry's own row objects. A null content list leaves the list empty.
     */
    private void loadContentItems() {
        items.clear();
        if(approverItem.getExcel_content_list() != null) {
            for(ShenpiCustomItemContent item : approverItem.getExcel_content_list()) {
                items.add(item);
                item.setCan_edit(false);
            }
        }
    }

    @Override
    public void bindData(Activity activity, Object item, int pagePosition) {

        // The cast means this fragment can only be hosted by CustomFlowArrayDetailActivity;
        // onCreateView later reads its detailPresenter.
        this.activity = (CustomFlowArrayDetailActivity) activity;

        Bundle args = getArguments();

        approverItem = (ExcelAppModuleContent.ExcelAppApproverItem) args.getSerializable("INTENT_EXCEL_ITEM_CONTENT");
        appId = args.getString("INTENT_EXCEL_APP_ID");
        itemIndex = args.getInt("INTENT_EXCEL_ITEM_INDEX");
        itemKey = args.getString("INTENT_EXCEL_ITEM_KEY");
        bindItem(item);
    }

    @Override
    public void bindItem(Object item) {

        // A null item keeps the content from an earlier bind, so only the rows are reloaded.
        if(item != null) {
            excelContent = (ExcelAppModuleContent) item;
        }

        loadContentItems();

    }

    public void openEditor() {
        // Before any content has been bound, the app id from the arguments is used instead of the
        // content's own.
        ActivityLauncher.openCustomFlowArrayEdit(activity, excelContent == null?appId:excelContent.getApp_id(), excelContent, approverItem, itemIndex, itemKey, "");
    }

    public void refreshViews() {

        // Removes the rows left by a previous build so rebuilding does not stack a second copy
        // under the first.
        contentRoot.removeAllViews();
        contentBuilder.buildItems();

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(resultCode == 63) {

            ExcelAppModuleContent content = (ExcelAppModuleContent) data.getSerializableExtra("INTENT_EXCEL_APP_CONTENT");

            if(content != null) {

                ShenpiCustomItemContent excelItem = content.getValueInExcelData(itemKey, null);

                if(excelItem != null) {
                    // Bounds check on the returned table: if it no longer has a row at itemIndex
                    // (for example index 3 with only 2 rows), the previous entry is kept and only
                    // the content is rebound.
                    if(excelItem.getValue().getTable().size() > itemIndex) {
                        approverItem = excelItem.getValue().getTable().get(itemIndex);
                    }
                }

                bindItem(content);
                refreshViews();
            }
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_custom_flow_array_detail, container, false);

        contentRoot = (LinearLayout) rootView.findViewById(R.id.content_root);
        scrollView = (ScrollView) rootView.findViewById(R.id.scroll);


        // Depends on bindData having already set activity, appId and excelContent.
        contentBuilder = new ApplicationItemListBuilder(activity, appId, excelContent, items, activity.detailPresenter, contentRoot);
        refreshViews();

        return rootView;
    }

    @Override
    public void clearState() {

    }
}
