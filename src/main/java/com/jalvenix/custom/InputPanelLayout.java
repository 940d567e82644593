/*
 * Keeps a chat screen's message list, input bar, emoji panel and a blank spacer in step as the
 * user switches between the soft keyboard and the emoji panel. The list height is the content
 * height minus the input bar, minus the panel height whenever the keyboard or panel is up. The
 * panel and spacer are both sized to the stored keyboard height. Switching holds the spacer
 * visible, flips the window's soft-input mode between adjust-resize and adjust-nothing, and
 * applies some visibility changes after short delays. Callers call init once the views are laid
 * out, then report heights and state through setKeyboardHeight, setKeyboardShowing and
 * toggleInput.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.GroupsHelper;
import com.valmedor.www.R;

public class InputPanelLayout extends RelativeLayout
{
	/**
	 * Default until a height is loaded from settings or set by setKeyboardHeight; showFacePanel
	 * copies it into the panel only when above 200 dp.
	 */
	private int keyboardHeight = GroupsHelper.dpToPx(291f);
	
	private boolean hasSavedKeyboardHeight;
	private boolean isFacePanelShown;
	private boolean keyboardShowing = false;
	/**
	 * Set by showFacePanel. The next toggleInput(true) only clears it instead of hiding the panel,
	 * so the panel just opened stays open.
	 */
	private boolean isFaceSwitchPending;
	/**
	 * When true, toggleInput(false) shows the spacer instead of opening the keyboard.
	 */
	private boolean chatInputMode = false;

	private Activity 	activity;
	private View 		chatList;
	private View 		inputBar;
	private View 		faceView;
	private View 		blankView;
	private EditText 	editText;
	private ImageView 	emojiButton;
	private InputMethodManager 	inputMethodManager;
	private Context 	context;
	
	public InputPanelLayout(Context context, View chatlist, View inputbar, View facepanel, View blankView, Activity activity, EditText editText, ImageView emojiButton)
	{
		super(context);
		this.context = context;
		this.activity = activity;
		this.chatList = chatlist;
		this.inputBar = inputbar;
		this.faceView = facepanel;
		this.blankView = blankView;
		this.editText = editText;
		this.emojiButton = emojiButton;
		this.inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * Must run after layout, because inputBar.getHeight() is 0 before the bar is measured. A saved
	 * height must be a plain integer string, since Integer.valueOf throws otherwise; an empty
	 * string keeps the default.
	 */
	public void init()
	{
		//KeyboardHeight
		String heightStr = AppSettingsStore.getConfigString("KEY_BOARD_HEIGHT_KEY");
		if (!heightStr.equals(""))
		{
			keyboardHeight = Integer.valueOf(heightStr);
			hasSavedKeyboardHeight = true;
		}
		
		RelativeLayout.LayoutParams chatlistParams = (LayoutParams) chatList.getLayoutParams();
		RelativeLayout.LayoutParams faceParams = (LayoutParams) faceView.getLayoutParams();
		
		chatlistParams.height = getContentHeight() - inputBar.getHeight();
				
		chatList.setLayoutParams(chatlistParams);
		faceView.setLayoutParams(faceParams);
		faceView.setVisibility(View.INVISIBLE);
		
		// rectify the chatlist height
		editText.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				// Deferred 50 ms so inputBar.getHeight() reflects any size change from the new
				// text before the list is resized.
				editText.postDelayed(new Runnable()
				{
					
					@Override
					public void run()
					{
						updateChatListHeight();
					}
				}, 50);
			}
		});
	}
	
	private void updateChatListHeight()
	{
		RelativeLayout.LayoutParams facepanelParams = (LayoutParams) faceView.getLayoutParams();
		RelativeLayout.LayoutParams chatListParams = (LayoutParams) chatList.getLayoutParams();
		
		// Example: content 1700 px and a 150 px bar give 1550 px; with the keyboard or panel up
		// and an 870 px panel, 680 px.
		chatListParams.height = getContentHeight() - inputBar.getHeight();
		
		if (keyboardShowing || isFacePanelShown)
			chatListParams.height -= facepanelParams.height;
		
		Log.v("updateChatListHeight = ", "" + chatListParams.height);
		
		chatList.setLayoutParams(chatListParams);
	}
	
	// Window SoftInput mode
	public static void setSoftInputMode(Activity activity, int softInputMode)
	{
		// Skips finishing activities and writes the attributes only when the mode actually
		// changes.
		if (!activity.isFinishing())
		{
			final WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
			if (attrs.softInputMode != softInputMode)
			{
				attrs.softInputMode = softInputMode;
				activity.getWindow().setAttributes(attrs);
			}
		}
	}
	
	public int getContentHeight()
	{
		// Screen height minus status bar minus a fixed 50 dp; e.g. 1920 − 60 − 150 = 1710 px at 3x
		// density.
		return GroupsHelper.getScreenHeight(context, 0) - GroupsHelper.getStatusBarHeight(activity) - GroupsHelper.dpToPx(50f);
	}
	
	public boolean hasSavedKeyboardHeight()
	{
		return hasSavedKeyboardHeight;
	}
	
	/**
	 * Returns to text-only state: panel and spacer hidden, keyboard closed after 200 ms, emoji
	 * icon restored, adjust-resize back and the list at full height.
	 */
	public void hideFacePanel()
	{
		faceView.setVisibility(View.INVISIBLE);

		blankView.setVisibility(View.GONE);
		
		blankView.postDelayed(new Runnable()
		{
			
			@Override
			public void run()
			{
				GroupsHelper.hideKeyboard(activity, editText);
			}
		}, 200);
		
		emojiButton.setImageResource(R.drawable.chat_tmoji_btn);
		
		setSoftInputMode(activity, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		LayoutParams chatListParams = (LayoutParams) chatList.getLayoutParams();
		chatListParams.height = getContentHeight() - inputBar.getHeight();
		
		isFacePanelShown = false;
		
		keyboardShowing = false;
		
		chatList.setLayoutParams(chatListParams);	
	}
	
	public boolean isFaceShowing()
	{
		return isFacePanelShown;
	}
	
	/**
	 * With the panel showing, switching back to the keyboard happens only once a keyboard height
	 * is saved; otherwise the call does nothing.
	 */
	public void toggleFacePanel()
	{
		if(!isFacePanelShown)
		{
			showFacePanel();
		}
		else
		{	
			if(hasSavedKeyboardHeight)
			{
				toggleInput(false);
			}
		}
	}
	
	/**
	 * With true, a hide that a pending panel switch may absorb. With false, brings back the
	 * keyboard (or, in chat input mode, the spacer) and closes the panel.
	 */
	public void toggleInput(boolean hideToShowFace)
	{
		if(hideToShowFace)
		{
			Log.v("isHideToShowFace", ""+isFaceSwitchPending);
			
			if(isFaceSwitchPending)
				isFaceSwitchPending = false;
			else
				hideFacePanel();
		}
		else
		{
			if(!chatInputMode)
			{
				editText.requestFocus();
				Log.v("editVisibility", "" + editText.getVisibility());
				showSoftInput(editText);
				keyboardShowing = true;
				
				// The spacer holds the keyboard's space until the window goes to adjust-resize 200
				// ms later, then is removed.
				blankView.postDelayed(new Runnable()
				{
					
					@Override
					public void run()
					{
						setSoftInputMode(activity, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
						blankView.setVisibility(View.GONE);
					}
				}, 200);
			}
			else
			{
				keyboardShowing = false;
				
				blankView.setVisibility(View.VISIBLE);
			}
			
			isFacePanelShown = false;
			isFaceSwitchPending = false;
			faceView.setVisibility(View.INVISIBLE);
			updateChatListHeight();
		}
		
		
	}
	
	public void setChatInputMode(boolean mode)
	{
		chatInputMode = mode;
	}
	
	public void setKeyboardHeight(int height)
	{
		// blankView's params are cast to LinearLayout ones, so blankView must sit in a
		// LinearLayout parent or the cast fails.
		LayoutParams inputPanelParams = (LayoutParams) faceView.getLayoutParams();
		LayoutParams chatListParams = (LayoutParams) 	chatList.getLayoutParams();
		LinearLayout.LayoutParams blankParams = (LinearLayout.LayoutParams) 	blankView.getLayoutParams();
		
		keyboardHeight = height;
		
		// Panel and spacer take the same height, so the list shrinks by the same amount whichever
		// shows; both are hidden and the flags cleared afterwards.
		blankParams.height = keyboardHeight;
		blankView.setLayoutParams(blankParams);
		
		inputPanelParams.height = keyboardHeight;
		hasSavedKeyboardHeight = true;
		Log.v("KeyBoardHeight", ""+keyboardHeight);
		chatListParams.height = getContentHeight() - inputBar.getHeight() - inputPanelParams.height;
		
		faceView.setLayoutParams(inputPanelParams);
		chatList.setLayoutParams(chatListParams);
		
		isFacePanelShown = false;

		isFaceSwitchPending = false;
		faceView.setVisibility(View.INVISIBLE);
		blankView.setVisibility(View.GONE);
	}
	
	public void setKeyboardShowing(boolean showing)
	{
		keyboardShowing = showing;
	}
	
	public void showFacePanel()
	{
		LayoutParams chatListParams = (LayoutParams) chatList.getLayoutParams();
		LayoutParams inputPanelParams = (LayoutParams) faceView.getLayoutParams();

		LinearLayout.LayoutParams blankParams = (LinearLayout.LayoutParams) blankView.getLayoutParams();
		
		
		// Adopts the stored height only above 200 dp (600 px at 3x density) and only if it
		// differs; otherwise the panel keeps its current height.
		if(keyboardHeight > GroupsHelper.dpToPx(200f) && keyboardHeight != inputPanelParams.height)
		{
			inputPanelParams.height = keyboardHeight;
			
			blankParams.height = keyboardHeight;
		}
	
		chatListParams.height = getContentHeight() - inputBar.getHeight() - inputPanelParams.height;
		Log.v("FaceShowing, List Height = ", ""+chatListParams.height);
		// Marks the switch so the next toggleInput(true) is absorbed rather than hiding the panel.
		isFaceSwitchPending = true;
		keyboardShowing = false;
		
		blankView.setLayoutParams(blankParams);
		
		isFacePanelShown = true;
		
		faceView.setLayoutParams(inputPanelParams);
		// After 150 ms the panel appears, the icon changes, and adjust-nothing is set before the
		// keyboard is hidden, so its leaving does not resize the window under the panel.
		blankView.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				faceView.setVisibility(View.VISIBLE);
				emojiButton.setImageResource(R.drawable.chat_keyboard_btn);
				
				blankView.setVisibility(View.VISIBLE);
				
				setSoftInputMode(activity, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
				inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		}, 150);
		
		Log.v("blankParams.height", ""+ blankParams.height);
		
		Log.v("faceParams.height", ""+ inputPanelParams.height);
		Log.v("faceParams.topMargin", ""+inputPanelParams.topMargin);
	}

	/**
	 * Asks for the keyboard twice: directly for the view, then by a forced toggle.
	 */
	public void showSoftInput(View v)
	{
		inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_FORCED);
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

}
