/*
 * Shows a job's title and rich-text body in a RichEditor, lets the user edit them, and either
 * hands the result back to the caller or submits it as a create-or-modify task. onCreate reads the
 * job from Intent extras into fields, and initViews wires the editor, title bar, toolbar and
 * format popup. The editor's callbacks keep jobContent, richContent and the format-button
 * highlights current. saveJob then reads those fields, and submitChanges uploads through
 * CreateAndModifyTask. Images come from the camera or album through onActivityResult, are uploaded
 * by uploadAndAttach, and are inserted into the editor as remote URLs.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.github.danielnilsson9.colorpickerview.dialog.ColorPickerDialogFragment;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.CreateAndModifyTask;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.JobListContent;
import com.jalvenix.custom.KeyboardLayout;
import com.jalvenix.custom.TaskEditScopeDialog;
import com.jalvenix.custom.richeditor.RichEditor;
import com.jalvenix.task.FileUploadManager;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class JobEditActivity extends GroupsBaseActivity implements View.OnClickListener, ColorPickerDialogFragment.ColorPickerDialogListener {

	private RichEditor richEditor;
	private LinearLayout titleLeftLayout;
	private LinearLayout titleRightLayout;
	private LinearLayout titleCenterLayout;
	/**
	 * Plain title text, kept current by the editor's onTitleChange callback and read when saving.
	 */
	private String jobContent;
	/**
	 * HTML body, kept current by onContentChange; when empty at start, initViews derives it from
	 * jobContent.
	 */
	private String richContent;
	/**
	 * An empty id makes saveJob return the content to the caller instead of submitting it.
	 */
	private String jobId;
	private TextView titleRightText;
	private TextView titleLeftText;
	/**
	 * Parallel to resourceLengths by index; syncResources pads the lengths with "0" when the two
	 * sizes differ.
	 */
	private ArrayList<String> resourceUrls;
	private ArrayList<String> resourceLengths;
	/**
	 * Rebuilt by syncResources from the URL and length pairs and passed to CreateAndModifyTask on
	 * submit.
	 */
	private ArrayList<CreateAndModifyTask.FileContent> fileContents = new ArrayList<CreateAndModifyTask.FileContent>();
	private KeyboardLayout keyboardLayout;
	/**
	 * Camera output path; it is saved in onSaveInstanceState so that request 91 can still find the
	 * photo if the activity is recreated while the camera is open.
	 */
	private String photoPath = "";

	private ImageButton fontButton;
	private ImageButton paragraphButton;
	private ImageButton redoButton;
	private ImageButton undoButton;
	private ImageButton insertImageButton;

	private HorizontalScrollView toolbarScroll;

	/**
	 * When true, the title bar offers the edit/confirm button and the toolbar, and "1" is passed
	 * to setHtml and insertCheckbox; otherwise the view is read-only.
	 */
	private boolean updateRoot;
	private Handler handler;
	/**
	 * "1" makes saveJob ask for an edit scope through TaskEditScopeDialog before submitting.
	 */
	private String cycleEnabled = "";

	/**
	 * Takes precedence over anotherUserId when submitChanges chooses the context key.
	 */
	private String groupId = "";
	private String anotherUserId = "";

	private static final int DEFAULT_MODE = 0;

	private PopupWindow formatPopup;
	private ImageButton boldButton;
	private ImageButton italicButton;
	private ImageButton underlineButton;
	private ImageButton strikethroughButton;
	private ImageButton heading2Button;
	private ImageButton removeFormatButton;

	private ImageButton alignLeftButton;
	private ImageButton alignCenterButton;
	private ImageButton alignRightButton;
	private ImageButton checkboxButton;

	private ImageButton bulletsButton;
	private ImageButton numbersButton;

	/**
	 * Set by updateButtonStates when the caret's decorations include H2, passed to setHeading on
	 * the next heading click, then cleared.
	 */
	private boolean headingPending = false;

	/**
	 * Index i is the icon for allSubButtons.get(i), so this order must match the order
	 * bindSubActions adds buttons: six text buttons, then six paragraph buttons.
	 */
	private int[] normalIcons = {
			R.drawable.fwb_bold_btn_n_3x,
			R.drawable.fwb_italic_btn_n_3x,
			R.drawable.fwb_underline_btn_n_3x,
			R.drawable.fwb_delete_btn_n_3x,
			R.drawable.fwb_heading_btn_n_3x,
			R.drawable.fwb_eraser_btn_n_3x,
			R.drawable.fwb_left_btn_n_3x,
			R.drawable.fwb_middle_btn_n_3x,
			R.drawable.fwb_right_btn_n_3x,
			R.drawable.fwb_checkbox_btn_n_3x,
			R.drawable.fwb_list_btn_n_3x,
			R.drawable.fwb_list1_btn_n_3x };

	/**
	 * Pressed-state twins of normalIcons, at the same indices.
	 */
	private int[] pressedIcons = {
			R.drawable.fwb_bold_btn_p_3x,
			R.drawable.fwb_italic_btn_p_3x,
			R.drawable.fwb_underline_btn_p_3x,
			R.drawable.fwb_delete_btn_p_3x,
			R.drawable.fwb_heading_btn_p_3x,
			R.drawable.fwb_eraser_btn_p_3x,
			R.drawable.fwb_left_btn_p_3x,
			R.drawable.fwb_middle_btn_p_3x,
			R.drawable.fwb_right_btn_p_3x,
			R.drawable.fwb_checkbox_btn_p_3x,
			R.drawable.fwb_list_btn_p_3x,
			R.drawable.fwb_list1_btn_p_3x };

	private ArrayList<ImageButton> allSubButtons = new ArrayList<ImageButton>();
	private ArrayList<ImageButton> textSubButtons = new ArrayList<ImageButton>();
	private ArrayList<ImageButton> alignSubButtons = new ArrayList<ImageButton>();

	/**
	 * 0 means no popup is open and focus changes drive the toolbar; 1 shows the text-style row and
	 * 2 shows the paragraph row.
	 */
	private int panelMode = DEFAULT_MODE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Missing string extras fall back to empty lists here, so syncResources and later size
		// checks can run without null checks.
		super.onCreate(savedInstanceState);
		this.jobId = this.getIntent().getStringExtra("INTENT_JOB_ID_KEY");
		this.jobContent = this.getIntent().getStringExtra("INTENT_JOB_CONTENT_KEY");
		this.cycleEnabled = this.getIntent().getStringExtra("INTENT_JOB_CYCLE_ENABLE_KEY");
		this.richContent = this.getIntent().getStringExtra("INTENT_CONTENT_RICH_KEY");
		this.updateRoot = this.getIntent().getBooleanExtra("INTENT_JOB_UPDATE_ROOT_KEY", false);
		if (jobContent == null) {
			jobContent = "";
		}
		this.resourceUrls = this.getIntent().getStringArrayListExtra("INTENT_JOB_RESOURCES_URL_KEY");
		this.groupId = this.getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
		this.anotherUserId = this.getIntent().getStringExtra("INTENT_ANOTHER_USER_ID_KEY");
		if (this.resourceUrls == null) {
			this.resourceUrls = new ArrayList<String>();
		}
		this.resourceLengths = this.getIntent().getStringArrayListExtra("INTENT_JOB_RESOURCES_LENGTH_KEY");
		if (this.resourceLengths == null) {
			this.resourceLengths = new ArrayList<String>();
		}
		syncResources();
		// Only photoPath is restored; the job itself is read again from the launching Intent.
		if (savedInstanceState != null) {
			this.photoPath = savedInstanceState.getString("photo_path", "");
		}
		setContentView(R.layout.activity_job_edit);

		this.initViews();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("photo_path", this.photoPath);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the editor when the activity goes away.
		richEditor.destroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onCurrentUserChanged(boolean isCommpany) {
	}

	/**
	 * Wraps uploaded file items so that buildContent reports only the first one to the task
	 * listener.
	 */
	public class FileItemTask extends NetTask {
		private ArrayList<FileItemContent> items;

		public FileItemTask(ArrayList<FileItemContent> items) {
			this.items = items;
		}

		@Override
		protected BaseContent buildContent() {
			return this.items.get(0);
		}
	}

	public void initViews() {

		this.richEditor = (RichEditor) this.findViewById(R.id.editor);
		// Font sizes, colour and padding are handed straight to the editor before any content is
		// loaded.
		richEditor.setEditorFontSize(15);
		richEditor.setEditorTitleFontSize(18);
		richEditor.setEditorFontColor(333333);
		richEditor.setPadding(10, 10, 10, 10);

		// plain-text content only: split it into a title and the rich body
		if (richContent == null || richContent.equals(""))
		{
			String content = jobContent;
			jobContent = GroupsHelper.getFirstNonBlankLine(content);
			richContent = GroupsHelper.trimLeadingBlankLines(content);
			richEditor.setTitle(jobContent);
			// "1" is passed when updateRoot is set and an empty string otherwise; the same rule is
			// used at every setHtml call below.
			richEditor.setHtml(richContent, updateRoot ? "1" : "");

		} else {
			richEditor.setTitle(jobContent);
			richEditor.setHtml(richContent, updateRoot ? "1" : "");
		}

		// Toggling a checkbox in read-only mode saves at once without closing, but only for an
		// existing job and only while the confirm label ("确定") is not showing.
		richEditor.setOnCheckBoxOnClickListener(new RichEditor.CheckBoxClickListener() {
			@Override
			public void onCheckBoxClick() {
				if (!jobId.equals("") && !titleRightText.getText().toString().equals("确定")) {
					saveJob(false);
				}
			}
		});

		richEditor.setOnRichEditFocusChangeListener(new RichEditor.FocusChangeListener() {
			@Override
			public void onFocusChange(boolean gotFocus) {
				// While a format popup is open, focus changes are ignored so the toolbar does not
				// grey out under the popup.
				if (panelMode == DEFAULT_MODE) {
					setToolbarEnabled(gotFocus);
				}
			}
		});

		richEditor.setOnTextChangeListener(new RichEditor.TextChangeListener() {
			@Override
			public void onTitleChange(String text) {
				jobContent = text;
			}

			@Override
			public void onContentChange(String html) {
				richContent = html;
			}
		});

		richEditor.setOnDecorationChangeListener(new RichEditor.DecorationChangeListener() {

			@Override
			public void onDecorationChange(String text, List<RichEditor.Type> types) {
				// Logs the decoration list, then refreshes the highlight of every sub-button from
				// it.
				Log.e("state", types.toString());
				updateButtonStates(types);
			}
		});

		this.toolbarScroll = (HorizontalScrollView) findViewById(R.id.job_rich_horiozntalscroll);

		this.titleRightLayout = (LinearLayout) this.findViewById(R.id.groups_titlebar_right_btn);
		this.titleRightLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The first tap switches from the edit label ("编辑") to the confirm label and makes
				// the body editable; the next tap validates and saves with finish set to true.
				if ("编辑".equals(JobEditActivity.this.titleRightText.getText().toString())) {

					JobEditActivity.this.titleRightText.setText("确定");
					richEditor.setContentEditable(true);
				} else {
					// An empty title stops the save and shows a toast.
					if ((JobEditActivity.this.resourceUrls.size() == 0 && JobEditActivity.this.jobContent == null)
							|| JobEditActivity.this.jobContent.equals("")) {
						GroupsHelper.showToast("任务内容不能为空", 10);
						return;
					}
					saveJob(true);
				}
			}
		});
		this.titleRightText = (TextView) this.findViewById(R.id.groups_titlebar_right_text);
		this.titleLeftText = (TextView) this.findViewById(R.id.groups_titlebar_left_text);

		// Both branches start non-editable; the non-root branch also hides the edit button and the
		// toolbar, so the body cannot be edited.
		if (updateRoot) {
			this.titleRightLayout.setVisibility(View.VISIBLE);
			this.titleRightText.setText("编辑");
			this.titleLeftText.setText("任务");
			richEditor.setPlaceholder("详细描述");
			richEditor.setContentEditable(false);
		} else {
			this.titleRightLayout.setVisibility(View.GONE);
			this.titleRightText.setVisibility(View.GONE);
			this.titleLeftText.setText("任务");
			richEditor.setPlaceholder("详细描述");
			toolbarScroll.setVisibility(View.GONE);
			richEditor.setContentEditable(false);
		}

		this.titleLeftLayout = (LinearLayout) this.findViewById(R.id.groups_titlebar_left_btn);
		this.titleLeftLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				JobEditActivity.this.finish();
			}
		});
		keyboardLayout = (KeyboardLayout) findViewById(R.id.job_edit_root);
		this.keyboardLayout.setOnkbdStateListener(new KeyboardLayout.OnKeyboardStateListener() {
			public void onKeyboardStateChanged(int state) {
				// Closing the keyboard also closes the format popup, which in turn resets
				// panelMode through its dismiss listener.
				if (state == KeyboardLayout.STATE_CLOSED) {
					if (null != formatPopup && formatPopup.isShowing()) {
						formatPopup.dismiss();
					}
				}
			}
		});
		redoButton = (ImageButton) this.findViewById(R.id.action_redo);
		redoButton.setOnClickListener(this);
		undoButton = (ImageButton) this.findViewById(R.id.action_undo);
		undoButton.setOnClickListener(this);
		insertImageButton = (ImageButton) this.findViewById(R.id.action_insert_image);
		insertImageButton.setOnClickListener(this);
		fontButton = (ImageButton) this.findViewById(R.id.action_font);
		fontButton.setOnClickListener(this);
		paragraphButton = (ImageButton) this.findViewById(R.id.action_paragraph);
		paragraphButton.setOnClickListener(this);

		// The popup and its sub-buttons must exist before any decoration callback calls
		// updateButtonStates.
		initFormatPopup();
		// The toolbar starts disabled and is enabled only when the editor reports focus.
		this.setToolbarEnabled(false);
	}

	/**
	 * Switches the enabled flag and the matching normal or disabled icon on each of the five
	 * toolbar buttons.
	 */
	private void setToolbarEnabled(boolean enabled) {
		if (enabled) {
			fontButton.setEnabled(true);
			fontButton.setImageResource(R.drawable.fwb_a_btn_n_3x);

			paragraphButton.setEnabled(true);
			paragraphButton.setImageResource(R.drawable.fwb_list_btn_n_3x);

			insertImageButton.setEnabled(true);
			insertImageButton.setImageResource(R.drawable.fwb_img_btn_n_3x);

			undoButton.setEnabled(true);
			undoButton.setImageResource(R.drawable.fwb_undo_btn_n_3x);

			redoButton.setEnabled(true);
			redoButton.setImageResource(R.drawable.fwb_redo_btn_n_3x);
		} else {
			fontButton.setEnabled(false);
			fontButton.setImageResource(R.drawable.fwb_a_btn_disable_3x);

			paragraphButton.setEnabled(false);
			paragraphButton.setImageResource(R.drawable.fwb_list_btn_disable_3x);

			insertImageButton.setEnabled(false);
			insertImageButton.setImageResource(R.drawable.fwb_img_btn_disable_3x);

			undoButton.setEnabled(false);
			undoButton.setImageResource(R.drawable.fwb_undo_btn_disable_3x);

			redoButton.setEnabled(false);
			redoButton.setImageResource(R.drawable.fwb_redo_btn_disable_3x);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request 90 comes from pickFromAlbum; the chosen paths arrive as a serialized list under
		// "key_photos", and each becomes an upload item of type "1".
		case 90: {
			if (resultCode == Activity.RESULT_OK) {
				if (data == null || data.equals("")) {
					break;
				}
				Bundle bundle = null;
				bundle = data.getExtras();
				List<String> photoPaths = (List<String>) bundle.getSerializable("key_photos");
				Log.e("photospath", photoPaths.get(0));
				ArrayList<FileItemContent> items = new ArrayList<FileItemContent>();
				for (String path : photoPaths) {
					FileItemContent item = new FileItemContent();
					item.setFile_path(path);
					item.setType("1");
					items.add(item);
				}
				this.uploadFiles(items);
			}
		}
			break;
		// Request 91 comes from takePhoto; the captured file at photoPath is copied to an upload
		// path, and nothing is uploaded if that path comes back null or empty.
		case 91: {
			if (resultCode == Activity.RESULT_OK) {
				String realPath = GroupsHelper.saveTempUpload(this.photoPath);
				if (realPath != null && !realPath.equals("")) {
					FileItemContent item = new FileItemContent();
					item.setFile_path(realPath);
					item.setType("1");
					ArrayList<FileItemContent> items = new ArrayList<FileItemContent>();
					items.add(item);
					this.uploadFiles(items);
				}
			}
		}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_insert_image:
			this.showImageSourceDialog();
			break;
		case R.id.action_redo:
			richEditor.redo();
			break;
		case R.id.action_undo:
			richEditor.undo();
			break;
		// Marks the toolbar button as selected and sets panelMode before showing the popup,
		// because updateSubPanelVisibility reads panelMode to choose which row to show.
		case R.id.action_font:
			v.setSelected(true);
			panelMode = 1;
			showFormatPanel(v);
			break;
		case R.id.action_paragraph:
			v.setSelected(true);
			panelMode = 2;
			showFormatPanel(v);
			break;
		case R.id.sub_action_bold:
			richEditor.setBold();
			break;
		case R.id.sub_action_italic:
			richEditor.setItalic();
			break;
		case R.id.sub_action_underline:
			richEditor.setUnderline();
			break;
		case R.id.sub_action_strikethrough:
			richEditor.setStrikeThrough();
			break;
		// headingPending tells the editor whether the caret is already in an H2; clearing it
		// afterwards means the next click needs a fresh decoration update to set it again.
		case R.id.sub_action_heading2:
			richEditor.setHeading(2, headingPending);
			headingPending = false;
			break;
		case R.id.sub_action_removeformat:
			richEditor.removeFormat();
			break;
		case R.id.sub_action_align_left:
			richEditor.setAlignLeft();
			break;
		case R.id.sub_action_align_center:
			richEditor.setAlignCenter();
			break;
		case R.id.sub_action_align_right:
			richEditor.setAlignRight();
			break;
		case R.id.sub_action_insert_checkbox:
			// Uses the same updateRoot flag as setHtml.
			richEditor.insertCheckbox(updateRoot ? "1" : "");
			break;
		case R.id.sub_action_Bullets:
			richEditor.setBullets();
			break;
		case R.id.sub_action_Numbers:
			richEditor.setNumbers();
			break;

		default:
			break;
		}
	}

	/**
	 * Each button is tagged with the RichEditor.Type that updateButtonStates compares against. The
	 * remove-format and checkbox buttons are both tagged UNDEFINE, so they light up whenever the
	 * editor reports that type.
	 */
	private void bindSubActions(View root) {
		boldButton = (ImageButton) root.findViewById(R.id.sub_action_bold);
		boldButton.setTag(RichEditor.Type.BOLD);
		textSubButtons.add(boldButton);
		boldButton.setOnClickListener(this);

		italicButton = (ImageButton) root.findViewById(R.id.sub_action_italic);
		italicButton.setTag(RichEditor.Type.ITALIC);
		textSubButtons.add(italicButton);
		italicButton.setOnClickListener(this);

		underlineButton = (ImageButton) root.findViewById(R.id.sub_action_underline);
		underlineButton.setTag(RichEditor.Type.UNDERLINE);
		textSubButtons.add(underlineButton);
		underlineButton.setOnClickListener(this);

		strikethroughButton = (ImageButton) root.findViewById(R.id.sub_action_strikethrough);
		strikethroughButton.setTag(RichEditor.Type.STRIKETHROUGH);
		textSubButtons.add(strikethroughButton);
		strikethroughButton.setOnClickListener(this);

		heading2Button = (ImageButton) root.findViewById(R.id.sub_action_heading2);
		heading2Button.setTag(RichEditor.Type.H2);
		textSubButtons.add(heading2Button);
		heading2Button.setOnClickListener(this);

		removeFormatButton = (ImageButton) root.findViewById(R.id.sub_action_removeformat);
		removeFormatButton.setTag(RichEditor.Type.UNDEFINE);
		textSubButtons.add(removeFormatButton);
		removeFormatButton.setOnClickListener(this);

		alignLeftButton = (ImageButton) root.findViewById(R.id.sub_action_align_left);
		alignLeftButton.setTag(RichEditor.Type.JUSTIFYLEFT);
		alignSubButtons.add(alignLeftButton);
		alignLeftButton.setOnClickListener(this);

		alignCenterButton = (ImageButton) root.findViewById(R.id.sub_action_align_center);
		alignCenterButton.setTag(RichEditor.Type.JUSTIFYCENTER);
		alignSubButtons.add(alignCenterButton);
		alignCenterButton.setOnClickListener(this);

		alignRightButton = (ImageButton) root.findViewById(R.id.sub_action_align_right);
		alignRightButton.setTag(RichEditor.Type.JUSTIFYRIGHT);
		alignSubButtons.add(alignRightButton);
		alignRightButton.setOnClickListener(this);

		checkboxButton = (ImageButton) root.findViewById(R.id.sub_action_insert_checkbox);
		checkboxButton.setTag(RichEditor.Type.UNDEFINE);
		alignSubButtons.add(checkboxButton);
		checkboxButton.setOnClickListener(this);

		bulletsButton = (ImageButton) root.findViewById(R.id.sub_action_Bullets);
		bulletsButton.setTag(RichEditor.Type.UNORDEREDLIST);
		alignSubButtons.add(bulletsButton);
		bulletsButton.setOnClickListener(this);

		numbersButton = (ImageButton) root.findViewById(R.id.sub_action_Numbers);
		numbersButton.setTag(RichEditor.Type.ORDEREDLISTS);
		alignSubButtons.add(numbersButton);
		numbersButton.setOnClickListener(this);

		// Text buttons come first and paragraph buttons second; this combined order is what
		// indexes normalIcons and pressedIcons.
		allSubButtons.addAll(textSubButtons);
		allSubButtons.addAll(alignSubButtons);
	}

	/**
	 * A non-focusable popup leaves focus and the keyboard with the editor. The background drawable
	 * together with outside-touchable lets a tap outside close it.
	 */
	private void initFormatPopup() {
		View formatView = LayoutInflater.from(JobEditActivity.this).inflate(R.layout.richedit_btn_layout, null, false);
		bindSubActions(formatView);
		formatPopup = new PopupWindow(formatView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		formatPopup.setFocusable(false);
		formatPopup.setOutsideTouchable(true);
		formatPopup.setBackgroundDrawable(new BitmapDrawable());
	}

	/**
	 * Every button is reset to its normal icon and then set to pressed if its tag equals any
	 * reported type. For example, with [BOLD, H2], index 0 (bold) and index 4 (heading) get
	 * pressed icons and headingPending becomes true.
	 */
	private void updateButtonStates(List<RichEditor.Type> states) {
		for (int i = 0; i < allSubButtons.size(); i++) {
			ImageButton btn = allSubButtons.get(i);
			btn.setSelected(false);
			btn.setImageResource(normalIcons[i]);
			for (RichEditor.Type type : states) {
				RichEditor.Type btnType = (RichEditor.Type) btn.getTag();
				if (btnType == type) {
					btn.setSelected(true);
					btn.setImageResource(pressedIcons[i]);
				}
				// This only ever sets the flag; it is cleared in onClick after a heading click.
				if (type == RichEditor.Type.H2) {
					headingPending = true;
				}
			}
		}
	}

	private void showLinkDialog() {

		AlertDialog.Builder builder = DialogHelper.createTitledDialog(this, "插入链接");
		View view = DialogHelper.createTwoTextEntryView(this);
		builder.setView(view);
		final EditText urlEdit = (EditText) view.findViewById(R.id.dialog_edit);
		final EditText descEdit = (EditText) view.findViewById(R.id.dialog_edit2);
		urlEdit.setHint("请输入链接");
		descEdit.setHint("链接描述");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String url = urlEdit.getText().toString();
				String desc = descEdit.getText().toString();
				// An empty URL shows a toast and inserts nothing; the dialog still closes.
				if (url == null || url.equals("")) {
					GroupsHelper.showToast("链接不能为空！", Toast.LENGTH_SHORT);
					return;
				}
				richEditor.insertLink(url, desc);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	private void showFormatPanel(final View view) {

		// A new dismiss listener is set on each show so that the toolbar button that opened the
		// popup is the one deselected, and panelMode returns to DEFAULT_MODE.
		formatPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				view.setSelected(false);
				panelMode = DEFAULT_MODE;
			}
		});
		updateSubPanelVisibility();
		// Anchored to the toolbar and shifted up by 80 dp so the popup sits over it.
		formatPopup.showAsDropDown(toolbarScroll, 0, -GroupsHelper.dpToPx(80.0F));
	}

	/**
	 * For any other mode the rows keep their last visibility.
	 */
	private void updateSubPanelVisibility() {
		if (panelMode == 1) {
			for (View v : textSubButtons) {
				v.setVisibility(View.VISIBLE);
			}
			for (View v : alignSubButtons) {
				v.setVisibility(View.GONE);
			}
		} else if (panelMode == 2) {
			for (View v : textSubButtons) {
				v.setVisibility(View.GONE);
			}
			for (View v : alignSubButtons) {
				v.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onDialogDismissed(int dialogid) {

	}

	@Override
	public void onColorSelected(int dialogId, int color) {
		// Applies the picked colour, then refocuses the editor and reopens the keyboard so typing
		// can continue.
		richEditor.setTextColor(color);
		GroupsHelper.focusAndShowKeyboard(GroupsBaseActivity.topActivity, richEditor);
	}

	public void showColorPicker() {
		// Dialog id 0, starting colour black; onColorSelected receives the result.
		DialogFragment dialogFragment = ColorPickerDialogFragment.newInstance(0, null, null, Color.BLACK, true);
		dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.LightPickerDialogTheme);
		dialogFragment.show(getFragmentManager(), "d");
	}

	public void confirmReset() {

		AlertDialog dlg = DialogHelper.createTitledDialog(JobEditActivity.this, "确定恢复默认格式吗？").setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Runs only after the user confirms.
				richEditor.restoreDefaultFormat();
			}
		}).create();
		dlg.show();
	}

	private void uploadFiles(ArrayList<FileItemContent> items) {
		// Passes "0" as the job id whatever the current jobId is.
		this.uploadAndAttach(items, "0");
	}

	/**
	 * Rebuilds fileContents from the two parallel lists. If the sizes differ, every length becomes
	 * "0": three URLs with one length give lengths ["0","0","0"].
	 */
	public void syncResources() {
		this.fileContents.clear();
		if (this.resourceUrls.size() != this.resourceLengths.size()) {
			this.resourceLengths.clear();
			for (int i = 0; i < this.resourceUrls.size(); i++) {
				this.resourceLengths.add("0");
			}
		}
		for (int i = 0; i < this.resourceUrls.size(); i++) {
			this.fileContents.add(new CreateAndModifyTask.FileContent(this.resourceUrls.get(i), this.resourceLengths.get(i)));
		}
	}

	public void pickFromAlbum() {
		// Request code 90 must match the album branch in onActivityResult.
		ActivityLauncher.openPhotoSelector(GroupsBaseActivity.topActivity, true, 90);
	}

	private void saveJob(final boolean finish) {
		// Blurs focus, requests a content sync and hides the keyboard, then waits 200 ms before
		// reading jobContent and richContent, so those fields are read after the sync request
		// rather than at once.
		richEditor.blurFocus();
		richEditor.syncContent();
		GroupsHelper.hideKeyboard(this, richEditor);
		this.titleRightLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				// no job id yet: hand the content back to the caller instead of submitting
				if (JobEditActivity.this.jobId.equals("")) {
					Intent intent = new Intent();
					intent.putExtra("INTENT_JOB_CONTENT_KEY", JobEditActivity.this.jobContent);
					intent.putStringArrayListExtra("INTENT_JOB_RESOURCES_URL_KEY", JobEditActivity.this.resourceUrls);
					intent.putStringArrayListExtra("INTENT_JOB_RESOURCES_LENGTH_KEY", JobEditActivity.this.resourceLengths);
					// Result code 4 carries the title and resource lists but not the HTML body.
					JobEditActivity.this.setResult(4, intent);
					JobEditActivity.this.finish();
				} else {
					if ("1".equals(JobEditActivity.this.cycleEnabled)) {
						TaskEditScopeDialog.create(JobEditActivity.this, false, false, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The chosen list index, as a string, becomes the edit scope.
								JobEditActivity.this.submitChanges(which + "", finish);
							}
						}).show();
					} else {
						JobEditActivity.this.submitChanges("0", finish);
					}

				}
			}
		}, 200);
	}

	/**
	 * The context key is from_group_id when a group id is set, otherwise another_user_id when that
	 * is set, and both strings stay empty when neither is. The title is reduced to plain text, and
	 * the HTML body is sent as is.
	 */
	public void submitChanges(final String scope, final boolean finish) {
		final ProgressDialog progressDialog = DialogUtils.createTitledProgressDialog(this, "提交中...");
		progressDialog.setCancelable(false);
		String objKey = "";
		String objValue = "";
		if (groupId != null && !groupId.equals("")) {
			objKey = "from_group_id";
			objValue = groupId;
		} else if (anotherUserId != null && !anotherUserId.equals("")) {
			objKey = "another_user_id";
			objValue = anotherUserId;
		}
		CreateAndModifyTask task = new CreateAndModifyTask(this.jobId, GroupsHelper.htmlToText(jobContent), richContent, scope, objKey, objValue, this.fileContents, new CreateAndModifyTask.TaskCallback() {
			@Override
			public void onPrepare() {
				progressDialog.show();
			}

			@Override
			public void onFinish() {
				progressDialog.cancel();
			}

			@Override
			public void onUploadListFailed(ArrayList<CreateAndModifyTask.FileContent> results) {
				// After a failed upload the editor reloads the last known HTML and a toast reports
				// the failure.
				richEditor.setHtml(richContent, updateRoot ? "1" : "");
				GroupsHelper.showToast("修改失败，请稍后重试", 10);
			}

			@Override
			public void onFileFailed(CreateAndModifyTask.FileContent fileContent) {

			}

			@Override
			public void onFileUploaded(String localFilePath, String remoteUrl) {
				// Replaces the local path with its remote URL at the same position, so the result
				// Intent reports uploaded URLs.
				int index = JobEditActivity.this.resourceUrls.indexOf(localFilePath);
				JobEditActivity.this.resourceUrls.set(index, remoteUrl);
			}

			@Override
			public void onTaskCreated(JobListContent.JobItemContent item) {

				Intent intent = new Intent();
				intent.putExtra("INTENT_JOB_CONTENT_KEY", GroupsHelper.htmlToText(jobContent));
				intent.putStringArrayListExtra("INTENT_JOB_RESOURCES_URL_KEY", JobEditActivity.this.resourceUrls);
				intent.putStringArrayListExtra("INTENT_JOB_RESOURCES_LENGTH_KEY", JobEditActivity.this.resourceLengths);
				intent.putExtra("INTENT_JOB_RICH_CONTENT_KEY", richContent);
				// Uses the same result code 4 as the no-id path but also includes the HTML body.
				// The editor is reloaded whether or not the activity finishes.
				JobEditActivity.this.setResult(4, intent);
				if (finish) {
					IKanApplication.finishActivityDelayed(JobEditActivity.this);
				}
				richEditor.setHtml(richContent, updateRoot ? "1" : "");
			}
		});
		task.executeAsync();
	}

	/**
	 * The jobId parameter is not read here. On success, FileItemTask reports the first item, whose
	 * remote URL is inserted into the editor as an image; the progress dialog is dismissed on both
	 * success and failure.
	 */
	public void uploadAndAttach(ArrayList<FileItemContent> items, String jobId) {
		FileUploadManager manager = new FileUploadManager(items, new FileUploadManager.UploadListener() {

			@Override
			public void onUploadStart() {
				JobEditActivity.this.showSubmittingDialog();
			}

			@Override
			public void onUploadSuccess(final ArrayList<FileItemContent> items) {
				final NetTask task = new FileItemTask(items);
				task.setListener(new TaskListener() {
					@Override
					public void onResult(BaseContent content) {
						FileItemContent item = (FileItemContent) content;
						// Only a non-null item is inserted; the dialog is dismissed either way.
						if (item != null && !item.equals("")) {
							Log.e("item", item.getFile_url());
							JobEditActivity.this.richEditor.insertImage(item.getFile_url(), "discount");

						}
						JobEditActivity.this.dismissProgressDialog();
					}

					@Override
					public void onStart() {

					}
				});

				task.executeTask();

			}

			@Override
			public void onUploadFailure() {
				JobEditActivity.this.dismissProgressDialog();
				GroupsHelper.showToast("修改失败", 10);
			}
		});
		manager.startUpload();
	}

	public void showImageSourceDialog() {
		ArrayList<String> texts = new ArrayList<String>();
		texts.add("相机");
		texts.add("从相册选择");
		texts.add("取消");
		final CharSequence[] options = texts.toArray(new CharSequence[texts.size()]);
		// Options are matched by their label text, and the cancel entry only closes the dialog.
		AlertDialog selectImageSourceDlg = DialogHelper.createTitledDialog(GroupsBaseActivity.topActivity, "").setItems(options, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				CharSequence option = options[item];
				if (option.equals("相机")) {
					JobEditActivity.this.takePhoto();
				} else if (option.equals("从相册选择")) {
					JobEditActivity.this.pickFromAlbum();
				}
			}
		}).setTitle("请选择").create();
		selectImageSourceDlg.show();
	}

	public void takePhoto() {
		// The file name is the current time in milliseconds, and the path is kept in the field so
		// request 91 can find the photo.
		photoPath = GlobalDefine.imageDir + System.currentTimeMillis();
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		// The "output" extra asks the camera to write the full image to that file; request code 91
		// routes the result to the camera branch.
		intent.putExtra("output", Uri.fromFile(new File(photoPath)));
		startActivityForResult(intent, 91);

	}

}
