/*
 * A screen for composing one subtask under a parent task. It gathers the subtask's text, a second
 * rich-text field, photos, voice clips, files, owners, followers, schedule, level and visibility
 * into a single JobDetailContent. onCreate takes that object and the parent from the intent, fills
 * in null lists and defaults, wires the views and builds the attachment list. Child screens for
 * time, owner and follower pickers, the camera, the album and the file chooser report back through
 * onActivityResult, which changes the shared job and redraws the matching part. Both save buttons
 * either hand the job back unsaved or save it with JobSaver and finish.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AttachmentListView;
import com.jalvenix.base.AttachmentListView.AttachmentListener;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.JobSaver;
import com.jalvenix.base.OfflineTaskSyncTask;
import com.jalvenix.base.UserSession;
import com.jalvenix.base.VoiceMessageController;
import com.jalvenix.content.GroupFileListContent.GroupFileContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.JobDetailResultContent.JobDetailContent;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.custom.KeyboardLayout;
import com.jalvenix.custom.KeyboardLayout.OnKeyboardStateListener;
import com.jalvenix.custom.TaskEditScopeDialog;
import com.jalvenix.custom.TaskLevelDialog;
import com.jalvenix.custom.VoiceInputDialog;
import com.jalvenix.custom.VoiceInputDialog.CommandListener;
import com.jalvenix.service.GroupDataService;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.raldatra.TimeParser;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CreateSubTaskActvity extends GroupsBaseActivity{
	private LinearLayout leftButton = null;
	private LinearLayout rightButton = null;
	private LinearLayout centerButton = null;
    private EditText contentEdit = null;
    private EditText richContentEdit = null;
    private LinearLayout subRoot = null;
    private KeyboardLayout keyboardLayout = null;
    
    /**
     * The subtask being edited, read from INTENT_JOB_SUB_JSON_KEY in onCreate. Every listener
     * reads and writes this one object, and it is what goes back in the result intent. Its
     * resource and resource_length lists are kept parallel by index.
     */
    private JobDetailContent job = null;
    /**
     * The parent task from INTENT_JOB_JSON_KEY. When it is null or has an empty id, the save
     * buttons return the job without calling JobSaver. When present, its fields take priority in
     * getJobType.
     */
    private JobDetailContent parentJob = null;

    /**
     * Created in onCreate after initViews, so refreshContent (which clears and refills it) must
     * not run before onCreate has finished.
     */
    private AttachmentListView attachmentManager = null;
        
    /**
     * Built lazily on the first showMoreSettings call and reused after that. The keyboard listener
     * dismisses it when the soft keyboard closes.
     */
    private PopupWindow morePopup = null;
    private View bottomFlag = null;
    /**
     * Assigned only while showMoreSettings builds the popup. applyGroupVisibility relies on it,
     * and it is called in that same method after the build.
     */
    private View visibleRoot = null;
    
    /**
     * Target file for the camera capture. It is written to the saved instance state and read back
     * in onCreate, so the request-code-8 result still finds the file if the activity is recreated
     * while the camera is open.
     */
    private String photoPath = "";
    
    /**
     * Replaces the owner list with defaults. For a customer or another_user_id job type, the
     * current user is the only owner. For a cross-department project, the current user is chosen
     * if they own or belong to the project, otherwise the project's owner ids are resolved and
     * unknown ids are skipped. In every other case the source group decides. Example: a user
     * outside a group whose members have roles 2, 1 and 2 gets two owners, the role-2 members.
     */
    private void initOwners()
    {
    	job.getOwners().clear();
		UserProfile profile = UserSession.getCurrentUser();
		
		// getJobType looks at parentJob before job, so a subtask inherits its parent's type.
		if (getJobType().equals("another_user_id") || getJobType().equals("customer_id")) {
			GroupUser user = new GroupUser();
			user.setUser_id(profile.getId());
			user.setNickname(profile.getNickname());
			user.setAvatar(profile.getAvatar());
			
			job.getOwners().add(user);
		}
		else if (isCrossDepProject()) {
			ProjectItemContent p = GroupDataService.getInstance().findProject(job.getProject_id());
			if (p != null && p.getIs_crossdep().equals("true")
					) {
				if (p.isOwner(profile.getId())
						|| p.isMember(profile.getId())) {
					GroupUser user = new GroupUser();
					user.setUser_id(profile.getId());
					user.setNickname(profile.getNickname());
					user.setAvatar(profile.getAvatar());
					job.getOwners().add(user);
				}
				else if (p.getOwner_uids() != null) {
					for (String owner : p.getOwner_uids()) {
						// getUserById can return null for an id not held locally; such owners are
						// left out rather than added as empty users.
						GroupUser owner_user = GroupDataService.getInstance().getUserById(owner);
						if (owner_user != null)
							job.getOwners().add(owner_user);
					}
				}
			}
			else {
				GroupInfo group = GroupDataService.getInstance().findGroupInfo(job.getFrom_group_id());
				if (group != null && group.getUser(profile.getId()) == null) {
					for (GroupUser user : group.getGroup_users()) {
						if (user.getUser_role() == 2)
							job.getOwners().add(user);
					}
				}
				else {
					GroupUser user = new GroupUser();
					user.setUser_id(profile.getId());
					user.setNickname(profile.getNickname());
					user.setAvatar(profile.getAvatar());
					
					job.getOwners().add(user);
				}
			}
		}
		else {
			GroupInfo group = GroupDataService.getInstance().findGroupInfo(job.getFrom_group_id());
	
			// A group that cannot be found, for example an unknown or empty group id, takes the
			// else branch, so the creator becomes the owner. Only a found group the user is not
			// part of hands ownership to its role-2 members.
			if (group != null && group.getUser(profile.getId()) == null) {
				for (GroupUser user : group.getGroup_users()) {
					if (user.getUser_role() == 2)
						job.getOwners().add(user);
				}
			}
			else {
				GroupUser user = new GroupUser();
				user.setUser_id(profile.getId());
				user.setNickname(profile.getNickname());
				user.setAvatar(profile.getAvatar());
				
				job.getOwners().add(user);
			}
		}
    }
    
    /**
     * Avatars are placed one after another in the row, 50dp each; the third
     * owner (index 2) starts at 100dp. Tapping one offers to remove that owner.
     */
    private void addOwnerAvatar(ViewGroup parent,final GroupUser user,int index,int view_pos)
    {
    	ImageView avatar =  new CircleAvatar(this);
    			
    	// A padding of 2dp on every side insets the round image inside its 50dp square.
    	int padding = GroupsHelper.dpToPx(2.0F);

    	avatar.setPadding(padding, padding, padding, padding);
    	// The click captures this user, and showOwnerRemoveDialog later removes that same object
    	// from job.getOwners() and rebuilds the whole row.
    	avatar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showOwnerRemoveDialog(user);
			}
		});
		
		// Loads the avatar through the shared ImageLoader with the inherited imageCache, showing
		// the default null-avatar bitmap until the real one is available.
		ImageLoader.getInstance().displayDisk(user.getAvatar(), avatar, DefaultBitmaps.getAvatarNull(), imageCache);
		
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(GroupsHelper.dpToPx(50.0F), GroupsHelper.dpToPx(50.0F));
		// Both margins are zero and neither index nor view_pos feeds into the layout, so placement
		// along the row comes from the parent container's own layout order.
		layout.leftMargin = 0;
		layout.topMargin = 0;
		
		parent.addView(avatar, layout);
    }
    
    /**
     * Shown while the keyboard is closed and made invisible while it is open, so the space it
     * takes is kept.
     */
    private ImageView addOwnerHintImg = null;
    /**
     * Shows the owner count, capped at "99" by refreshOwners.
     */
    private TextView addOwnerNum = null;
    private HorizontalScrollView peopleScroll = null;
    private LinearLayout peopleRoot = null;
    private LinearLayout filesRoot = null;
    /**
     * Starts hidden in initViews and is then handed to AttachmentListView together with
     * attachmentLayout and filesRoot.
     */
    private HorizontalScrollView hScrollView = null;
    private LinearLayout attachmentLayout = null;    
    private TextView moreSettingText = null;
    private ScrollView scrollView = null;
    private LinearLayout bottomLayout = null;
    
    /**
     * Shows or hides the visibility toggle row in the popup, depending on whether the job has a
     * source group. It returns the popup's upward offset in dp: 49 without the row and 90 with it.
     * Example: a job from group "g1" shows the row, and showMoreSettings lifts the popup by
     * dpToPx(90).
     */
    private int applyGroupVisibility()
    {
    	int heightDp = 0;
    	
    	if (job.getFrom_group_id().equals("")) {
    		visibleRoot.setVisibility(View.GONE);
    		
    		heightDp = 49;
    	}
    	else {
    		visibleRoot.setVisibility(View.VISIBLE);
    		
    		heightDp = 90;
    	}
    	
    	return heightDp;
    }
    
    /**
     * Returns true when there is nothing to lose, that is, trimmed main text is empty and there
     * are no resources, files or subtasks, so the caller can finish straight away. Otherwise it
     * shows a confirm dialog whose positive button finishes the activity, and it returns false so
     * the caller does not finish first. Text typed only into the rich field does not count as
     * content here.
     */
    private boolean confirmDiscard()
    {
    	if (contentEdit.getText().toString().trim().equals("") && (job.getResource() == null || job.getResource().isEmpty())
    			&& (job.getFiles() == null || job.getFiles().isEmpty())
    			&& (job.getSubtasks() == null || job.getSubtasks().isEmpty())
    			)
    		return true;

		
		DialogHelper.createTitledDialog(CreateSubTaskActvity.this, "确定放弃已编辑的内容?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CreateSubTaskActvity.this.finish();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		}).create().show();
		
		return false;
    }
    
    private LinearLayout endDateButton = null;
    private ImageView endDateIcon = null;
    private TextView endDateText = null;
    private LinearLayout addOwnerButton = null;
    
    /**
     * Looks up all views and attaches their listeners. The listeners read job directly, so
     * onCreate calls this only after job has been checked and its lists and defaults are set.
     */
    private void initViews()
    {
    	bottomFlag = findViewById(R.id.create_job_bottom_flag);
    	scrollView = (ScrollView)findViewById(R.id.create_job_scrollview);
    	bottomLayout = (LinearLayout)findViewById(R.id.create_job_bottom);
    	
    	keyboardLayout = (KeyboardLayout) this.findViewById(R.id.create_job_root);
    	// Restores the add-owner hint and shows the avatar row only when there is at least one
    	// owner. It is posted 100ms after the keyboard closes and can still be cancelled if the
    	// keyboard reopens within that time.
    	final Runnable showOwners = new Runnable() {
			
			@Override
			public void run() {
				addOwnerHintImg.setVisibility(View.VISIBLE);
		    	
		    	if (job.getOwners() != null && job.getOwners().size() != 0)
		    		peopleScroll.setVisibility(View.VISIBLE);
		    	else
		    		peopleScroll.setVisibility(View.GONE);
			}
		};
    	keyboardLayout.setOnkbdStateListener(new OnKeyboardStateListener() {
            @Override
            public void onKeyboardStateChanged(int state) {
            	// On close, showing the owners is delayed rather than done at once, and an open
            	// more-settings popup is dismissed.
            	if (state == KeyboardLayout.STATE_CLOSED) {
            		peopleScroll.postDelayed(showOwners, 100);
            		
            		if (morePopup != null && morePopup.isShowing())
            			morePopup.dismiss();
            	}
            	else if  (state == KeyboardLayout.STATE_OPEN) {
            		// On open, the row is hidden now and again after 100ms, and any pending
            		// showOwners is removed, so a quick close-then-open sequence still ends with
            		// the row hidden.
            		keyboardLayout.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							peopleScroll.setVisibility(View.GONE);
    	            		clearFocus();
						}
					}, 100);
            		
            		peopleScroll.removeCallbacks(showOwners);
            		peopleScroll.setVisibility(View.GONE);
            		addOwnerHintImg.setVisibility(View.INVISIBLE);
            	}
            }
        });
    	
    	leftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
    	leftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When confirmDiscard returns false, the dialog it opened decides whether to
				// finish.
				if (confirmDiscard())
					finish();
			}
		});
    	
    	((TextView)findViewById(R.id.groups_titlebar_left_text)).setText("返回");
    	
    	((TextView)findViewById(R.id.groups_titlebar_title)).setText("保存并继续创建子任务");
    	
    	// The "save and continue creating subtasks" action. It follows the same path as the plain
    	// save button, but every result intent it sends also carries
    	// INTENT_CONTINUE_CREATE_SUBTASK_KEY set to true.
    	centerButton = (LinearLayout)findViewById(R.id.groups_titlebar_center_btn);
    	centerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A subtask needs either non-blank main text or at least one photo or voice
                // resource. Files alone do not count, so a job holding only an attached document
                // is rejected with a toast.
                if(contentEdit.getText().toString().trim().equals("") && job.getResource().size() == 0) {
                    GroupsHelper.showToast("子任务内容不能为空", 10);
                    return;
                }
                // Both editors are copied into job first, because both paths below put job into
                // the result intent or pass it to JobSaver.
                job.setContent(contentEdit.getText().toString());
                job.setContent_rich(richContentEdit.getText().toString());


                GroupsHelper.hideKeyboard(CreateSubTaskActvity.this, contentEdit);

                // Created here but shown only from onSaveStart. Because it cannot be cancelled,
                // the user cannot back out while a save is running.
                final ProgressDialog progressDialog =DialogUtils.createTitledProgressDialog(CreateSubTaskActvity.this, "提交中...");
                progressDialog.setCancelable(false);
                // With no saved parent there is nothing to attach to, so the job goes back in the
                // result intent with no server call and keeps an empty id.
                if (parentJob == null || parentJob.getId().equals("")) {
                    Intent intent = new Intent();

                    intent.putExtra("INTENT_JOB_JSON_KEY", job);
                    intent.putExtra("INTENT_CONTINUE_CREATE_SUBTASK_KEY", true);

                    setResult(RESULT_OK, intent);

                    finish();
                }
                else {
                    // For a repeating parent ("1"), the user first picks an edit scope. The chosen
                    // dialog index becomes the scope string for JobSaver; for example, index 1 is
                    // passed as "1".
                    if (parentJob.getIs_cycle().equals("1")) {
                        TaskEditScopeDialog.create(CreateSubTaskActvity.this, false, false, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new JobSaver(job, parentJob.getId(), "" + which, getJobType(), new JobSaver.SaveListener() {
                                    @Override
                                    public void onSaveStart() {
                                        if(progressDialog!=null){
                                            progressDialog.show();
                                        }

                                    }

                                    @Override
                                    public void onSaveEnd() {
                                        if(progressDialog!=null){
                                            progressDialog.cancel();
                                        }
                                    }

                                    @Override
                                    public void onSaveFailed() {

                                        // In this repeating-parent branch a failed save only shows
                                        // a toast and leaves the editors as they are.
                                        GroupsHelper.showToast("创建任务失败", 10);
                                    }

                                    @Override
                                    public void onItemSaved(JobListContent.JobItemContent item) {
                                        // On success the server id is copied into job, the parent
                                        // is linked, and the job is stored locally through
                                        // OfflineTaskSyncTask before the result is returned.
                                        job.setId(item.getId());
                                        job.setParent_task(parentJob);
                                        OfflineTaskSyncTask.saveTaskLocally(job);

                                        Intent intent = new Intent();

                                        intent.putExtra("INTENT_JOB_JSON_KEY", job);
                                        intent.putExtra("INTENT_CONTINUE_CREATE_SUBTASK_KEY", true);
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    }
                                }).startSave();
                            }
                        }).show();
                    }
                    else {
                        new JobSaver(job, parentJob.getId(), "", getJobType(), new JobSaver.SaveListener() {
                            @Override
                            public void onSaveStart() {

                                if(progressDialog!=null){
                                    progressDialog.show();
                                }
                            }

                            @Override
                            public void onSaveEnd() {
                                if(progressDialog!=null){
                                    progressDialog.cancel();
                                }
                            }

                            @Override
                            public void onSaveFailed() {
                                GroupsHelper.showToast("创建任务失败", 10);
                                // In the non-repeating branch a failure also redraws the editors
                                // and attachments from job.
                                refreshContent();
                            }

                            @Override
                            public void onItemSaved(JobListContent.JobItemContent item) {
                                job.setId(item.getId());
                                job.setParent_task(parentJob);
                                OfflineTaskSyncTask.saveTaskLocally(job);
                                Intent intent = new Intent();

                                intent.putExtra("INTENT_JOB_JSON_KEY", job);
                                intent.putExtra("INTENT_CONTINUE_CREATE_SUBTASK_KEY", true);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        }).startSave();

                    }

                }

            }
        });


		// Plain save. It uses the same validation and save paths as the center button, but no
		// continue flag is put in the result intent.
		rightButton = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		rightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The same rule applies as for the center button: blank text with no resources is
				// refused.
				if(contentEdit.getText().toString().trim().equals("") && job.getResource().size() == 0) {
		    		GroupsHelper.showToast("子任务内容不能为空", 10);
		    		return;
		    	}
		    	
		    	job.setContent(contentEdit.getText().toString());
		    	job.setContent_rich(richContentEdit.getText().toString());
		    	
		    	
		    	GroupsHelper.hideKeyboard(CreateSubTaskActvity.this, contentEdit);

                final ProgressDialog progressDialog =DialogUtils.createTitledProgressDialog(CreateSubTaskActvity.this, "提交中...");
                progressDialog.setCancelable(false);
                if (parentJob == null || parentJob.getId().equals("")) {
                    Intent intent = new Intent();

                    intent.putExtra("INTENT_JOB_JSON_KEY", job);

                    setResult(RESULT_OK, intent);

                    finish();
                }
                else {
                    if (parentJob.getIs_cycle().equals("1")) {
                        TaskEditScopeDialog.create(CreateSubTaskActvity.this, false, false, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new JobSaver(job, parentJob.getId(), "" + which, getJobType(), new JobSaver.SaveListener() {
                                    @Override
                                    public void onSaveStart() {
                                        if(progressDialog!=null){
                                            progressDialog.show();
                                        }
                                    }

                                    @Override
                                    public void onSaveEnd() {
                                        if(progressDialog!=null){
                                            progressDialog.cancel();
                                        }
                                    }

                                    @Override
                                    public void onSaveFailed() {

                                        GroupsHelper.showToast("创建任务失败", 10);
                                    }

                                    @Override
                                    public void onItemSaved(JobListContent.JobItemContent item) {
                                        job.setId(item.getId());
                                        job.setParent_task(parentJob);
                                        OfflineTaskSyncTask.saveTaskLocally(job);
                                        Intent intent = new Intent();

                                        intent.putExtra("INTENT_JOB_JSON_KEY", job);
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    }
                                }).startSave();
                            }
                        }).show();
                    }
                    else {
                        new JobSaver(job, parentJob.getId(), "", getJobType(), new JobSaver.SaveListener() {
                            @Override
                            public void onSaveStart() {

                                if(progressDialog!=null){
                                    progressDialog.show();
                                }
                            }

                            @Override
                            public void onSaveEnd() {
                                if(progressDialog!=null){
                                    progressDialog.cancel();
                                }
                            }

                            @Override
                            public void onSaveFailed() {
                                GroupsHelper.showToast("创建任务失败", 10);
                                refreshContent();
                            }

                            @Override
                            public void onItemSaved(JobListContent.JobItemContent item) {
                                job.setId(item.getId());
                                job.setParent_task(parentJob);
                                OfflineTaskSyncTask.saveTaskLocally(job);
                                Intent intent = new Intent();

                                intent.putExtra("INTENT_JOB_JSON_KEY", job);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        }).startSave();

                    }

                }
            }
        });
    	
    	addOwnerHintImg = (ImageView)findViewById(R.id.create_job_add_owner_hint_img);
    	// Starts invisible because the keyboard is raised 300ms after setup, and the keyboard
    	// listener takes over its visibility from then on.
    	addOwnerHintImg.setVisibility(View.INVISIBLE);
    	addOwnerNum = (TextView)findViewById(R.id.create_job_add_owner_num);
    	filesRoot = (LinearLayout)findViewById(R.id.create_job_files_root);
    	peopleRoot = (LinearLayout)findViewById(R.id.create_job_people_root);
    	peopleScroll = (HorizontalScrollView)findViewById(R.id.create_job_people_scroll);
    	
    	
    	((TextView)findViewById(R.id.groups_titlebar_right_text)).setText("保存");
    	
    	
    	contentEdit = (EditText)findViewById(R.id.create_job_content);

        richContentEdit = (EditText)findViewById(R.id.create_job_content_rich);
        // Pressing Delete on an empty rich field moves focus back to the main field with the
        // cursor at its end, and returns true to consume the key. Every other key returns false so
        // the editor handles it normally.
        richContentEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_DEL
                        && richContentEdit.getText().toString().equals("")) {
                    GroupsHelper.focusAndShowKeyboard(CreateSubTaskActvity.this,contentEdit);
                    contentEdit.setSelection(contentEdit.getText().toString().length());
                    return true;
                }
                return false;
            }
        });


    	// Every edit is written into job and scanned for a time phrase. A match sets the start to
    	// that time and the end to one hour later (the plus arguments are years, months, days,
    	// hours, minutes, seconds and nanoseconds). A start at 23:30 therefore ends at 00:30 on
    	// the following day.
    	contentEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String content = s.toString();
				job.setContent(content);
            	String dateStr = TimeParser.extractTime(CreateSubTaskActvity.this, s.toString());
            	
            	
    			if (!dateStr.equals("")) {
    				job.setStart_date(dateStr);
    				
    				DateTime time = new DateTime(dateStr).plus(0, 0, 0, 1, 0, 0, 0, DateTime.DayOverflow.Spillover);
    				
    				// In this date4j pattern, hh is the 24-hour hour, so the stored end time keeps
    				// the same clock as the parsed start.
    				job.setEnd_date(time.format("YYYY-MM-DD hh:mm:ss"));
    				
    				refreshDate();
    			}
				
				// Enter in the single-line main field is turned into a jump to the rich field. The
				// trailing newline is stripped with setText, which runs this watcher once more
				// with the newline gone, so it does not loop.
				if (content.endsWith("\n")) {
                    contentEdit.setText(content.substring(0, content.length() - 1));
					GroupsHelper.focusAndShowKeyboard(CreateSubTaskActvity.this,richContentEdit);
				}
			}
		});
    	
    	hScrollView = (HorizontalScrollView)findViewById(R.id.create_job_h_scrollview);
    	hScrollView.setVisibility(View.GONE);
    	
    	attachmentLayout = (LinearLayout)findViewById(R.id.create_job_attachment);
    	
    	subRoot = (LinearLayout)findViewById(R.id.create_job_sub_root);
    	
    	
    	endDateButton = (LinearLayout)findViewById(R.id.create_job_end_date_btn);
    	// Opens the time settings screen with the current end, start, duration and reminders. It
    	// answers with result code 2, which onActivityResult copies back into job. The end-date
    	// row at create_job_end_date_root opens the same screen.
    	endDateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityLauncher.openSettingJobTime(CreateSubTaskActvity.this, "", job.getEnd_date(), job.getStart_date(), 
						job.getSchedule_duration(), job.getNotice_set(), 
						"", 
	                    true, true, 
	                    false);
			}
		});
    	
    	addOwnerButton = (LinearLayout)findViewById(R.id.create_job_add_owner_btn);
    	// Opens an owner picker that matches the job's context. A customer job gets the CRM owner
    	// screen with request 2 and the current owner ids. A cross-department project gets the CRM
    	// screen with request 5, listing the project's job owners. Anything else gets the group
    	// member selector with request 5 and the current owners. Group member picks come back with
    	// result code 3.
    	addOwnerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (getJobType().equals("customer_id")) {
					ArrayList<String> uids = new ArrayList<String>();
					for (GroupUser user : job.getOwners()) {
						uids.add(user.getUser_id());
					}
					ActivityLauncher.openCrmAddCustomerOwnerForCustomer(CreateSubTaskActvity.this, 2,job.getCustomer_id(),uids);
				}
				else if(isCrossDepProject())
				{
					ProjectItemContent p = GroupDataService.getInstance().findProject(job.getProject_id());
					if (p != null && p.getIs_crossdep().equals("true")) {
						ArrayList<String> uids = new ArrayList<String>();
						for (GroupUser user : job.getOwners()) {
							uids.add(user.getUser_id());
						}
						ActivityLauncher.openCrmAddCustomerOwner(CreateSubTaskActvity.this, 5,p.getJobOwners(),uids);
						return;
					}
				}
				else if(job.getFrom_group_id().equals("") && !job.getProject_id().equals(""))
				{
					ProjectItemContent p = GroupDataService.getInstance().findProject(job.getProject_id());
					if (p != null && p.getIs_crossdep().equals("true")) {
						ArrayList<String> uids = new ArrayList<String>();
						for (GroupUser user : job.getOwners()) {
							uids.add(user.getUser_id());
						}
						ActivityLauncher.openCrmAddCustomerOwner(CreateSubTaskActvity.this, 5,p.getJobOwners(),uids);
						return;
					}
				}
				else {
					String groupId = job.getFrom_group_id();
					// For a direct user-to-user job the selector gets an empty group id instead of
					// the job's group.
					if (getJobType().equals("another_user_id"))
						groupId = "";
						
					ActivityLauncher.openSelectGroupUserWithJob(CreateSubTaskActvity.this, 5, groupId, "", "", job.getVisible(), "", "", "", "", "", "", "", "", job.getOwners());
				}
			}
		});
    	
    	endDateIcon = (ImageView)findViewById(R.id.create_job_end_date_icon);
    	endDateText = (TextView)findViewById(R.id.create_job_end_date);
    	
    	findViewById(R.id.create_job_end_date_root).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityLauncher.openSettingJobTime(CreateSubTaskActvity.this, "", job.getEnd_date(), job.getStart_date(), 
						job.getSchedule_duration(), job.getNotice_set(),  
						"", 
	                    true, true, 
	                    false);
			}
		});
    	
    	
    	// Posted with a 300ms delay, so focusing the field and raising the keyboard happen after
    	// onCreate has returned and the window is showing.
    	contentEdit.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				GroupsHelper.focusAndShowKeyboard(CreateSubTaskActvity.this, contentEdit);
			}
		}, 300);
    	
    	moreSettingText = (TextView)findViewById(R.id.create_job_more_setting);
    	moreSettingText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showMoreSettings();
			}
		});
    }
    
    /**
     * True only when the job has no source group, has a project id, and that project is found
     * locally with is_crossdep equal to "true".
     */
    private boolean isCrossDepProject()
    {
    	if (job.getFrom_group_id().equals("") && !job.getProject_id().equals("") 
    			) {
			ProjectItemContent p = GroupDataService.getInstance().findProject(job.getProject_id());
			if (p != null && p.getIs_crossdep().equals("true")) {
				return true;
			}
		}
		
		return false;
    }
    
    private void clearFocus()
    {
    	contentEdit.isFocused();
    }
    
    /**
     * Builds the settings popup on the first call and wires level, attachment, voice, follower and
     * visibility actions to it. Later calls skip the build and only show the popup again. The
     * selected state on the "more settings" text marks the popup as open and is cleared in the
     * dismiss listener.
     */
    private void showMoreSettings()
    {
    	moreSettingText.setSelected(true);
    	if (morePopup == null) {
			View view = LayoutInflater.from(CreateSubTaskActvity.this).inflate(R.layout.dialog_more_setting_popup, null, false);
			
			morePopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Being focusable and touchable outside, and having a non-null background, lets a tap
			// outside dismiss the popup, including on older platform versions that require the
			// background.
			morePopup.setFocusable(true); 
			morePopup.setOutsideTouchable(true);
			morePopup.setBackgroundDrawable(new BitmapDrawable());  
			
			final ImageView levelIcon = (ImageView)view.findViewById(R.id.create_job_level_image);
			final ImageView visibleIcon = (ImageView)view.findViewById(R.id.task_visible_img);
			visibleRoot = view.findViewById(R.id.task_visible_root);
			
			updateLevelIcon(levelIcon);
			view.findViewById(R.id.create_job_level_btn).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showLevelDialog(levelIcon);
				}
			});
			
			view.findViewById(R.id.create_job_file_btn).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showAttachmentDialog();
				}
			});
			
			
			
			view.findViewById(R.id.create_job_voice_btn).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showVoiceDialog();
				}
			});
			
			// Subtasks get no repeat option, so that button is hidden.
			view.findViewById(R.id.create_job_repeat_btn).setVisibility(View.GONE);
			view.findViewById(R.id.create_job_follows_btn).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A customer job opens the CRM picker with request 3 and the follower ids. Any
					// other job turns its follower ids into users, skipping unknown ones, and
					// opens the member selector with request 11. Follower picks return with result
					// code 48, which onActivityResult checks before its request-code-11 album
					// branch.
					if (getJobType().equals("customer_id")) {
						ArrayList<String> uids = new ArrayList<String>();

						uids.addAll(job.getFollowers());
						
						ActivityLauncher.openCrmAddCustomerOwnerForCustomer(CreateSubTaskActvity.this, 3,job.getCustomer_id(),uids);
					}
					else {
						String groupId = job.getFrom_group_id();
						
						if (getJobType().equals("another_user_id"))
							groupId = "";
						ArrayList<GroupUser> users = new ArrayList<GroupUser>();
						for (String user_id : job.getFollowers()) {
							GroupUser user = GroupDataService.getInstance().getUserById(user_id);
							if (user != null)
							users.add(user);
						}
						ActivityLauncher.openSelectGroupUserWithJob(CreateSubTaskActvity.this, 11, groupId, "", "", job.getVisible(), "", "", "", "", "", "", "", "", users);
					}
					
					
				}
			});
			
			visibleIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Toggles between the two values. group_all becomes owner_only, and any other
					// value, owner_only included, becomes group_all.
					String visible = job.getVisible();
					String visibleSet = "group_all";
					if (visible.equals("group_all")) {
						visibleSet = "owner_only";
					}
					
					job.setVisible(visibleSet);
					updateVisibleIcon(visibleIcon,visibleSet);
				}
			});
			
			morePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				
				@Override
				public void onDismiss() {
					moreSettingText.setSelected(false);
				}
			});
			
			View flagImg = view.findViewById(R.id.dialog_more_setting_flag);
			
			// Places the popup's pointer under the middle of the "more settings" text, assuming
			// that text sits at the right edge of the screen. Example: on a 1080px screen with a
			// 200px-wide text and 8dp equal to 24px, the left margin is 1080 - 100 - 24 = 956.
			int screenWidth = GroupsHelper.getScreenWidth(CreateSubTaskActvity.this, 0);
			int moreSettingX = screenWidth - moreSettingText.getWidth() / 2;

			
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)flagImg.getLayoutParams();
			layoutParams.leftMargin = moreSettingX - GroupsHelper.dpToPx(8.0F);
			flagImg.setLayoutParams(layoutParams);
			
			updateVisibleIcon(visibleIcon,job.getVisible());
		}
    	
    	// The negative y offset lifts the popup above bottomFlag. applyGroupVisibility runs on
    	// every show, so the toggle row follows the job's current group.
    	morePopup.showAsDropDown(bottomFlag, 0, -GroupsHelper.dpToPx(applyGroupVisibility()));
    }
    
    /**
     * Redraws the editors and the attachment strip from job. The main text is set only when it is
     * non-empty, and the rich text only within that case. Calling setText fires the main field's
     * watcher, which writes the content back and parses any time phrase again. The attachment list
     * is rebuilt with resources first and then files.
     */
    private void refreshContent()
    {
    	GroupsHelper.linkifyText(contentEdit, null);

        if(job.getContent() != null && !job.getContent().equals("")) {
            contentEdit.setText(job.getContent());
            contentEdit.setSelection(job.getContent().length());
            if(!job.getContent_rich().equals("")){
                richContentEdit.setText(job.getContent_rich());
            }

        }

        attachmentManager.clear();
        final ArrayList<Object> items = new ArrayList<Object>();
		if (job.getResource() != null)
			items.addAll(job.getResource());
		if (job.getFiles() != null)
			items.addAll(job.getFiles());
    	
    	attachmentManager.setItems(items);
    }
    
    /**
     * Maps the level to one of three icons. Any value other than the two named ones, "1-normal"
     * included, shows the lowest-level icon.
     */
    private void updateLevelIcon(ImageView levelIcon)
    {
    	if (job.getLevel().equals("3-very_important")) {
			levelIcon.setImageResource(R.drawable.icon_newtask_veryveryimportant);
		}
		else if (job.getLevel().equals("2-important")) {
			levelIcon.setImageResource(R.drawable.icon_newtask_veryimportant);
		}
		else {
			levelIcon.setImageResource(R.drawable.icon_newtask_important);
		}
    }
    
    /**
     * Rebuilds the avatar row from job.getOwners(). The count label is capped, so 120 owners show
     * "99". The row is hidden when there are no owners or the keyboard is open, and shown only
     * when the keyboard state is closed; any other keyboard state leaves it unchanged.
     */
    private void refreshOwners()
    {
    	int i = 0;

		peopleRoot.removeAllViews();
		
		int ownerNumber = job.getOwners().size();
		
		addOwnerNum.setText(ownerNumber > 99 ? "99" : ownerNumber + "");
		
		for (GroupUser user : job.getOwners()) {
			addOwnerAvatar(peopleRoot, user, i++, 0);
		}

		if (job.getOwners().size() == 0 || keyboardLayout.getKeyboardState() == KeyboardLayout.STATE_OPEN)
    		peopleScroll.setVisibility(View.GONE);
    	else if (keyboardLayout.getKeyboardState() == KeyboardLayout.STATE_CLOSED){
    		peopleScroll.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Picks one of four displays. With neither date set, both views are hidden. An unset side is
     * shown as "未设定". Example: a start set with no end shows "<start> - 未设定".
     */
    private void refreshDate()
    {
    	endDateText.setVisibility(View.VISIBLE);
		endDateIcon.setVisibility(View.VISIBLE);
    	if (job.getEnd_date().equals("") && job.getStart_date().equals("")) {
    		endDateText.setVisibility(View.GONE);
    		endDateIcon.setVisibility(View.GONE);
    	}
    	else if (!job.getEnd_date().equals("") && job.getStart_date().equals(""))
    		endDateText.setText("未设定" + " - " + GroupsHelper.toMonthDayHourMinute(job.getEnd_date()));
		else if (job.getEnd_date().equals("") && !job.getStart_date().equals(""))
			endDateText.setText(GroupsHelper.toMonthDayHourMinute(job.getStart_date()) + " - " + "未设定");
		else
			endDateText.setText(GroupsHelper.toMonthDayHourMinute(job.getStart_date()) + " - " + GroupsHelper.toMonthDayHourMinute(job.getEnd_date()));
    }
    
    /**
     * Runs on onResume and on a user change, so the whole screen is drawn again from job.
     */
    private void refreshAll()
    {
    	refreshContent();
    	refreshOwners();
    	refreshDate();
    }
    
	/**
	 * group_all shows the disabled switch image, and every other value shows the enabled one, so
	 * the "on" look means restricted visibility.
	 */
	private void updateVisibleIcon(ImageView visibleImg,String visible)
    {
    	if (visible.equals("group_all")) {
    		visibleImg.setImageResource(R.drawable.android_button_disable);
    	}
    	else {
    		visibleImg.setImageResource(R.drawable.android_button_enable);
    	}
    }

    
    /**
     * Setup order matters. photoPath is restored first, and a missing job ends the activity. Null
     * lists are replaced so later code can call methods on them. Owners are filled in only when
     * the list is empty, and views are wired before the attachment list that uses them is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_sub_job);
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString("photo_path", "");
        }

        job = (JobDetailContent) getIntent().getSerializableExtra("INTENT_JOB_SUB_JSON_KEY");
        
        parentJob = (JobDetailContent) getIntent().getSerializableExtra("INTENT_JOB_JSON_KEY");
        
        if (job == null) {
        	finish();
        	return;
        }
        
        if (job.getOwners() == null)
            job.setOwners(new ArrayList<GroupUser>());

        if (job.getFollowers() == null)
            job.setFollowers(new ArrayList<String>());

        if (job.getResource() == null)
            job.setResource(new ArrayList<String>());

        if (job.getResource_length() == null)
            job.setResource_length(new ArrayList<String>());


        if (job.getFiles() == null)
            job.setFiles(new ArrayList<GroupFileContent>());
        
        // Preset owners on a job with no id yet are each marked "4-not_accept", while owners of an
        // existing job keep their status.
        if (job.getOwners().size() == 0)
        	initOwners();
        else if (job.getId().equals("")) {
			for (GroupUser user : job.getOwners()) {
				user.setStatu("4-not_accept");
			}
		}
        
        // With no source group, visibility is forced to owner_only unless the project is
        // cross-department. Example: no group and project "p1" that is not cross-department gives
        // owner_only, while a cross-department project keeps its value.
        if (job.getFrom_group_id().equals("")) {
        	if (job.getProject_id().equals(""))
        		job.setVisible("owner_only");
        	else if (!isCrossDepProject()) {
				job.setVisible("owner_only");
			}
        }
        
        // An empty visibility defaults to group_all, so the toggle and updateVisibleIcon always
        // receive a non-empty value.
        if (job.getVisible().equals(""))
        	job.setVisible("group_all");
        
        initViews();


        // The voice controller is created after initViews and passed to AttachmentListView.
        // onPause stops it and onResume reloads the user into it.
        pageHelper = new VoiceMessageController(this);
        pageHelper.bindViews(null, null);

        attachmentManager = new AttachmentListView(this, true, hScrollView, attachmentLayout,filesRoot, pageHelper, new AttachmentListener() {
			
			@Override
			public void onDelete(Object item) {
				// A deleted resource is removed at the same index from both resource and
				// resource_length, keeping the lengths aligned. Files are found with indexOf,
				// which compares with equals.
				if (item instanceof String) {
        			String resource = (String)item;
        			int index = job.getResource().indexOf(resource);
        			if (index != -1) {
        				job.getResource().remove(index);
        				job.getResource_length().remove(index);
        				refreshContent();
        			}
        		}
				else if (item instanceof GroupFileContent) {
					GroupFileContent file = (GroupFileContent)item;
        			int index = job.getFiles().indexOf(file);
        			if (index != -1) {
        				job.getFiles().remove(index);
        				refreshContent();
        			}
				}
				
			}
			
			@Override
			public void onUploadResult(Object item, UploadFileResultContent result, String localPath) {
				
			}
		});
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photo_path", photoPath);
    }
    
    /**
     * Every added resource gets the length "0", so the two parallel lists stay the same size.
     * Example: adding two photo paths appends two "0" entries.
     */
    public void addResources(List<String> resources) {
        for (String resource : resources) {
            job.getResource().add(resource);
            job.getResource_length().add("0");
        }
        refreshContent();
    }

    /**
     * Photos chosen here come back under request code 11 as a list under "key_photos".
     */
    public void pickFromAlbum() {
        ActivityLauncher.openPhotoSelectorDefault(CreateSubTaskActvity.this, false);
    }
    
    /**
     * Returns the group id with its first "p2p_" removed, or "" when it is null; for example,
     * "p2p_42" becomes "42".
     */
    public String getPlainGroupId()
    {
    	if (job.getFrom_group_id() == null)
    		return "";
    	return job.getFrom_group_id().replaceFirst("p2p_", "");
    }
    
    /**
     * Checks the parent first, then the job, in the order customer, group, then the other user. If
     * neither object sets any of these, including when both are null, it falls back to
     * another_user_id. Example: a parent with both a customer id and a group id yields
     * customer_id.
     */
    public String getJobType()
    {
    	String job_type = "another_user_id";
		if (parentJob != null) {
			if (!parentJob.getCustomer_id().equals("")) {
				job_type = "customer_id";
			}
			else if (!parentJob.getFrom_group_id().equals(""))
				job_type =  "from_group_id";
			else if (!parentJob.getP2p_another_uid().equals(""))
                job_type =  "another_user_id";
		}
		else if (job != null) {
			if (!job.getCustomer_id().equals("")) {
				job_type = "customer_id";
			}
			else if (!job.getFrom_group_id().equals(""))
				job_type =  "from_group_id";
			else if (!job.getP2p_another_uid().equals(""))
                job_type =  "another_user_id";
		}
		
		return job_type;
    }
    
  //设置任务级别
  	public void showLevelDialog(final ImageView levelImg)
  	{
  		// Dialog positions run from most to least important. Index 0 is "3-very_important", 1 is
  		// "2-important", and 2 is every other level.
  		int selectedIndex = 2;
  		
  		if (job.getLevel().equals("3-very_important"))
  			selectedIndex = 0;
  		else if (job.getLevel().equals("2-important"))
  			selectedIndex = 1;
  		
  		new TaskLevelDialog(CreateSubTaskActvity.this, new DialogInterface.OnClickListener() {
  			
  			@Override
  			public void onClick(DialogInterface dialog, int which) {
  				// Index 3 closes the dialog without a change. Any other index not named below
  				// resets the level to "1-normal".
  				if (which == 3) 
  					return;
  				
  				job.setLevel("1-normal");
  				
  				if (which == 0) {
  					job.setLevel("3-very_important");
  				}
  				else if (which == 1) {
  					job.setLevel("2-important");
  				}
  				
  				updateLevelIcon(levelImg);
  			}
  		}).showWithLevel(selectedIndex);
  	}

    /**
     * A user change redraws everything from job and puts focus back on the main field.
     */
    @Override
    public void onCurrentUserChanged(boolean isChanged) {
        refreshAll();
        GroupsHelper.focusAndShowKeyboard(CreateSubTaskActvity.this,contentEdit);

    }
    
    public void showOwnerRemoveDialog(final GroupUser owner)
    {
    	ArrayList<CharSequence> items = new ArrayList<CharSequence>();
    	items.add("从责任人中移除");
    	items.add("取消");
    	
    	final CharSequence[] items2 = items.toArray(new CharSequence[items.size()]);
    	
    	// The tapped row is matched by its label, so "取消" or any other label leaves the owners
    	// unchanged. Removal uses List.remove(Object), which relies on equals.
    	DialogHelper.createTitledDialog(CreateSubTaskActvity.this, "").setItems(items2, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (items2[which].equals("从责任人中移除")) {
					job.getOwners().remove(owner);
					refreshOwners();
				}
			}
		}).create().show();
    }
    
    /**
     * The keyboard is hidden before the dialog appears. Choices are matched by label, not
     * position. Camera results come back as request 8, the album as 11 and the file chooser as 31.
     */
    public void showAttachmentDialog()
    {
    	GroupsHelper.hideKeyboard(CreateSubTaskActvity.this, contentEdit);
        ArrayList<CharSequence> items = new ArrayList<CharSequence>();
        items.add("相机");
        items.add("从相册选择");
        items.add("附件");
        items.add("取消");

        final CharSequence[] items2 = items.toArray(new CharSequence[items.size()]);
        
        DialogHelper.createTitledDialog(CreateSubTaskActvity.this, "").setItems(items2, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (items2[which].equals("相机")) {
                    takePhoto();
                }
                else if (items2[which].equals("从相册选择")) {
                    pickFromAlbum();
                }
                else if (items2[which].equals("附件")) {
                    ActivityLauncher.openFileChooser(CreateSubTaskActvity.this);
                }
            }
        }).setTitle("请选择").create().show();
    }
    
    public void showVoiceDialog()
    {
    	GroupsHelper.hideKeyboard(CreateSubTaskActvity.this, contentEdit);
    	new VoiceInputDialog(CreateSubTaskActvity.this, false ,new CommandListener() {
            @Override
            public void onVoiceResult(String text, ArrayList<String> resources, ArrayList<String> resources_length) {
            	// Empty recognised text drops the whole result, recorded clips included. Otherwise
            	// the text is appended to the current main text, and clips and their lengths are
            	// appended together so the lists stay parallel.
            	if (!text.equals("")) {
            		String newContent = contentEdit.getText().toString() + text;
					job.setContent(newContent);
                    job.setContent_rich(richContentEdit.getText().toString());
            		job.getResource().addAll(resources);
            		job.getResource_length().addAll(resources_length);
            		
            		refreshContent();
            		
            		// Only the newly spoken text is searched for a time, using the same
            		// start-plus-one-hour rule as the typing watcher.
            		String dateStr = TimeParser.extractTime(CreateSubTaskActvity.this, text);
            		
            		if (!dateStr.equals("")) {
            			job.setStart_date(dateStr);
        				
        				DateTime time = new DateTime(dateStr).plus(0, 0, 0, 1, 0, 0, 0, DateTime.DayOverflow.Spillover);
        				
        				job.setEnd_date(time.format("YYYY-MM-DD hh:mm:ss"));
            			
            			refreshDate();
            		}
            	}
            }
        }).show();
    }
    
    public void confirmRemoveFile(final GroupFileContent file)
    {
    	AlertDialog.Builder builder = DialogHelper.createTitledDialog(CreateSubTaskActvity.this, "确认移除?");
    	
    	builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The file is found with indexOf, which compares with equals. Nothing changes if
				// it is no longer in the list.
				int index = job.getFiles().indexOf(file);
        		
        		if (index != -1) {
        			job.getFiles().remove(index);
        			refreshContent();
        		}
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
    	
    	builder.show();
    }
    
    public void confirmRemoveResource(final String resource)
    {
    	AlertDialog.Builder builder = DialogHelper.createTitledDialog(CreateSubTaskActvity.this, "确认移除?");
    	
    	builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Removes the same index from resource_length as from resource, so a clip keeps
				// the length that belongs to it.
				int index = job.getResource().indexOf(resource);
        		
        		if (index != -1) {
        			job.getResource().remove(index);
            		job.getResource_length().remove(index);
        			refreshContent();
        		}
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
    	
    	builder.show();
    }
            

    public void takePhoto() {
    	// The camera output path is the image directory plus the current milliseconds, with no
    	// extension. It is kept in a field because the camera result brings no path back.
    	photoPath = GlobalDefine.imageDir + System.currentTimeMillis();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
                photoPath)));

        // Request code 8 is the one onActivityResult checks, together with RESULT_OK, before
        // copying the photo.
        startActivityForResult(intent, 8);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Result codes 2, 3 and 48 are checked before any request code. Every later branch also
        // requires RESULT_OK, which is -1, so those branches never collide with them. Each of
        // these branches reads data without a null check.
        if (resultCode == 2) {
        	String endDate = data.getStringExtra("INTENT_JOB_END_TIME_KEY");
        	ArrayList<String> reminder = data.getStringArrayListExtra("INTENT_JOB_REMIND_KEY");
        	String startDate = data.getStringExtra("INTENT_JOB_START_TIME_KEY");
        	String schdule_duration = data.getStringExtra("INTENT_JOB_LAST_TIME_KEY");
        	
        	job.setEnd_date(endDate);
			job.setStart_date(startDate);
        	job.setNotice_set(reminder);
        	job.setSchedule_duration(schdule_duration);
        	
        	refreshDate();
        } else if (resultCode == 3) {
        	ArrayList<GroupUser> users = data.getParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY");
        	
        	// Owners are cleared even when the picker returns no list. onResume runs refreshAll
        	// after this result, so the row is redrawn even when refreshOwners is skipped.
        	job.getOwners().clear();
        	if (users != null) {
				job.getOwners().addAll(users);
	        	refreshOwners();
			}
		}
        else if (resultCode == 48) {
        	ArrayList<GroupUser> users = data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
        	
        	// Followers are stored as user ids only, taken from the returned users.
        	job.getFollowers().clear();
        	if (users != null) {
				for (GroupUser user : users) {
					job.getFollowers().add(user.getUser_id());
				}
			}
        }
        else if (requestCode == 8
        		&& RESULT_OK == resultCode) {
        	// The captured file goes through saveTempUpload, and only a non-empty returned path is
        	// added as a resource.
        	String path = GroupsHelper.saveTempUpload(photoPath);
            if (path != null && !path.equals("")) {
                ArrayList<String> paths = new ArrayList<String>();
                paths.add(path);
                addResources(paths);
            }
        }
        else if (requestCode == 11 && resultCode == RESULT_OK) {

            final List<String> photos = (List<String>)
                    data.getExtras().getSerializable("key_photos");

            addResources(photos);

        }
        else if (requestCode == 31 && resultCode == RESULT_OK) {
            String filePath = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
            String fileName = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");

            if (filePath == null || filePath.equals(""))
                return;


            // An image chosen through the file chooser joins the photo resources. Any other file
            // becomes a GroupFileContent whose url is the local path, titled with the chosen name.
            if (GroupsHelper.isImageFile(filePath)) {
                List<String> photos = new ArrayList<String>();
                photos.add(filePath);
                addResources(photos);
            }
            else {
                GroupFileContent file = new  GroupFileContent();
                file.setFile_url(filePath);
                file.setTitle(fileName);
                job.getFiles().add(file);
                refreshContent();
            }

        }
    }

    private VoiceMessageController pageHelper;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When there is unsaved content, the back press is consumed and the discard dialog
        // decides. Otherwise the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && !confirmDiscard()) {
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any voice playback or recording when the screen leaves the foreground.
        pageHelper.stopAll();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs after onActivityResult as well, so changes made there are drawn again from job
        // here.
        refreshAll();

        pageHelper.loadCurrentUser();

    }
}
