/*
 * Loads a project list in a NetTask, choosing one of five GroupApi calls from the single, mine and
 * paged flags. The flags, keyword and page are set once in the constructor. setListener puts its
 * own handler between the task and the caller. That handler checks the response, merges favourites
 * into the main list without duplicates, and passes a flat list to ProjectListCallback.
 */
package com.jalvenix.base;

import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ProjectListContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TaskListener;

import java.util.ArrayList;

public class ProjectListTask  extends NetTask {

	private ProjectListContent content = null;
	
	private int page = 1;
	private boolean paged = false;
	private String keyword = "";
	
	private boolean mine = false;
	private boolean reverse = false;
	private boolean single = false;
	/**
	 * setListener runs before the fields are set; this is harmless because the wrapped listener
	 * reads none of them.
	 */
	public ProjectListTask(String keyword , int page, boolean paged, boolean mine, boolean reverse, boolean single, ProjectListCallback listener) {
		super();
		setListener(listener);
		this.keyword = keyword;
		this.page = page;
		this.paged = paged;
		this.reverse = reverse;
		this.single = single;
		this.mine = mine;
	}
	
	/**
	 * The other fields keep their defaults: page 1, not paged, empty keyword, not reversed, not
	 * single.
	 */
	public ProjectListTask(ProjectListCallback listener , boolean mine) {
		super();
		this.mine  = mine;
		setListener(listener);
	}
	@Override
	protected BaseContent buildContent() {
		// With no user, no request is made and whatever content already holds is returned, which
		// is null on first use.
		UserProfile user = this.user;
		if(user!=null) {
			// single has priority, so mine, keyword, page and reverse do not affect the favourites
			// request.
			if(single) {
				content = GroupApi.getFavProjectList(paged);
			} else {
				if(mine) {
					if( paged) {
						content = GroupApi.getProjectList4OwnerOnly(user.getId(), user.getToken(),page);
					} else {
						content = GroupApi.getProjectList(user.getId(), user.getToken());
					}
				}else {
					if( paged) {
						// The paged list for everyone asks for 20 items per page.
						content = GroupApi.getProjectList(user.getId(), user.getToken(),page,keyword,20,reverse);
					} else {
						content = GroupApi.getProjectListSimple(user.getId(), user.getToken(),keyword,reverse);
					}
				}
			}
		}
		return content;
	}
	
	private ProjectListCallback listener2 = null;
	public void setListener(ProjectListCallback listener) {
		this.listener2 = listener;
		super.setListener(new TaskListener() {

			@Override
			public void onStart() {
				if(listener2!=null) {
					listener2.onStart();
				}
			}

			@Override
			public void onResult(BaseContent _content) {
				// Stores the result back in the field, so a later buildContent with no user would
				// return it.
				content = (ProjectListContent)_content;
				if(GroupsHelper.checkResponse(content, null,false)) {
					if(listener2!=null) {
						
						ArrayList<ProjectListContent.ProjectItemContent> all = new ArrayList<ProjectListContent.ProjectItemContent>();
						
						if(content.getData()!=null) {
							all.addAll(content.getData());
						}
						
						
						// Favourites whose id is not already in the list are appended after the
						// data items. For example, data [a, b] with favourites [b, c] gives [a, b,
						// c].
						if(content.getFavs()!=null) {
							for(ProjectListContent.ProjectItemContent fav : content.getFavs()) {
								boolean exist = false;
								for(ProjectListContent.ProjectItemContent item : all) {
									if(item.getId().equals(fav.getId())) {
										exist = true;
									}
								}
								if(!exist)
									all.add(fav);
							}
						}
						
						listener2.onResult(true, all);
					}
				} else  {
					listener2.onResult(false, null);
				}
			}
			
		});
	}
	
	/**
	 * Callback for the caller. success is false with a null list when the response check fails.
	 */
	public interface ProjectListCallback {
		public void onStart();
		public void onResult(boolean success, ArrayList<ProjectListContent.ProjectItemContent> projects);
	}

}
