/*
 * Plays a step-by-step tutorial from a list of items read as JSON from a profile.txt under the
 * guide directory, taken either from the app's assets or from the file system. Once the root view
 * is measured, adjustLayout fits gifRoot to the 1080x1845 design aspect and sets the scale used to
 * map each item's design-space rectangle onto the screen. playNextGuide then plays each item's
 * animated GIF for its duration and calls showFocusArea, which adds a transparent button over the
 * target area. Tapping that button advances to the next item. The shared playing flag makes taps
 * during playback do nothing, and the activity finishes after the last item.
 */
package com.jalvenix.activity;

import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.BaseContent;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GuideDetailActivity extends GroupsBaseActivity{
	TextView quitButton;
	GifImageView gifView;
	RelativeLayout gifRoot;
	RelativeLayout rootLayout;
	ImageView focusView;
	
	/**
	 * Starts at -1 so the first playNextGuide call moves to item 0.
	 */
	int itemIndex = -1;
	private String guideDir="";
	private boolean assetMode;
	private boolean playing = false;
	List<GuideItem> guideItems;
	
	/**
	 * Set by adjustLayout to gifRoot's fitted size rather than the device size. showTip uses it to
	 * choose which side of the target the tip goes on.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	
	private final int designWidth = 1080;
	private final int designHeight = 1845;
	/**
	 * Pixels per design unit, screenWidth / 1080. It stays 0 until adjustLayout runs, so focus
	 * areas must not be built before then.
	 */
	private float scale=0;
	
	/**
	 * Adds a hint bubble next to rect. With isButton the bubble's OK button advances the guide.
	 * Otherwise the button is hidden and a tap released inside rect advances it, while the
	 * listener consumes every touch on gifRoot.
	 */
	private void showTip(final Rect rect,String hint,boolean isButton){
		
		final View tipView = getLayoutInflater().inflate(R.layout.popupwindow_guide_tip, null);
		TextView tipText = (TextView)tipView.findViewById(R.id.tip_hints);
		tipText.setText(hint);
		Button okButton = (Button)tipView.findViewById(R.id.tip_ok_btn);
		if(isButton){
			okButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(playing){
						return;
					}
					gifRoot.removeView(tipView);
					playNextGuide();
				}
			});
			gifRoot.setOnTouchListener(null);
		}
		else{
			okButton.setVisibility(View.GONE);
			gifRoot.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_UP){
						if(!playing){
							if(rect.contains((int)event.getX(), (int)event.getY())){
								gifRoot.removeView(tipView);
								playNextGuide();
							}
						}
					}
					return true;
				}
			});
		}
		// Measuring with zero specs (UNSPECIFIED) gives the tip's natural size, which the
		// placement below needs before the tip is attached.
		tipView.measure(0, 0);
		RelativeLayout.LayoutParams params = null;
		params = new RelativeLayout.LayoutParams(tipView.getMeasuredWidth(), tipView.getMeasuredHeight());
		// The tip goes above the target when it fits above rect.top, otherwise just below
		// rect.bottom.
		if(rect.top>tipView.getMeasuredHeight()){
			params.topMargin = rect.top-tipView.getMeasuredHeight();
		}
		else{
			params.topMargin = rect.bottom;
		}
		// The tip is anchored at the target's horizontal centre. It extends rightwards if it fits
		// within screenWidth, otherwise it ends at that centre.
		int x = (int)(rect.left+rect.width()*0.5f);
		if(screenWidth-x>tipView.getMeasuredWidth()){
			params.leftMargin = x;
		}
		else{
			params.leftMargin = x-tipView.getMeasuredWidth();
		}
		gifRoot.addView(tipView, params);
	}
	
	/**
	 * Reads the item list from the assets. It returns null when the asset can't be read, which
	 * onCreate treats like an empty list.
	 */
	private List<GuideItem> parseAssetGuideItems(String asset){
		try {
			String json = GroupsHelper.readStreamToString(getAssets().open(asset));
			return JSON.parseArray(json, GuideItem.class);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The name is resolved against guideDir, as an asset path in asset mode or a file path
	 * otherwise. It returns null if the GIF can't be opened.
	 */
	private GifDrawable createGifDrawable(String gifName){
		try {
			if(assetMode){
				return new GifDrawable(getAssets(), guideDir+gifName);
			}
			else{
				return new GifDrawable(guideDir+gifName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private List<GuideItem> parseFileGuideItems(String file){
		try {
			String json = GroupsHelper.readStreamToString(new FileInputStream(file));
			// Curly double quotes in a hand-edited profile are turned into straight ones before
			// fastjson parses it. Any failure yields null.
			json = json.replace("”", "\"");
			json = json.replace("“", "\"");
			return JSON.parseArray(json, GuideItem.class);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The four comma-separated fields of event_rect are x, y, width and height in design units.
	 * They are scaled here; with scale 0.5, "100,200,300,400" becomes a 150x200 box at (50,100),
	 * provided each field parses as written.
	 */
	private void showFocusArea(GuideItem item){
		String type="";
		if(item!=null){
			type = item.type;
		}
		//type 2:光效点
		String event_rect = item.event_rect;
		String position[] = event_rect.split(",");
		int x = (int)(scale*GroupsHelper.parseIntOr(position.length>0?position[0]:"", 0));
		int y = (int)(scale*GroupsHelper.parseIntOr(position.length>1?position[1]:"", 1));
		int w = (int)(scale*GroupsHelper.parseIntOr(position.length>2?position[2]:"", 2));
		int h = (int)(scale*GroupsHelper.parseIntOr(position.length>3?position[3]:"", 3));
		Rect rect = new Rect(x, y, x+w, y+h);
		
		final Button button = new Button(this);
		button.setText("");
		button.setBackgroundResource(R.drawable.transparent);
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
		params.topMargin = y;
		params.leftMargin = x;
		gifRoot.addView(button,params);
		// Clears any touch handler left by showTip, so only the new button reacts.
		gifRoot.setOnTouchListener(null);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(playing){
					return;
				}
				// The pulse view and the button are removed before advancing, so they don't pile
				// up over the next GIF.
				removeFocusView();
				gifRoot.removeView(button);
				playNextGuide();
				
			}
		});
		
		//显示动画
		if("2".equals(type)){
			focusView = new ImageView(this);
			
			RelativeLayout.LayoutParams animParams = new RelativeLayout.LayoutParams(70,70);
			animParams.leftMargin = (int) ((rect.left+rect.right)*0.5f-70*0.5f);
			animParams.topMargin = (int) ((rect.top+rect.bottom)*0.5f-70*0.5f);
			gifRoot.addView(focusView,animParams);
			AnimationDrawable anim= (AnimationDrawable) getResources().getDrawable(R.drawable.guide_focus_animation);
			focusView.setBackgroundDrawable(anim);
			anim.start();
		}
	}
	
	private void removeFocusView(){
		if(focusView!=null){
			gifRoot.removeView(focusView);
			focusView = null;
		}
	}
	
	/**
	 * Letterboxes gifRoot to the design aspect inside rootLayout. For example, a 1440x1920 root is
	 * wider than 1080/1845 ≈ 0.585, so the height stays 1920, the width becomes 1123 and the left
	 * margin 158, giving a scale of about 1.04. A taller root keeps its width and is centred
	 * vertically instead.
	 */
	private void adjustLayout(){
		int w = rootLayout.getMeasuredWidth();
		int h = rootLayout.getMeasuredHeight();
		float realRatio = w/(float)h;
		float designRatio = designWidth/(float)designHeight;
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)gifRoot.getLayoutParams();
		if(realRatio>designRatio){
			layoutParams.height = h;
			layoutParams.width = (int)(h*designRatio);
			layoutParams.leftMargin = (int)(0.5f*(w-layoutParams.width));
		}
		else{
			layoutParams.width = w;
			layoutParams.height = (int)(w/designRatio);
			layoutParams.topMargin = (int)(0.5f*(h-layoutParams.height));
		}
		screenWidth = layoutParams.width;
		screenHeight = layoutParams.height;
		scale = screenWidth/(float)designWidth;
		gifRoot.setLayoutParams(layoutParams);
	}
	
	/**
	 * Called once after layout and then from each tap. A GIF drawable's duration is its total
	 * frame time; the second post stops it and shows the tap target after that time.
	 */
	private void playNextGuide(){
		itemIndex++;
		if(itemIndex<guideItems.size()){
			final GuideItem item = guideItems.get(itemIndex);
			try{
				
				final GifDrawable gif = createGifDrawable(item.gif_name);
				int duration = gif.getDuration();
				// The drawable is attached after 500 ms, while the end-of-item timer counts from
				// now.
				gifView.postDelayed(new Runnable() {
					@Override
					public void run() {
						gifView.setBackgroundDrawable(gif);
					}
				}, 500);
				gifView.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						gif.stop();
						playing = false;
						showFocusArea(item);
					}
				}, duration);
				gif.start();
				playing = true;
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		else{
			// Running past the last item ends the tutorial.
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide_detail);
		// The directory needs a trailing separator because "profile.txt" and the GIF names are
		// appended directly.
		guideDir = getIntent().getStringExtra("INTENT_GUIDE_DIR_KEY");
		assetMode = getIntent().getBooleanExtra("INTENT_GUIDE_ASSET_KEY", false);
		if(assetMode){
			guideItems = parseAssetGuideItems(guideDir+"profile.txt");
		}
		else{
			guideItems = parseFileGuideItems(guideDir+"profile.txt");
		}
		
		// A missing or empty profile closes the activity before any views are wired, so the later
		// methods can assume at least one item.
		if(guideItems==null||guideItems.size()==0){
			GroupsHelper.showToast("无法加载资源", 10);
			finish();
			return;
		}
		initViews();
		
		
	}


	@Override
	public void onCurrentUserChanged(boolean isAnonymous) {
		
	}
	
	/**
	 * Element type for the fastjson parse. Its property names match the profile's JSON keys
	 * through these setters; the enclosing activity reads the private fields directly.
	 */
	public static class GuideItem extends BaseContent{
		private String gif_name;
		private String hint;
		private String type;
		private String event_rect;
		public String getEvent_rect() {
			return event_rect;
		}
		public String getGif_name() {
			return gif_name;
		}
		public String getHint() {
			return hint;
		}
		public String getType() {
			return type;
		}
		public void setEvent_rect(String event_rect) {
			this.event_rect = event_rect;
		}
		public void setGif_name(String gif_name) {
			this.gif_name = gif_name;
		}
		public void setHint(String hint) {
			this.hint = hint;
		}
		public void setType(String type) {
			this.type = type;
		}
		
	}

	public void initViews()
	{
		gifView = (GifImageView)this.findViewById(R.id.guide_detail_gif);
		quitButton = (TextView)this.findViewById(R.id.guide_detail_quit);
		quitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		rootLayout = (RelativeLayout)this.findViewById(R.id.guide_root);
		gifRoot = (RelativeLayout)this.findViewById(R.id.guide_gif_root);
		// Measured sizes are only valid after the first layout pass. The listener removes itself
		// so that the fitting and the first item run once.
		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				adjustLayout();
				playNextGuide();
			}
		});
	}
}
