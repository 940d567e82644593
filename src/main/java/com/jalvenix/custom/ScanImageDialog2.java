/*
 * Full-screen viewer for one large image, opened by showScanImage. Calls are ignored while the
 * viewer is showing, or within 700 ms of the last accepted call. A cached bitmap is shown
 * directly. Without one, the temporary bitmap is shown while ImageLoader fills the view from disk
 * into the same cache. The cache is finalized when the dialog is detached.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ImageCache;
import com.jalvenix.custom.cropimage.ScanImageView;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.R;

/**
 *	用于查看大图的弹出框
 */
public class ScanImageDialog2 extends Dialog {

	private Context context = null;
	private long lastClickTime = 0l;
	private ImageCache bitmapCache = new ImageCache();
	private int defaultColor = 0;
	private ScanImageView scanImageView = null;
	private Window window = null;

	public ScanImageDialog2(Context context) {
		super(context, R.style.scanImageDialog);
		this.context = context;
		setContentView(R.layout.dialog_groups_scan_image);
		
		// The view gets full screen width and screen height minus the status bar. The status-bar
		// call casts context to Activity, so callers must pass an Activity.
		scanImageView = (ScanImageView)this.getWindow().findViewById(R.id.groups_scan_imageview);
		scanImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the background before closing, so the next showing starts transparent
				// until the delayed colour is applied.
				scanImageView.setBackgroundColor(0x00000000);
				ScanImageDialog2.this.dismiss();
			}
		});
		
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)scanImageView.getLayoutParams();
		lp.width = GroupsHelper.getScreenWidth(context, 0);
		lp.height = GroupsHelper.getScreenHeight(context, 0) - GroupsHelper.getStatusBarHeight((Activity)context);
		scanImageView.setLayoutParams(lp);
		
		window = getWindow();
	}

	private void applyWindowLayout(){
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.gravity = Gravity.CENTER;
		//设置Dialog的窗口大小
		lp.width = GroupsHelper.getScreenWidth(context, 0);
		lp.height = GroupsHelper.getScreenHeight(context, 0);
        window.setAttributes(lp);
	}
	
	public void setDefaultColor(int color){
		this.defaultColor = color;
	}
	
	public void showBitmap(Bitmap bm){
		scanImageView.setBitmap(bm, true);
		this.applyWindowLayout();
		this.setCanceledOnTouchOutside(true);
		show();
		// The background colour is applied 100 ms after show().
		scanImageView.postDelayed(new Runnable() {
			@Override
			public void run() {
				scanImageView.setBackgroundColor(defaultColor);
			}
		}, 100);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * 显示一个图片的大图，缓存中有则直接显示，否则先显示临时图片再去加载
	 * @param temp		一个临时的图片
	 * @param pic_id	图片ID
	 * 
	 */
	public void showScanImage(Bitmap temp,String pic_id){
		long currentClickTime = System.currentTimeMillis();

		// For example, an accepted call at t=1000 ms means a call at t=1500 is ignored and one at
		// t=1700 is accepted.
		if(this.isShowing() == false && currentClickTime -lastClickTime>=700){
			lastClickTime = currentClickTime;
			
			//从缓存中取图
			Bitmap bm = bitmapCache.getOrLoadBitmap(pic_id);
			if (bm == null) {
				this.showBitmap(temp);
				// The temporary bitmap is displayed first; ImageLoader then replaces it in
				// scanImageView and stores the loaded image in bitmapCache.
				ImageLoader.getInstance().displayDisk(pic_id,scanImageView,null,bitmapCache);
			} else {	
				this.showBitmap(bm);
			}
		}
	}

	@Override
	public void onAttachedToWindow(){   
        super.onAttachedToWindow();
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// The cache is finalized on detach, while bitmapCache stays the same field for any later
		// showing.
		bitmapCache.finalize();
	}
}
