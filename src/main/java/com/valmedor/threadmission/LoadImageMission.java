/*
 * Loads one image for a view on a worker thread and hands the result back to ImageLoader.
 * loadImage fills either gifDrawable or bitmap, taking the GIF branch by the url. execute wraps
 * whatever was loaded, possibly nothing, together with the view, url, placeholder and cache into
 * an ImageLoadTask for deliver.
 */
package com.valmedor.threadmission;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ImageCache;
import com.valmedor.www.IKanApplication;

import java.io.File;

import pl.droidsonroids.gif.GifDrawable;

public final class LoadImageMission extends BaseJob {
	private String url = null;
	private Bitmap bitmap = null;
	private GifDrawable gifDrawable = null;
	private ImageView imageView = null;
	private Bitmap placeholder = null;
	private ImageCache imageCache = null;
	/**
	 * Holds the reloadFromDisk argument; when true, loading tries the cache or the url first and
	 * then a download into the image cache path.
	 */
	private boolean useDiskCache = true;
	private boolean fallbackToNetwork = false;

	public LoadImageMission(String url, ImageView imgView, Bitmap placeholder,
			ImageCache imageCache, boolean reloadFromDisk,
			boolean fallbackToNetwork) {
		super();
		this.url = url;
		this.imageView = imgView;
		this.placeholder = placeholder;
		// The view's tag is set to the url as soon as the job is created.
		this.imageView.setTag(url);
		this.imageCache = imageCache;
		this.useDiskCache = reloadFromDisk;
		this.fallbackToNetwork = fallbackToNetwork;
	}

	private void loadImage() {
		if (url != null && !url.equals("")) {
			if (GroupsHelper.isGifFile(url)) {
				if (useDiskCache) {
					if (imageCache != null) {
						gifDrawable = imageCache.getOrLoadGif(url);
					} else {
						gifDrawable = ImageCache.loadGifFromUrl(url);
					}
					if (gifDrawable != null) {
						return;
					}
					// When the first attempt yields nothing, the url is downloaded to a cache file
					// named from the truncated url and decoded from there; a failed download
					// leaves the result null.
					String temp = GroupsHelper.cleanUrlTruncated(url);
					File tmpFile = new File(GroupsHelper.getImageCachePath(temp));
					if (GroupsHelper.downloadToFile(url, tmpFile)) {
						gifDrawable = ImageCache.decodeGifFile(tmpFile.getPath());
					}
				} else {
					if (imageCache != null) {
						gifDrawable = imageCache.getOrLoadGif(url);
						if (gifDrawable == null) {
							// Without a disk reload, a cache miss also tries the url as a local
							// file path.
							gifDrawable = ImageCache.decodeGifFile(url);
						}
					} else {
						gifDrawable = ImageCache.decodeGifFile(url);
					}
				}
			} else {
				if (useDiskCache) {
					if (imageCache != null) {
						bitmap = imageCache.getOrLoadBitmap(url);
					} else {
						bitmap = ImageCache.loadBitmapFromUrl(url);
					}
					if (bitmap != null) {
						return;
					}
					String temp = GroupsHelper.cleanUrlTruncated(url);
					File tmpFile = new File(GroupsHelper.getImageCachePath(temp));
					if (GroupsHelper.downloadToFile(url, tmpFile)) {
						bitmap = ImageCache.decodeBitmapFile(tmpFile.getPath());
					}
				} else {
					if (imageCache != null) {
						bitmap = imageCache.getOrLoadBitmap(url);
						if (bitmap == null) {
							// With a cache, a miss goes to getThumbnail when fallbackToNetwork is
							// set and is decoded as a file otherwise; with no cache and
							// fallbackToNetwork set, nothing is loaded.
							if (fallbackToNetwork) {
								bitmap = imageCache.getThumbnail(url);
							} else {
								bitmap = ImageCache.decodeBitmapFile(url);
							}
						}
					} else {
						if (!fallbackToNetwork) {
							bitmap = ImageCache.decodeBitmapFile(url);
						}
					}
				}
			}
		}
	}

	@Override
	public void prepare() {
		loadImage();
	}

	@Override
	public void execute() {
		IKanApplication.ImageLoadTask imageLoadTask = new IKanApplication.ImageLoadTask(url, imageView, bitmap,
				gifDrawable, placeholder, imageCache);
		ImageLoader.getInstance().deliver(imageLoadTask);
	}
}
