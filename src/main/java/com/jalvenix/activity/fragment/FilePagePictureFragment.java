/*
 * Shows a user's picture files as a pull-to-refresh list in which each row holds up to four square
 * thumbnails. Data arrives through FileListTask, which fetches one page, replaces or extends
 * fileList, and then has PictureRowAdapter regroup that flat list into rows. Only one task runs at
 * a time: every trigger checks loadTask for null, and onPostExecute clears it. fileList stays null
 * until the first successful response, which is how isDataLoaded and refreshData tell an unloaded
 * page from an empty one. Long-pressing a thumbnail opens FileOperateDialog, tapping opens the
 * image pager, and prependFile inserts a new upload at the top.
 */
package com.jalvenix.activity.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalvenix.activity.UserFileNewActivity;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.GroupFileListContent;
import com.jalvenix.content.GroupFileListContent.GroupFileContent;
import com.jalvenix.custom.FileOperateDialog;
import com.jalvenix.custom.ImagePagerDialog;
import com.jalvenix.custom.KeyedMapAdapter;
import com.jalvenix.custom.LoadMoreFooter;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.PullToRefreshListView;

import java.util.ArrayList;

public class FilePagePictureFragment extends TabBaseFragment {

    public static final String TAG = "FilePagePictureFragment";
    /**
     * Thumbnails per row. getCount, getItem and getView all split fileList by this value, but
     * getView wires exactly four ImageViews, so changing it also means changing the row layout.
     */
    private static final int COLUMNS = 4;
    private PullToRefreshListView listView = null;
    /**
     * Null until a load succeeds or prependFile runs. An empty list instead means the server
     * returned nothing.
     */
    private ArrayList<GroupFileContent> fileList = null;
    private PictureRowAdapter adapter = null;
    private LoadMoreFooter loadMoreFooter = null;
    /**
     * Non-null while a request is in flight. Both the refresh and load-more listeners start a task
     * only when this is null.
     */
    private FileListTask loadTask = null;
    private LayoutInflater inflater = null;
    private RelativeLayout emptyHint = null;

    public FilePagePictureFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_file_page_picture,
                container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        this.emptyHint = (RelativeLayout) view.findViewById(R.id.empty_hint);

        this.listView = (PullToRefreshListView) view
                .findViewById(R.id.pic_list);
        this.loadMoreFooter = new LoadMoreFooter(activity, this.listView,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (loadTask == null) {
                            // The next page is derived from the loaded count with a page size of
                            // 20. For example, 40 items requests page 3, and 45 items also gives
                            // 40/20+1 = 3.
                            loadTask = new FileListTask(fileList.size() / 20
                                    + 1, 2, true);
                            loadTask.executeOnExecutor(NetTask.executor);
                        }
                    }
                });
        this.listView
                .setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

                    @Override
                    public void onRefresh() {
                        if (loadTask == null) {
                            // Refresh always restarts at page 1 in mode 1, so onPostExecute clears
                            // the list before adding the results.
                            loadTask = new FileListTask(1, 1, true);
                            loadTask.executeOnExecutor(NetTask.executor);
                        }
                    }
                });
        this.adapter = new PictureRowAdapter();
        this.listView.setAdapter(this.adapter);
    }

    public boolean isDataLoaded() {
        if (this.fileList == null) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void bind(GroupsBaseActivity host, Object data, int position,
                     TabPagerAdapter tabAdapter) {
        super.attachHost(host, position, tabAdapter);
    }

    @Override
    public void refreshData(boolean cleanMode) {
        // Updates the hint from the current data, and starts the first load only when nothing has
        // loaded yet and no task is running.
        if (fileList == null || fileList.isEmpty()) {
            this.emptyHint.setVisibility(View.VISIBLE);
        } else {
            this.emptyHint.setVisibility(View.INVISIBLE);
        }
        if (this.fileList == null && this.loadTask == null) {
            this.listView.refresh();
        }
    }

    @Override
    public void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the move-file screen returns RESULT_OK, the list refreshes so moved files drop
        // out.
        if (requestCode == GlobalDefine.moveFileRequestCode) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                this.listView.refresh();
            }
        }
    }

    private void refreshEmptyHint() {
        // The hint is updated only while the activity's current tab title matches this page's
        // title string, so callbacks that finish while another tab is showing leave the hint as it
        // is.
        if (((UserFileNewActivity) activity).getCurrentTabTitle().equals("图片")) {
            if (fileList == null || fileList.isEmpty()) {
                this.emptyHint.setVisibility(View.VISIBLE);
            } else {
                this.emptyHint.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Loads a page of files; mode 1 is pull-to-refresh, mode 2 is load more.
     */
    public class FileListTask extends AsyncTask<Void, Void, Void> {

        /**
         * Page number passed to GroupApi; set by the constructor.
         */
        private int page = 1;
        /**
         * Mode 1 replaces the list and ends the pull-to-refresh header. Mode 2 appends and drives
         * the footer.
         */
        private int mode = 1;
        private GroupFileListContent fileResult;

        FileListTask(int page, int mode, boolean isTextType) {
            super();
            this.page = page;
            this.mode = mode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only load-more shows the footer spinner, because pull-to-refresh has its own header
            // indicator.
            if (this.mode == 2) {
                loadMoreFooter.showLoading();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            fileResult = GroupApi.getItemsByUserId(
                    GroupsBaseActivity.currentUser.getId(), GroupsBaseActivity.currentUser.getToken(),
                    page, true);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The guard is cleared before the response is checked, so a failed request does not
            // block later refreshes or load-more clicks.
            loadTask = null;
            if (mode == 1)
                listView.finishRefresh();
            // On success, the list is created lazily. A full page of 20 implies more may exist and
            // shows the load-more button, while a shorter page such as 13 sets the footer idle.
            if (GroupsHelper.checkResponse(fileResult, activity, false)) {
                if (fileList == null)
                    fileList = new ArrayList<GroupFileContent>();
                if (mode == 1)
                    fileList.clear();
                // When the response has no data list, the footer keeps whatever state onPreExecute
                // or an earlier load left.
                if (fileResult.getData() != null) {
                    fileList.addAll(fileResult.getData());
                    if (fileResult.getData().size() == 20) {
                        loadMoreFooter.showLoadMore();
                    } else {
                        loadMoreFooter.showIdle();
                    }
                }
                refreshEmptyHint();
                adapter.notifyDataSetChanged();
            } else {
                // On failure, a load-more attempt restores the button so the user can retry, and a
                // refresh leaves the footer idle.
                if (mode == 2)
                    loadMoreFooter.showLoadMore();
                else
                    loadMoreFooter.showIdle();
            }
        }

    }

    private void showDeleteDialog(final GroupFileContent contentList) {
        FileOperateDialog dialog = new FileOperateDialog(activity, contentList,
                new FileOperateDialog.OnFileDeleteListener() {

                    @Override
                    public void onFileDeleted(boolean state, GroupFileContent fileContent) {
                        // The file is removed locally only when the dialog reports a false state.
                        // The same object from fileList is passed in, so remove matches it.
                        if (!state) {
                            fileList.remove(fileContent);
                            adapter.notifyDataSetChanged();
                            refreshEmptyHint();
                        }
                    }
                });
        dialog.show();
    }

    public class PictureRowAdapter extends KeyedMapAdapter {

        @Override
        public int getCount() {
            if (fileList == null) {
                return 0;
            } else {
                // Rounds up to whole rows. With 9 files, 9/4 gives 2, and the remainder of 1 adds
                // a third row.
                int len = fileList.size() / COLUMNS;
                if (fileList.size() % COLUMNS > 0) {
                    len++;
                }
                return len;
            }
        }

        @Override
        public Object getItem(int position) {
            if (fileList == null) {
                return null;
            } else {
                ArrayList<GroupFileContent> test = new ArrayList<GroupFileContent>();
                // Returns the slice for one row. Position 2 with 9 files covers indexes 8 to 11,
                // but stops at 8 because the list ends there.
                for (int i = position * COLUMNS; i < fileList.size() && i < (position + 1) * COLUMNS; i++) {
                    test.add(fileList.get(i));
                }
                return test;
            }
        }

        @Override
        public long getItemId(int position) {
            // Ids are unused here; every row reports 0.
            return 0;
        }

        public class RowHolder {
            ImageView[] thumbs;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // URLs are gathered from the whole list, not just this row, so a tap opens the pager
            // at the file's global index. indexOf picks the first match, so a duplicate URL opens
            // at its earliest position.
            final ArrayList<String> urls = new ArrayList<>();
            for (final GroupFileContent file : fileList) {
                urls.add(file.getFile_url());
            }
            // Each getView call creates a new pager dialog, which the click listeners for this row
            // capture.
            final ImagePagerDialog imagePager = new ImagePagerDialog(activity);

            RowHolder holder;
            // Recycled views reuse the holder stored in the tag. Sizing and findViewById run only
            // when a row is first inflated.
            if (view == null) {
                holder = new RowHolder();
                view = inflater.inflate(R.layout.group_file_pic_listarray, null);
                holder.thumbs = new ImageView[COLUMNS];
                holder.thumbs[0] = (ImageView) view
                        .findViewById(R.id.group_file_pic_img1);
                holder.thumbs[1] = (ImageView) view
                        .findViewById(R.id.group_file_pic_img2);
                holder.thumbs[2] = (ImageView) view
                        .findViewById(R.id.group_file_pic_img3);
                holder.thumbs[3] = (ImageView) view
                        .findViewById(R.id.group_file_pic_img4);
                setThumbSize(holder.thumbs[0]);
                setThumbSize(holder.thumbs[1]);
                setThumbSize(holder.thumbs[2]);
                setThumbSize(holder.thumbs[3]);
                view.setTag(holder);
            } else {
                holder = (RowHolder) view.getTag();
            }

            ArrayList<GroupFileContent> list = (ArrayList<GroupFileContent>) getItem(position);
            for (int i = 0; i < COLUMNS; i++) {
                if (i < list.size()) {
                    final GroupFileContent file = list.get(i);
                    holder.thumbs[i].setVisibility(View.VISIBLE);
                    // Clearing the bitmap before the disk-cached load keeps a recycled cell from
                    // briefly showing the picture it held before.
                    holder.thumbs[i].setImageBitmap(null);
                    ImageLoader.getInstance().displayDisk(GroupsHelper.appendThumbnailSuffix(
                            file.getFile_url()), holder.thumbs[i],
                            null, activity.imageCache);
                    // Listeners are replaced on every bind, so a recycled cell always acts on the
                    // file it now shows.
                    holder.thumbs[i]
                            .setOnLongClickListener(new View.OnLongClickListener() {

                                @Override
                                public boolean onLongClick(View v) {
                                    showDeleteDialog(file);
                                    return true;
                                }
                            });
                    holder.thumbs[i].setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            imagePager.showImages(urls, urls.indexOf(file.getFile_url()));
                        }
                    });
                } else {
                    // INVISIBLE rather than GONE keeps the cell's space, so a short last row stays
                    // aligned to the grid.
                    holder.thumbs[i].setVisibility(View.INVISIBLE);
                }
            }
            return view;
        }

        private void setThumbSize(ImageView view) {
            float width = 0.25f;
            // Each side is a quarter of what GroupsHelper.getScreenWidth returns for 40, so four
            // cells fit a row. Height is set to the same value, making the cells square.
            int val = (int) (GroupsHelper.getScreenWidth(activity, 40) * width);
            // The cast assumes the thumbnails sit directly inside a LinearLayout in the row
            // layout.
            LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) view
                    .getLayoutParams();
            params.width = val;
            params.height = val;
            view.setLayoutParams(params);
        }

    }

    public void prependFile(GroupFileContent file) {
        if (fileList == null) {
            fileList = new ArrayList<GroupFileContent>();
        }
        // When the list holds a non-zero multiple of 20, the last item is dropped before
        // inserting. For example, 20 items stay at 20, so the next load-more still computes page
        // 20/20+1 = 2.
        if (fileList.size() % 20 == 0 && fileList.size() != 0) {
            fileList.remove(fileList.size() - 1);
        }
        refreshEmptyHint();
        // New files go to index 0, so they appear as the first cell of the first row after
        // notifyDataSetChanged.
        fileList.add(0, file);
        adapter.notifyDataSetChanged();
    }

}
