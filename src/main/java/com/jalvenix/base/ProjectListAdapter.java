/*
 * Supplies project rows to a list view, either for archived projects or for active projects with
 * favourites on top. `setProjects` copies the input into the full list, and `refreshVisibleList`
 * derives the displayed order from it and notifies the view. Each row opens the project detail on
 * tap and lets the user toggle the favourite star. `FavoriteToggleTask` sends that toggle, updates
 * the row's project and its cached copy, saves the cache and re-derives the order. The displayed
 * list holds the same objects as the full list, so changing a project's favourite flag in place
 * changes its position on the next refresh.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.content.ProjectFavOrUnFavContent;
import com.jalvenix.content.ProjectListContent.ProjectCompartor;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.RoundProgressBar;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.Collections;

public class ProjectListAdapter extends BaseAdapter
{
    private Activity activity;

    /**
     * Every project as last set, in the order it was received.
     */
    private ArrayList<ProjectItemContent> allProjects = new ArrayList<ProjectItemContent>();
    /**
     * The order shown by the list view; `getCount`, `getItem` and `getView` read only this list.
     */
    private ArrayList<ProjectItemContent> visibleProjects = new ArrayList<ProjectItemContent>();
    /**
     * Fixed at construction. Recycled rows therefore always come from the same mode, and the views
     * hidden in archived mode never need to be made visible again.
     */
    private boolean archived = false;

    public ProjectListAdapter(Activity activity, boolean archived)
    {
        this.activity = activity;
        this.archived = archived;
    }
    
    /**
     * In archived mode the received order is kept. Otherwise projects whose `is_fav` is "1" come
     * first, sorted by `ProjectCompartor(true)`, and all other projects follow in received order.
     * For example [A, B*, C, D*] becomes [B*, D*] in comparator order, then A and C.
     */
    private void refreshVisibleList()
    {
        visibleProjects.clear();
        if (archived)
            visibleProjects.addAll(allProjects);
        else {
            // 收藏的置在最前，其余按接口返回的顺序排列
            ArrayList<ProjectItemContent> favGroup = new ArrayList<ProjectItemContent>();
            ArrayList<ProjectItemContent> normalGroup = new ArrayList<ProjectItemContent>();

            // 将项目列表分为已收藏项目和未收藏项目
            if (allProjects != null) {
                for (int i = 0; i < allProjects.size(); i++) {
                    if (allProjects.get(i).getIs_fav().equals("1")) {
                        favGroup.add(allProjects.get(i));
                    } else {
                        normalGroup.add(allProjects.get(i));
                    }
                }
            }

            // 对已收藏项目进行排序
            Collections.sort(favGroup, new ProjectCompartor(true));

            // 将两个组的列表拼装
            visibleProjects.addAll(favGroup);
            visibleProjects.addAll(normalGroup);
        }
        this.notifyDataSetChanged();
    }
    
    /**
     * Clears the full list before copying, so a null input leaves the adapter empty rather than
     * keeping stale rows.
     */
    public void setProjects(ArrayList<ProjectItemContent> projects)
    {
        allProjects.clear();
        
        if (projects != null)
        {
            allProjects.addAll(projects);
        }
        
        refreshVisibleList();
    }

    @Override
    public int getCount()
    {
        return visibleProjects.size();
    }

    @Override
    public Object getItem(int position)
    {
        return visibleProjects.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0, so callers cannot tell rows apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View itemViewHolder = null;
        ProjectViewHolder ah = null;

        // A new row stores its looked-up child views in a holder set as the view tag. A recycled
        // row reads that holder back instead of searching its views again.
        if (convertView == null) {
            itemViewHolder = activity.getLayoutInflater().inflate(R.layout.listarray_group_project_list, null);
            ah = new ProjectViewHolder();

            ah.root = (RelativeLayout) itemViewHolder.findViewById(R.id.project_root);
            ah.collectRoot = (LinearLayout) itemViewHolder.findViewById(R.id.project_collect_root);
            ah.collectIcon = (ImageView) itemViewHolder.findViewById(R.id.project_collect_icon);
            ah.progressText = (TextView) itemViewHolder.findViewById(R.id.project_progress_text);
            ah.nameText = (TextView) itemViewHolder.findViewById(R.id.project_name);
            ah.percentText = (TextView) itemViewHolder.findViewById(R.id.project_progress_percent);
            ah.numText = (TextView) itemViewHolder.findViewById(R.id.project_num_text);
            ah.groupNameText = (TextView) itemViewHolder.findViewById(R.id.group_name);
            ah.sectorProgress = (RoundProgressBar) itemViewHolder.findViewById(R.id.project_sector_root);


            itemViewHolder.setTag(ah);

        } else {
            itemViewHolder = convertView;
            ah = (ProjectViewHolder) itemViewHolder.getTag();
        }

        final ProjectItemContent project = (ProjectItemContent) getItem(position);
        
        ah.nameText.setText(project.getTitle());
        
        // Listeners are replaced on every bind, so a recycled row always acts on the project it
        // currently shows.
        ah.root.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {                
                ActivityLauncher.openProjectDetail(activity, project.getId());
            }
        });

        ah.collectRoot.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Any value other than "1" counts as not favourited, so a click asks the server to
                // favourite that project.
                boolean fav = !project.getIs_fav().equals("1");
                FavoriteToggleTask ttask = new FavoriteToggleTask(project, fav);
                ttask.executeOnExecutor(NetTask.executor, new Void[0]);
            }
        });
        
        if(project.getIs_fav().equals("1"))
        {
            ah.collectIcon.setImageResource(R.drawable.btn_star_p);
        }
        else
        {
            ah.collectIcon.setImageResource(R.drawable.btn_star_n);
        }

        // In archived mode the star, percent, count and sector progress are hidden, and the
        // progress text shows a grey "archived" label.
        if (archived) {
            ah.collectRoot.setVisibility(View.GONE);
            ah.percentText.setVisibility(View.GONE);
            ah.numText.setVisibility(View.GONE);
            ah.sectorProgress.setVisibility(View.GONE);
            ah.progressText.setText("已归档");
            ah.progressText.setTextColor(0xFF666666);
        }  else {
            // The progress string is parsed with 0 passed as the fallback. The same number drives
            // both the sector and the progress text, and the count reads as complete/total.
            int progressInt = GroupsHelper.parseIntOr(project.getProgress(), 0);
            ah.sectorProgress.setVisibility(View.VISIBLE);
            ah.sectorProgress.setProgress(progressInt);
            ah.progressText.setText("" + progressInt);

            ah.numText.setText(project.getComplete_count() + "/" + project.getTotal_count());
        }
        // 跨部门或者有状态的项目才显示下面的小字
        String remainText = "";
        // A cross-department project adds its owner text in grey, followed by two non-breaking
        // spaces. A "delayed" status then adds red text, and a "not started" status adds grey
        // text.
        if(project.getIs_crossdep().equals("true"))
        {
            remainText += ("<font color=#AAAAAA>" + project.getOwnerString() + "&nbsp&nbsp</font>");
        }
        
        if(project.getProjectStatusText().equals("延期"))
        {
            remainText += ("<font color=#EA6363>" + "延期" + "</font>");
        }
        else if(project.getProjectStatusText().equals("未开始"))
        {
            remainText += ("<font color=#AAAAAA>" + "未开始" + "</font>");
        }
        
        // When neither case applies, the subtitle line is hidden; otherwise the HTML fragments are
        // rendered into it.
        if(remainText.equals(""))
        {
            ah.groupNameText.setVisibility(View.GONE);
        }
        else
        {
            ah.groupNameText.setVisibility(View.VISIBLE);
            ah.groupNameText.setText(Html.fromHtml(remainText));
        }

        return itemViewHolder;
    }

    public class ProjectViewHolder
    {
        RelativeLayout root;
        LinearLayout collectRoot;
        ImageView collectIcon;
        TextView progressText;
        TextView nameText;
        TextView percentText;
        TextView numText;
        TextView groupNameText;
        RoundProgressBar sectorProgress;
    }

    /**
     * Sends the favourite or unfavourite request for one project while a non-cancelable dialog
     * blocks the screen. State changes locally only after the server response passes the check.
     */
    public class FavoriteToggleTask extends AsyncTask<Void, Void, Void>
    {
        private ProgressDialog pd = null;
        private ProjectFavOrUnFavContent rst = null;
        private ProjectItemContent project = null;
        private boolean fav = false;

        FavoriteToggleTask(ProjectItemContent project, boolean fav)
        {
            this.project = project;
            this.fav = fav;
        }

        protected void onPreExecute()
        {
            super.onPreExecute();
            
            pd = ProgressDialogs.createTitledProgressDialog(activity, "提交中...");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            UserProfile account = UserSession.getCurrentUser();
            
            // Uses the current session's id and token; `fav` is the target state computed from the
            // flag at click time.
            rst = GroupApi.favOrUnFavProject(account.getId(), account.getToken(), project.getId(), fav);
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            
            pd.cancel();
            
            if(GroupsHelper.checkResponse(rst, activity, false))
            {
                // 同步修改缓存中的项目信息
                ProjectItemContent cached = GroupDataService.getInstance().findProject(project.getId());
                if (fav) {
                    project.setIs_fav("1");
                    if (cached != null)
                        cached.setIs_fav("1");
                } else {
                    project.setIs_fav("0");
                    if (cached != null)
                        cached.setIs_fav("0");
                }

                if (rst.getData() != null && cached != null)
                    cached.setFav_created(rst.getData().getFav_created());

                // The whole cached project list is saved again so that the new favourite flag and
                // creation time persist.
                if(cached != null)
                {
                    cached.setIs_fav(project.getIs_fav());
                    ArrayList<ProjectItemContent> projects = GroupDataService.getInstance().getProjects();
                    GroupDataService.getInstance().saveProjects(projects);
                }

                // Re-sorts from the full list, moving the toggled project into or out of the
                // favourite group at the top.
                refreshVisibleList();
            }
        }
    }
}
