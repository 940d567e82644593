/*
 * Groups sales targets into status sections by comparing each target's start and end dates with
 * today, then renders the sections as headed list rows. setSaleTargets replaces the held targets
 * and calls groupByDate, which rebuilds the sections through SectionedAdapter and notifies the
 * list. getChildView and getSectionView then draw whatever the superclass resolves for each
 * position. A row's styling depends on the section it falls in, so the section titles also serve
 * as status keys.
 */
package com.jalvenix.base.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.SectionedAdapter;
import com.jalvenix.content.SaleTargetContent;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.TimeZone;

public class SaleTargetListAdapter extends SectionedAdapter {
    /**
     * Section titles, which getChildView also compares to choose a row's styling, so changing one
     * string affects both.
     */
    private static final String STATUS_NOT_STARTED = "未开始";
    private static final String STATUS_IN_PROGRESS = "进行中";
    private static final String STATUS_EXPIRED = "过期";
    private ArrayList<SaleTargetContent> saleTargets = new ArrayList<SaleTargetContent>();
    private GroupsBaseActivity activity;

    private static final int ITEM_VIEW_TYPE = 1;
    private static final int SECTION_VIEW_TYPE = 2;

    public SaleTargetListAdapter(GroupsBaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Rebuilds every section on each call; sections appear in the fixed order in progress, not
     * started, expired, and an empty group gets no section.
     */
    private void groupByDate() {
        clearSections();
        ArrayList<Object> notStartedList = new ArrayList<Object>();
        ArrayList<Object> inProgressList = new ArrayList<Object>();
        ArrayList<Object> expiredList = new ArrayList<Object>();

        // Today in the device's default time zone; targets are compared against it by day.
        DateTime currentDateTime = DateTime.today(TimeZone.getDefault());
        for (SaleTargetContent saleTarget : saleTargets){
            try {
                DateTime startDateTime = new DateTime(saleTarget.getDate_start());
                DateTime endDateTime = new DateTime(saleTarget.getDate_end());
                // Order matters: a target starting or ending today counts as in progress whatever
                // its other date says. With today the 10th, the 5th to the 8th is expired, the
                // 12th to the 20th is not started, and the 5th to the 15th falls through to in
                // progress.
                if(startDateTime.isSameDayAs(currentDateTime) || endDateTime.isSameDayAs(currentDateTime)){
                    inProgressList.add(saleTarget);
                }else if(startDateTime.gt(currentDateTime)){
                    notStartedList.add(saleTarget);
                }else if(endDateTime.lt(currentDateTime)){
                    expiredList.add(saleTarget);
                }else{
                    inProgressList.add(saleTarget);
                }
            } catch (Exception e) {
                // A target whose dates throw while being parsed or compared is left out of every
                // section, though getTargetCount still counts it.
                e.printStackTrace();
            }
        }

        if (!inProgressList.isEmpty())
            addSection(STATUS_IN_PROGRESS, inProgressList, null);

        if (!notStartedList.isEmpty())
            addSection(STATUS_NOT_STARTED, notStartedList, null);

        if (!expiredList.isEmpty())
            addSection(STATUS_EXPIRED, expiredList, null);

        // Called once after all sections exist, so the list redraws a single time with the new
        // layout.
        notifyDataSetChanged();
    }

    @Override
    public View getChildView(int position, View convertView) {
        SaleTargetHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.listarray_crm_sale_target, null);
            holder = new SaleTargetHolder();
            holder.rootView = (RelativeLayout)convertView.findViewById(R.id.sales_target_item_root);
            holder.nameView = (TextView) convertView.findViewById(R.id.sales_target_name);
            holder.moneyView = (TextView) convertView.findViewById(R.id.sales_target_money);
            holder.timeView = (TextView) convertView.findViewById(R.id.sales_target_time);
            holder.statusView = (TextView) convertView.findViewById(R.id.sales_target_status);
            holder.dividerView = (ImageView) convertView.findViewById(R.id.bottom_divider);
            convertView.setTag(holder);
        } else {
            holder = (SaleTargetHolder) convertView.getTag();
        }

        // The superclass maps this list position both to the target and to the section it falls
        // under.
        final SaleTargetContent saleTarget = (SaleTargetContent) getItem(position);
        Section section = getSectionForPosition(position);
        holder.nameView.setText(saleTarget.getTitle());
        // Colors are reset on every bind because a recycled row may still carry colors that the
        // expired branch below set.
        holder.moneyView.setTextColor(0xff333333);
        holder.statusView.setTextColor(0xff6a8e71);

        Double sum_real = GroupsHelper.parseDoubleOr(saleTarget.getSum_real(), 0d);
        Double sum_target = GroupsHelper.parseDoubleOr(saleTarget.getSum_target(), 0d);
        String sum_real_str = "";
        String sum_target_str = "";
        // Zero amounts, including values that took the 0 default, print as a plain 0; others go
        // through formatNumber with 2 as its second argument. For example, real 0 and target 5000
        // show "0/" followed by the formatted 5000.
        if(sum_real != 0){
            sum_real_str = GroupsHelper.formatNumber(sum_real + "", 2);
        }else{
            sum_real_str = "0";
        }
        if(sum_target != 0){
            sum_target_str = GroupsHelper.formatNumber(sum_target + "", 2);
        }else{
            sum_target_str = "0";
        }
        holder.moneyView.setText(sum_real_str + "/" + sum_target_str);

        // The parsed percent, 0 by default, drives only the expired coloring; the status text
        // shows the raw percent string.
        int percent = GroupsHelper.parseIntOr(saleTarget.getPercent(), 0);
        if(section.getTitle().equals(STATUS_NOT_STARTED)){
            holder.statusView.setText("");
        }else {

            holder.statusView.setText("完成度" + saleTarget.getPercent() + "%");
        }
        holder.timeView.setText(GroupsHelper.toDateOnly(saleTarget.getDate_start())+"~"+GroupsHelper.toDateOnly(saleTarget.getDate_end()));
        // The bottom divider is hidden only for the item isLastItem reports, and only when there
        // are at least two sections; with a single section every row keeps its divider.
        if(getSections().size() > 1 && isLastItem(saleTarget, position)){
            holder.dividerView.setVisibility(View.GONE);
        }else{
            holder.dividerView.setVisibility(View.VISIBLE);
        }
        if(section.getTitle().equals(STATUS_EXPIRED)){
            // Expired targets at 100 percent or more get one color pair and all other expired
            // targets a second; rows in other sections keep the colors set at the top.
            if(percent >= 100){
                holder.moneyView.setTextColor(0xff7fd242);
                holder.statusView.setTextColor(0xff7fd242);
            }else{
                holder.moneyView.setTextColor(0xfffb5130);
                holder.statusView.setTextColor(0xfffb5130);
            }
        }

        // A new listener is attached on each bind, so a recycled row opens the target it currently
        // shows.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityLauncher.openCrmSaleTargetDetail(activity, saleTarget.getId());
            }
        });
        return convertView;
    }

    @Override
    public View getSectionView(int position, View convertView) {
        // Section headers are inflated anew on every call; convertView is not reused.
        View view = activity.getLayoutInflater().inflate(R.layout.listarray_crm_sale_target_section, null);
        TextView titleView = (TextView) view.findViewById(R.id.section_text);
        RelativeLayout sectionRoot = (RelativeLayout)view.findViewById(R.id.section_root);
        sectionRoot.setBackgroundColor(0xffe9e9e9);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)sectionRoot.getLayoutParams();
        // The height is changed on the existing params object without calling setLayoutParams,
        // before the view is returned to the list.
        params.height = GroupsHelper.dpToPx(30);
        // At a section position getItem returns a Section, not a target.
        Section section = (Section) getItem(position);
        titleView.setText(section.getTitle());
        return view;
    }

    @Override
    public int getChildViewType(Object item) {
        return ITEM_VIEW_TYPE;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types: one for target rows, one for section headers.
        return 2;
    }

    public int getTargetCount() {
        return saleTargets.size();
    }

    public void setSaleTargets(ArrayList<SaleTargetContent> items) {
        // A null list is ignored and the current sections stay. Otherwise the targets are copied
        // into this adapter's own list, so later changes to the caller's list have no effect until
        // the next call.
        if (items == null)
            return;
        saleTargets.clear();
        saleTargets.addAll(items);
        groupByDate();
    }

    public class SaleTargetHolder {
        RelativeLayout rootView;
        TextView nameView;
        TextView moneyView;
        TextView timeView;
        TextView statusView;
        ImageView dividerView;
    }

}
