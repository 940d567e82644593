/*
 * Lists the pictures of a chat or of a folder as rows of four thumbnails in a pull-to-refresh
 * list. bind sets either chatId or folder. loadFiles starts a FileListTask, which fetches a page
 * in the background and, in onPostExecute, replaces or extends files and notifies the adapter. The
 * adapter cuts files into rows of PAGE_SIZE. loadTask is the shared guard that allows only one
 * request at a time. onFileAdded and the delete dialog edit files directly.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalvenix.activity.GroupFilePicListActivity;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.GroupFileListContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.content.VisitFileGroupListContent;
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

public class GroupFileListFragment extends TabBaseFragment {
    private GroupFileAdapter adapter;
    private PullToRefreshListView listView = null;
    private LoadMoreFooter pagingFooter;
    private RelativeLayout emptyHint;
	private String chatId = ""; // group chat id, or "p2p_" followed by the peer id
    private ArrayList<GroupFileListContent.GroupFileContent> files = new ArrayList<GroupFileListContent.GroupFileContent>();
    /**
     * Set when a request starts and cleared in onPostExecute; a non-null value blocks new loads.
     */
    private FileListTask loadTask = null;
    /**
     * Becomes true after the first successful response and stops refreshData from reloading again.
     */
    private boolean loaded = false;
    private ArrayList<VisitFileGroupListContent.FileTypeContent> fileTypes = null;
    private VisitFileGroupListContent.VisitFileGroupContent folder;
    
    /**
     * Thumbnails per list row, not the server page size; loadFiles and onPostExecute work with
     * pages of 20.
     */
    private static final int PAGE_SIZE = 4;
    
    private void loadFiles(boolean refresh) {
        // Only one request runs at a time. A load asked for while one is running is dropped, not
        // queued, except that a refresh replaces a running later-page load.
        if (loadTask != null) {
            if (!refresh || loadTask.pageIndex == 1) {
                return;
            }
            // A cancelled AsyncTask does not run onPostExecute, so the footer is put back to
            // load-more here. Otherwise it would stay in its loading state.
            loadTask.cancel(false);
            pagingFooter.showLoadMore();
        }
        // The next page is worked out from how many files are already held, at 20 per page. With
        // 40 files, 40 / 20 = 2, so page 3 is requested; with 45 files, integer division also
        // gives page 3.
        int pageIndex = refresh ? 1 : 1 + files.size() / 20;
        loadTask = new FileListTask(pageIndex);
        loadTask.executeOnExecutor(NetTask.executor);
    }
    
	private String getRealChatId() {
		// Strips the first "p2p_", so "p2p_42" becomes "42"; a group id passes through unchanged.
		return chatId.replaceFirst("p2p_", "");
	}
	
	private boolean isGroupChat() {
		return !chatId.startsWith("p2p_");
	}
	
	/**
	 * INVISIBLE hides the hint but keeps its space in the layout.
	 */
	private void updateEmptyHint() {
		if (files == null || files.isEmpty()) {
			emptyHint.setVisibility(View.VISIBLE);
		} else {
			emptyHint.setVisibility(View.INVISIBLE);
		}
	}
	
	private void showFileMenu(GroupFileListContent.GroupFileContent item) {
		// After the dialog's callback, the host is marked as changed and the item is removed
		// locally, so the rows are rebuilt without waiting for a reload.
		FileOperateDialog dialog = new FileOperateDialog(activity, item, folder, new FileOperateDialog.OnFileDeleteListener() {
			@Override
			public void onFileDeleted(boolean deleted, GroupFileListContent.GroupFileContent item) {
				((GroupFilePicListActivity) activity).hasUploaded = true;
				files.remove(item);
			    adapter.notifyDataSetChanged();
				updateEmptyHint();
			}
		});
		dialog.show();
	}

	/**
	 * Does nothing until onCreateView has built the adapter. file_type must be non-null; only
	 * "pic" entries are added, and they go at the front, so the newest file shows first.
	 */
	public void onFileAdded(GroupFileListContent.GroupFileContent content, String file_type) {
		if(adapter == null) return;
		
		if(file_type.equals("pic")){
			if(files == null) files = new ArrayList<GroupFileListContent.GroupFileContent>();
			files.add(0, content);
			updateEmptyHint();
			adapter.notifyDataSetChanged();
		}
		
	}
	
    @Override
	public void bind(GroupsBaseActivity activity, Object data, int tabId, TabPagerAdapter tabAdapter) {
		super.attachHost(activity, tabId, tabAdapter);
		if (data instanceof String) {
			chatId = (String)data;
		} else {
			folder = (VisitFileGroupListContent.VisitFileGroupContent)data;
		}
	}

    @Override
    public void refreshData(boolean force) {
        // Triggers a pull refresh only when force is false, autoRefresh is on and no load has
        // succeeded yet. A forced call does nothing here.
        if (!force && autoRefresh && (files == null || !loaded)) {
            listView.refresh();
        }
    }
    
    /**
     * Package-visible and true by default; nothing in this class changes it.
     */
    boolean autoRefresh = true;
      
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
    	// A successful move returns here and reloads the list, so the moved file's entry is
    	// refreshed.
    	if (requestCode == GlobalDefine.moveFileRequestCode && resultCode == Activity.RESULT_OK) {
    		listView.refresh();
    	}
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View frag = inflater.inflate(R.layout.page_group_file_list, null);
		listView = (PullToRefreshListView)frag.findViewById(R.id.page_groups_chat_file_list);
		emptyHint = (RelativeLayout)frag.findViewById(R.id.empty_hint);
        adapter = new GroupFileAdapter();
        listView.setAdapter(adapter);
        // Tapping the footer asks for the next page; pulling down reloads from page 1.
        pagingFooter = new LoadMoreFooter(activity, listView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFiles(false);
            }
        });
        listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadFiles(true);
			}
		});
		return frag;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshes only when this tab is the pending one or the current depth. The pending
		// request is cleared first, so it is handled once.
		if (activity.getPendingRequest() == tabId || activity.getDepth() == tabId) {
			activity.clearPendingRequest();
			refreshData(false);
		}
	}
	
	public class GroupFileAdapter extends KeyedMapAdapter {
		public class ThumbHolder {
            ImageView[] thumbs;
        }
		
	    private void setThumbSize(ImageView img) {
	        // Each thumbnail is a square a quarter of the helper's width: 1040 px from the helper
	        // gives 260 px sides.
	        int px = (int)(GroupsHelper.getScreenWidth(activity, 40) * 0.25f);
	        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)img.getLayoutParams();
	        lp.width = px;
	        lp.height = px;
	        img.setLayoutParams(lp);
	    }
	    
		@Override
		public int getCount() {
            if (files == null) {
                return 0;
            }
            // The row count is rounded up, so 9 files give 9 / 4 = 2 full rows plus 1 partial row,
            // 3 in all.
            return files.size() / PAGE_SIZE + (files.size() % PAGE_SIZE > 0 ? 1 : 0);
		}

		@Override
		public Object getItem(int position) {
            if (files == null || position < 0) {
                return null;
            }
            ArrayList<GroupFileListContent.GroupFileContent> page = new ArrayList<GroupFileListContent.GroupFileContent>();
            // Builds a new list for the row's slice. With 9 files, row 2 covers indexes 8 to 11,
            // so it holds only file 8; a row past the end gives an empty list.
            int i = position * PAGE_SIZE;
            int maxEnd = i + PAGE_SIZE;
            while (i < files.size() && i < maxEnd) {
                page.add(files.get(i));
                i++;
            }
            return page;
		}
		
		@Override
		public long getItemId(int arg0) {
			// Every row reports id 0.
			return 0;
		}

		@SuppressWarnings("unchecked")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    ThumbHolder h = null;
			if (convertView == null) {
				h = new ThumbHolder();
				View itemView = activity.getLayoutInflater().inflate(R.layout.group_file_pic_listarray, null);
                // The layout must contain the four image ids below, matching PAGE_SIZE; a
                // different PAGE_SIZE would overrun or underfill this array.
                h.thumbs = new ImageView[PAGE_SIZE];
                h.thumbs[0] = (ImageView)itemView.findViewById(R.id.group_file_pic_img1);
                h.thumbs[1] = (ImageView)itemView.findViewById(R.id.group_file_pic_img2);
                h.thumbs[2] = (ImageView)itemView.findViewById(R.id.group_file_pic_img3);
                h.thumbs[3] = (ImageView)itemView.findViewById(R.id.group_file_pic_img4);
                setThumbSize(h.thumbs[0]);
                setThumbSize(h.thumbs[1]);
                setThumbSize(h.thumbs[2]);
                setThumbSize(h.thumbs[3]);
				itemView.setTag(h);
                convertView = itemView;
			} else {
			    h = (ThumbHolder)convertView.getTag();
			}

		    // The URLs come from all files, not just this row, so a tap opens the pager at the
		    // file's position in the whole list. indexOf returns the first match, so duplicate
		    // URLs open at the first one.
		    final ArrayList<String> urls = new ArrayList<String>();
	        for (final GroupFileListContent.GroupFileContent item : files) {
                urls.add(item.getFile_url());
	        }
	        final ImagePagerDialog pagerDialog = new ImagePagerDialog(activity);
            final ArrayList<GroupFileListContent.GroupFileContent> page = (ArrayList<GroupFileListContent.GroupFileContent>)getItem(position);
	        for (int i = 0; i < PAGE_SIZE; i++) {
	            if (i < page.size()) {
                    final GroupFileListContent.GroupFileContent file = page.get(i);
                    h.thumbs[i].setVisibility(View.VISIBLE);
                    // Clearing the bitmap before the async load keeps a reused row from briefly
                    // showing the previous file's image.
                    h.thumbs[i].setImageBitmap(null);
                    ImageLoader.getInstance().displayDisk(GroupsHelper.appendThumbnailSuffix(file.getFile_url()), 
                            h.thumbs[i], null, activity.imageCache);
    	            h.thumbs[i].setOnLongClickListener(new View.OnLongClickListener() {
    					@Override
    					public boolean onLongClick(View v) {
    						showFileMenu(file);
    						return true;
    					}
    				});
                    h.thumbs[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pagerDialog.showImages(urls, urls.indexOf(file.getFile_url()));
                        }
                    });
                } else {
	                // INVISIBLE, not GONE, keeps a partial last row aligned with full rows.
	                h.thumbs[i].setVisibility(View.INVISIBLE);
	            }
	        }
			return convertView;
		}
		
	}
    
	public class FileListTask extends AsyncTask<Void, Void, Void> {
        private int pageIndex;
        private GroupFileListContent result;
        
        FileListTask(int pageIndex) {
            this.pageIndex = pageIndex;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only later pages show the footer spinner; page 1 uses the pull-to-refresh indicator.
            if (pageIndex > 1) {
                pagingFooter.showLoading();
            }
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            UserProfile current = UserSession.getCurrentUser();
            // A bound folder comes before the chat id; for a chat, the group flag and the id sent
            // depend on the "p2p_" prefix.
            if(folder!=null){
            	result = GroupApi.getImageFilesPage(current.getId(), current.getToken(), 
            			folder.getId(),folder.getFolder_special(), pageIndex);
            }else{
            	if (isGroupChat()) {
            	    result = GroupApi.getFileListByGroupOrP2P(current.getId(), current.getToken(), chatId, true, pageIndex);
            	} else {
            	    result = GroupApi.getFileListByGroupOrP2P(current.getId(), current.getToken(), getRealChatId(), false, pageIndex);
            	}
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void empty) {
            super.onPostExecute(empty);
            // Cleared before the response is checked, so a failed request still allows the next
            // load.
            loadTask = null;
            if (pageIndex == 1) {
                listView.finishRefresh();
            } 
            // On success, page 1 replaces the list and later pages append to it. A full page of 20
            // keeps load-more offered. Null data leaves the footer as it was. A failed later page
            // puts load-more back so it can be retried.
            if (GroupsHelper.checkResponse(result, activity, false)) {
                loaded = true;
                if (files == null) {
                    files = new ArrayList<GroupFileListContent.GroupFileContent>();
                }
                if (pageIndex == 1) {
                    files.clear();
                }
                if (result.getData() != null) {
                    files.addAll(result.getData());
                    if (result.getData().size() == 20) {
                        pagingFooter.showLoadMore();
                    } else {
                        pagingFooter.showIdle();
                    }
                }
                updateEmptyHint();
                adapter.notifyDataSetChanged();
            } else if (pageIndex > 1) {
                pagingFooter.showLoadMore();
            }
        }
    }

}
