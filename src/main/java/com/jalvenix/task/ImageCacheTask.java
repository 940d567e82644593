/*
 * Makes sure an image url is in the local cache. The task returns no content, so any listener gets
 * null.
 */
package com.jalvenix.task;

import android.graphics.Bitmap;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ImageCache;
import com.jalvenix.content.BaseContent;

import java.io.File;

public class ImageCacheTask extends NetTask {

    String imageUrl;

    public ImageCacheTask(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    protected BaseContent buildContent() {
        // A bitmap that loads is only recycled to free its memory. Otherwise the image is
        // downloaded to the cache path built from the cleaned url.
        Bitmap image = ImageCache.loadBitmapFromUrl(imageUrl);
        if (image != null) {
            image.recycle();
        } else {
            String encodedUrl = GroupsHelper.cleanUrlTruncated(imageUrl);
            File targetFile = new File(GroupsHelper.getImageCachePath(encodedUrl));
            GroupsHelper.downloadToFile(imageUrl,targetFile);
        }

        return null;
    }
}
