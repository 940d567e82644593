/*
 * Shows a floating add button that opens a dimmed overlay with a ViewPager of shortcut icons, and
 * closes it again. setExpanded drives every change. On open it notifies the listener, marks the
 * sub page as open, hides the tab bar and PresentationDialog, reloads the shortcuts and rebuilds
 * the pager. On close it undoes each of those steps. In both cases setAnimate runs 100 ms later to
 * switch visibility and play the animations. setLayoutInflater must be called before opening or
 * building items, because the pager uses the activity's fragment manager and the items use its
 * inflater and image cache.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jalvenix.activity.SmartCoverActivity;
import com.jalvenix.activity.SmartCoverTabActivity;
import com.jalvenix.activity.fragment.TabBaseFragment;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.SessionManager;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;

/**
 * 完全自定义的 可以有动画的底部按钮
 */
public class SmartCoverNewButton extends RelativeLayout
{
	/**
	 * buttonRoot is static, so every new instance overwrites it and the static
	 * setViewPagerHeight always acts on the most recently initialised button.
	 */
	private static RelativeLayout buttonRoot;
	public static final String SIGN_IN_LABEL = "签到";
	public static final String NEW_WORK_RECORD_LABEL = "新工作记录";
	public static final String NEW_SALE_OPPORTUNITY_LABEL = "新销售机会";
	
	public static final String NEW_TASK_LABEL = "新任务";
	public static final String NEW_MESSAGE_LABEL = "发消息";
	public static final String NEW_CUSTOMER_LABEL = "新客户";
	public static final String NEW_EMAIL_LABEL = "新邮件";
	public static final String NEW_ANNOUNCEMENT_LABEL = "新公告";
	public static final String NEW_APPLICATION_LABEL = "新申请";
	public static final String CHECK_IN_LABEL = "打考勤";
	public static final String MORE_APPS_LABEL = "更多应用";
	
	public static final int COLUMNS				= 3;
	/**
	 * The number of icons on one pager page; refreshPages and onFragmentInstantiated both divide
	 * iconList into slices of this size.
	 */
	public static final int ITEMS_PER_PAGE		= 9;
	private Context context;
	private RelativeLayout button;
	private ImageView buttonImage;
	private ImageView plusIcon;
	private RelativeLayout maskRoot;
	private RelativeLayout bottomMask;

	private LayoutInflater inflater;
	private GroupsBaseActivity activity;
	/**
	 * Holds one fragment class per pager page and is handed to the adapter as its page list.
	 */
	private ArrayList<Object> pageClasses	= new ArrayList<Object>();
	private TabPagerAdapter pagerAdapter;
	private ViewPager pager;
	private ButtonListener listener;
	private int topInset;

	private ArrayList<ApplicationConfigContent.ApplicationConfigItem> iconList = new ArrayList<ApplicationConfigContent.ApplicationConfigItem>();

	private IndicatePointView indicatePointView;

	/**
	 * Button image restored by the non-animated collapse path; setAddImgRes replaces it.
	 */
	int addImgRes = R.drawable.btn_plus_red;

	
	public SmartCoverNewButton(Context context)
	{
		super(context);
		this.context = context;
		init();
	}

	public SmartCoverNewButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	public SmartCoverNewButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		init();
	}
	
	/**
	 * Rebuilds iconList from the stored shortcuts. Ten shortcuts give six items plus the more-apps
	 * entry, seven in all; three shortcuts give just those three.
	 */
	private void loadIcons() {
		this.iconList.clear();
		ArrayList<ApplicationConfigItem> all = AppSettingsStore.getShortcutList();
		// The test is strictly less than six, so exactly six shortcuts still take the else branch
		// and gain the more-apps entry.
		if(all.size() < 6){
			this.iconList.addAll(all);
		}else{
			// only the first six shortcuts fit; the rest are reached through "more apps"
			for(int i = 0;i < 6;i++){
				this.iconList.add(all.get(i));
			}
			this.iconList.add(new ApplicationConfigItem(MORE_APPS_LABEL));
		}
	}

	private void init()
	{
		// Inflates the layout into this view itself, so the findViewById calls below search this
		// button's own children.
		RelativeLayout.inflate(this.context, R.layout.smart_cover_new_button, this);

		loadIcons();
		
		indicatePointView = (IndicatePointView) findViewById(R.id.indicate_point_view);
		button = (RelativeLayout) findViewById(R.id.smart_cover_new_btn);
		buttonImage = (ImageView) findViewById(R.id.smart_cover_new_btn_img);
		pager = (ViewPager) findViewById(R.id.smart_cover_new_btn_pager);
		bottomMask = (RelativeLayout) findViewById(R.id.smart_cover_bottom_mask);
		this.maskRoot = (RelativeLayout) findViewById(R.id.smart_cover_new_mask_root);
		buttonRoot = (RelativeLayout) findViewById(R.id.smart_cover_btn_root);
		this.plusIcon = (ImageView) findViewById(R.id.smart_cover_plus_icon);
		// The expanded state is kept in this tag. It starts as false, and setAnimate rewrites it
		// at the end of each transition; isExpanded and toggle read it.
		button.setTag(new Boolean(false));
		button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Boolean expanded = (Boolean) button.getTag();
				setExpanded(!expanded);
				
			}
		});
		// A tap on either the bottom mask or the full mask collapses the panel, so touching
		// anywhere outside the pager closes it.
		bottomMask.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                setExpanded(false);
            }
        });
		this.maskRoot.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setExpanded(false);
			}
		});

		
		this.buttonImage.setImageResource(R.drawable.btn_plus_red);
		GlobalDefine.ThemeConfig theme = GlobalDefine.getThemeConfig(SessionManager.getTheme());
		
		// The theme's image replaces the one set just above. addImgRes is not changed here, so the
		// non-animated collapse path shows addImgRes afterwards.
		buttonImage.setImageResource(theme.buttonImageRes);
		
		// Everything except the button starts hidden until the first expand.
		maskRoot.setVisibility(View.INVISIBLE);
		pager.setVisibility(View.INVISIBLE);
		bottomMask.setVisibility(View.INVISIBLE);
	}

	private void setAnimate(boolean expand)
	{
		// The animated path needs a current fragment whose grid it can animate; without one, only
		// visibility is switched.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && 
				this.pagerAdapter.getCurrentFragment() != null)
		{
			if (expand)
			{
				button.setVisibility(View.INVISIBLE);

				// Every page class added by refreshPages is SmartCoverGridFragment, so this cast holds.
				SmartCoverGridFragment view = (SmartCoverGridFragment) this.pagerAdapter.getCurrentFragment();
				RelativeLayout grid = view.getGridRoot();
				
					maskRoot.setVisibility(View.VISIBLE);
					pager.setVisibility(View.VISIBLE);
					// Replays whatever animation each grid child already carries, then fades the
					// mask from 0 to 0.5 and the button root from 0 to 1 over 330 ms.
					for(int i = 0;i < grid.getChildCount();i++){
						View vi = grid.getChildAt(i);
						vi.startAnimation(vi.getAnimation());
					}
					ViewHelper.setAlpha(this.maskRoot, 0);
					ViewHelper.setAlpha(buttonRoot, 0);
					ViewPropertyAnimator.animate(this.maskRoot).alpha(.5f).setDuration(330);
					ViewPropertyAnimator.animate(buttonRoot).alpha(1.0f).setDuration(330);
			}else{
				button.setVisibility(View.VISIBLE);
				SmartCoverGridFragment view = (SmartCoverGridFragment) this.pagerAdapter.getCurrentFragment();
				RelativeLayout grid = view.getGridRoot();
				
				for (int i = 0; i < grid.getChildCount(); i++) {
					View vi = grid.getChildAt(i);
					
					// i % 3 repeats 0, 1, 2, so in each group of three children the slides start
					// at 0, 30 and 60 ms.
					int row = i % 3;
					int delay = row * 30;
					
					LayoutParams lp = (LayoutParams) vi.getLayoutParams();
					// Each child slides down by the grid height minus its own top margin. In a 600
					// px grid, a child at top margin 200 moves 400 px, which brings it to the
					// grid's bottom edge.
					vi.setAnimation(SlideAnimations.createSlideOutAnimation(context, delay, lp.leftMargin, grid.getHeight() - lp.topMargin));
					vi.startAnimation(vi.getAnimation());
				}
				maskRoot.setVisibility(INVISIBLE);
				for (int i = 0; i < grid.getChildCount(); i++) {
					View vi = grid.getChildAt(i);
					vi.clearAnimation();
				}
				pager.setVisibility(View.GONE);
			}
		}else{
			if (expand)
			{
				button.setVisibility(View.INVISIBLE);
				
					maskRoot.setVisibility(View.VISIBLE);
					pager.setVisibility(View.VISIBLE);
			}else{
				button.setVisibility(View.VISIBLE);
				
				maskRoot.setVisibility(INVISIBLE);
				pager.setVisibility(View.GONE);
				buttonImage.setImageResource(addImgRes);
			}
		}
		// The tag is written only here, so isExpanded keeps returning the old state during the 100
		// ms delay after setExpanded.
		button.setTag(new Boolean(expand));
	}

	/**
	 * Resizes the shared button root. Because that field is static, it throws if no instance has
	 * been created yet.
	 */
	public static void setViewPagerHeight(int height)
	{
		LayoutParams lp = (LayoutParams) buttonRoot.getLayoutParams();
		lp.height = height;
		buttonRoot.setLayoutParams(lp);
	}

	public void setExpanded(final boolean expand)
	{
		if (expand)
		{
			if (listener != null)
			{
				listener.onShow();
			}
			SmartCoverActivity.isSubPageOpen = true;
			SmartCoverTabActivity.hideTabBar();
			setVisibility(View.VISIBLE);
			PresentationDialog.hide();

			// The icons are reloaded on every open, so changes to the stored shortcut list show up
			// the next time the panel opens.
			loadIcons();
			refreshPages();
		}
		else
		{
			if (listener != null)
			{
				listener.onHide();
			}
			SmartCoverActivity.isSubPageOpen = false;
			SmartCoverTabActivity.showTabBar();
			setVisibility(View.GONE);
			PresentationDialog.show(false);
		}

		// The delay gives the adapter that refreshPages just set a chance to create its current
		// fragment. If the fragment is still absent, setAnimate uses the plain visibility path.
		button.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				setAnimate(expand);
			}
		}, 100);
	}

	public ArrayList<ApplicationConfigContent.ApplicationConfigItem> getIconList(){
		return this.iconList;
	}

	public ButtonListener getListener()
	{
		return listener;
	}

	public void setListener(ButtonListener listener)
	{
		this.listener = listener;
	}

	public void collapse()
	{
		setExpanded(false);
	}

	RelativeLayout itemView;
	/**
	 * Builds one tappable grid cell and stores it in itemView, which each call overwrites. A tap
	 * collapses the panel first and then passes the item to the listener.
	 */
	public RelativeLayout createItemView(final ApplicationConfigItem item){

		itemView = (RelativeLayout) inflater.inflate(R.layout.listarray_smart_cover_new_button, null, false);
		ImageView icon = (ImageView) itemView.findViewById(R.id.smart_cover_new_img);
		TextView text = (TextView) itemView.findViewById(R.id.smart_cover_new_text);

		text.setText(item.getName());
		itemView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SmartCoverNewButton.this.setExpanded(false);
				if (listener != null)
				{
					listener.onItemSelected(item);
				}
			}
		});


		// Type "3" and type "6" items look up their app by id in separate tables and load its
		// add-new icon. If no app is found, resource 0 is set, which shows no icon.
		if(item.getType().equals("3")){
			ApplicationConfigItem real = AppSettingsStore.findTableAppById(item.getApp_id());
			if(real != null){
				ImageLoader.getInstance().displayDisk(real.getAddNewIconUrl(), icon, 
						DefaultBitmaps.getWebAppDefaultIcon(), this.activity.imageCache);
			}else{
				icon.setImageResource(0);
			}
		}else if(item.getType().equals("6")){
			ApplicationConfigItem real = AppSettingsStore.findIflowAppById(item.getApp_id());
			if(real != null){
				ImageLoader.getInstance().displayDisk(real.getAddNewIconUrl(), icon, 
						DefaultBitmaps.getWebAppDefaultIcon(), this.activity.imageCache);
			}else{
				icon.setImageResource(0);
			}
		}else if(item.getType().equals("1")){
			ImageLoader.getInstance().displayDisk(item.getIcon_url(), icon, 
					DefaultBitmaps.getWebAppDefaultIcon(), this.activity.imageCache);
			
		}else{
		
			// Built-in icons are chosen by matching the name against the label constants, and only
			// when app_url is empty. Names that match nothing keep the layout's default icon.
			if(item.getApp_url().equals("")){
				if (item.getName().equals(SIGN_IN_LABEL))
				{
					icon.setImageResource(R.drawable.smart_cover_register);
				}
				else if (item.getName().equals(NEW_WORK_RECORD_LABEL))
				{
					icon.setImageResource(R.drawable.smart_cover_notes);
				}
				else if (item.getName().equals(NEW_TASK_LABEL))
				{
					icon.setImageResource(R.drawable.smart_cover_assignment);
				}
				else if (item.getName().equals(NEW_MESSAGE_LABEL))
				{
					icon.setImageResource(R.drawable.smart_cover_messages);
				}
				else if (item.getName().equals(NEW_CUSTOMER_LABEL))
				{
					icon.setImageResource(R.drawable.smart_cover_custom);
				}
				else if (item.getName().equals(NEW_SALE_OPPORTUNITY_LABEL))
				{
					icon.setImageResource(R.drawable.smart_cover_create_sale);
				}
				else if(item.getName().equals(MORE_APPS_LABEL)){
					icon.setImageResource(R.drawable.transparent);
					text.setTextColor(0xFF4385F5);
				}
				else if(item.getName().equals(NEW_ANNOUNCEMENT_LABEL)){
					icon.setImageResource(R.drawable.smart_cover_create_announcement);
				}
				else if(item.getName().equals(NEW_APPLICATION_LABEL)){
					icon.setImageResource(R.drawable.smart_cover_create_application);
				}
				else if(item.getName().equals(CHECK_IN_LABEL)){
					icon.setImageResource(R.drawable.smart_cover_create_checkin);
				}
			}
		}
		
		// The icon is forced to 60 dp square whichever branch chose its image. The cast needs the
		// icon's parent in the item layout to be a RelativeLayout.
		LayoutParams lp = (LayoutParams) icon.getLayoutParams();
		lp.width = GroupsHelper.dpToPx(60);
		lp.height = GroupsHelper.dpToPx(60);
		icon.setLayoutParams(lp);
		
		return itemView;
	
	}
	public void refreshPages()
	{
		pageClasses.clear();
		// Adds one page for each block of nine items that is begun. Seven items give one page, ten
		// items give two (indexes 0 and 9), and an empty list gives none.
		for (int index = 0; index < iconList.size(); index++)
		{
			if (index % ITEMS_PER_PAGE == 0)
			{
				pageClasses.add(SmartCoverGridFragment.class);
			}
		}

		setupAdapter();

		pagerAdapter.setPageItems(pageClasses);
		pager.setAdapter(pagerAdapter);
		indicatePointView.setVisibility(GONE);
	}

	public void setupAdapter()
	{
		// A new adapter is built on each refresh. createFragment returns null, so fragments come
		// from the page classes and are bound when they are instantiated.
		pagerAdapter = new TabPagerAdapter(activity.getSupportFragmentManager(), pager);
		pagerAdapter.setFragmentFactory(new TabPagerAdapter.TabFragmentFactory()
		{
			@Override
			public TabBaseFragment createFragment(int position)
			{
				return null;
			}

			@Override
			public void onFragmentInstantiated(TabBaseFragment fragment, int position)
			{
				// Binds page position to its slice of iconList, capped at the list size. With ten
				// items, page 1 gets subList(9, 10).
				fragment.bind(SmartCoverNewButton.this.activity, iconList.subList(position * ITEMS_PER_PAGE, 
						(position * ITEMS_PER_PAGE + ITEMS_PER_PAGE) > iconList.size()?iconList.size():(ITEMS_PER_PAGE + position * ITEMS_PER_PAGE)), position, pagerAdapter);
				((SmartCoverGridFragment) fragment).setCoverButton(SmartCoverNewButton.this);
			}

			@Override
			public void onPageSelected(int position)
			{

			}
		});
	}

	public boolean isExpanded()
	{
		Boolean expanded = (Boolean) button.getTag();
		return expanded;
	}

	public void toggle()
	{
		if (button != null)
		{
			// Reads the tag without a null check, so it relies on init having set the tag to
			// false.
			setExpanded((Boolean) button.getTag() ? false : true);
		}
	}

	/**
	 * Updates the image at once and stores it for the non-animated collapse path.
	 */
	public void setAddImgRes(int resId)
	{
		addImgRes = resId;
		
		buttonImage.setImageResource(resId);
	}

	public void setLayoutInflater(GroupsBaseActivity context)
	{
		this.activity = context;
		// The activity is kept for its fragment manager and image cache, not only for the
		// inflater.
		this.inflater = context.getLayoutInflater();
		
		this.topInset = GroupsHelper.getScreenHeight(context, 0);
	}

	public interface ButtonListener{
		void onItemSelected(ApplicationConfigItem item);
		void onShow();
		void onHide();
	}
	
	public static class SlideAnimations {

		public static Animation createSlideInAnimation(final Context context,int delay, int toXDelta, int fromYDelta) {

			AnimationSet set = new AnimationSet(false);
			
			// Moves the view from fromYDelta down to its own position over 460 ms, after the given
			// delay.
			TranslateAnimation slideInAnimation = new TranslateAnimation(0,0,fromYDelta,0);
			
			slideInAnimation.setDuration(460);
			
			slideInAnimation.setStartOffset(delay);
			
			slideInAnimation.setInterpolator(new Interpolator() { 
			    
				float power = 20;
				@Override 
			        public float getInterpolation(float t) { 
			            if (power == 1) 
			                return 1-(1-t)*(1-t); 
			            else 
			                return (float) (1 - Math.pow(1-t, 2 * power)); 
			        } 
			    }); 
			
			
			// With fill-before on and fill-after off, the view holds its start offset during the
			// delay and returns to its layout position when the animation ends.
			set.setFillAfter(false);
			set.setFillBefore(true);
			set.setFillEnabled(true);
			set.addAnimation(slideInAnimation);
			set.setStartOffset(0);
			set.start();
			set.startNow();
			
			return set;
			
		}
		
		public static Animation createSlideOutAnimation(final Context context,int delay, int toXDelta, int toYDelta) {
						
			AnimationSet set = new AnimationSet(false);
			
			// Moves the view from its place down by toYDelta over 200 ms.
			TranslateAnimation slideOutAnimation = new TranslateAnimation(0, 0, 0,toYDelta);
			
			slideOutAnimation.setStartOffset(delay);
			slideOutAnimation.setDuration(200);
						
			
			slideOutAnimation.setInterpolator(new Interpolator() { 
			    
				float power = 2;
				@Override 
			        public float getInterpolation(float t) { 
			            if (power == 1) 
			                return t*t; 
			            else 
			                return (float) Math.pow(t, power); 
			        } 
			    });			
			
			set.setFillAfter(false);
			set.setFillBefore(true);
			set.setFillEnabled(true);
			set.addAnimation(slideOutAnimation);
			set.setStartOffset(0);

			return set;
			
		}
		
	}

}
