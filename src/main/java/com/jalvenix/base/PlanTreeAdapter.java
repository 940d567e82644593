/*
 * Shows a work plan tree as a flat ListView: the given plan first, then whatever its
 * getChildGroups returns. setContent rebuilds the flat list and, for each plan id, precomputes
 * flags that tell, at each level of the plan's ancestry, whether that node is the last child of
 * its parent. getView uses those flags to size the indent and draw guide lines for each non-root
 * row. Tapping a row opens that plan's detail.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.jalvenix.content.WorkPlanContent;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class PlanTreeAdapter extends BaseAdapter {

    private Activity activity;

    /**
     * Holds only the single plan given to setContent.
     */
    private ArrayList<WorkPlanContent> rootPlans = new ArrayList<WorkPlanContent>();
    private ArrayList<WorkPlanContent> flatPlans = new ArrayList<WorkPlanContent>();
    /**
     * Cache keyed by plan id and cleared and refilled by setContent; plans that share an id share
     * one entry.
     */
    private HashMap<String, LinkedList<Boolean>> levelLastFlags = new HashMap<String, LinkedList<Boolean>>();

    public PlanTreeAdapter(Activity activity, WorkPlanContent content) {
        this.activity = activity;
        setContent(content);
    }

    @Override
    public int getCount() {
        return flatPlans.size();
    }

    @Override
    public Object getItem(int position) {
        return flatPlans.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        System.out.println("getView OrganizationTreeAdapter " + position);

        PlanTreeHolder holder;
        // Rows are recycled, so everything below is set again for each position, and leftRoot is
        // emptied before its lines are added.
        if (convertView == null) {

            convertView = activity.getLayoutInflater().inflate(
                    R.layout.listarray_plan_tree, null);

            holder = new PlanTreeHolder();

            holder.itemRoot = (RelativeLayout) convertView
                    .findViewById(R.id.itme_root);

            holder.defaultLine = (RelativeLayout) convertView
                    .findViewById(R.id.default_line_item);

            holder.contentRoot = (RelativeLayout) convertView
                    .findViewById(R.id.tree_content_root);

            /* 树符号的RelativeLayout */
            holder.leftRoot = (RelativeLayout) convertView
                    .findViewById(R.id.tree_left_root);

            /* Item的名称 */
            holder.nameView = (TextView) convertView
                    .findViewById(R.id.tree_item_name);

            holder.verticalLine = (ImageView) convertView
                    .findViewById(R.id.default_vetical_line);
            convertView.setTag(holder);
        } else {
            holder = (PlanTreeHolder) convertView.getTag();
        }

        final WorkPlanContent plan = (WorkPlanContent) getItem(position);
        holder.nameView.setText(plan.getPlan_name());
        holder.contentRoot.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ActivityLauncher.openPlanDetail(activity, plan.getId());
            }
        });

        // The first row is 50dp tall with no right margin and a square-cornered background; all
        // other rows are 60dp tall with a 10dp right margin.
        if (position == 0) {
            LayoutParams lp = (LayoutParams) holder.itemRoot.getLayoutParams();
            lp.height = GroupsHelper.dpToPx(50);
            holder.itemRoot.setLayoutParams(lp);

            LayoutParams lp2 = (LayoutParams) holder.contentRoot
                    .getLayoutParams();
            lp2.rightMargin = GroupsHelper.dpToPx(0);
            holder.contentRoot.setLayoutParams(lp2);
            holder.contentRoot
                    .setBackgroundResource(R.drawable.plan_tree_itme_bg_noround);
        } else {
            LayoutParams lp = (LayoutParams) holder.itemRoot.getLayoutParams();
            lp.height = GroupsHelper.dpToPx(60);
            holder.itemRoot.setLayoutParams(lp);

            LayoutParams lp2 = (LayoutParams) holder.contentRoot
                    .getLayoutParams();
            lp2.rightMargin = GroupsHelper.dpToPx(10);
            holder.contentRoot.setLayoutParams(lp2);
            holder.contentRoot
                    .setBackgroundResource(R.drawable.plan_tree_itme_bg);
        }

        if (isRootPlan(plan.getId())) {
            holder.leftRoot.setVisibility(View.GONE);
            holder.defaultLine.setVisibility(View.GONE);
        } else {
            holder.leftRoot.setVisibility(View.VISIBLE);
            holder.defaultLine.setVisibility(View.VISIBLE);

            holder.leftRoot.removeAllViews();

            // Example: root R has subs [A, B] and A has subs [A1]. For A1 the flags are [false,
            // true], because A is not R's last child and A1 is A's last. This gives a 60dp left
            // area, a 20dp bottom margin on the vertical line since the last flag is true, and one
            // 1dp grey line at 9dp for level 0.
            LinkedList<Boolean> levelFlags = buildLevelFlags(plan);
            LayoutParams lp = (LayoutParams) holder.leftRoot.getLayoutParams();
            lp.width = GroupsHelper.dpToPx(30) * levelFlags.size();
            holder.leftRoot.setLayoutParams(lp);

            LayoutParams lp3 = (LayoutParams) holder.verticalLine
                    .getLayoutParams();
            if (levelFlags.getLast()) {
                lp3.bottomMargin = GroupsHelper.dpToPx(20);
            } else {
                lp3.bottomMargin = GroupsHelper.dpToPx(0);
            }
            holder.verticalLine.setLayoutParams(lp3);

            // The deepest level is drawn by verticalLine. Each earlier level gets a line at 9dp
            // plus 30dp per level only when its flag is false, meaning that ancestor has later
            // siblings.
            for (int i = 0; i < levelFlags.size() - 1; i++) {
                boolean isLastLevel = levelFlags.get(i);
                if (!isLastLevel) {
                    ImageView child = new ImageView(activity);
                    child.setBackgroundColor(0xffb9b9b9);
                    int width = GroupsHelper.dpToPx(1);
                    int left = GroupsHelper.dpToPx(9) + GroupsHelper.dpToPx(30)
                            * i;
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            width, LayoutParams.MATCH_PARENT);
                    params.leftMargin = left;
                    holder.leftRoot.addView(child, params);
                }
            }
        }

        return convertView;
    }

    /**
     * A null root adds nothing, so null content leaves the list empty.
     */
    private void flattenPlans() {
        flatPlans.clear();

        for (WorkPlanContent plan : rootPlans) {
            if (plan != null) {
                flatPlans.add(plan);
                flatPlans.addAll(plan.getChildGroups());
            }
        }
    }

    /**
     * Walks up from the plan through findParentPlan and prepends one flag per level, so index 0 is
     * the level just below the root. The result is cached by id.
     */
    private LinkedList<Boolean> buildLevelFlags(WorkPlanContent content) {
        if (levelLastFlags.containsKey(content.getId())) {
            return levelLastFlags.get(content.getId());
        } else {
            LinkedList<Boolean> buf = new LinkedList<Boolean>();
            String id = content.getId();
            WorkPlanContent parent = findParentPlan(id);
            while (parent != null) {
                buf.addFirst(new Boolean(isLastChildWithId(parent, id)));
                id = parent.getId();
                parent = findParentPlan(id);
            }

            levelLastFlags.put(content.getId(), buf);
            return buf;
        }
    }

    /**
     * Linear scan of flatPlans, so a parent is found only if it is in the flat list; the first
     * plan listing the id wins.
     */
    private WorkPlanContent findParentPlan(String planId) {
        for (WorkPlanContent plan : flatPlans) {
            if (hasChildWithId(plan, planId)) {
                return plan;
            }
        }
        return null;
    }

    private boolean hasChildWithId(WorkPlanContent content, String id) {
        if (content.getPlan_subs() != null) {
            for (WorkPlanContent plan : content.getPlan_subs()) {
                if (plan.getId().equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only if the id is at the last index of the subs. content must have non-null subs.
     */
    private boolean isLastChildWithId(WorkPlanContent content, String id) {
        for (int i = 0; i < content.getPlan_subs().size(); i++) {
            if (content.getPlan_subs().get(i).getId().equals(id)
                    && i == content.getPlan_subs().size() - 1) {
                return true;
            }
        }
        return false;
    }

    private boolean isRootPlan(String id) {
        for (WorkPlanContent plan : rootPlans) {
            if (plan.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Order matters: flattenPlans must run before the flags are built, because the parent lookup
     * searches flatPlans.
     */
    public void setContent(WorkPlanContent content) {
        rootPlans.clear();

        rootPlans.add(content);
        flattenPlans();

        levelLastFlags.clear();
        for (WorkPlanContent plan : flatPlans) {
            if (!isRootPlan(plan.getId())) {
                buildLevelFlags(plan);
            }
        }
    }

    public class PlanTreeHolder {
        RelativeLayout itemRoot;
        RelativeLayout leftRoot;
        RelativeLayout contentRoot;
        RelativeLayout defaultLine;

        TextView nameView;
        ImageView verticalLine;
    }

}
