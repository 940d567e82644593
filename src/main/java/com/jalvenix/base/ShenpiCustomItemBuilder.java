/*
 * Builds the rows of a custom form from a list of item descriptors and keeps those rows and the
 * item values in step. buildItems walks contentList in order and adds one row per item to
 * container, choosing the row kind from the item's value type code. Each row view is tagged with
 * its item, and the refresh methods later find a row by comparing that tag by identity. Tapping a
 * picker row stores the item in the activity's customApprovalItem and then starts another screen;
 * the activity must pass its results to onActivityResult and its touch events to onVoiceTouch so
 * the chosen values are written back into that item and its row is redrawn. Editing numeric text
 * or table rows recomputes the auto-computed items, and the static helpers sort type codes and
 * check whether an item is filled, valid or changed.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvenix.activity.crm.CrmUserCustomerListActivity;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.content.ShenpiCustomValueContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.custom.ApplicationCustomerSettingItemView;
import com.jalvenix.custom.DatePick.DateTimePicker;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.ValidationUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * One instance serves one container and one content list; every refresh and update method searches
 * only the direct children of container, so rows added to any other parent cannot be found by
 * them.
 */
public class ShenpiCustomItemBuilder
{
	/**
	 * Pixel distance for 80 dp, computed once when the class loads; onVoiceTouch compares the
	 * finger's upward travel against it to switch between cancel and keep.
	 */
	private final static int TOUCH_SLOP_DP = GroupsHelper.dpToPx(80.0F);
	private GroupsBaseActivity activity;
	/**
	 * The same list drives row creation in buildItems, auto-computation in recomputeDependents and
	 * recomputeSumTable, and the membership guard in onActivityResult; items are changed in place
	 * rather than replaced.
	 */
	private ArrayList<ShenpiCustomItemContent> contentList;
	private LinearLayout container;

	private String applicationId;
	private ExcelAppModuleContent excelModule;

	private OnContentChangedListener contentChangedListener;

	/**
	 * Voice press state: set on ACTION_DOWN in the voice row's touch listener and read or cleared
	 * by onVoiceTouch, so only one recording can be tracked at a time.
	 */
	private VoiceMessageController voiceController;
	private boolean cancelVoice = false;
	private boolean isVoiceRecording = false;
	/**
	 * Reference Y for the cancel gesture, in the same coordinates as the events onVoiceTouch
	 * receives; see the worked number where it is set.
	 */
	private float touchStartY = 0;
	/**
	 * Hint label and button of the row being recorded; both are restored and set back to null when
	 * the press ends.
	 */
	private TextView voiceHintText = null;
	private LinearLayout voiceButton = null; 
	private ScrollView scrollView;
	/**
	 * Output file for the camera; it must live across the trip to the camera screen because the
	 * request-8 branch of onActivityResult reads it.
	 */
	private String photoPath = "";

	/**
	 * Opaque gray used for titles, hints and values of read-only rows when no override is given.
	 */
	private static int DEFAULT_TEXT_COLOR = 0xff999999;

	/**
	 * Zero means no override, and read-only values then fall back to DEFAULT_TEXT_COLOR; any
	 * non-zero color replaces it for value text only, while titles and hints stay gray.
	 */
	private int textColorOverride;
	/**
	 * Attachment list of the row that is being edited; showAttachmentChooser or a voice press sets
	 * it, and the add-file methods append to it, so it has to be set before any picker result
	 * arrives.
	 */
	private AttachmentListView attachmentManager = null;

	private ApplicationConfigContent.ApplicationConfigItem configItem = null;

	public interface OnContentChangedListener
	{
		void onContentChanged(ShenpiCustomItemContent content);
	}

	/**
	 * check_hint value that marks an item living inside table rows; for such items the refresh
	 * methods also search the nested rows.
	 */
	private final static String ARRAY_ITEM_HINT = "TYPE_ARRAY_ITEM";

	/**
	 * Only stores the collaborators and looks up the app configuration; no views are created until
	 * buildItems is called.
	 */
	public ShenpiCustomItemBuilder(GroupsBaseActivity activity, String applicationId, ExcelAppModuleContent module, ArrayList<ShenpiCustomItemContent> contentList, VoiceMessageController voiceController, LinearLayout container, ScrollView scrollView, OnContentChangedListener contentChangedListener, int textColor)
	{
		this.activity = activity;
		this.excelModule = module;
		this.applicationId = applicationId;
		this.contentList = contentList;
		this.voiceController = voiceController;
		this.container = container;
		this.scrollView = scrollView;

		this.contentChangedListener = contentChangedListener;

		this.configItem = AppSettingsStore.findIflowAppById(applicationId);
		
		this.textColorOverride = textColor;
	}

	/**
	 * Appends a non-image attachment as file type "3" to both the visible attachment list and the
	 * current item's file list, then clears that row's hint text. It depends on attachmentManager
	 * and activity.customApprovalItem having been set by showAttachmentChooser.
	 */
	private void addAttachmentFile(String path, String fileName)
	{
		FileItemContent content = new FileItemContent();
		content.setFile_path(path);
		content.setType("3");
		content.setFile_name(fileName);

		attachmentManager.add(content);

		// The files list may be null on a fresh item, so it is created lazily before the first
		// add.
		if (activity.customApprovalItem.getValue().getFiles() == null)
		{
			activity.customApprovalItem.getValue().setFiles(new ArrayList<FileItemContent>());
		}
		activity.customApprovalItem.getValue().getFiles().add(content);

		// Finds the current item's row by tag identity and blanks its hint, because the row now
		// has at least one file.
		for (int i = 0; i < container.getChildCount(); i++)
		{
			View child = container.getChildAt(i);
			if (child.getTag() == activity.customApprovalItem)
			{
				TextView content_text = (TextView)child.findViewById(R.id.setting_text);
				content_text.setText("");
				break;
			}
		}
	}

	/**
	 * Attachment row for type codes "4" and "19": a title, a hint line, a horizontal strip of
	 * files and an add button. Removals go through the listener, and additions go through
	 * showAttachmentChooser and onActivityResult.
	 */
	private void createFileItemView(final ShenpiCustomItemContent content, ViewGroup parent)
	{
		View itemView = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_file_item, null);
		final TextView title = (TextView)itemView.findViewById(R.id.setting_title);
		final TextView contentText = (TextView) itemView.findViewById(R.id.setting_text);
		final ImageView divider = (ImageView)itemView.findViewById(R.id.divider);
		final ImageView option = (ImageView)itemView.findViewById(R.id.setting_option_img);

		title.setText(content.getName());

		final LinearLayout root = (LinearLayout)itemView.findViewById(R.id.root);

		final HorizontalScrollView scrollView = (HorizontalScrollView)itemView.findViewById(R.id.create_announcement_scrollview);
		final LinearLayout attachmentRoot = (LinearLayout)itemView.findViewById(R.id.create_announcement_attachment);
		final LinearLayout filesRoot = (LinearLayout)itemView.findViewById(R.id.create_announcement_files_root);
		// Created without a voice controller, which is the difference from the voice row's list.
		final AttachmentListView manager = new AttachmentListView(activity, content.isCan_edit(), scrollView, attachmentRoot, filesRoot, null, null);

		manager.setListener(new AttachmentListView.AttachmentListener()
		{
			@Override
			public void onDelete(Object data)
			{
				// The view entry is removed before the model entry, and the hint comes back only
				// when the file list ends up empty.
				manager.remove(data);
	
				content.getValue().getFiles().remove(data);
				
				if (content.getValue().getFiles()!= null && content.getValue().getFiles().isEmpty() == false)
				{
					contentText.setText("");
				}
				else
				{
					contentText.setText(getHintText(content));
				}
			}
			
			@Override
			public void onUploadResult(Object data, UploadFileResultContent results, String localPath)
			{
				
			}
		});

		LinearLayout add = (LinearLayout)itemView.findViewById(R.id.setting_add_file_btn);

		// Only editable rows get a working add button and a white background; read-only rows hide
		// the button and gray their text.
		if (content.isCan_edit())
		{
			add.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showAttachmentChooser(manager, content);
				}
			});

			root.setBackgroundColor(0xffffffff);
		}
		else
		{
			add.setVisibility(View.GONE);
			title.setTextColor(DEFAULT_TEXT_COLOR);
			// The override, when non-zero, colors only the value line; the title keeps the default
			// gray.
			if (this.textColorOverride != 0)
			{
				contentText.setTextColor(this.textColorOverride);
			}
			else
			{
				contentText.setTextColor(DEFAULT_TEXT_COLOR);
			}
		}

		// Shows the hint while there are no files, for example an empty list of an editable item
		// shows content.getHint(), and a read-only item shows an empty string.
		if (content.getValue().getFiles()!= null && content.getValue().getFiles().isEmpty() == false)
		{
			contentText.setText("");
		}		
		else
		{
			contentText.setText(getHintText(content));
		}
		
		// The option marker is shown only when the item is editable and is_option is not "1"; the
		// same rule is repeated in the voice, array and multi-select rows.
		String showOption = "0";
		if ((content.isCan_edit() && content.getIs_option().equals("1") == false))
		{
			showOption = "1";
		}
		
		if(showOption.equals("1"))
		{
			option.setVisibility(View.VISIBLE);
		}
		else
		{
			option.setVisibility(View.GONE);
		}
		
		// Fills the strip from the item's current files, which may be null on a new item.
		manager.setFileItems(content.getValue().getFiles());

		parent.addView(itemView);
		// The tag is what addPickedFiles, addAttachmentFile and the refresh methods match by
		// identity.
		itemView.setTag(content);
	}

	/**
	 * One row layout shared by single-select, text, date and list items; the branches differ in
	 * the bind mode passed, whether an arrow shows, and what a tap does. Editable rows open a
	 * picker or the keyboard, while filled read-only rows may open a detail screen for the stored
	 * id.
	 */
	private void createNormalItemView(final ShenpiCustomItemContent content, ViewGroup parent)
	{
		View itemView = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_normal_item, null);
		final ApplicationCustomerSettingItemView custom = (ApplicationCustomerSettingItemView)itemView.findViewById(R.id.application_item);
		final ImageView divider = (ImageView)itemView.findViewById(R.id.divider);
		final ImageView arrow = (ImageView)itemView.findViewById(R.id.application_arrow);
		final RelativeLayout root = (RelativeLayout)itemView.findViewById(R.id.setting_root);
		// Added to the parent before binding so that refreshItemByTag at the end can find it among
		// container's children.
		parent.addView(itemView);

		// A long press copies the row's text in every branch, including read-only rows.
		root.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				custom.copyContent();
				return true;
			}
		});

		// "0" only when the row is editable or has a logic default value, and is not optional;
		// otherwise "1" is passed to bind.
		String showFull = "1";

		if ((content.isCan_edit() || content.isLogicDefaultValue()) && content.getIs_option().equals("1") == false)
		{
			showFull = "0";
		}

		if (isSingleSelectType(content))
		{
			arrow.setVisibility(View.VISIBLE);
			custom.bind(0, content.getName(), getHintText(content), showFull);

			if (content.isCan_edit())
			{
				root.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Recorded before launching so the matching onActivityResult branch knows
						// which item to fill.
						activity.customApprovalItem = content;

						if (content.getValue().getType().equals("12"))
						{
							ArrayList<String> defaultSelected = new ArrayList<String>();
							if (content.getValue().getValue().equals("") == false)
							{
								defaultSelected.add(content.getValue().getValue());
							}

							ArrayList<String> checkIns = new ArrayList<String>();

							// Selection limit for the user picker: check_hint "3" gives -1 and
							// anything else gives 1; a "uids.from.uids_opts" rule below replaces
							// it with select_num, and a value that does not parse falls back to
							// -1.
							int type = 1;
							if (content.getCheck_hint().equals("3"))
							{
								type = -1;
							}
							else if (content.getCheck_hint().equals("2"))
							{
								type = 1;
							}

							// The rule also limits the choice to the ids in uids_opts; without it
							// checkIns stays empty.
							if (content.getValue_ref4logic() != null && content.getValue_ref4logic().getLogic().equals("uids.from.uids_opts"))
							{
								checkIns = content.getValue_ref4logic().getUids_opts();
								type = GroupsHelper.parseIntOr(content.getValue_ref4logic().getSelect_num(), -1);
							}

							ActivityLauncher.openCrmAddCustomerOwnerWithCount(activity, 6, checkIns, defaultSelected, type);
						}
						else if (content.getValue().getType().equals("15"))
						{      
							ActivityLauncher.chooseOrganizationWithApprover(activity, 21, activity.customApprovalItem.getValue().getValue(), null, activity.customApprovalItem.getValue_ref4logic());
						}
						else if (content.getValue().getType().equals("9"))
						{
							ActivityLauncher.openCrmUserCustomerList(activity, GroupsBaseActivity.currentUser.getId(), CrmUserCustomerListActivity.CUSTOMER_OPERATE_TYPE_1);
						}
						else if(content.getValue().getType().equals("20"))
						{
							// The map flag is true only when type_extra is exactly "0".
							boolean isShowMap = content.getValue().getType_extra().equals("0");
							ActivityLauncher.openSearchMap(activity, isShowMap);
						}
						else
						{
							// Every other single-select code goes to the generic related-item
							// chooser with the item's options reference.
							ActivityLauncher.openApplicationChooseRelated(activity, activity.customApprovalItem.getValue(), activity.customApprovalItem.getOptions_ref(), "");
						}
					}});
			}
			else
			{
				// An empty read-only value gets no click handler, and the arrow keeps its layout
				// visibility.
				if (content.getValue().getValue().equals(""))
				{

				}
				else
				{
					if (content.getValue().getType().equals("9"))
					{
						arrow.setVisibility(View.VISIBLE);
						root.setOnClickListener(new View.OnClickListener()
						{

							@Override
							public void onClick(View v)
							{
								ActivityLauncher.openCrmCustomerDetail(activity, content.getValue().getValue());
							}
						});
					}
					else if (content.getValue().getType().equals("10"))
					{
						arrow.setVisibility(View.VISIBLE);
						root.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								ActivityLauncher.openCrmSalesOpportunityDetail(activity, content.getValue().getValue());
							}
						});
					}

					else if (content.getValue().getType().equals("11"))
					{
						arrow.setVisibility(View.VISIBLE);
						root.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								ActivityLauncher.openProjectDetail(activity, content.getValue().getValue());
							}
						});
					}
					else if (content.getValue().getType().equals("14"))
					{
						arrow.setVisibility(View.VISIBLE);
						root.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								ActivityLauncher.openCrmSaleTargetDetail(activity, content.getValue().getValue());
							}
						});
					}
					else if (content.getValue().getType().equals("13"))
					{
						arrow.setVisibility(View.VISIBLE);
						root.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								ActivityLauncher.openJobDetailWithId(activity, content.getValue().getValue());
							}
						});
					}
					else if (content.getValue().getType().equals("12"))
					{
						arrow.setVisibility(View.VISIBLE);
						root.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{								
								// The stored value is a user id; if the user is no longer in the
								// local directory a toast is shown instead of a profile.
								GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(content.getValue().getValue());
								if (user != null)
								{
									ActivityLauncher.openUserInfo(activity, user);
								}
								else
								{
									GroupsHelper.showToast("该用户已被移除公司", 10);
								}
							}
						});
					}
					else if (content.getValue().getType().equals("15"))
					{
						// Read-only group values keep the row's space but hide the arrow and set
						// no click handler.
						arrow.setVisibility(View.INVISIBLE);
					}
					else if(content.getValue().getType().equals("20"))
					{
						arrow.setVisibility(View.VISIBLE);
						root.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// Location values are stored by the request-53 branch as
								// [longitude, latitude]; element 1 and then element 0 are passed
								// here, and the tap does nothing unless exactly two are present.
								if(content.getValue().getValues() != null && content.getValue().getValues().size() == 2)
								{
									ActivityLauncher.openUserAMap(activity, "" , content.getValue().getValues().get(1), content.getValue().getValues().get(0),null);
								}
							}
						});
					}
				}
			}
		}
		else if (isTextInputType(content))
		{
			// Text rows drop the pressed background because a tap only opens the keyboard.
			root.setBackgroundResource(R.drawable.transparent);
			
			arrow.setVisibility(View.GONE);
			if (content.isCan_edit())
			{
				custom.bind(1, content.getName(), getHintText(content), showFull);

				// Code "3" gets a one-line field limited to two decimals, and it is the only text
				// code whose edits trigger recomputeDependents below.
				if(content.getValue().getType().equals("3"))
				{
					custom.setTextLines(1);
					custom.setNumberDecima(2);
				}
				
				root.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						custom.showKeyboard();
					}});

				custom.setApplicationEditTextListener(new ApplicationCustomerSettingItemView.EditTextListener()
				{
					@Override
					public void onTextChanged(String text)
					{
						// Returning early on an unchanged value skips the rewrite and the
						// recompute cascade when the listener fires without a real change.
						if (content.getValue().getValue().equals(text))
						{
							return;
						}

						// Text items store the same string as both value and display name.
						content.getValue().setValue(text);
						content.getValue().setValue_name(text);

						if (content.getValue().getType().equals("3"))
						{
							recomputeDependents(content);
						}
					}
				});
			}
			else
			{
				// Read-only text uses bind mode 0, the same as the picker rows, so no input field
				// is offered.
				custom.bind(0, content.getName(), getHintText(content), showFull);
			}
		}
		else if (isDateType(content))
		{
			arrow.setVisibility(View.GONE);
			custom.bind(0, content.getName(), getHintText(content), showFull);
			if (content.isCan_edit())
			{
				root.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Code "5" picks a date only and "6" picks a date and time; both show the
						// result straight into this row's view.
						if (content.getValue().getType().equals("5"))
						{
							showDatePicker(content, custom);
						}
						else if (content.getValue().getType().equals("6"))
						{
							showDateTimePicker(content, custom);
						}
					}});
			}
		}
		else if (isListType(content))
		{
			arrow.setVisibility(View.VISIBLE);
			custom.bind(0, content.getName(), getHintText(content), showFull);

			if (content.isCan_edit())
			{
				root.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						activity.customApprovalItem = content;

						// Code "24" reopens the multi-user picker with every current value
						// preselected.
						if (content.getValue().getType().equals("24"))
						{
							ArrayList<String> defaultSelected = new ArrayList<String>();
							if (content.getValue().getValues() != null)
							{
								defaultSelected.addAll(content.getValue().getValues());
							}

							ArrayList<String> checkIns = new ArrayList<String>();

							// The default limit here is -1, unlike 1 for the single user item, so
							// the list accepts several users unless check_hint is "2" or a uids
							// rule sets select_num.
							int type = -1;
							if (content.getCheck_hint().equals("3"))
							{
								type = -1;
							}
							else if (content.getCheck_hint().equals("2"))
							{
								type = 1;
							}

							if (content.getValue_ref4logic() != null && content.getValue_ref4logic().getLogic().equals("uids.from.uids_opts"))
							{
								checkIns = content.getValue_ref4logic().getUids_opts();
								type = GroupsHelper.parseIntOr(content.getValue_ref4logic().getSelect_num(), -1);
							}

							ActivityLauncher.openCrmAddCustomerOwnerWithCount(activity, 6, checkIns, defaultSelected, type);
						}
						else if (content.getValue().getType().equals("25"))
						{      
							// Preselects the current groups, skipping ids that the local directory
							// no longer knows.
							ArrayList<Parcelable> defaultSelectedGroups = new ArrayList<Parcelable>();
							if (content.getValue().getValues() != null && content.getValue().getValues().isEmpty() == false)
							{
								for(String s : content.getValue().getValues())
								{
									GroupInfoContent.GroupInfo group = GroupDataService.getInstance().findGroupInfo(s);
									if(group != null)
									{
										defaultSelectedGroups.add(group);
									}
								}
							}
							
							ActivityLauncher.chooseOrganizationList(activity, 31, defaultSelectedGroups);
						}
					}});
			}
			else
			{
				// Read-only lists are clickable only when they hold values.
				if (content.getValue().getValues() != null && content.getValue().getValues().isEmpty() == false)
				{
					root.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if (content.getValue().getType().equals("24"))
							{
								// One user opens that user's profile, or a toast when the id is
								// unknown; two or more open a member list of the stored ids.
								if (content.getValue().getValues().size() == 1)
								{
									GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(content.getValue().getValues().get(0));
									if (user != null)
									{
										ActivityLauncher.openUserInfo(activity, user);
									}
									else
									{
										GroupsHelper.showToast("该用户已被移除公司", 10);
									}
								}
								else
								{
									ActivityLauncher.openMemberList(activity, content.getValue().getValues(), "成员");
								}
							}
							else if (content.getValue().getType().equals("25"))
							{
								// For code "25" the tap only hides the arrow and opens nothing.
								arrow.setVisibility(View.INVISIBLE);
							}
						}});
				}
			}
		}

		// Read-only styling is applied after all branches, so it also overrides colors chosen
		// inside them.
		if (content.isCan_edit() == false)
		{
			if (this.textColorOverride != 0)
			{
				custom.setTextColor(this.textColorOverride);
			}
			else
			{
				custom.setTextColor(DEFAULT_TEXT_COLOR);
			}
			custom.setTextHintColor(DEFAULT_TEXT_COLOR);
			custom.setTitleColor(DEFAULT_TEXT_COLOR);
		}
		
		itemView.setTag(content);
		// Loads the stored display name into the freshly bound view; it works only because the tag
		// was set on the line above.
		refreshItemByTag(content);
	}

	/**
	 * Voice row for type code "18": pressing the add button starts a recording, and after the
	 * upload the file is appended through addVoiceFile. The press is tracked across this row's
	 * listener and onVoiceTouch through the builder's voice fields.
	 */
	private void createVoiceItemView(final ShenpiCustomItemContent content, ViewGroup parent)
	{
		final View itemView = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_voice_item, null);
		TextView title = (TextView)itemView.findViewById(R.id.setting_title);
		final TextView content_text = (TextView)itemView.findViewById(R.id.setting_text);
		final TextView voiceTouchText = (TextView)itemView.findViewById(R.id.setting_add_file_btn_text);
		final ImageView divider = (ImageView)itemView.findViewById(R.id.divider);
		final ImageView option = (ImageView)itemView.findViewById(R.id.setting_option_img);

		title.setText(content.getName());

		final LinearLayout root = (LinearLayout)itemView.findViewById(R.id.root);

		final HorizontalScrollView scrollView = (HorizontalScrollView)itemView.findViewById(R.id.create_announcement_scrollview);
		final LinearLayout attachmentRoot = (LinearLayout)itemView.findViewById(R.id.create_announcement_attachment);
		final LinearLayout filesRoot = (LinearLayout)itemView.findViewById(R.id.create_announcement_files_root);
		// Unlike the file row, this list gets the voice controller, and its upload callback is the
		// path by which recordings reach the item.
		final AttachmentListView manager = new AttachmentListView(activity, content.isCan_edit(), scrollView, attachmentRoot, filesRoot, voiceController, null);
		manager.setListener(new AttachmentListView.AttachmentListener()
		{
			@Override
			public void onUploadResult(Object data, UploadFileResultContent result, String localPath)
			{		
				// Uses the uploaded URL and size reported by the server result as the new file's
				// path and length.
				addVoiceFile(result.getData().getUrl(), result.getData().getSize());
			}

			@Override
			public void onDelete(Object data)
			{
				manager.remove(data);
	
				content.getValue().getFiles().remove(data);
				
				if (content.getValue().getFiles()!= null && content.getValue().getFiles().isEmpty() == false)
				{
					content_text.setText("");
				}
				else
				{
					content_text.setText(getHintText(content));
				}
			}
		});

		final LinearLayout add = (LinearLayout)itemView.findViewById(R.id.setting_add_file_btn);

		if (content.isCan_edit())
		{
			add.setVisibility(View.VISIBLE);

			// The listener consumes every event but acts only on ACTION_DOWN; moves and the
			// release are handled in onVoiceTouch, which the activity must call.
			add.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						// block scrolling of the page while recording
						ShenpiCustomItemBuilder.this.scrollView.setOnTouchListener(new View.OnTouchListener()
						{
							@Override
							public boolean onTouch(View v, MotionEvent event)
							{
								return true;
							}
						});

						// This flag gates onVoiceTouch; until it is set, move and up events are
						// ignored.
						isVoiceRecording = true;

						// The upload result arrives later through addVoiceFile, which writes into
						// these two references, so they must point at this row and item before
						// recording starts.
						attachmentManager = manager;
						activity.customApprovalItem = content;

						voiceHintText = voiceTouchText;
						voiceButton = add;
						// Start point is the row's bottom plus 50 dp, less the page scroll; for
						// example a row at y 400 with height 120, a 150 px allowance and a scroll
						// of 100 gives 570.
						touchStartY =  itemView.getY() + itemView.getHeight() + GroupsHelper.dpToPx(50.0F) - ShenpiCustomItemBuilder.this.scrollView.getScrollY();
						// The argument 0 is passed as is; the upload happens later and is reported
						// through onUploadResult.
						voiceController.startRecordingWithoutUpload(0);
						voiceTouchText.setText("松开停止");
						add.setBackgroundResource(R.drawable.chat_voice_input_bg_press);
						// Each new press starts out as not cancelled, whatever the previous
						// gesture ended with.
						cancelVoice = false;

						System.out.println("onTouch y=" + touchStartY);
					}
					return true;
				}});

			root.setBackgroundColor(0xffffffff);
		}
		else
		{
			// Read-only voice rows use the default gray for the value even when a text color
			// override is set, unlike the file row.
			add.setVisibility(View.GONE);
			title.setTextColor(DEFAULT_TEXT_COLOR);
			content_text.setTextColor(DEFAULT_TEXT_COLOR);
		}
		
		if (content.getValue().getFiles()!= null && content.getValue().getFiles().isEmpty() == false)
		{
			content_text.setText("");
		}
		else
		{
			content_text.setText(getHintText(content));	
		}
		
		String showOption = "0";
		if ((content.isCan_edit() && content.getIs_option().equals("1") == false))
		{
			showOption = "1";
		}
		
		if(showOption.equals("1"))
		{
			option.setVisibility(View.VISIBLE);
		}
		else
		{
			option.setVisibility(View.GONE);
		}

		manager.setFileItems(content.getValue().getFiles());

		parent.addView(itemView);
		itemView.setTag(content);
	}

	/**
	 * Row for the single shown choice of code "7": only text and can_edit affect it, the icon
	 * stays hidden and it gets no click handler.
	 */
	private void addSelectedOptionView(String text, String jasonValue, boolean needChoose, LinearLayout root, boolean can_edit, ShenpiCustomItemContent.OptionRefContent optionRef)
	{
		View itemView = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_select_item, null);
		final ImageView icon = (ImageView)itemView.findViewById(R.id.mutiple_icon);
		final TextView title = (TextView)itemView.findViewById(R.id.mutiple_text);
		final RelativeLayout mutipleRoot = (RelativeLayout)itemView.findViewById(R.id.mutiple_root);

		title.setText(text);
		root.addView(itemView);

		icon.setVisibility(View.GONE);

		// Read-only uses the override or the default gray, and editable uses dark text.
		if (can_edit == false)
		{
			if (this.textColorOverride != 0)
			{
				title.setTextColor(this.textColorOverride);
			}
			else
			{
				title.setTextColor(DEFAULT_TEXT_COLOR);
			}
		}
		else
		{
			title.setTextColor(0xff333333);
		}
	}

	/**
	 * Adds one option line under a multi-select row; needChoose marks the hint placeholder, and
	 * imageHint decides whether the icon shows for a real choice.
	 */
	private void addOptionView(String text, String jasonValue, boolean needChoose, boolean imageHint, LinearLayout root, boolean can_edit, final ShenpiCustomItemContent.OptionRefContent optionRef)
	{
		View itemView = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_select_item, null);
		final ImageView icon = (ImageView)itemView.findViewById(R.id.mutiple_icon);
		final TextView title = (TextView)itemView.findViewById(R.id.mutiple_text);
		final RelativeLayout mutipleRoot = (RelativeLayout)itemView.findViewById(R.id.mutiple_root);

		title.setText(text);
		root.addView(itemView);

		// The placeholder is light gray with no icon; real choices are dark and show the icon only
		// when imageHint is set.
		if (needChoose)
		{
			title.setTextColor(0xffaaaaaa);
			icon.setVisibility(View.GONE);
		}
		else
		{
			title.setTextColor(0xff333333);
			if (imageHint)
			{
				icon.setVisibility(View.VISIBLE);
			}
			else
			{
				icon.setVisibility(View.GONE);
			}
		}

		// For read-only rows this replaces whatever color was chosen above, including the
		// placeholder's gray.
		if (can_edit == false)
		{
			if (this.textColorOverride != 0)
			{
				title.setTextColor(this.textColorOverride);
			}
			else
			{
				title.setTextColor(DEFAULT_TEXT_COLOR);
			}

			// A read-only option opens a detail screen only when it shows the icon, has a
			// non-empty value and the item has an options reference.
			if (imageHint && jasonValue.equals("") == false && optionRef != null)
			{
				mutipleRoot.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						ActivityLauncher.openExcelDetail(activity, optionRef.getApp_id(), jasonValue);
					}});
			}
		}

	}

	/**
	 * Editable items show their configured hint, and read-only items show an empty string, so an
	 * empty read-only row stays blank.
	 */
	private String getHintText(ShenpiCustomItemContent content)
	{
		if (content.isCan_edit())
		{
			return content.getHint();
		}
		else
		{
			return "";
		}
	}

	/**
	 * Adds picked or captured files as file type "1" to the current attachment list and item,
	 * skipping null entries, then clears the row's hint. Both attachmentManager and
	 * activity.customApprovalItem must already point at the target row.
	 */
	private void addPickedFiles(List<String> files)
	{
		for(String name : files)
		{
			if(name!=null)
			{
				FileItemContent content = new FileItemContent();
				content.setFile_path(name);
				// The name is whatever follows the last slash: "/sdcard/a/b.jpg" gives "b.jpg"; a
				// path with no slash, or one ending in a slash, leaves the name unset.
				int index = name.lastIndexOf('/');
				if(index!=-1 && index+1 < name.length())
				{
					content.setFile_name(name.substring(index +1));
				}

				content.setType("1");
				attachmentManager.add(content);

				if (activity.customApprovalItem.getValue().getFiles() == null)
				{
					activity.customApprovalItem.getValue().setFiles(new ArrayList<FileItemContent>());
				}
				activity.customApprovalItem.getValue().getFiles().add(content);
			}
		}

		// The hint is cleared even when every entry was null and nothing was added.
		for (int i = 0; i < container.getChildCount(); i++)
		{
			View child = container.getChildAt(i);
			if (child.getTag() == activity.customApprovalItem)
			{
				TextView content_text = (TextView)child.findViewById(R.id.setting_text);
				content_text.setText("");
				break;
			}
		}
	}

	/**
	 * Stores a finished voice upload as file type "2" with its length, using the attachment list
	 * and item recorded on ACTION_DOWN.
	 */
	private void addVoiceFile(String url, String length)
	{
		FileItemContent content = new FileItemContent();
		content.setFile_path(url);
		content.setType("2");
		content.setLength(length);

		attachmentManager.add(content);

		if (activity.customApprovalItem.getValue().getFiles() == null)
		{
			activity.customApprovalItem.getValue().setFiles(new ArrayList<FileItemContent>());
		}
		activity.customApprovalItem.getValue().getFiles().add(content);

		for (int i = 0; i < container.getChildCount(); i++)
		{
			View child = container.getChildAt(i);
			if (child.getTag() == activity.customApprovalItem)
			{
				TextView content_text = (TextView)child.findViewById(R.id.setting_text);
				content_text.setText("");
				break;
			}
		}
	}

	/**
	 * Linear search by key, returning the first match, or null when the list is null or has no
	 * match.
	 */
	private ShenpiCustomItemContent findItemByKey(String key, ArrayList<ShenpiCustomItemContent> list)
	{
		if (list != null)
		{
			for (ShenpiCustomItemContent item : list)
			{
				if (item.getKey().equals(key))
				{
					return item;
				}
			}
		}

		return null;
	}

	/**
	 * Rows are laid out match_parent wide and wrap_content high inside the table.
	 */
	private void addExcelRow(final ShenpiCustomItemContent content, ExcelAppModuleContent.ExcelAppApproverItem item, final ViewGroup group, boolean can_edit)
	{
		// The row is bound before it is added, so its tag and listeners exist as soon as it
		// appears.
		View itemView = activity.getLayoutInflater().inflate(R.layout.listarray_custom_flow_array_item, null);
		bindExcelItemView(content, item, group, can_edit, itemView);
		group.addView(itemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Writes an edited table row back from the editor. The item is found by key among container's
	 * rows; index -1 appends to both the model table and the view, and any other index replaces
	 * the model entry and rebinds the view at that same index. Model order and view order must
	 * therefore match, which rebuildArrayItems sets up.
	 */
	private void updateExcelRow(ExcelAppModuleContent.ExcelAppApproverItem item, String key, int layoutIndex)
	{
		for (int i = 0; i < container.getChildCount(); i++)
		{
			View child = container.getChildAt(i);
			ShenpiCustomItemContent otherContent = (ShenpiCustomItemContent)child.getTag();
			if (otherContent != null && otherContent.getKey().equals(key))
			{
				LinearLayout root = (LinearLayout)child.findViewById(R.id.setting_array_root);

				// A new row may arrive before the item has any table, so the list is created here.
				if (layoutIndex == -1)
				{
					if (otherContent.getValue().getTable() == null)
					{
						otherContent.getValue().setTable(new ArrayList<ExcelAppModuleContent.ExcelAppApproverItem>());
					}
					otherContent.getValue().getTable().add(item);
					addExcelRow(otherContent, item, root, true);
				}
				else
				{
					// Replaces by position: index 2 sets table element 2 and rebinds the third
					// child of setting_array_root.
					otherContent.getValue().getTable().set(layoutIndex, item);
					View itemView = root.getChildAt(layoutIndex);
					bindExcelItemView(otherContent, item, root, true, itemView);
				}
			}
		}
	}

	/**
	 * Fills one table row view and wires its delete button and tap. The tap passes the row's
	 * current position in the item's table to the edit or detail screen, and the request-87 result
	 * uses that position to update the row in place.
	 */
	private void bindExcelItemView(final ShenpiCustomItemContent content, final ExcelAppModuleContent.ExcelAppApproverItem item, final ViewGroup group, boolean can_edit, final View itemView)
	{

		LinearLayout delete = (LinearLayout)itemView.findViewById(R.id.setting_array_delete);
		RelativeLayout root = (RelativeLayout)itemView.findViewById(R.id.setting_array_child_root);
		TextView title = (TextView)itemView.findViewById(R.id.setting_title);
		TextView text = (TextView)itemView.findViewById(R.id.setting_text);

		// Table row views are tagged with their row object, not with the item, so the top-level
		// row lookups skip them.
		itemView.setTag(item);

		// Wired in every case, but the button is hidden for read-only rows below.
		delete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				group.removeView(itemView);
				// Removed by equality from the model after the view is gone, then the totals are
				// recomputed so that sum fields drop the row.
				content.getValue().getTable().remove(item);	
				
				recomputeSumTable();
			}});

		if (can_edit)
		{
			delete.setVisibility(View.VISIBLE);
			root.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The index is looked up at tap time, so earlier deletions are taken into
					// account; if the table is null, -1 is passed.
					int index = -1;
					if (content.getValue().getTable() != null)
					{
						index = content.getValue().getTable().indexOf(item);
					}
					ActivityLauncher.openCustomFlowArrayEdit(activity, applicationId, excelModule, item, index, content.getKey(), "");
				}});
		}
		else
		{
			delete.setVisibility(View.GONE);
			root.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int index = -1;
					if (content.getValue().getTable() != null)
					{
						index = content.getValue().getTable().indexOf(item);
					}
					ActivityLauncher.openCustomFlowArrayDetail(activity, applicationId, excelModule, item, index, content.getKey(), "");
				}});
		}

		// For this flow type the summary line shows the display names of cells "item_448" and
		// "item_456", and a missing cell leaves the text as it is; other flows use the row's own
		// title and value.
		if (excelModule != null && excelModule.getiFlowType().equals("FLOW_APP_TYPE_CAIGOU"))
		{
			ShenpiCustomItemContent nameItem = item.findItem("item_448");
			if (nameItem != null)
				title.setText(nameItem.getValue().getValue_name());

			ShenpiCustomItemContent countItem = item.findItem("item_456");
			if (countItem != null)
				text.setText(countItem.getValue().getValue_name());
		}
		else
		{
			title.setText(item.getArraySubItemTitle());
			text.setText(item.getArraySubItemValue());
		}
	}

	/**
	 * Clears and redraws every table row from the model, in model order, which keeps view
	 * positions equal to table indexes.
	 */
	private void rebuildArrayItems(ShenpiCustomItemContent content, LinearLayout root, boolean can_edit)
	{
		root.removeAllViews();
		if (content.getValue().getTable() != null)
		{
			for (ExcelAppModuleContent.ExcelAppApproverItem item : content.getValue().getTable())
			{
				addExcelRow(content, item, root, can_edit);
			}

			// Sum fields are recomputed only when a table exists; an item with no table gets no
			// rows and no recompute.
			recomputeSumTable();
		}
	}

	/**
	 * Pushes the item's display name into its top-level row; unlike refreshItemByTag it does not
	 * search inside table rows.
	 */
	private void refreshItemView(ShenpiCustomItemContent content)
	{
		for (int i = 0; i < container.getChildCount(); i++)
		{
			View child = container.getChildAt(i);

			if (child.getTag() == content)
			{
				ApplicationCustomerSettingItemView custom = (ApplicationCustomerSettingItemView)child.findViewById(R.id.application_item);
				custom.setTextContent(content.getValue().getValue_name());
				custom.refreshView();
				break;
			}

		}
	}

	/**
	 * Rebuilds the option lines under a multi-select row from the item's values. An empty or null
	 * list shows the placeholder, code "7" shows only the first choice, and other codes show one
	 * line per value. Code "8" turns the icon on.
	 */
	private void refreshMultiSelect(ShenpiCustomItemContent content, boolean can_edit)
	{
		boolean needHintImage = content.getValue().getType().equals("8");

		for (int i = 0; i < container.getChildCount(); i++)
		{
			View child = container.getChildAt(i);
			if (child.getTag() == content)
			{
				LinearLayout root = (LinearLayout)child.findViewById(R.id.setting_mutiple_root);

				root.removeAllViews();
				if (content.getValue().getValues() == null || content.getValue().getValues().isEmpty())
				{
					addOptionView(getHintText(content), "", true, needHintImage, root, can_edit, content.getOptions_ref());
				}
				else
				{
					if (content.getValue().getType().equals("7"))
					{
						addSelectedOptionView(content.getValue().getShowValue_names().get(0), content.getValue().getValues().get(0), false, root, can_edit, content.getOptions_ref());			
					}
					else
					{
						// values and showValue_names are read by the same index, so the names list
						// must be at least as long as the values list.
						for (int index = 0; index < content.getValue().getValues().size(); index++)
						{
							addOptionView(content.getValue().getShowValue_names().get(index), content.getValue().getValues().get(index), false, needHintImage, root, can_edit, content.getOptions_ref());
						}
					}
				}
				break;
			}
			else
			{
				// A row that does not match is searched for nested table rows only when the item
				// is marked as an array item.
				if(content.getCheck_hint().equals(ARRAY_ITEM_HINT))
				{
					LinearLayout root = (LinearLayout)child.findViewById(R.id.setting_array_root);
					if (root != null)
					{
						for (int j = 0; j < root.getChildCount(); j++)
						{
							RelativeLayout childRoot = (RelativeLayout)root.getChildAt(j).findViewById(R.id.setting_array_child_root);
							for (int k = 0; k < childRoot.getChildCount(); k++)
							{
								View table = childRoot.getChildAt(k);
								if(table.getTag() == content)
								{
									ApplicationCustomerSettingItemView custom = (ApplicationCustomerSettingItemView)child.findViewById(R.id.application_item);
									custom.setTextContent(content.getValue().getValue_name());
									custom.refreshView();									
									return;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Redraws the row of a picker or text item after its value changes. A top-level row tagged
	 * with the item is updated first; array items are also looked for inside the table rows of
	 * each non-matching row.
	 */
	private void refreshItemByTag(ShenpiCustomItemContent content)
	{
		for (int i = 0; i < container.getChildCount(); i++)
		{
			View child = container.getChildAt(i);
			
			// 刷新最上层的view;
			if(child.getTag() == content)
			{
				ApplicationCustomerSettingItemView custom = (ApplicationCustomerSettingItemView)child.findViewById(R.id.application_item);
				custom.setTextContent(content.getValue().getValue_name());
				custom.refreshView();		
				break;
			}
			else
			{
				// Nested search runs only for items whose check_hint equals ARRAY_ITEM_HINT; other
				// items that are not found at top level are left alone.
				if(content.getCheck_hint().equals(ARRAY_ITEM_HINT))
				{
					LinearLayout root = (LinearLayout)child.findViewById(R.id.setting_array_root);
					if (root != null)
					{
						for (int j = 0; j < root.getChildCount(); j++)
						{
							RelativeLayout childRoot = (RelativeLayout)root.getChildAt(j).findViewById(R.id.setting_array_child_root);
							for (int k = 0; k < childRoot.getChildCount(); k++)
							{
								View table = childRoot.getChildAt(k);
								if(table.getTag() == content)
								{
									ApplicationCustomerSettingItemView custom = (ApplicationCustomerSettingItemView)child.findViewById(R.id.application_item);
									custom.setTextContent(content.getValue().getValue_name());
									custom.refreshView();									
									return;
								}
							}
						}
					}				
				}
			}
		}				
	}

	/**
	 * Recomputes every auto-computed item whose logic string contains the changed item's key, and
	 * then, recursively, the items that depend on those. For example, if "item_5" changes and item
	 * B's logic mentions "item_5", B is computed and its row refreshed, and then any item whose
	 * logic mentions B's key is computed. The match is a plain substring test on the logic string.
	 */
	private void recomputeDependents(ShenpiCustomItemContent content)
	{
		AutoComputeManager manager = new AutoComputeManager();
		manager.setListener(new AutoComputeManager.Listener()
		{
			@Override
			public void onAutoCompute(AutoComputeManager manager, ShenpiCustomItemContent item)
			{
				refreshItemView(item);
			}});

		// Walks the whole list on each call, so the order of computation follows contentList order
		// within each level of the recursion.
		for (ShenpiCustomItemContent item : contentList)
		{
			if (item.isAutoComputeValue())
			{
				if (item.getValue_ref4logic().getLogic().contains(content.getKey()))
				{
					manager.autoCompute(item, contentList);
					recomputeDependents(item);
				}
			}
		}
	}

	/**
	 * Recomputes every auto-computed item whose logic contains "sum.table.items", then cascades to
	 * its dependents; it is called after any table row is added, edited, deleted or rebuilt.
	 */
	private void recomputeSumTable()
	{		
		for (ShenpiCustomItemContent item : contentList)
		{
			if (item.isAutoComputeValue())
			{
				if (item.getValue_ref4logic().getLogic().contains("sum.table.items"))
				{
					AutoComputeManager manager = new AutoComputeManager();
					manager.setListener(new AutoComputeManager.Listener()
					{
						@Override
						public void onAutoCompute(AutoComputeManager manager, ShenpiCustomItemContent item)
						{
							refreshItemView(item);
						}});

					manager.autoCompute(item, contentList);
					recomputeDependents(item);
				}
			}
		}		
	}

	/**
	 * Date-only picker that starts at today. On confirm it stores the value as "yyyy-MM-dd HH:mm"
	 * at midnight and the display name as "yyyy-MM-dd", so the saved value and the shown text
	 * differ.
	 */
	private void showDatePicker(final ShenpiCustomItemContent content, final ApplicationCustomerSettingItemView item)
	{
		GregorianCalendar calendar = new GregorianCalendar();

		int year = calendar.get(GregorianCalendar.YEAR);
		int month = calendar.get(GregorianCalendar.MONTH) + 1;
		int day = calendar.get(GregorianCalendar.DAY_OF_MONTH);

		final DateTimePicker picker = new DateTimePicker(activity);
		// The picker is started with a zero-based month, while the confirm handler treats
		// getMonth() as one-based and subtracts 1 again when building the calendar.
		picker.initDateTimeWheels(year, month - 1, day);

		final AlertDialog dialog = DialogHelper.createTitledDialog(activity, "选择时间")
				.setView(picker.getRootView())
				.setPositiveButton("确定", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						int month = picker.getMonth();
						int day = picker.getDay();
						int year = picker.getYear();

						// Hour and minute are fixed at zero, so the stored value always ends in "
						// 00:00".
						GregorianCalendar calendar = new GregorianCalendar(year, month - 1, day, 0, 0);

						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
						SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						String content_str = format.format(calendar.getTime());
						content.getValue().setValue(format2.format(calendar.getTime()));
						content.getValue().setValue_name(content_str);
						item.setTextContent(content_str);
						item.refreshView();

					}}).setNegativeButton("取消", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}}).show();

		picker.setOnDateChangedListener(new DateTimePicker.OnDateChangedListener()
		{
			@Override
			public void onDateChanged(int year, int month, int day, int hour, int minute)
			{
				dialog.setTitle(picker.getDateString());
			}});

		// The title is set after show() so it starts as the picker's date text rather than the
		// fixed title, and it follows each wheel change.
		dialog.setTitle(picker.getDateString());		
	}

	/**
	 * Date-and-time picker that starts at the current minute; on confirm both the value and the
	 * display name get the same "yyyy-MM-dd HH:mm" string.
	 */
	private void showDateTimePicker(final ShenpiCustomItemContent content, final ApplicationCustomerSettingItemView item)
	{
		GregorianCalendar calendar = new GregorianCalendar();

		int year = calendar.get(GregorianCalendar.YEAR);
		int month = calendar.get(GregorianCalendar.MONTH) + 1;
		int day = calendar.get(GregorianCalendar.DAY_OF_MONTH);

		int hour = calendar.get(GregorianCalendar.HOUR_OF_DAY);
		int min = calendar.get(GregorianCalendar.MINUTE);

		final DateTimePicker picker = new DateTimePicker(activity);
		picker.initDateTimeWheelsFull(year, month - 1, day, hour, min);

		final AlertDialog dialog = DialogHelper.createTitledDialog(activity, "选择时间")
				.setView(picker.getRootView())
				.setPositiveButton("确定", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						int month = picker.getMonth();
						int day = picker.getDay();
						int hour = picker.getHour();
						int min = picker.getMinute();
						int year = picker.getYear();

						GregorianCalendar calendar = new GregorianCalendar(year, month - 1, day, hour, min);

						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						String content_str = format.format(calendar.getTime());
						content.getValue().setValue(content_str);
						content.getValue().setValue_name(content_str);
						item.setTextContent(content_str);
						item.refreshView();

					}}).setNegativeButton("取消", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					}).show();

		picker.setOnDateChangedListener(new DateTimePicker.OnDateChangedListener()
		{
			@Override
			public void onDateChanged(int year, int month, int day, int hour, int minute)
			{
				dialog.setTitle(picker.getDateTimeString());
			}
		});

		dialog.setTitle(picker.getDateTimeString());
	}

	/**
	 * Opens the editor for a fresh row of the table item with this key, used after a row is
	 * created so that rows can be entered one after another.
	 */
	private void addExcelItemsByKey(String key)
	{
		for (int i = 0; i < container.getChildCount(); i++)
		{
			View child = container.getChildAt(i);
			ShenpiCustomItemContent otherContent = (ShenpiCustomItemContent)child.getTag();
			if (otherContent != null && otherContent.getKey().equals(key))
			{
				// A deep copy of the template, so edits in the editor cannot change the template
				// shared by later new rows.
				ExcelAppModuleContent.ExcelAppApproverItem item = (ExcelAppModuleContent.ExcelAppApproverItem)otherContent.getValue().getTable_tpl().deepCopy();
				ActivityLauncher.openCustomFlowArrayEdit(activity, applicationId, excelModule, item, -1, otherContent.getKey(), "");
			}
		}		
	}

	/**
	 * True when the item holds a value of the kind its type code needs. Code "17" and any code
	 * outside the known groups always count as not filled.
	 */
	public static boolean isFilled(ShenpiCustomItemContent item)
	{
		if(item.getValue().getType().equals("17"))
		{
			return false;
		}
		
		// Text, single-select and date items are tested on value; multi, list and user-picker
		// items on the values list; file items on files; table items on table.
		if (isTextInputType(item))
		{
			if(item.getValue().getValue().equals(""))
			{
				return false;
			}
		}
		else if (isMultiSelectType(item) || isListType(item) || isUserPicker(item))
		{
			if (item.getValue().getValues() == null || item.getValue().getValues().isEmpty())
			{
				return false;
			}
		}
		else if (isSingleSelectType(item) || isDateType(item))
		{
			if(item.getValue().getValue().equals(""))
			{
				return false;
			}
		}
		else if (isFileType(item))
		{
			if (item.getValue().getFiles() == null || item.getValue().getFiles().isEmpty())
			{
				return false;
			}
		}
		else if (isTableType(item))
		{
			if (item.getValue().getTable() == null || item.getValue().getTable().isEmpty())
			{
				return false;
			}
		}
		else
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Checks one item before saving and shows a toast on the first failure. Codes "19", "21", "22"
	 * and "23" get format or count checks; "17" always passes; other codes only get a filled check
	 * when is_option is not "1".
	 */
	public static boolean validateItem(ShenpiCustomItemContent item)
	{
		if(item.getValue().getType().equals("19"))
		{
			// type_extra is the minimum count, 0 when it does not parse; with a minimum of 3, two
			// files fail, while zero files pass the count check and fail only when the item is
			// required.
			int maxCount = GroupsHelper.parseIntOr(item.getValue().getType_extra(), 0);
			int count = item.getValue().getFiles() == null ? 0 : item.getValue().getFiles().size();

			if(count > 0 && count < maxCount)
			{
				GroupsHelper.showToast("\"" + item.getName() + "\"数量不能少于" + maxCount + "张", 10);
				return false;
			}
			
			// A required "19" item with no files fails here even when the minimum is 0.
			if(item.getIs_option().equals("1") == false)
			{
				if(count == 0)
				{
					GroupsHelper.showToast("请选择\"" + item.getName() + "\"", 10);
					return false;		
				}
			}
		}
		else if (item.getValue().getType().equals("23"))
		{
			// Required items are checked with isValidFormat whatever the value is; optional items
			// are checked only when non-empty.
			if(item.getIs_option().equals("1") == false)
			{
				if (ValidationUtils.isValidFormat(item.getValue().getValue()) == false)
				{
					GroupsHelper.showToast("\"" + item.getName() + "\"" + "不是个有效的手机号码", 10);
					return false;
				}
				
			}
			else
			{
				// An optional empty value is accepted without a format check.
				if(item.getValue().getValue().equals(""))
				{

				}
				else
				{
					if (ValidationUtils.isValidFormat(item.getValue().getValue()) == false)
					{
						GroupsHelper.showToast("\"" + item.getName() + "\"" + "不是个有效的手机号码", 10);
						return false;
					}
				}
			}
		}
		else if (item.getValue().getType().equals("22"))
		{
			if(item.getIs_option().equals("1") == false)
			{
				if (ValidationUtils.isNumeric(item.getValue().getValue()) == false)
				{
					GroupsHelper.showToast("\"" + item.getName() + "\"" + "不是个有效的电话号码", 10);
					return false;
				}
			}
			else
			{
				if(item.getValue().getValue().equals(""))
				{
					
				}
				else
				{
					if (ValidationUtils.isNumeric(item.getValue().getValue()) == false)
					{
						GroupsHelper.showToast("\"" + item.getName() + "\"" + "不是个有效的电话号码", 10);
						return false;
					}
				}				
			}
		}
		else if (item.getValue().getType().equals("21"))
		{
			if(item.getIs_option().equals("1") == false)
			{
				if (ValidationUtils.isEmail(item.getValue().getValue()) == false)
				{
					GroupsHelper.showToast("\"" + item.getName() + "\"" + "不是个有效的邮箱", 10);
					return false;
				}
			}
			else
			{
				if(item.getValue().getValue().equals(""))
				{
					
				}
				else
				{
					if (ValidationUtils.isEmail(item.getValue().getValue()) == false)
					{
						GroupsHelper.showToast("\"" + item.getName() + "\"" + "不是个有效的邮箱", 10);
						return false;
					}
				}
			}
		}
		else if(item.getValue().getType().equals("17"))
		{

		}
		else
		{			
			// Same groups as isFilled, but each failure gets a "fill in" or "choose" toast naming
			// the item.
			if(item.getIs_option().equals("1") == false)
			{
				if (isTextInputType(item))
				{
					if(item.getValue().getValue().equals(""))
					{
						GroupsHelper.showToast("请填写\"" + item.getName() + "\"", 10);
						return false;
					}
				}
				else if (isMultiSelectType(item) || isListType(item) || isUserPicker(item))
				{
					if (item.getValue().getValues() == null || item.getValue().getValues().isEmpty())
					{
						GroupsHelper.showToast("请选择\"" + item.getName() + "\"", 10);
						return false;
					}
				}
				else if (isSingleSelectType(item) || isDateType(item))
				{
					if(item.getValue().getValue().equals(""))
					{
						GroupsHelper.showToast("请选择\"" + item.getName() + "\"", 10);
						return false;
					}
				}
				else if (isFileType(item))
				{
					if (item.getValue().getFiles() == null || item.getValue().getFiles().isEmpty())
					{
						GroupsHelper.showToast("请选择\"" + item.getName() + "\"", 10);
						return false;
					}
				}
				else if (isTableType(item))
				{
					if (item.getValue().getTable() == null || item.getValue().getTable().isEmpty())
					{
						GroupsHelper.showToast("请填写\"" + item.getName() + "\"", 10);
						return false;
					}
				}
			}				
		}
		
		return true;
	}

	/**
	 * Compares the value of item1 against item2 using item1's type code. Lists are compared as
	 * sets of the same size, text-like values as strings, files by file_id, and tables row by row
	 * and cell by cell through recursion. Type codes that fit no group report no change.
	 */
	public static boolean isValueChanged(ShenpiCustomItemContent item1, ShenpiCustomItemContent item2)
	{
		if (isMultiSelectType(item1) || isListType(item1) || isUserPicker(item1))
		{
			ArrayList<String> values1 = new ArrayList<String>();
			ArrayList<String> values2 = new ArrayList<String>();

			if (item1.getValue().getValues() != null)
			{
				values1 = item1.getValue().getValues();
			}

			if (item2.getValue().getValues() != null)
			{
				values2 = item2.getValue().getValues();
			}

			// Order is ignored: ["a","b"] against ["b","a"] is unchanged, but ["a"] against
			// ["a","b"] is changed on size.
			if (values1.size() != values2.size())
			{
				return true;
			}

			for (String value : values1)
			{
				if (values2.contains(value) == false)
				{
					return true;
				}
			}
		}
		else if (isTextInputType(item1) || isSingleSelectType(item1) || isDateType(item1))
		{
			if (item1.getValue().getValue().equals(item2.getValue().getValue()) == false)
			{
				return true;
			}
		}
		else if (isFileType(item1))
		{
			ArrayList<FileItemContent> list1 = new ArrayList<FileItemContent>();
			ArrayList<FileItemContent> list2 = new ArrayList<FileItemContent>();

			if (item1.getValue().getFiles() != null)
			{
				list1 = item1.getValue().getFiles();
			}

			if (item2.getValue().getFiles() != null)
			{
				list2 = item2.getValue().getFiles();
			}

			// Any file in item1 with an empty file_id counts as a change, before the lists are
			// compared.
			for (FileItemContent f : list1)
			{
				if (f.getFile_id().equals(""))
				{
					return true;
				}
			}

			if(list1.size() != list2.size())
			{
				return true;
			}
			
			// Each file of item1 must have a file_id present in item2; together with the size
			// check this finds replaced files.
			for (FileItemContent f1 : list1)
			{
				boolean findFile = false;

				for (FileItemContent f2 : list2)
				{
					if (f1.getFile_id().equals(f2.getFile_id()))
					{
						findFile = true;
					}
				}

				if (findFile == false)
				{
					return true;
				}
			}
		}
		else if (isTableType(item1))
		{
			ArrayList<ExcelAppModuleContent.ExcelAppApproverItem> list1 = new ArrayList<ExcelAppModuleContent.ExcelAppApproverItem>();
			ArrayList<ExcelAppModuleContent.ExcelAppApproverItem> list2 = new ArrayList<ExcelAppModuleContent.ExcelAppApproverItem>();

			if (item1.getValue().getTable() != null)
			{
				list1 = item1.getValue().getTable();
			}

			if (item2.getValue().getTable() != null)
			{
				list2 = item2.getValue().getTable();
			}

			// Rows are paired by position, so reordered rows count as changed when their cells
			// differ.
			if(list1.size() != list2.size())
			{
				return true;
			}
			else
			{
				for (int rowIndex = 0; rowIndex < list1.size(); rowIndex++)
				{
					ExcelAppModuleContent.ExcelAppApproverItem o1 = list1.get(rowIndex);
					ExcelAppModuleContent.ExcelAppApproverItem o2 = list2.get(rowIndex);

					// A row pair is compared only when both rows have cell lists, and cells are
					// paired by index up to the length of the first row's list.
					if (o1.getExcel_content_list() != null && o2.getExcel_content_list() != null)
					{
						for (int cellIndex = 0; cellIndex < o1.getExcel_content_list().size(); cellIndex++)
						{
							if (isValueChanged(o1.getExcel_content_list().get(cellIndex), o2.getExcel_content_list().get(cellIndex)))
							{
								return true;
							}
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Table row: a title, an add button that opens the row editor for a new copy of the template,
	 * and the current rows rebuilt from the model.
	 */
	private void createArrayItemView(final ShenpiCustomItemContent content, final ViewGroup parent)
	{
		View itemView = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_array_item, null);
		// Added and tagged before the rows are built, so later updateExcelRow and
		// addExcelItemsByKey calls can find this row by key.
		parent.addView(itemView);
		final ImageView divider = (ImageView)itemView.findViewById(R.id.divider);
		final ImageView application_option_img  = (ImageView)itemView.findViewById(R.id.setting_option_img);

		TextView title = (TextView)itemView.findViewById(R.id.setting_title);
		title.setText(content.getName());

		final LinearLayout root = (LinearLayout)itemView.findViewById(R.id.setting_array_root);
		LinearLayout item_root = (LinearLayout)itemView.findViewById(R.id.setting_root);

		LinearLayout add = (LinearLayout)itemView.findViewById(R.id.setting_array_add);
		final boolean can_edit = content.isCan_edit();

		add.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each tap takes a fresh deep copy of the template, and index -1 tells the result
				// handler to append.
				ExcelAppModuleContent.ExcelAppApproverItem newItem = (ExcelAppModuleContent.ExcelAppApproverItem)content.getValue().getTable_tpl().deepCopy();
				ActivityLauncher.openCustomFlowArrayEdit(activity, applicationId, excelModule, newItem, -1, content.getKey(), "");
			}});

		if (can_edit == false)
		{
			add.setVisibility(View.GONE);
		}
		else
		{
			add.setVisibility(View.VISIBLE);
		}

		itemView.setTag(content);
		
		String showOption = "0";
		if ((content.isCan_edit() && content.getIs_option().equals("1") == false))
		{
			showOption = "1";
		}
		
		if(showOption.equals("1"))
		{
			application_option_img.setVisibility(View.VISIBLE);
		}
		else
		{
			application_option_img.setVisibility(View.GONE);
		}
		
		// Builds the rows last, after the add button and option marker are set, and recomputes sum
		// fields if a table exists.
		rebuildArrayItems(content, root, can_edit);
	}

	/**
	 * Row for an auto-computed item: always shown with read-only colors and no arrow, with the
	 * computed display name loaded through refreshItemView; its value changes only through
	 * recomputeDependents and recomputeSumTable.
	 */
	private void createComputedItemView(final ShenpiCustomItemContent content, ViewGroup parent)
	{
		View itemView = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_normal_item, null);
		final ApplicationCustomerSettingItemView custom = (ApplicationCustomerSettingItemView)itemView.findViewById(R.id.application_item);
		final ImageView divider = (ImageView)itemView.findViewById(R.id.divider);
		ImageView arrow = (ImageView)itemView.findViewById(R.id.application_arrow);
		RelativeLayout root = (RelativeLayout)itemView.findViewById(R.id.setting_root);
		parent.addView(itemView);

		root.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				custom.copyContent();
				return true;
			}
		});

		root.setBackgroundResource(R.drawable.transparent);
		arrow.setVisibility(View.GONE);
		
		// Bound with "1" whatever the item's edit flags are.
		custom.bind(0, content.getName(), getHintText(content), "1");

		// The tag must be set before refreshItemView, which finds the row by tag.
		itemView.setTag(content);
		refreshItemView(content);
		
		if (this.textColorOverride != 0)
		{
			custom.setTextColor(this.textColorOverride);
		}
		else
		{
			custom.setTextColor(DEFAULT_TEXT_COLOR);
		}
		
		custom.setTextHintColor(DEFAULT_TEXT_COLOR);
		custom.setTitleColor(DEFAULT_TEXT_COLOR);
	}

	/**
	 * Multi-choice row for codes "7", "8" and "16": the chosen options are listed under the title.
	 * Editable rows open the related-item chooser, whose request-79 result feeds
	 * refreshMultiSelect.
	 */
	private void createMultiItemView(final ShenpiCustomItemContent content, ViewGroup parent)
	{
		View itemView = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_item, null);
		parent.addView(itemView);

		ImageView arrow = (ImageView)itemView.findViewById(R.id.application_arrow);
		ImageView application_option_img = (ImageView)itemView.findViewById(R.id.setting_option_img);
		TextView title = (TextView)itemView.findViewById(R.id.setting_title);
		title.setText(content.getName());

		LinearLayout root = (LinearLayout)itemView.findViewById(R.id.setting_mutiple_root);
		RelativeLayout item_root = (RelativeLayout)itemView.findViewById(R.id.setting_root);
		final boolean can_edit = content.isCan_edit();

		if (can_edit)
		{
			// The chooser also gets the item name, which the single-select fallback call leaves
			// empty.
			item_root.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					activity.customApprovalItem = content;
					ActivityLauncher.openApplicationChooseRelated(activity, activity.customApprovalItem.getValue(), activity.customApprovalItem.getOptions_ref(), activity.customApprovalItem.getName());
				}});
		}
		else
		{
			if (content.getValue().getType().equals("8"))
			{
				arrow.setVisibility(View.GONE);
			}
			else if (content.getOptions_ref() != null && content.getValue().getValues() != null && content.getValue().getValues().isEmpty() == false && content.getValue().getValues().get(0).equals("") == false)
			{
				// Read-only rows with an options reference and a non-empty first value open the
				// detail of that first value only.
				arrow.setVisibility(View.VISIBLE);
				item_root.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						ActivityLauncher.openExcelDetail(activity, content.getOptions_ref().getApp_id(), content.getValue().getValues().get(0));
					}});
			}
			else
			{
				arrow.setVisibility(View.GONE);
			}
		}

		// A placeholder line that refreshMultiSelect below clears and redraws at once.
		addOptionView(getHintText(content), "", true, false, root, can_edit, null);

		// Tagging before refreshMultiSelect lets that method find this row by identity.
		itemView.setTag(content);

		if (can_edit == false)
		{
			title.setTextColor(DEFAULT_TEXT_COLOR);
		}
		
		String showOption = "0";
		if ((content.isCan_edit() && content.getIs_option().equals("1") == false))
		{
			showOption = "1";
		}
		
		if(showOption.equals("1"))
		{
			application_option_img.setVisibility(View.VISIBLE);
		}
		else
		{
			application_option_img.setVisibility(View.GONE);
		}

		refreshMultiSelect(content, can_edit);
	}

	/**
	 * Separator for code "17": a light gray strip 20 dp high with no content, tagged so lookups
	 * that cast tags still find an item.
	 */
	private void addSeparatorView(final ShenpiCustomItemContent content, ViewGroup parent)
	{
		LinearLayout separator = new LinearLayout(activity);
		separator.setBackgroundColor(0xffeeeeee);
		separator.setTag(content);
		parent.addView(separator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GroupsHelper.dpToPx(20.0F)));
	}

	/**
	 * Starts the photo selector with a false flag; its list comes back in the request-11 branch of
	 * onActivityResult.
	 */
	public void openGalleryChooser()
	{
		ActivityLauncher.openPhotoSelectorDefault(activity, false);
	}

	/**
	 * Must receive the page's touch events while a voice row is pressed. A move past the slop
	 * upward switches to cancel mode, and moving back switches back; a release or cancel ends the
	 * recording, restores page scrolling and resets the button.
	 */
	public void onVoiceTouch(MotionEvent ev)
	{
		if (isVoiceRecording)
		{
			if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL)
			{
				// Cleared first so that events arriving after the release are ignored.
				isVoiceRecording = false;
				// Release or cancelled gesture: restore page scrolling, finish or cancel the
				// recording, and reset the button.
				scrollView.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						return false;
					}
				});

				// A system ACTION_CANCEL always discards the recording, even when the finger never
				// moved up.
				if (cancelVoice || ev.getAction() == MotionEvent.ACTION_CANCEL)
				{
					voiceController.cancelRecording();
				}
				else
				{
					voiceController.finishRecording();
				}
				// The label and background return to the idle state, and the references are
				// dropped; the next press sets them again.
				voiceHintText.setText("按住说话");
				voiceButton.setBackgroundResource(R.drawable.chat_voice_input_bg);

				voiceHintText = null;
				voiceButton = null;
			}
			else if (ev.getAction() == MotionEvent.ACTION_MOVE)
			{
				// With touchStartY at 570 and a slop of 240 px, a finger at y 300 gives -270,
				// which switches to cancel; moving back to y 400 gives -170, which switches back.
				// The state checks make each switch fire once per crossing.
				if (ev.getY() - touchStartY < -TOUCH_SLOP_DP && cancelVoice == false)
				{
					cancelVoice = true;
					voiceController.showReleaseToCancel();
				}
				else if (ev.getY() - touchStartY > -TOUCH_SLOP_DP && cancelVoice == true)
				{
					cancelVoice = false;
					voiceController.showSlideToCancel();
				}

				System.out.println("ev.getY() y=" + ev.getY());
			}
		}
	}

	/**
	 * Handles the results of the screens started by this builder, keyed by request code. Most
	 * branches write into activity.customApprovalItem and redraw its row, so that field must still
	 * point at the item that started the screen.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Camera result: the file written to photoPath is passed through saveTempUpload, and a
		// non-empty returned path is added as a picked image.
		if (requestCode == 8 && resultCode == Activity.RESULT_OK)
		{
			String localPath = GroupsHelper.saveTempUpload(photoPath);
			if (localPath != null && localPath.equals("") == false)
			{
				List<String> files = new ArrayList<String>();
				files.add(localPath);
				addPickedFiles(files);
			}
		}
		else if (requestCode == 11 && resultCode == Activity.RESULT_OK)
		{
			// The returned list is passed straight to addPickedFiles, which skips null entries.
			Bundle bundle = data.getExtras();
			List<String> files = (List<String>) bundle.getSerializable("key_photos");
			addPickedFiles(files);
		}
		else if (requestCode == 31 && resultCode == Activity.RESULT_OK)
		{
			// Image paths are added as picked images, type "1"; anything else becomes an
			// attachment, type "3", with the returned name.
			String path = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
			String file_name = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
			if (path != null && path.equals("") == false)
			{
				if (GroupsHelper.isImageFile(path))
				{
					List<String> files = new ArrayList<String>();
					files.add(path);
					addPickedFiles(files);
				}
				else
				{
					addAttachmentFile(path, file_name);
				}
			}
		}
		else if (requestCode == 79 && resultCode == Activity.RESULT_OK)
		{
			// A result is ignored when the current item is not in this builder's list, so one
			// builder never writes into an item it did not build.
			if(contentList.contains(activity.customApprovalItem) == false)
			{
				return;
			}				
				
			// The chooser returns a whole value object, which replaces the item's value, after
			// which the single or multi row is redrawn from it.
			ShenpiCustomValueContent value = (ShenpiCustomValueContent)data.getSerializableExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY");
			if (value != null)
			{
				activity.customApprovalItem.setValue(value);
				if(isSingleSelectType(activity.customApprovalItem))
				{
					refreshItemByTag(activity.customApprovalItem);
				}
				else if(isMultiSelectType(activity.customApprovalItem))
				{
					refreshMultiSelect(activity.customApprovalItem, true);
				}
			}
		}
		else if (requestCode == 36 && resultCode == 3)
		{
			if(contentList.contains(activity.customApprovalItem) == false)
			{
				return;
			}
			
			// Users come back in the "INTENT_JOB_OWNERS_KEY" extra with result code 3.
			ArrayList<GroupInfoContent.GroupUser> users = (ArrayList<GroupInfoContent.GroupUser>) data.getSerializableExtra("INTENT_JOB_OWNERS_KEY");
			// An empty choice clears the value of code "12" or the values list of any other code,
			// and blanks the display name.
			if (users == null || users.isEmpty())
			{
				if(activity.customApprovalItem.getValue().getType().equals("12"))
				{
					activity.customApprovalItem.getValue().setValue("");
				}
				else
				{
					activity.customApprovalItem.getValue().setValues(new ArrayList<String>());
				}
				
				activity.customApprovalItem.getValue().setValue_name("");

				refreshItemByTag(activity.customApprovalItem);
			}
			else if (activity.customApprovalItem.getValue().getType().equals("24") || isUserPicker(activity.customApprovalItem))
			{
				// List and user-picker items store every chosen user id with the nicknames joined
				// as the display name.
				ArrayList<String> uids = new ArrayList<String>();
				for (GroupInfoContent.GroupUser user : users)
				{
					uids.add(user.getUser_id());
				}
				activity.customApprovalItem.getValue().setValues(uids);
				activity.customApprovalItem.getValue().setValue_name(GroupsHelper.joinNicknames(users));

				refreshItemByTag(activity.customApprovalItem);
			}
			else
			{
				// Code "12" keeps only the first user, looked up again in the local directory; if
				// the lookup fails the old value stays, but the row is still redrawn.
				if(activity.customApprovalItem.getValue().getType().equals("12"))
				{
					GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(users.get(0).getUser_id());
					if (user != null)
					{
						activity.customApprovalItem.getValue().setValue(user.getUser_id());
						activity.customApprovalItem.getValue().setValue_name(user.getNickname());
					}				
				}

				refreshItemByTag(activity.customApprovalItem);
			}
		}		
		else if (requestCode == 36 && resultCode == Activity.RESULT_OK)
		{
			if(contentList.contains(activity.customApprovalItem) == false)
			{
				return;
			}
			
			// Group results share request code 36 but arrive with RESULT_OK, which keeps them
			// apart from the user branch.
			ArrayList<GroupInfoContent.GroupInfo> groups = (ArrayList<GroupInfoContent.GroupInfo>) data.getSerializableExtra("INTENT_GROUP_LIST_KEY");

			if (groups == null || groups.isEmpty())
			{
				if (activity.customApprovalItem.getValue().getType().equals("15"))
				{
					activity.customApprovalItem.getValue().setValue("");
				}
				else if (activity.customApprovalItem.getValue().getType().equals("25"))
				{
					activity.customApprovalItem.getValue().setValues(new ArrayList<String>());
				}

				activity.customApprovalItem.getValue().setValue_name("");

				refreshItemByTag(activity.customApprovalItem);
			}
			else
			{
				// Code "15" keeps the first group only, and "25" stores all group ids with their
				// names joined.
				if (activity.customApprovalItem.getValue().getType().equals("15"))
				{					
					activity.customApprovalItem.getValue().setValue(groups.get(0).getGroup_id());
					activity.customApprovalItem.getValue().setValue_name(groups.get(0).getGroup_name());				
				}
				else if (activity.customApprovalItem.getValue().getType().equals("25"))
				{
					ArrayList<String> uids = new ArrayList<String>();
					for(GroupInfoContent.GroupInfo g : groups)
					{
						uids.add(g.getGroup_id());
					}
					
					activity.customApprovalItem.getValue().setValues(uids);
					activity.customApprovalItem.getValue().setValue_name(GroupsHelper.joinGroupNames(groups));
				}

				refreshItemByTag(activity.customApprovalItem);
				// Only a non-empty group choice notifies the content listener; clearing does not.
				contentChangedListener.onContentChanged(activity.customApprovalItem);				
			}
		}
		else if (requestCode == 61 && resultCode == Activity.RESULT_OK)
		{
			if(contentList.contains(activity.customApprovalItem) == false)
			{
				return;
			}
			
			String customer_id = data.getStringExtra("INTENT_CUSTOMER_ID_KEY");

			// An id the local directory does not know clears both value and name instead of
			// keeping the old customer.
			CustomerListContent.CustomerItemContent member = GroupDataService.getInstance().findCustomerById(customer_id);
			if(member != null)
			{
				activity.customApprovalItem.getValue().setValue_name(member.getName());
				activity.customApprovalItem.getValue().setValue(member.getId());
			}
			else
			{
				activity.customApprovalItem.getValue().setValue("");
				activity.customApprovalItem.getValue().setValue_name("");
			}

			refreshItemByTag(activity.customApprovalItem);
		} 
		else if(requestCode == 53 && resultCode == Activity.RESULT_OK)
		{
			if(contentList.contains(activity.customApprovalItem) == false)
			{
				return;
			}
			
			String latS = data.getStringExtra("INTENT_LOCATION_LAT_KEY");	
			String longtiudeS = data.getStringExtra("INTENT_LOCATION_LONG_KEY");
			String nameS = data.getStringExtra("INTENT_LOCATION_NAME_KEY");
			activity.customApprovalItem.getValue().setValue_name(nameS);
			activity.customApprovalItem.getValue().setValue(nameS);
			// The place name is used as both value and display name, and the values list is
			// rebuilt as [longitude, latitude], the order the read-only map tap reads.
			activity.customApprovalItem.getValue().setValues(new ArrayList<String>());
			activity.customApprovalItem.getValue().getValues().add(longtiudeS);
			activity.customApprovalItem.getValue().getValues().add(latS);
			refreshItemByTag(activity.customApprovalItem);
		}
		else if(requestCode == 87 && resultCode == Activity.RESULT_OK)
		{
			// Index -1 means a new row to append; the create flag, when set, opens the editor
			// again for another new row.
			int index = data.getIntExtra("INTENT_EXCEL_ITEM_INDEX", -1);
			boolean newItem = data.getBooleanExtra("INTENT_EXCEL_ITEM_CREATE_KEY", false);
			String key = data.getStringExtra("INTENT_EXCEL_ITEM_KEY");
			ExcelAppModuleContent.ExcelAppApproverItem item = (ExcelAppModuleContent.ExcelAppApproverItem)data.getSerializableExtra("INTENT_EXCEL_ITEM_CONTENT");
			updateExcelRow(item, key, index);
			
			// Sums are recomputed after every edit result, whether a row was appended or replaced.
			recomputeSumTable();

			if(newItem)
			{
				addExcelItemsByKey(key);
			}
		}		
	}

	/**
	 * Records the target list and item, then offers camera, gallery, attachment (code "4" only)
	 * and cancel. The fields must be set here because the file results come back later through
	 * onActivityResult.
	 */
	public void showAttachmentChooser(AttachmentListView manager, ShenpiCustomItemContent content)
	{
		this.attachmentManager = manager;
		activity.customApprovalItem = content;

		ArrayList<CharSequence> uploadDialogItems = new ArrayList<CharSequence>();
		uploadDialogItems.add("相机");
		uploadDialogItems.add("从相册选择");

		if(content.getValue().getType().equals("4"))
		{
			uploadDialogItems.add("附件");			
		}
		uploadDialogItems.add("取消");

		final CharSequence[] items = uploadDialogItems.toArray(new CharSequence[uploadDialogItems.size()]);

		DialogHelper.createTitledDialog(activity, "").setItems(items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// Dispatch compares the label text, so these strings must match the ones added
				// above; the cancel entry only closes the dialog.
				if (items[which].equals("相机"))
				{
					openCamera();
				}
				else if (items[which].equals("从相册选择"))
				{
					openGalleryChooser();
				}
				else if(items[which].equals("附件"))
				{
					ActivityLauncher.openFileChooser(activity);
				}
			}})
			.setTitle("请选择")
			.create()
			.show();
	}

	/**
	 * The output path is the image directory plus the current time in milliseconds; it is kept in
	 * photoPath so that the request-8 result can find the captured file.
	 */
	public void openCamera()
	{
		photoPath = GlobalDefine.imageDir + System.currentTimeMillis();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
		activity.startActivityForResult(intent, 8);
	}

	/**
	 * Creates one row per item in list order. Auto-computed items take precedence over their type
	 * code; codes "4", "19", "18" and "17" get their own rows, and the remaining groups are tried
	 * in turn. Items of any other code get no row.
	 */
	public void buildItems()
	{
		for (ShenpiCustomItemContent content : contentList)
		{
			if(content.isAutoComputeValue())
			{
				createComputedItemView(content, container);
			}
			else
			{
				// "18" is a file type for isFilled, but it is built as a voice row here, not as a
				// file row.
				if (content.getValue().getType().equals("4") || content.getValue().getType().equals("19"))
				{
					createFileItemView(content, container);
				}

				else if (content.getValue().getType().equals("18"))
				{
					createVoiceItemView(content, container);
				}
				else if (content.getValue().getType().equals("17"))
				{
					addSeparatorView(content, container);
				}
				else if (isMultiSelectType(content))
				{
					createMultiItemView(content, container);
				}
				else if (isSingleSelectType(content) || isTextInputType(content) || isDateType(content) || isListType(content))
				{
					createNormalItemView(content, container);
				}
				else if (isTableType(content))
				{
					createArrayItemView(content, container);
				}
			}
		}
	}

	/**
	 * True for code "12" with check_hint "2", and for any item whose check_hint is "3" whatever
	 * its type code.
	 */
	public static boolean isUserPicker(ShenpiCustomItemContent item)
	{
		if((item.getValue().getType().equals("12") && item.getCheck_hint().equals("2")) || (item.getCheck_hint().equals("3")))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Code "26" alone marks a table item.
	 */
	public static boolean isTableType(ShenpiCustomItemContent item)
	{
		if(item.getValue().getType().equals("26"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Codes "7", "8" and "16"; buildItems checks this group before the single-select group.
	 */
	public static boolean isMultiSelectType(ShenpiCustomItemContent item)
	{
		if (item.getValue().getType().equals("7") || item.getValue().getType().equals("8") || item.getValue().getType().equals("16"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Includes the voice code "18", so voice items are validated and compared by their files list.
	 */
	public static boolean isFileType(ShenpiCustomItemContent item)
	{
		if (item.getValue().getType().equals("4") || item.getValue().getType().equals("19") || item.getValue().getType().equals("18"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Text-like codes: "1", "2", "3", "21", "22" and "23"; only "3" triggers recomputation on
	 * edit.
	 */
	public static boolean isTextInputType(ShenpiCustomItemContent item)
	{
		if (item.getValue().getType().equals("1") || item.getValue().getType().equals("2") || item.getValue().getType().equals("3") || item.getValue().getType().equals("21") || item.getValue().getType().equals("23")|| item.getValue().getType().equals("22"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Codes "24" and "25", which hold several ids in the values list.
	 */
	public static boolean isListType(ShenpiCustomItemContent item)
	{
		if (item.getValue().getType().equals("25") || item.getValue().getType().equals("24"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Codes "9" to "15" and "20", which hold one id or name in value.
	 */
	public static boolean isSingleSelectType(ShenpiCustomItemContent item)
	{
		if (item.getValue().getType().equals("9") || item.getValue().getType().equals("10") || item.getValue().getType().equals("11") || item.getValue().getType().equals("12") || item.getValue().getType().equals("13") || item.getValue().getType().equals("14") || item.getValue().getType().equals("15") || item.getValue().getType().equals("20"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Codes "5" and "6", which choose between the date picker and the date-and-time picker.
	 */
	public static boolean isDateType(ShenpiCustomItemContent item)
	{
		if (item.getValue().getType().equals("5") || item.getValue().getType().equals("6"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
