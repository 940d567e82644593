/*
 * Makes sure the image at path is in the local image cache, downloading it to a cache file named
 * from the truncated URL when loadBitmapFromUrl finds nothing. It then refreshes all widgets if
 * the image ends up available.
 */
package com.jalvenix.base;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.jalvenix.widget.WidgetBaseProvider;

import java.io.File;

public class ImageCacheTask extends AsyncTask<Void, Boolean, Boolean> {
	
	String path;
	public ImageCacheTask(String path)
	  {
		this.path = path; 
	  }
  @Override
  protected Boolean doInBackground(Void... v) {
	  if(ImageCache.loadBitmapFromUrl(path)==null)
	  {
		  String filename = GroupsHelper.cleanUrlTruncated(path);
		  File file = new File(GroupsHelper.getImageCachePath(filename));
		  if(GroupsHelper.downloadToFile(path, file))
		  {
			  // The bitmap is decoded again only to confirm the downloaded file is readable, then
			  // recycled at once since nothing here keeps it.
			  Bitmap bitmap = ImageCache.loadBitmapFromUrl(path);
			  if(bitmap!=null)
			  {
				  bitmap.recycle();
				  return true;
			  }
			  else
			  {
				  return false;
			  }
		  }
		  else 
		  {
			  return false;
		}
	  }
	  else
	  {
		  return true;
	  }
  }
  @Override
  protected void onPostExecute(Boolean result) {
	  super.onPostExecute(result);
	  if(result)
	  {
		  WidgetBaseProvider.updateAllWidgets();
	  }
  }  
}
