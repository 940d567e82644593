/*
 * Application object that sets up process-wide services at start and holds static handlers used by
 * other code. onCreate stores the application context and runs the app's initializers, crash
 * reporting, web view and analytics SDKs. It also registers a call client listener that turns
 * status callbacks into handleEvent calls on the current top screen. Static handlers delay
 * finishing or starting activities, show the soft keyboard, and deliver decoded images to a cache
 * and an ImageView on the handler's thread.
 */
package com.valmedor.www;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.multidex.MultiDex;

import appinit.AppInitializer;

import com.zalnolio.cloudcc.CloudCcClient;
import com.zalnolio.cloudcc.ClientCallback;
import com.zalnolio.cloudcc.SdkFacade;
import com.melletix.k9.K9;
import com.jalvenix.base.ChannelHelper;
import com.jalvenix.base.CrashReportHandler;
import com.jalvenix.base.ImageCache;
import com.jalvenix.base.JSAutoCompute;
import com.jalvenix.base.RouteRegistry;
import com.jalvenix.net.GroupHttpClient;
import com.jalvenix.net.HttpStatusException;
import com.valmedor.threadmission.ImageLoader;
import com.tencent.smtt.sdk.QbSdk;
import com.umeng.commonsdk.UMConfigure;

import pl.droidsonroids.gif.GifDrawable;

public class IKanApplication extends K9 {
	public static final String TAG = "IKanApplication";
    /**
     * Set in onCreate and null before that.
     */
    public static Context appContext;
    public static Application application = null;

    /**
     * Message payload for softInputHandler, pairing the screen that owns the input method with the
     * view that should receive input.
     */
    public static class SoftInputTarget{
    	private Activity mActivity;
    	private View mView;
    	public Activity getActivity() {
			return mActivity;
		}
		public View getView() {
			return mView;
		}
		public void setActivity(Activity activity) {
			this.mActivity = activity;
		}
		public void setView(View view) {
			this.mView = view;
		}
    }
    /**
     * Expects msg.obj to be a SoftInputTarget; flag 1 equals InputMethodManager.SHOW_IMPLICIT.
     */
    public static Handler softInputHandler = new Handler(){
    	@Override
    	public void handleMessage(android.os.Message msg) {
    		super.handleMessage(msg);
    		SoftInputTarget st = (SoftInputTarget)msg.obj;
    		InputMethodManager imm = (InputMethodManager) st.getActivity().getSystemService(INPUT_METHOD_SERVICE);
    		imm.showSoftInput(st.getView(), 1);
    	};
    };

    /**
     * Null until onCreate assigns it, which happens after the route and app initializers have run.
     */
    public static Application getInstance() {
        return application;
    }

    private static Handler finishHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            Activity activity = (Activity) msg.obj;
            if (activity != null)
            {
                activity.finish();
            }
        }
    };

    /**
     * Posts a finish 150 ms later; a null activity is ignored when the message arrives.
     */
    public static void finishActivityDelayed(Activity activity)
    {
        Message message = finishHandler.obtainMessage();
        message.what = 0;
        message.obj = activity;
        finishHandler.sendMessageDelayed(message, 150);
    }
    
    /**
     * Payload for startActivityHandler; if either field is null, the start is skipped.
     */
    static class ActivityIntentHolder {
    	public Activity activity;
    	public Intent intent;
    	
    	public ActivityIntentHolder(Activity activity, Intent intent) {
			this.activity = activity;
			this.intent = intent;
		}
    }

    private static Handler startActivityHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            ActivityIntentHolder holder = (ActivityIntentHolder) msg.obj;
            if (holder != null)
            {
                if (holder.activity != null && holder.intent != null) {
                	holder.activity.startActivity(holder.intent);
                }
            }
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here, before onCreate, so classes in secondary dex files can be loaded by the
        // initializers.
        MultiDex.install(this);
    }

    /**
     * Starts the activity 200 ms later through the holder above.
     */
    public static void startActivityDelayed(Activity activity, Intent intent)
    {
        Message message = startActivityHandler.obtainMessage();
        message.what = 0;
        message.obj = new ActivityIntentHolder(activity,intent);
        startActivityHandler.sendMessageDelayed(message, 200);
    }

    @Override
    public void onCreate() {
   	 super.onCreate();
   	 // Assigned first so later initializers and static callers can use it.
   	 appContext = getApplicationContext();
   	 JSAutoCompute.getInstance();

   	 RouteRegistry.getInstance().registerRoutes(getApplicationContext());

   	 AppInitializer.getInstance().init(this);

   	 IKanApplication.application = this;

        CrashReportHandler.getInstance().init(appContext);
        
        // The callback only logs whether the web view core finished initializing.
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
			
			@Override
			public void onViewInitFinished(boolean b) {
				Log.d("app"," onViewInitFinished is "+ b);
			}
			
			@Override
			public void onCoreInitFinished() {
				
			}
		};
		QbSdk.initX5Environment(getApplicationContext(), cb);
        // Analytics is initialized with the build's channel name for a phone device.
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", ChannelHelper.getChannel(this), UMConfigure.DEVICE_TYPE_PHONE, null);

        // A failure in the call SDK setup is printed and swallowed, so the error handler and image
        // handler below are still registered.
        try
		{

			SdkFacade.getInstance().init(appContext);

        CloudCcClient.getInstance().setListener(new ClientCallback()
        {
             @Override
             public void onLocalAddressObtained()
             {
             }

             @Override
             public void onMonitorStatus(int i)
             {
                 // Status 2 sends event 18; -1, 0, 1, 3 and 4 send 17; any other value sends
                 // nothing.
                 switch (i)
                 {
                     case -1:
                         GroupsBaseActivity.topActivity.handleEvent(17,null);
                         break;
                     case 0:
                         GroupsBaseActivity.topActivity.handleEvent(17,null);
                         break;

                     case 1:
                         GroupsBaseActivity.topActivity.handleEvent(17,null);
                         break;
                     case 2:
                         GroupsBaseActivity.topActivity.handleEvent(18,null);
                         break;
                     case 3:
                         GroupsBaseActivity.topActivity.handleEvent(17,null);
                         break;
                     case 4:
                         GroupsBaseActivity.topActivity.handleEvent(17,null);
                         break;
                 }
             }

             @Override
             public void onP2pConnected()
             {

                 // A peer-to-peer connection sends event 18.
                 GroupsBaseActivity.topActivity.handleEvent(18,null);
             }

             @Override
             public void onSocketLinked()
             {
             }

             @Override
             public void onRemoteCallStatus(int i)
             {
                 // Status 2 sends event 18; -1, 0, 1, 3, 4 and 5 send 17; any other value sends
                 // nothing.
                 switch (i)
                 {
                     case -1:
                         GroupsBaseActivity.topActivity.handleEvent(17,null);
                         break;
                     case 0:
                         GroupsBaseActivity.topActivity.handleEvent(17,null);
                         break;
                     case 1:

                         GroupsBaseActivity.topActivity.handleEvent(17,null);
                         break;
                     case 2:
                         GroupsBaseActivity.topActivity.handleEvent(18,null);
                         break;
                     case 3:
                         GroupsBaseActivity.topActivity.handleEvent(17,null);
                         break;
                     case 4:

                         GroupsBaseActivity.topActivity.handleEvent(17,null);
                         break;
                     case 5:

                         GroupsBaseActivity.topActivity.handleEvent(17,null);
                         break;
                 }
             }

             @Override
             public void onPeerCallStatus(int i)
             {
                 // Read once into a local and checked for null, so nothing is sent before any
                 // screen exists.
                 GroupsBaseActivity topActivity = GroupsBaseActivity.topActivity;
                 if(topActivity == null)
                     return;

                 // 3 maps to event 16; 1 (logged in, waiting for an expert) and 4 send nothing.
                 // Every other value, including unlisted ones, maps to 17.
                 if (i == 3)
                 {
                     topActivity.handleEvent(16,null);
                 } else if (i == 1 || i == 4) {

                 } else if (i == 2) {

                     topActivity.handleEvent(17,null);
                 } else if (i == 0) {
                     topActivity.handleEvent(17,null);
                 }
                 else if (i == 5){
                     topActivity.handleEvent(17,null);
                 }
                 else {
                     topActivity.handleEvent(17,null);
                 }
             }
         });
		  } catch (Exception e) {
         e.printStackTrace();
			}

        // Receives an HttpStatusException in msg.obj; it is cast and nothing else is done with it.
        GroupHttpClient.setErrorHandler(new Handler()
        {
			@Override
			public void handleMessage(Message msg)
			{
				HttpStatusException exception = (HttpStatusException) msg.obj;
				super.handleMessage(msg);
			}
        });
        // Image loader results are delivered through imageHandler.
        ImageLoader.setMainHandler(imageHandler);
    }

    /**
     * Carries one decode result; the constructor stores gifThumb in bitmap and reqBitmap in
     * thumbnail. cancelled only stops the ImageView update, not the caching.
     */
    public static class ImageLoadTask{
        public Bitmap bitmap = null;
        public GifDrawable gifDrawable = null;
        public Bitmap thumbnail = null;
        public ImageView imageView = null;
        public String url = null;
        public ImageCache target = null;
        private boolean cancelled = false;

        public ImageLoadTask(String url, ImageView imageView, Bitmap gifThumb, GifDrawable gifDrawable, Bitmap reqBitmap, ImageCache mImageCache) {
            this.url = url;
            this.bitmap = gifThumb;
            this.gifDrawable = gifDrawable;
            this.thumbnail = reqBitmap;
            this.imageView = imageView;
            this.target = mImageCache;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

    }

    /**
     * Caches the bitmap under the url if present, otherwise the GIF; then, unless cancelled, shows
     * the bitmap on the view. A GIF-only result is cached but not displayed here.
     */
    private static Handler imageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ImageLoadTask task = (ImageLoadTask) msg.obj;

            if (task != null && task.target != null) {

                if (task.bitmap != null) {
                    task.target.putBitmap(task.url, task.bitmap);
                } else if (task.gifDrawable != null) {
                    task.target.putGif(task.url, task.gifDrawable);
                }
            }

            if (task != null && task.imageView != null && !task.isCancelled()) {
                if (task.bitmap != null) {
                    task.imageView.setImageBitmap(task.bitmap);
                }
            }
        }
    };

	@Override
	public void onTerminate() {
        // Releases the SDK facade; the platform calls onTerminate only in emulated processes, not
        // on production devices.
        SdkFacade.getInstance().destroy();
		super.onTerminate();
		
	}
}
