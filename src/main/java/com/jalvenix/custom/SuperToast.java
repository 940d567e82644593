package com.jalvenix.custom;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;
import com.valmedor.www.R;

/**
 * Subclasses supply the view through createView, and it must contain every id looked up in the
 * constructor. Showing and removal go through SuperToastManager.
 */
public abstract class SuperToast
{
   
    private static final String TAG = "SuperToast";
    private static final String NULL_CONTEXT_MESSAGE = " - You cannot use a null context.";
    private static final String DURATION_WARNING_MESSAGE = " - You should NEVER specify a duration greater than four and a half seconds for a SuperToast.";

    // Type styles
    public static final int TYPE_STANDARD = 0;
    /**
     * Any other type leaves all three sections as the layout defines them.
     */
    public static final int TYPE_BUTTON = 1;
    public static final int TYPE_PROGRESS = 2;

    
    /**
     * Animation styles available for SuperToasts.
     */
    public enum Animations
    {
        FADE, FLYIN, SCALE, POPUP
    };

    protected Context context;

    // Tools used to create the SuperToast
    private View view;
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;

    // SuperToast display settings
    private Animations animation 	= Animations.FADE;
    /**
     * show overwrites the window gravity with the same top-centre value, so placement is always
     * top-centre whatever setGravity stores.
     */
    private int gravity 			= Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    private int duration 			= Duration.DURATION_NORMAL;

    // SuperToast style
    private int style = TYPE_STANDARD;
    
    
    // SuperToast Views and Listeners
    private TextView cancelButton;
    private TextView messageView;
    private TextView editTimeButton;
    private TextView progressHint;
    private TextView progressText;
    private RelativeLayout rootLayout;
    private LinearLayout createRoot;
    private LinearLayout progressRoot;
    private RelativeLayout completeRoot;
   
    private OnDismissListener dismissListener;

    /**
     * Constructs a SuperToast of the given type.
     * 
     * @param context
     *            The context from which to associate the SuperToast.
     * @param type
     *            One of TYPE_STANDARD, TYPE_BUTTON or TYPE_PROGRESS.
     */
    public SuperToast(final Context context, int type)
    {
        // Fails at once rather than on the later inflater and window lookups.
        if (context == null)
        {
            throw new IllegalArgumentException(TAG + NULL_CONTEXT_MESSAGE);
        }

        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        style = type;
        
        // This runs inside the superclass constructor, before any subclass field initialisers, so
        // createView must not depend on subclass instance fields.
        view = createView(inflater);       

        // Gets all components in the SuperToast view
        this.cancelButton		= (TextView) view.findViewById(R.id.complelte_cancel_btn);
        this.messageView 		= (TextView) view.findViewById(R.id.complelte_textview);
        this.completeRoot 		= (RelativeLayout) view.findViewById(R.id.complelte_root);
        this.createRoot 		= (LinearLayout) view.findViewById(R.id.create_root);
        this.rootLayout 		= (RelativeLayout) view.findViewById(R.id.root_layout);
        this.editTimeButton		= (TextView) view.findViewById(R.id.complelte_edit_time_btn);
        this.progressRoot 		= (LinearLayout) view.findViewById(R.id.progress_root);
        this.progressHint 		= (TextView) view.findViewById(R.id.progress_hint);
        this.progressText 		= (TextView) view.findViewById(R.id.progress_text);

        // Shows the part of the layout that matches the type
        
        
        if(style == TYPE_STANDARD){
        		// Standard and button types share one background; progress has its own.
        		rootLayout.setBackgroundColor(0xFF4383F1);
        		createRoot.setVisibility(View.VISIBLE);
        		completeRoot.setVisibility(View.GONE);
        		progressRoot.setVisibility(View.GONE);
        }else if(style == TYPE_BUTTON){
        		rootLayout.setBackgroundColor(0xFF4383F1);
        		createRoot.setVisibility(View.GONE);
        		completeRoot.setVisibility(View.VISIBLE);
        		progressRoot.setVisibility(View.GONE);
        }else if(style == TYPE_PROGRESS){
        		rootLayout.setBackgroundColor(0xFF74CF2C);
        		progressRoot.setVisibility(View.VISIBLE);
        		createRoot.setVisibility(View.GONE);
        		completeRoot.setVisibility(View.GONE);
        }

        // Taken from the application context, so the window manager is not tied to one activity's
        // window.
        this.windowManager = (WindowManager) view.getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Creates the custom View for the SuperToast.
     * 
     * @param inflater
     *            An instance of the {@link android.view.LayoutInflater}.
     */
    protected abstract View createView(LayoutInflater inflater);

    /**
     * Cancels all SuperToasts.
     */
    public static void cancelAll()
    {
        SuperToastManager.getInstance().clearAll();
    }

    /**
     * Cancels the SuperToast.
     */
    public void dismiss()
    {
        SuperToastManager.getInstance().removeToast(this, false);
    }

    /**
     * Returns an animation constant based on the animation style chosen.
     * 
     * @return An animation constant.
     */
    private int getAnimationStyle()
    {
        if (animation == Animations.FLYIN)
        {
            return android.R.style.Animation_Translucent;
        }
        else if (animation == Animations.SCALE)
        {
            return android.R.style.Animation_Dialog;
        }
        else if (animation == Animations.POPUP)
        {
            return android.R.style.Animation_InputMethod;
        }

        return android.R.style.Animation_Toast;
    }

    /**
     * Returns the animation style for the SuperToast.
     * 
     * @return The animation style:
     *         <ul>
     *         <li> Animations.FADE </li>
     *         <li> Animations.FLYIN </li>
     *         <li> Animations.SCALE </li>
     *         <li> Animations.POPUP </li>
     *         </ul>
     */
    public Animations getAnimations()
    {
        return this.animation;
    }

    /**
     * Returns the duration of the SuperToast.
     * 
     * @return An integer value (in milliseconds) representing the duration
     *         either set by a SuperToast.Duration constant or by the duration
     *         setter.
     */
    public int getDuration()
    {
        return this.duration;
    }

    /**
     * Returns the dismiss listener.
     * 
     * @return The {@link OnDismissListener} attached to the
     *         SuperToast.
     */
    public OnDismissListener getDismissListener()
    {
        return this.dismissListener;
    }

    /**
     * Returns the view displayed on screen.
     * 
     * @return The View currently being displayed on screen.
     */
    public View getView()
    {
        return this.view;
    }

    /**
     * Returns the current WindowManager for the SuperToast.
     * 
     * @return The {@link android.view.WindowManager} currently being used by the SuperToast.
     */
    public WindowManager getWindowManager()
    {
        return this.windowManager;
    }

    /**
     * Returns the current set of LayoutParams for the SuperToast.
     * 
     * @return The {@link android.view.WindowManager.LayoutParams} used by the
     *         {@link WindowManager}.
     */
    public WindowManager.LayoutParams getLayoutParams()
    {
        return this.params;
    }

    /**
     * Returns whether or not the SuperToast is still being displayed on screen
     * to the user.
     * 
     * @return Whether or not the SuperToast is being displayed.
     */
    public boolean isShowing()
    {
        // This is true only while the view is attached and visible on screen.
        return this.view != null && this.view.isShown();
    }

    /**
     * Pauses the SuperToast that's currently displayed on screen
     */
    public void display(){
    	
    	// This asks the manager to pause this toast; remove asks it to resume.
    	SuperToastManager.getInstance().pauseToast(this);
    	
    }
    public void remove(){
    	SuperToastManager.getInstance().resumeToast(this);
    }
    
    /**
     * Sets the animation for the SuperToast.
     * 
     * @param animations
     *            The desired SuperToast animation:
     *            <ul>
     *            <li> Animations.FADE </li>
     *            <li> Animations.FLYIN </li>
     *            <li> Animations.SCALE </li>
     *            <li> Animations.POPUP </li>
     *            </ul>
     */
    public void setAnimations(final Animations animations)
    {
        this.animation = animations;
    }

    /**
     * Sets the text displayed on the SuperToast.
     * 
     * @param text
     *            A CharSequence to be displayed.
     */
    public void setText(CharSequence text)
    {
    	messageView.setText(text);
    }

    /**
     * Sets the duration of the SuperToast.
     * 
     * @param duration
     *            An integer value representing the length of time (in
     *            milliseconds) to display the SuperToast.
     */
    public void setDuration(int duration)
    {
        // Set a limit of WAY too long
        if (duration > Duration.DURATION_MAX)
        {
            Log.e(SuperToast.TAG, "SuperToast" + DURATION_WARNING_MESSAGE);
            this.duration = Duration.DURATION_MAX;
        }
        else
        {
            this.duration = duration;
        }
    }

    public void setCancelListener(View.OnClickListener cancelClickListener)
    {
    	// A subclass layout may lack these buttons, in which case setting the listener does
    	// nothing.
    	if(cancelButton != null)
    		cancelButton.setOnClickListener(cancelClickListener);
    }
    
    public void setEditTimeListener(View.OnClickListener editTimeClickListener)
    {
    	if(editTimeButton != null)
    		editTimeButton.setOnClickListener(editTimeClickListener);
    }

    /**
     * Sets the gravity of the SuperToast on the screen.
     * 
     * @param gravity
     *            Standard android gravity.
     * @param xOffset
     *            Not used.
     * @param yOffset
     *            Not used.
     */
    public void setGravity(int gravity, int xOffset, int yOffset)
    {
        this.gravity = gravity;   
    }

    /**
     * Applies a listener that receives callbacks when the SuperToast is touched.
     * 
     * @param onClickListener
     *            An {@link android.view.View.OnClickListener} listener used to
     *            receive callbacks when the SuperToast is touched.
     */
    public void setViewClickListener(View.OnClickListener onClickListener)
    {
        this.view.setOnClickListener(onClickListener);
    }

    /**
     * Sets an OnDismissListener to know when a SuperToast has been dismissed.
     * 
     * @param onDismissListener
     *            {@link OnDismissListener}
     */
    public void setDismissListener(OnDismissListener onDismissListener)
    {
        this.dismissListener = onDismissListener;
    }

    
    public void setProgress(String title,String percent){
    	
    	// Titles longer than five characters are cut to five plus an ellipsis, so "ABCDEFG" shows
    	// "ABCDE...". The title must not be null. percent gets "%" appended, so "40" shows "40%".
    	if(title.length() > 5){
    		progressHint.setText("修改任务“" + title.substring(0,5) + "...”进度为 ");
    	}else{
    		progressHint.setText("修改任务“" + title+ "”进度为 ");
    	}
    	progressText.setText(percent + "%");    	
    }
    
    /**
     * Displays the SuperToast on screen.
     */
    public void show(){
    	// Creates the layout of the SuperToast
        this.params = new WindowManager.LayoutParams();
        
        // The window is 50 dp tall, full screen width, and has no offset.
        this.params.height  = GroupsHelper.dpToPx(50);
        this.params.width   = GroupsHelper.getScreenWidth(context, 0);;
        
        // Not focusable, so key input stays with the window underneath.
        this.params.flags 	= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        this.params.windowAnimations = getAnimationStyle();
        this.params.format 	= PixelFormat.TRANSLUCENT;
        // TYPE_PHONE is a system overlay type, and adding it needs the overlay permission.
        this.params.type 	= WindowManager.LayoutParams.TYPE_PHONE;

        this.params.gravity = this.gravity;
        this.params.x 		= 0;
        this.params.y 		= 0;
		this.params.gravity	= Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        	
		// Hands the SuperToast to the manager for display
        SuperToastManager.getInstance().enqueue(this);
    }
    
    /**
     * Possible icon positions for the SuperToasts.
     */
    public enum IconPosition
    {
        LEFT, RIGHT, TOP, BOTTOM
    };

    public static class TextSize
    {
        /**
         * TextSize Constants
         */
        public static final int TEXT_SIZE_SMALL 	= 12;
        public static final int TEXT_SIZE_MEDIUM 	= 14;
        public static final int TEXT_SIZE_LARGE 	= 16;
        public static final int TEXT_SIZE_XLARGE 	= 18;
    }

    /**
     * Duration constants.
     */
    public static class Duration
    {
        public static final int DURATION_SHORT 		= 1500;
        public static final int DURATION_NORMAL 	= 2000;
        public static final int DURATION_LONG 		= 2750;
        public static final int DURATION_LONGER 	= 3500;
        /**
         * This is the clamp used by setDuration.
         */
        public static final int DURATION_MAX 		= 10000;
    }

    /**
     * Standard SuperToast types.
     */
    public enum Type
    {
        /**
         * The constructor takes the int TYPE_ constants, not this enum.
         */
        STANDARD, PROGRESS, PROGRESS_HORIZONTAL, BUTTON
    };

    /**
     * Used to detect when a SuperToast has been dismissed.
     */
    public static interface OnDismissListener
    {
        public void onDismiss(View view);
    }

    /**
     * Used to detect when a SuperActivityToast has been clicked and return
     * parcelable data.
     */
    public static interface OnParcelableClickListener
    {
        public void onClick(View view, Parcelable token);
    }
}
