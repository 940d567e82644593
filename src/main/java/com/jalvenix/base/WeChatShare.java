/*
 * Sends text, images and webpage links to WeChat through the opensdk IWXAPI, either to a chat
 * session or to the timeline. Text and webpage shares build a SendMessageToWX.Req and send it on
 * the calling thread, shareWebpage possibly downloading its thumbnail there too. Picture and
 * advertisement shares show a progress dialog, download on a new thread in loadAndSend, and post
 * the bitmap to the handler, which dismisses the dialog and builds the request. picUrl and
 * sceneTimeline are stored by shareOnlyPic and read later by the handler, so the latest call's
 * values apply.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalvenix.content.AdvertisementContent;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.wxapi.WXThumbUtils;
import com.solmevia.utility.BitmapUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WeChatShare
{
	/**
	 * Side in pixels of the square thumbnail; thumbnails are scaled to 150x150 whatever the
	 * source's aspect ratio.
	 */
	private static final int THUMB_SIZE = 150;
	
	// 微信开发平台申请的appId
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	
	private IWXAPI api;
	private String picUrl;
	/**
	 * Read when the handler processes the download, not when shareOnlyPic is called.
	 */
	private boolean sceneTimeline;
	
	public Activity activity = null;

	/**
	 * MSG_PIC_ONLY carries a Bitmap in obj; MSG_PIC_WITH_CONTENT carries an Object[] of bitmap and
	 * payload.
	 */
	private static final int MSG_PIC_ONLY = 0;
	private static final int MSG_PIC_WITH_CONTENT = 1;
    /**
     * Bound to the looper of the thread constructing WeChatShare; any exception inside is printed
     * and swallowed, so the user sees nothing further.
     */
    Handler handler = new Handler()
    {
    	@Override
		public void handleMessage(Message msg)
    	{
    		super.handleMessage(msg);
    		try
    		{
    			// Done first, so every download message ends the dialog loadAndSend showed,
    			// whichever branch follows.
    			GroupsBaseActivity.topActivity.dismissProgressDialog();
    			if (msg.what == MSG_PIC_ONLY)
        		{
        			WXMediaMessage wxmsg = new WXMediaMessage();
        			System.out.println("shareOnlyPic pic_url "+picUrl);
        			
        			Bitmap bmp = (Bitmap) msg.obj;

        			// A null bitmap means the download or decode failed; a toast asks for a retry
        			// and no request is sent.
        			if(bmp == null)
        			{
        				GroupsHelper.showToast("发送失败，请重试", 10);
            			System.out.println("shareOnlyPic bmp null");
            			return;
        			}

        			WXImageObject wxmediaobj = new WXImageObject(bmp);
        			
        			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
        			if (thumbBmp == null)
        				System.out.println("shareOnlyPic thumbBmp null");

        			// The served opensdk has no imageUrl field; the picture travels as the bitmap's data.
        			wxmsg.mediaObject = wxmediaobj;

        			// Recycled only after the image object and the scaled thumbnail have both been
        			// made from it.
        			bmp.recycle();
        			
        			// 压缩缩略图，并获取图片数据;
        			wxmsg.thumbData = WXThumbUtils.toThumbData(thumbBmp, true);
        			
        			// 获取图片大小
        			int bit_size = wxmsg.thumbData.length;
        			
        			// Integer division for logging only: 20480 bytes of thumbnail give 20.
        			int size = bit_size / 1024;
        			System.out.println("shareOnlyPic size "+size);
        			
        			SendMessageToWX.Req req = new SendMessageToWX.Req();
        			req.transaction = buildTransaction("img");
        			req.message = wxmsg;
        			req.scene =  sceneTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        			boolean bb = api.sendReq(req);
        			if(bb)
            			System.out.println("shareOnlyPic true ");
        			else
            			System.out.println("shareOnlyPic  false");
        		}
        		else if (msg.what == MSG_PIC_WITH_CONTENT)
        		{
        			Object[] pair = (Object[]) msg.obj;
        			Bitmap bmp = (Bitmap) pair[0];
        			// Tells the user when the download produced no bitmap.
        			if(bmp == null)
        			{
        				GroupsHelper.showToast("发送失败，请重试", 10);
                		System.out.println("shareOnlyPic bmp null");
                		return;
        			}
        			
        			Object obj = pair[1];
        			// Only advertisement info payloads are shared, always to a session since
        			// timeline is false; other payloads are dropped after the dialog is dismissed.
        			if (obj instanceof AdvertisementContent.AdvertisementItemContent.AdvertisementInfoContent)
        			{
        				AdvertisementContent.AdvertisementItemContent.AdvertisementInfoContent info = (AdvertisementContent.AdvertisementItemContent.AdvertisementInfoContent) obj;
        				shareWebpageWithBitmap(bmp, info.getContent(), info.getTitle(), info.getUrl(), false);
        			}
        		}    			
    		}
    		catch (Exception e)
    		{
				e.printStackTrace();
				System.out.println("shareOnlyPic Exception "+e.toString());
			}
    	}
    };
    
	private String buildTransaction(String type)
	{
		// The type followed by the current time in milliseconds, so requests of one type made in
		// different milliseconds get distinct transactions.
		return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	public WeChatShare(Activity act)
	{
		activity = act;
		api = WXAPIFactory.createWXAPI(act, APP_ID, false);

		// A failed registration is only logged; api is still kept and later sends go through it.
		if (!api.registerApp(APP_ID))
			Log.w("Acmeshare", "微信注册失败");

		
	}

	// 缩放并压缩缩略图，返回解码后的Bitmap
    private Bitmap compressThumb(Bitmap bitmap) 
    {
    	// Encodes the 150x150 scale as JPEG at quality 100, then re-encodes at 80, 70 and lower
    	// until the size, counted as length/1000, is at most 30; e.g. 45 then 28 stops after one
    	// pass at 80, and that last encoding is decoded back to a Bitmap.
    	Bitmap ret = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
        ByteArrayOutputStream outstream = new ByteArrayOutputStream();
        ret.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
        int size = outstream.toByteArray().length/1000;
        System.out.println("shareOnlyPic  size="+size);
        
    	int quality = 80;
    	while(size> 30)
    	{
            outstream.reset();
            ret.compress(Bitmap.CompressFormat.JPEG, quality, outstream);
            quality -= 10;
            size = outstream.toByteArray().length/1000;
            System.out.println("shareOnlyPic  size="+size);
    	}
        
        return BitmapFactory.decodeStream(new ByteArrayInputStream(outstream.toByteArray()), null, null);
    }
    
    public Bitmap scaleBitmap(Bitmap bitmap){
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth = 150;
        int newHeight = 150;
        // Each axis is scaled on its own, so a 300x600 bitmap gets factors 0.5 and 0.25 and loses
        // its aspect ratio.
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap newbm = Bitmap.createBitmap(bitmap, 0, 0, width, height,
                matrix, true);
        return newbm;
    }  
	
	// 下载图片
	public static Bitmap downloadBitmap(String string)
	{
		// Blocks the calling thread with a 6-second connect timeout; any failure is printed and
		// yields null, as does a stream BitmapFactory cannot decode.
		Bitmap bmp = null;
		try
		{
			URL url = new URL(string);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(6000);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			InputStream is = conn.getInputStream();
			bmp = BitmapFactory.decodeStream(is);
			is.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return bmp;
	}

    /**
     * Shows the dialog on the calling thread, then downloads on a new thread. The result reaches
     * the handler in the message it posts.
     */
    private void loadAndSend(final String url,final int what,final Object obj)
    {
    	// Stays up until the handler receives this download's message.
    	GroupsBaseActivity.topActivity.showProgressDialog("请稍候...");
        Thread t = new Thread()
        {
            @Override
            public void run()
            {
            	Bitmap bmp = null;
            	try
            	{
            		URL myFileUrl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
                    conn.setConnectTimeout(6000);
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    InputStream is = conn.getInputStream();
                    // Kept in a local and passed in the message, so the handler sees this
                    // download's result, which may be null.
                    bmp = BitmapFactory.decodeStream(is);
                    is.close();
            	}
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                // Sent even when bmp is null, so the handler still dismisses the dialog and shows
                // the failure toast.
                if (what == MSG_PIC_ONLY)
                	handler.obtainMessage(what, bmp).sendToTarget();
                else if (what == MSG_PIC_WITH_CONTENT)
                {
                	Message msg = handler.obtainMessage();
                	msg.what = what;
                	// Bitmap first, payload second, matching the handler's casts.
                	msg.obj = new Object[] { bmp, obj };
                	handler.sendMessage(msg);
                }
            }
        };
        t.start();
    }
    
	public void shareOnlyPic(String pic_url, boolean timeline)
	{
		picUrl = pic_url;
		sceneTimeline = timeline;

		loadAndSend(pic_url, MSG_PIC_ONLY, null);
	}

	public void shareText(String content, boolean timeline)
	{
		// Null or empty text returns before any request is built.
		if (content == null || content.length() == 0)
			return;
		

	    // 初始化一个WXTextObject对象
	    WXTextObject textObj = new WXTextObject();
	    textObj.text = content;

	    // 用WXTextObject对象初始化一个WXMediaMessage对象
	    WXMediaMessage msg = new WXMediaMessage();
	    msg.mediaObject = textObj;
	    msg.description = content;

	    // 构造一个Req
	    SendMessageToWX.Req req = new SendMessageToWX.Req();
	    req.transaction = buildTransaction("text"); // transaction字段用于唯一标识一个请求
	    req.message = msg;
	    req.scene = timeline ?
	                    SendMessageToWX.Req.WXSceneTimeline :
	                    SendMessageToWX.Req.WXSceneSession;

	    // 调用api接口发送数据到微信
	    api.sendReq(req);
	}
	
	/**
	 * @param description 消息描述
	 */
	public void shareWebpageWithBitmap(Bitmap bmp, String title, String description, String url, boolean timeline)
	{
		bmp = BitmapUtils.compressBitmap(bmp);
	    
	    WXWebpageObject webpage = new WXWebpageObject();
	    webpage.webpageUrl = url;
	    WXMediaMessage msg = new WXMediaMessage(webpage);

	    // Timeline shares use title as the title and description, or a fixed fallback name when
	    // empty, as the description; session shares use description, or the fallback, as the title
	    // and title as the description.
	    if (timeline)
	    {
	    	msg.title = title;
	    	if(description.equals(""))
	    		msg.description = "Acmeshare";
	    	else
	    		msg.description = description;
	    }
	    else
	    {
	    	if(description.equals(""))
	    		msg.title = "Acmeshare";
	    	else
	    		msg.title = description;
	      
	    	msg.description = title;
	    }

	    // 压缩缩略图，并获取图片数据
	    Bitmap thumb = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);

	    msg.thumbData = WXThumbUtils.toThumbData(thumb, true);

	    SendMessageToWX.Req req = new SendMessageToWX.Req();
	    // A fixed string per scene instead of a timestamped one from buildTransaction.
	    req.transaction = String.valueOf(timeline ? "wxpyq" : "wxhy");
	    req.message = msg;
	    req.scene = timeline ?
	                    SendMessageToWX.Req.WXSceneTimeline :
	                    SendMessageToWX.Req.WXSceneSession;

	    // 调用api接口发送数据到微信
	    api.sendReq(req);
	}
	
	/**
	 * @param imageUrl 缩略图
	 * @param description 消息描述
	 */
	public void shareWebpage(String imageUrl, String title, String description, String url, boolean timeline)
	{
		try
		{
		    WXWebpageObject webpage = new WXWebpageObject();
		    webpage.webpageUrl = url;
		    WXMediaMessage msg = new WXMediaMessage(webpage);

		    // Same title and description mapping as shareWebpageWithBitmap.
		    if (timeline)
		    {
		    	msg.title = title;
		    	if(description.equals(""))
		    		msg.description = "Acmeshare";
		    	else
		    		msg.description = description;
		    }
		    else
		    {
		    	if(description.equals(""))
		    		msg.title = "Acmeshare";
		    	else
		    		msg.title = description;
		      
		    	msg.description = title;
		    }

		    // Thumbnail data is attached only when an image URL is given; the cached copy is tried
		    // before a download on the calling thread.
		    if (imageUrl != null && !"".equals(imageUrl))
		    {
		    	Bitmap bmp = ImageCache.loadBitmapFromUrl(imageUrl);
		    	if (bmp == null)
		    		bmp = downloadBitmap(imageUrl);
		    	
				// 压缩缩略图，并获取图片数据;
				Bitmap thumb = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
		    	// If both loads return null, the scaling throws, the catch prints it and no
		    	// request is sent.
		    	bmp.recycle();
		    	
		        msg.thumbData = WXThumbUtils.toThumbData(thumb, true);
		    }
		    
		    SendMessageToWX.Req req = new SendMessageToWX.Req();
		    req.transaction = String.valueOf(timeline ? "wxpyq" : "wxhy");
		    req.message = msg;
		    req.scene = timeline ?
		                    SendMessageToWX.Req.WXSceneTimeline :
		                    SendMessageToWX.Req.WXSceneSession;

		    // 调用api接口发送数据到微信
		    api.sendReq(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	    
	}
	
	/**
	 * Downloads like shareOnlyPic, but the handler shares obj as a webpage with the bitmap as
	 * thumbnail.
	 */
	public void shareAdvertisementPic(String url, Object obj)
	{
		loadAndSend(url, MSG_PIC_WITH_CONTENT, obj);
	}
}
