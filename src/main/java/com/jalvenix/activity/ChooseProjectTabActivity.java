/*
 * Shows a two-tab chooser, with an all-projects list and a category tree, in a ViewPager, plus a
 * search mode that slides over the title bar. While the user types, projects cached in
 * GroupDataService are filtered locally on every edit. Pressing the keyboard search action or
 * tapping the list footer starts a paged server search through ProjectSearchTask. Both paths fill
 * the shared searchResults list that ProjectSearchAdapter renders. At most one search task is kept
 * in searchTask, and searchFinished decides whether the list's header and footer are expanded.
 * onCreate must set the layout before initViews looks up views, and it starts loadTemplates to
 * store custom template items.
 */
package com.jalvenix.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jalvenix.activity.fragment.AllProjectFragment;
import com.jalvenix.activity.fragment.OrganizationTreeFragment;
import com.jalvenix.activity.fragment.TabBaseFragment;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ProjectListContent;
import com.jalvenix.content.SettingApplicationListContent;
import com.jalvenix.custom.IndicateTabView;
import com.jalvenix.custom.LoadMoreFooter;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.custom.RoundProgressBar;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ChooseProjectTabActivity extends GroupsBaseActivity {
    /**
     * The tab titles also serve as keys: onTabChanged maps a title back to its position with
     * indexOf, so the two labels must stay distinct.
     */
    private static final String allProjectsLabel = "全部项目";
    private static final String projectCategoryLabel = "项目分类";

    private ViewPager organizationPager;
    private TabPagerAdapter pagerAdapter;
    private IndicateTabView organizationTab;

    private RelativeLayout chatTitleBar;
    private View searchButton;
    private RelativeLayout rootLayout;
    private RelativeLayout searchTitleLayout;
    private EditText searchEdit;
    private LinearLayout searchClearButton;
    private LinearLayout searchCancelButton;
    private ListView searchResultList;
    /**
     * Page that the load-more footer requests next; it is set only when a server page returned
     * exactly 20 items.
     */
    private int nextPage;
    private LoadingView searchLoadingView;
    private RelativeLayout searchEmptyHint;

    /**
     * Becomes true once a server search gets an accepted response, and updateSearchState then
     * collapses header and footer; filterProjects sets it back to false on every edit.
     */
    private boolean searchFinished = false;
    /**
     * Filled by both the local filter and the server search; the adapter casts every entry to
     * ProjectItemContent, so nothing else may be added.
     */
    private ArrayList<Object> searchResults = new ArrayList<Object>();
    private ProjectSearchAdapter resultAdapter = null;

    /**
     * The server search in flight, or null; onPostExecute clears it, and the load-more click only
     * starts a task while it is null, so repeated taps do not stack requests.
     */
    private ProjectSearchTask searchTask;

    private View listHeadView;
    private View listFootView;
    private LoadMoreFooter loadMoreController;

    private LinearLayout leftTitleButton;
    private LinearLayout rightTitleButton;

    private ArrayList<String> tabTitles = new ArrayList<String>();
    private ArrayList<Object> fragmentClasses = new ArrayList<Object>();

    private LinearLayout showProjectRoot;
    /**
     * Ratio of two GroupsHelper.getScreenWidth results computed in onCreate; it is only passed on
     * to the cover slide animation.
     */
    private float scaleFactor;

    private void initViews() {
        chatTitleBar = (RelativeLayout) findViewById(R.id.chat_title);
        rootLayout = (RelativeLayout) findViewById(R.id.root);
        searchEmptyHint = (RelativeLayout) findViewById(R.id.search_result_empty_hint);
        showProjectRoot = (LinearLayout) findViewById(R.id.show_project_root);
        searchLoadingView = (LoadingView) findViewById(R.id.search_wait_loading);
        searchTitleLayout = (RelativeLayout) findViewById(R.id.search_title);
        searchEdit = (EditText) findViewById(R.id.search_title_bar_search_edit);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action is handled; a blank or whitespace-only key shows a
                // toast, and the action is still consumed without searching.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String key = searchEdit.getText().toString().trim();
                    if (key.equals("")) {
                        GroupsHelper.showToast("请输入搜索关键词", 10);
                    } else {
                        GroupsHelper.hideKeyboard(ChooseProjectTabActivity.this, searchEdit);
                        startSearch(key);
                    }
                    return true;
                }
                return false;
            }
        });
        TextWatcher searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                //输入内容变化则立刻作出反应搜索
                filterProjects(s.toString());
            }
        };
        searchEdit.addTextChangedListener(searchWatcher);
        searchClearButton = (LinearLayout) findViewById(R.id.search_clear_btn);
        searchCancelButton = (LinearLayout) findViewById(R.id.search_titlebar_cancel_btn);
        searchCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearch();
            }
        });
        resultAdapter = new ProjectSearchAdapter();
        searchResultList = (ListView) findViewById(R.id.search_list);
        organizationPager = (ViewPager) findViewById(R.id.organization_page);

        leftTitleButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        leftTitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rightTitleButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        rightTitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The create-project dialog appears only when showProfessionalUpgradeDialog
                // returns true.
                if (GroupsHelper.showProfessionalUpgradeDialog(topActivity, "")) {
                    showCrossDeptDialog();
                }
            }
        });
        tabTitles.add(allProjectsLabel);
        tabTitles.add(projectCategoryLabel);
        organizationTab = (IndicateTabView) findViewById(R.id.organization_indicate_tab);
        organizationTab.setPadding(IndicateTabView.tabPadding);
        organizationTab.setBackgroudColor(Color.WHITE);
        organizationTab.addTabs(tabTitles);
        organizationTab.setOnTabChangedListener(new IndicateTabView.OnTabChangedListener() {
            @Override
            public void onTabChanged(String title) {
                // The tab view reports a title, which is turned back into a pager position; an
                // unknown title would give -1.
                selectTab(tabTitles.indexOf(title));
                organizationTab.setTitleColorIndex(tabTitles.indexOf(title));
            }
        });
        loadMoreController = new LoadMoreFooter(this, searchResultList, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Load-more reuses the current edit text and nextPage, and is ignored while
                // another task is still running.
                if (searchTask == null){
                    searchTask = new ProjectSearchTask(nextPage,searchEdit.getText().toString());
                    searchTask.executeOnExecutor(NetTask.executor);
                }
            }
        });

        // These run after the tab view is set up, because the pager callbacks and the initial
        // selectPage call use organizationTab; header and footer are added before setAdapter,
        // which older ListView versions require.
        initPager();
        initSearchButton();
        initListHeaderFooter(searchResultList);
        searchResultList.setAdapter(resultAdapter);
    }

    private void initPager() {
        fragmentClasses.add(AllProjectFragment.class);
        fragmentClasses.add(OrganizationTreeFragment.class);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), organizationPager);
        pagerAdapter.setFragmentFactory(new TabPagerAdapter.TabFragmentFactory() {
            @Override
            public void onFragmentInstantiated(TabBaseFragment fragment, int position) {
                // Only the category tree gets showProjectFlagKey set to true; the all-projects
                // page is bound with null params.
                if (fragment instanceof OrganizationTreeFragment) {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put(GlobalDefine.showProjectFlagKey, true);
                    fragment.bind(ChooseProjectTabActivity.this, params, position, pagerAdapter);
                } else {
                    fragment.bind(ChooseProjectTabActivity.this, null, position, pagerAdapter);
                }
            }

            @Override
            public void onPageSelected(int position) {
                organizationTab.selectTab(tabTitles.get(position));
                organizationTab.setTitleColorIndex(position);
            }

            @Override
            public TabBaseFragment createFragment(int position) {
                return null;
            }
        });

        pagerAdapter.setPageItems(fragmentClasses);
        organizationPager.setAdapter(pagerAdapter);
        // Position 0 is the all-projects tab, so the tab colour and the pager start there
        // together.
        organizationTab.setTitleColorIndex(0);
        pagerAdapter.selectPage(0);
    }

    private void initSearchButton() {
        searchButton = findViewById(R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search bar is only shown from onConfirm, after the slide finishes;
                // closeSearch calls the same animation with false in this boolean position.
                GroupsHelper.animateCoverSlide(chatTitleBar.getHeight(), rootLayout, searchButton, scaleFactor, true, false, ChooseProjectTabActivity.this, new SmartCoverTabActivity.TabActionListener() {
                    @Override
                    public void onDismiss() {
                    }

                    @Override
                    public void onConfirm() {
                        showSearchBar();
                    }
                });
            }
        });
    }

    private void closeSearch() {
        // resetSearch runs from onDismiss, so the search UI is torn down only after the cover
        // slides back.
        GroupsHelper.animateCoverSlide(chatTitleBar.getHeight(), rootLayout, searchButton, scaleFactor, false, false, ChooseProjectTabActivity.this, new SmartCoverTabActivity.TabActionListener() {
            @Override
            public void onDismiss() {
                resetSearch();
            }

            @Override
            public void onConfirm() {

            }
        });
    }

    /**
     * Results are cleared and the adapter notified before the new page-1 task starts, so the list
     * never shows rows from the previous keyword; any older task is cancelled first.
     */
    private void startSearch(String key) {
        searchResults.clear();
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }
        resultAdapter.notifyDataSetChanged();
        searchTask = new ProjectSearchTask(1, key);
        searchTask.executeOnExecutor(NetTask.executor);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while the search bar is visible leaves search mode instead of finishing the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && searchTitleLayout.getVisibility() == View.VISIBLE) {
            closeSearch();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void resetSearch() {
        // setText("") fires the text watcher, which runs filterProjects(""): every cached project
        // matches an empty key and the list is made visible. Hiding the list at the end of this
        // method relies on this order.
        searchEdit.setText("");
        showProjectRoot.setVisibility(View.VISIBLE);
        GroupsHelper.hideKeyboard(this, searchEdit);
        searchTitleLayout.setVisibility(View.GONE);
        searchResultList.setVisibility(View.GONE);
    }

    public void initListHeaderFooter(ListView listView) {
        LayoutInflater inflater = getLayoutInflater();
        View headerRoot = inflater.inflate(R.layout.search_result_head, null);
        View footerRoot = inflater.inflate(R.layout.search_result_foot, null);
        listHeadView = headerRoot.findViewById(R.id.search_result_head_root);
        listFootView = footerRoot.findViewById(R.id.search_result_foot_root);
        listView.addHeaderView(headerRoot);
        listView.addFooterView(footerRoot);

        // Tapping the footer reruns a page-1 server search with the current text; unlike the
        // keyboard path, this text is not trimmed or checked for emptiness.
        listFootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupsHelper.hideKeyboard(ChooseProjectTabActivity.this,searchEdit);
                startSearch(searchEdit.getText().toString());
            }
        });

        // Both start collapsed to height 0 until updateSearchState expands them.
        setHeadHeight(false);
        setFootHeight(false);
    }

    /**
     * For example, typing "abc" with two local matches and no finished server search gives a
     * 0-height header and a 50dp footer. Zero matches expands both to 50dp. An empty key or a
     * finished server search collapses both.
     */
    public void updateSearchState(String key) {
        if (searchFinished || key.length() == 0) {
            setHeadHeight(false);
            setFootHeight(false);
        } else {
            if (searchResults.size() > 0) {
                setHeadHeight(false);
            } else {
                setHeadHeight(true);
            }
            setFootHeight(true);
        }
        resultAdapter.notifyDataSetChanged();
    }

    /**
     * Task whose content is the customer template list; only loadTemplates uses it.
     */
    private class TemplateLoadTask extends NetTask {
        @Override
        protected BaseContent buildContent() {
            return GroupApi.getCustomerTemplateList();
        }
    }

    public void selectTab(int position) {
        // Reselecting the current tab does nothing; otherwise the pager scrolls smoothly to the
        // chosen page.
        if (position == organizationTab.getCurSelectTab()) {
            return;
        }
        organizationPager.setCurrentItem(position, true);
    }

    public void showCrossDeptDialog() {
        ArrayList<String> projectTypes = new ArrayList<>();
        projectTypes.add("跨部门项目");
        projectTypes.add("部门内项目");
        projectTypes.add("取消");
        // Clicks are matched by item text, so "取消" falls through both branches and only dismisses
        // the dialog.
        final CharSequence[] items = projectTypes.toArray(new CharSequence[projectTypes.size()]);
        DialogHelper.createTitledDialog(this, "").setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (items[which].equals("部门内项目")) {
                    ActivityLauncher.openCreateProject(topActivity, "", false);
                } else if (items[which].equals("跨部门项目")) {
                    ActivityLauncher.openCreateProject(topActivity, "", true);
                }

            }
        }).setTitle("请选择").create().show();
    }

    public void showSearchBar() {
        showProjectRoot.setVisibility(View.GONE);
        searchTitleLayout.setVisibility(View.VISIBLE);
        searchEdit.requestFocus();
        GroupsHelper.focusAndShowKeyboard(this, searchEdit);

    }

    public void filterProjects(String key) {
        // The empty hint is hidden and any server task is cancelled, with its spinner and footer
        // state reset, before local filtering replaces the results.
        searchEmptyHint.setVisibility(View.INVISIBLE);
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
            searchLoadingView.setVisibility(View.GONE);
            loadMoreController.showIdle();
        }
        searchFinished = false;
        searchResults.clear();
        //本地项目搜索
        for (ProjectListContent.ProjectItemContent projectItemContent : GroupDataService.getInstance().getProjects()) {
            // Matching is a case-insensitive substring test on the title, so "AB" matches "project
            // ab1".
            if (projectItemContent.getTitle().toLowerCase().contains(key.toLowerCase())) {
                searchResults.add(projectItemContent);
            }
        }
        searchResultList.setVisibility(View.VISIBLE);
        updateSearchState(key);
    }

    public class ProjectSearchAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // ListView wraps this adapter to add the header and footer, so positions seen here
            // index searchResults directly.
            return searchResults.size();
        }

        @Override
        public Object getItem(int position) {
            return searchResults.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every id is 0; stable ids are not used.
            return 0;
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            ProjectItemHolder holder;
            // A row is inflated only when no recycled view is supplied; the holder stored in the
            // tag avoids repeated findViewById calls.
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.listarray_group_project_list, null);
                holder = new ProjectItemHolder();
                holder.root = (RelativeLayout) v.findViewById(R.id.project_root);
                holder.collectRoot = (LinearLayout) v.findViewById(R.id.project_collect_root);
                holder.progressText = (TextView) v.findViewById(R.id.project_progress_text);
                holder.nameText = (TextView) v.findViewById(R.id.project_name);
                holder.percentText = (TextView) v.findViewById(R.id.project_progress_percent);
                holder.numText = (TextView) v.findViewById(R.id.project_num_text);
                holder.groupNameText = (TextView) v.findViewById(R.id.group_name);
                holder.progressBar = (RoundProgressBar) v.findViewById(R.id.project_sector_root);
                //将holder与特定的convertView绑定起来
                v.setTag(holder);
            } else {
                holder = (ProjectItemHolder) v.getTag();
            }
            final ProjectListContent.ProjectItemContent project = (ProjectListContent.ProjectItemContent) getItem(position);
            holder.nameText.setText(project.getTitle());
            // A fresh listener is set on every bind because a recycled row may now show a
            // different project.
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityLauncher.openProjectDetail(ChooseProjectTabActivity.this, project.getId());
                }
            });
            // The collect area is hidden for every row, archived or not.
            holder.collectRoot.setVisibility(View.GONE);
            // An archive flag of "1" hides the progress widgets and shows the archived label.
            // Otherwise the progress is parsed with 0 as fallback, so "abc" shows 0.
            if (project.getIs_archive().equals("1")) {
                holder.collectRoot.setVisibility(View.GONE);
                holder.percentText.setVisibility(View.GONE);
                holder.numText.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.progressText.setText("已归档");
            } else {
                // Visibility must be restored here because a recycled row may last have shown an
                // archived project.
                holder.percentText.setVisibility(View.VISIBLE);
                holder.numText.setVisibility(View.VISIBLE);
                int progress = GroupsHelper.parseIntOr(project.getProgress(), 0);
                holder.progressText.setText("" + progress);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setProgress(progress);
                holder.numText.setText(project.getComplete_count() + "/" + project.getTotal_count());
            }
            // Builds an HTML fragment. A cross-department project adds the owner in grey followed
            // by "&nbsp&nbsp", then the status adds "延期" in red or "未开始" in grey. For example,
            // cross-department plus 延期 yields grey owner text and red 延期; an empty fragment hides
            // the line.
            String showStr = "";
            if (project.getIs_crossdep().equals("true")) {
                showStr += "<font color=#AAAAAA>" + project.getOwnerString() + "&nbsp&nbsp" + "</font>";
            }
            if (project.getProjectStatusText().equals("延期")) {
                showStr += "<font color=#FE6363>" + "延期" + "</font>";
            } else if (project.getProjectStatusText().equals("未开始")) {
                showStr += "<font color=#AAAAAA>" + "未开始" + "</font>";
            }
            if (showStr.equals("")) {
                holder.groupNameText.setVisibility(View.GONE);
            } else {
                holder.groupNameText.setVisibility(View.VISIBLE);
                holder.groupNameText.setText(Html.fromHtml(showStr));
            }
            return v;
        }

        public class ProjectItemHolder {
            RelativeLayout root;
            LinearLayout collectRoot;
            TextView progressText;
            TextView numText;
            TextView nameText;
            TextView groupNameText;
            TextView percentText;
            RoundProgressBar progressBar;
        }
    }

    /**
     * Fetches one page of server results for a keyword, which is lowercased in the constructor.
     */
    public class ProjectSearchTask extends AsyncTask<Void, Void, Void> {

        private int page;
        private String keyword;

        private ProjectListContent result;

        public ProjectSearchTask(int page, String keyword) {
            this.page = page;
            this.keyword = keyword.toLowerCase();
        }

        @Override
        protected Void doInBackground(Void... v) {
            // The page number is sent as a string; currentUser comes from the base activity.
            result = GroupApi.searchProject(currentUser.getId(), currentUser.getToken(), keyword, "" + page);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // Cleared first so that a load-more tap can start the next page even if the rest of
            // this method fails.
            searchTask = null;
            searchLoadingView.setVisibility(View.GONE);
            searchResultList.setVisibility(View.VISIBLE);
            if (GroupsHelper.checkResponse(result, ChooseProjectTabActivity.this, false)) {
                searchFinished = true;
                if (result.getData() != null) {
                    searchResults.addAll(result.getData());
                    // A full page of 20 is taken to mean more may exist. If page 2 returns 20
                    // items, the footer offers load-more and nextPage becomes 3; fewer items leave
                    // the footer idle.
                    if (result.getData().size() == 20) {
                        loadMoreController.showLoadMore();
                        nextPage = page + 1;
                    } else {
                        loadMoreController.showIdle();
                    }
                }
                // With searchFinished now true, this collapses header and footer and refreshes the
                // list.
                updateSearchState(searchEdit.getText().toString());
            } else {
                // A failed later page shows load-more again so it can be retried; a failed first
                // page leaves the footer idle.
                if (page != 1) {
                    loadMoreController.showLoadMore();
                }
            }
            // The hint reflects all accumulated results, not just this page.
            if (searchResults.isEmpty()) {
                searchEmptyHint.setVisibility(View.VISIBLE);
            } else {
                searchEmptyHint.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            // A first page hides the list behind the loading view and clears old results; later
            // pages only show the footer's loading state.
            if (page == 1) {
                searchResultList.setVisibility(View.INVISIBLE);
                searchLoadingView.setVisibility(View.VISIBLE);
                loadMoreController.showIdle();
                searchEmptyHint.setVisibility(View.GONE);
                searchResults.clear();
                resultAdapter.notifyDataSetChanged();
            } else {
                loadMoreController.showLoading();
            }
            super.onPreExecute();
        }
    }

    /**
     * Sets the footer to 50dp or collapses it to 0 without removing it. The cast assumes a
     * RelativeLayout parent, and the null check covers calls made before initListHeaderFooter.
     */
    public void setFootHeight(boolean isEnable) {
        if (listFootView != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listFootView.getLayoutParams();
            params.height = isEnable ? GroupsHelper.dpToPx(50.0F) : 0;
            listFootView.setLayoutParams(params);
        }
    }

    public void setHeadHeight(boolean isEnable) {
        if (listHeadView != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listHeadView.getLayoutParams();
            params.height = isEnable ? GroupsHelper.dpToPx(50.0F) : 0;
            listHeadView.setLayoutParams(params);
        }
    }

    /**
     * Runs in the background; a non-null result is cast to the template list content and its
     * ext_info is saved, while a null result is ignored.
     */
    public void loadTemplates() {
        TemplateLoadTask task = new TemplateLoadTask();
        task.setListener(new TaskListener() {
            @Override
            public void onStart() { }

            @Override
            public void onResult(BaseContent content) {
                if (content != null) {
                    SettingApplicationListContent.CustomerTemplateListContent tmp = (SettingApplicationListContent.CustomerTemplateListContent) content;
                    GroupDataService.getInstance().saveProjectCustomItems(tmp.getExt_info());
                }
            }
        });
        task.executeTask();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_project_tab);
        // Computed before initViews, because the search button animations read it.
        scaleFactor = (float) GroupsHelper.getScreenWidth(this, 40) / (float) GroupsHelper.getScreenWidth(this, 0);
        initState();
        // Must follow setContentView, since every view lookup depends on the inflated layout.
        initViews();
        loadTemplates();
    }

    private void initState() {
    }

    @Override
    public void onCurrentUserChanged(boolean isUserFixed) {
    }
}
