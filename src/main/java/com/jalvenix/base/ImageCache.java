/*
 * Keeps decoded bitmaps and GIFs in per-instance maps of soft references, keyed by URLs cleaned
 * through GroupsHelper.cleanUrlTruncated, backed by files in the image cache directory. Every
 * instance registers at the front of the shared instances list. Lookups first search the other
 * instances for a live reference and copy it into their own map, so one image can be referenced
 * from several caches. Recycling is skipped while another cache still holds the same reference. A
 * static map holds the newest time= value seen for each URL prefix. It is filled from cache file
 * names at class load and updated on every put or save, and lookups use it to rewrite a URL to its
 * newest known version.
 */
package com.jalvenix.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;

public class ImageCache {
	public static List<ImageCache> instances = Collections.synchronizedList(new LinkedList<ImageCache>());
	/**
	 * Newest timestamp seen per URL prefix (the text before time=); static and shared by all
	 * instances.
	 */
	private static Map<String, Long> timestamps = new HashMap<String, Long>();

	public static ImageCache instance;

	private Map<String, SoftReference<Bitmap>> bitmaps;
	private Map<String, SoftReference<GifDrawable>> gifs;

	static {
		// Timestamps are loaded from file names once, when the class is initialised, before the
		// default instance exists.
		scanCacheDir(GlobalDefine.imageVersionDir);
		instance = new ImageCache();
	}

	public ImageCache() {
		bitmaps = new HashMap<String, SoftReference<Bitmap>>();
		gifs = new HashMap<String, SoftReference<GifDrawable>>();
		// New instances go to the front, so searches of other caches meet the newest one first.
		instances.add(0, this);
	}

	private static void scanTimestamps(String dirPath) {
		if (dirPath == null || dirPath.equals(""))
			return;
		File f = new File(dirPath);
		if (!f.exists())
			return;
		if (!f.isDirectory()) {
			String url = f.getName();
			try {
				// A name yields a prefix and a timestamp only when it holds time= exactly once.
				// For example, imgtime=17.woniu records 17 under img unless a larger value is
				// already stored.
				String[] urlParts = url.split("time=");
				if (null != urlParts && urlParts.length == 2) {
					long timestamp = Long.parseLong(urlParts[1].replace(".woniu", ""));
					Long ts = timestamps.get(urlParts[0]);
					if (null == ts || ts < timestamp) {
						timestamps.put(urlParts[0], timestamp);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Directories are walked recursively, joining each child name with a separator unless
			// the path already ends in one.
			String[] dirlist = f.list();
			if (dirlist == null || dirlist.length == 0) {
				return;
			}
			for (int i = 0; i < dirlist.length; i++) {
				String name = "";
				if (dirPath.endsWith(File.separator)) {
					name = dirPath + dirlist[i];
				} else {
					name = dirPath + File.separator + dirlist[i];
				}
				scanTimestamps(name);
			}
		}
	}

	private static String withTimestamp(String url, long timestamp) {
		String result = "";
		try {
			// Everything after the first time= is replaced by the new value, and a URL without
			// time= gets it appended; e.g. a?time=5&w=1 with 9 becomes a?time=9.
			String[] urlParts = url.split("time=");
			if (null != urlParts && urlParts.length >= 1) {
				result = urlParts[0] + "time=" + timestamp;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static void saveBitmap(String url, Bitmap bmp) {
		if (null == bmp || null == url) {
			return;
		}
		try {
			// The bitmap is written as PNG at quality 100 to the truncated cache path, then its
			// timestamp is recorded so later lookups can prefer this version.
			File f = new File(GroupsHelper.getCachePathTruncated(url));
			f.createNewFile();
			FileOutputStream fos = new FileOutputStream(f);
			try {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
			} finally {
				fos.close();
			}
			readTimestamp(url);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void readTimestamp(String url) {
		try {
			url = GroupsHelper.cleanUrlTruncated(url);
			String[] urlParts = url.split("time=");
			// Only a cleaned URL with exactly one time= is recorded. Unlike scanTimestamps, this
			// overwrites any stored value, even a larger one, and a non-numeric suffix is caught
			// and ignored.
			if (null != urlParts && urlParts.length == 2) {
				long timestamp = Long.parseLong(urlParts[1]);
				timestamps.put(urlParts[0], timestamp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static Bitmap decodeSampledBitmap(File f) {
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only the dimensions, so the sample size is chosen before any
			// pixels are decoded.
			o.inJustDecodeBounds = true;
			FileInputStream fis = new FileInputStream(f);
			try {
				BitmapFactory.decodeStream(fis, null, o);
			} finally {
				fis.close();
			}
			final int REQUIRED_SIZE = 768;
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			// Halves while both halved sides stay at least 768. For example, 4000x3000 halves once
			// to 2000x1500, then stops because 750 is below 768, giving inSampleSize 2.
			while (true) {
				if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			FileInputStream fis2 = new FileInputStream(f);
			try {
				return BitmapFactory.decodeStream(fis2, null, o2);
			} finally {
				fis2.close();
			}
		} catch (Exception e) {
			return null;
		} catch (Error e) {
			return null;
		}
	}

	public static boolean isCached(String url) {
		// Checks only the disk file for the cleaned URL; the in-memory maps are not consulted.
		String path = GroupsHelper.getImageCachePath(GroupsHelper.cleanUrlTruncated(url));
		if (path != null && !path.equals("")) {
			File f = new File(path);
			return f.exists();
		}
		return false;
	}

	public static Bitmap loadBitmapFromUrl(String url) {
		return loadBitmapFromKey(GroupsHelper.cleanUrlTruncated(url));
	}

	public static Bitmap loadBitmapFromKey(String key) {
		String path = GroupsHelper.getImageCachePath(key);
		return ImageCache.decodeBitmapFile(path);
	}

	public static Bitmap decodeBitmapFile(String path) {
		if (path != null && !path.equals("")) {
			File f = new File(path);
			if (!f.exists()) {
				return null;
			}
			try {
				return decodeSampledBitmap(f);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				Log.d("grassxiao", "OutOfMemoryError");
			}
		}
		return null;
	}

	private SoftReference<Bitmap> findBitmapInOldCaches(String key) {
		try {
			// Returns the first live reference from any other registered cache, newest first;
			// cleared references are skipped.
			for (Iterator<ImageCache> iterator = instances.iterator(); iterator.hasNext();) {
				ImageCache cache = iterator.next();
				if (cache == this) {
					continue;
				}
				SoftReference<Bitmap> ref = cache.bitmaps.get(key);
				if (null != ref && null != ref.get()) {
					System.out.println("getBitmapFromOldCache");
					return ref;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static GifDrawable loadGifFromUrl(String url) {
		return loadGifFromKey(GroupsHelper.cleanUrlTruncated(url));
	}

	public static GifDrawable loadGifFromKey(String key) {
		String path = GroupsHelper.getImageCachePath(key);
		return ImageCache.decodeGifFile(path);
	}

	public static GifDrawable decodeGifFile(String path) {
		if (path != null && !path.equals("")) {
			try {
				File f = new File(path);
				if (!f.exists()) {
					return null;
				}
				// GifDrawable reads the file directly, and a constructor failure is caught and
				// gives null.
				return new GifDrawable(f);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private SoftReference<GifDrawable> findGifInOldCaches(String key) {
		try {
			for (Iterator<ImageCache> iterator = instances.iterator(); iterator.hasNext();) {
				ImageCache cache = iterator.next();
				if (cache == this) {
					continue;
				}
				SoftReference<GifDrawable> ref = cache.gifs.get(key);
				if (null != ref && null != ref.get()) {
					System.out.println("getGifFromOldCache");
					return ref;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static long parseTimestamp(String url) {
		long timestamp = 0l;
		if (null == url) {
			return timestamp;
		}
		try {
			String[] urlParts = url.split("time=");
			// Same one-occurrence rule as readTimestamp; a missing or malformed time= gives 0.
			if (null != urlParts && urlParts.length == 2) {
				timestamp = Long.parseLong(urlParts[1]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return timestamp;
	}

	private String withLatestTimestamp(String url) {
		long tsInUrl = parseTimestamp(url);
		long tsInCache = getStoredTimestamp(url);
		// The URL is rewritten only when a strictly newer timestamp is stored. For example,
		// x?time=3 with 8 stored becomes x?time=8, while a URL without time= and nothing stored is
		// kept.
		if (tsInCache > tsInUrl) {
			return withTimestamp(url, tsInCache);
		} else {
			return url;
		}
	}

	private static long getStoredTimestamp(String url) {
		long timestamp = 0l;
		if (null == url) {
			return timestamp;
		}
		try {
			// Looks up by the cleaned URL's prefix before time=, matching the keys readTimestamp
			// stores; a URL with no time= looks up its whole cleaned form.
			url = GroupsHelper.cleanUrlTruncated(url);
			String[] urlParts = url.split("time=");
			if (null != urlParts && urlParts.length >= 1) {
				try {
					Long ts = timestamps.get(urlParts[0]);
					if (ts != null) {
						timestamp = ts;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return timestamp;
	}

	private static void scanCacheDir(String path) {
		scanTimestamps(path);
	}

	private boolean isBitmapShared(SoftReference<Bitmap> ref) {
		boolean result = false;
		for (Iterator<ImageCache> iterator = instances.iterator(); iterator.hasNext();) {
			ImageCache bc = iterator.next();
			if (bc == this) {
				continue;
			}
			// Compares references, not bitmaps, so it detects the shared SoftReference that
			// lookups copy between caches.
			result = result || bc.bitmaps.containsValue(ref);
			if (result) {
				break;
			}
		}
		return result;
	}

	private boolean isGifShared(SoftReference<GifDrawable> ref) {
		boolean result = false;
		for (Iterator<ImageCache> iterator = instances.iterator(); iterator.hasNext();) {
			ImageCache cache = iterator.next();
			if (cache == this) {
				continue;
			}
			result = result || cache.gifs.containsValue(ref);
			if (result) {
				break;
			}
		}
		return result;
	}

	public static boolean hasTimestamp(String url) {
		if (null == url) {
			return false;
		}
		return url.contains("time=");
	}

	public void remove(String url) {
		String key = GroupsHelper.cleanUrlTruncated(url);

		// The image is recycled only when no other cache maps the same reference. The entry and
		// its !thumb companion are then dropped from this cache only.
		SoftReference<Bitmap> bmpRef = bitmaps.get(key);
		if (null != bmpRef && null != bmpRef.get() && !isBitmapShared(bmpRef)) {
			bmpRef.get().recycle();
		}
		bitmaps.remove(key);
		bitmaps.remove(key + "!thumb");

		SoftReference<GifDrawable> gifRef = gifs.get(key);
		if (null != gifRef && null != gifRef.get() && !isGifShared(gifRef)) {
			gifRef.get().recycle();
		}
		gifs.remove(key);
		gifs.remove(key + "!thumb");
	}

	public void putBitmap(String key, Bitmap bmp) {
		if (null == key || null == bmp) {
			return;
		}
		String cleanKey = GroupsHelper.cleanUrlTruncated(key);
		// Stored under the cleaned key; the key's timestamp is recorded too, so later lookups can
		// rewrite older URLs to it.
		SoftReference<Bitmap> ref = new SoftReference<Bitmap>(bmp);
		this.bitmaps.put(cleanKey, ref);
		ImageCache.readTimestamp(key);
	}

	public void putGif(String key, GifDrawable gif) {
		if (null == key || null == gif) {
			return;
		}
		String cleanKey = GroupsHelper.cleanUrlTruncated(key);
		SoftReference<GifDrawable> ref = new SoftReference<GifDrawable>(gif);
		this.gifs.put(cleanKey, ref);
		ImageCache.readTimestamp(key);
	}

	@Override
	public void finalize() {
		// After deregistering, each live image this cache holds is recycled unless another
		// registered cache maps the same reference.
		instances.remove(this);
		for (Iterator<java.util.Map.Entry<String, SoftReference<Bitmap>>> iterator = bitmaps.entrySet().iterator(); iterator.hasNext();) {
			SoftReference<Bitmap> ref = iterator.next().getValue();
			if (null != ref && null != ref.get() && !isBitmapShared(ref)) {
				ref.get().recycle();
			}
		}
		bitmaps.clear();
		for (Iterator<java.util.Map.Entry<String, SoftReference<GifDrawable>>> iterator = gifs.entrySet().iterator(); iterator.hasNext();) {
			SoftReference<GifDrawable> ref = iterator.next().getValue();
			if (null != ref && null != ref.get() && !isGifShared(ref)) {
				ref.get().recycle();
			}
		}
		gifs.clear();
	}

	public Bitmap loadResourceBitmap(Context context, int resId) {
		// Resource ids are keyed by their decimal string in the same map as URL keys.
		String key = resId + "";
		SoftReference<Bitmap> ref = this.findBitmapInOldCaches(key);
		Bitmap bmp = null;

		if (null == ref) {
			ref = this.bitmaps.get(key);
			if (null == ref || null == ref.get()) {
				Bitmap bmpInSdcard = BitmapFactory.decodeResource(context.getResources(), resId);
				// Decoded resources are scaled to two thirds, e.g. 300x150 becomes 200x100, and
				// the full-size decode is recycled.
				int width = (int) (bmpInSdcard.getWidth() * 0.6666667f);
				int height = (int) (bmpInSdcard.getHeight() * 0.6666667f);
				bmp = Bitmap.createScaledBitmap(bmpInSdcard, width, height, true);
				bmpInSdcard.recycle();
				ref = new SoftReference<Bitmap>(bmp);
				this.bitmaps.put(key, ref);
			} else {
				bmp = ref.get();
			}
		} else {
			bmp = ref.get();
			this.bitmaps.put(key, ref);
		}
		return bmp;
	}

	public Bitmap getBitmap(String key) {
		Bitmap bmp = null;

		if (key == null || key.equals("")) {
			return null;
		}

		key = GroupsHelper.cleanUrlTruncated(key);

		SoftReference<Bitmap> ref = this.findBitmapInOldCaches(key);

		if (null == ref) {
			ref = this.bitmaps.get(key);
			if (null == ref || null == ref.get()) {
			} else {
				bmp = ref.get();
			}
		} else {
			bmp = ref.get();
			// A hit in another cache is copied into this one, so later lookups here find it
			// directly.
			this.bitmaps.put(key, ref);
		}

		return bmp;
	}

	public Bitmap getOrLoadBitmap(String url) {
		if (url == null || url.equals("")) {
			return null;
		}
		// The URL is first moved to the newest stored timestamp, so an older request reuses the
		// newer image.
		url = withLatestTimestamp(url);
		String key = GroupsHelper.cleanUrlTruncated(url);
		SoftReference<Bitmap> ref = this.findBitmapInOldCaches(key);
		Bitmap bmp;

		if (null == ref) {
			ref = this.bitmaps.get(key);
			if (null == ref || null == ref.get()) {
				// On a miss the image is decoded from the disk cache. putBitmap ignores a null
				// result, so a missing file is tried again on the next call.
				bmp = ImageCache.loadBitmapFromUrl(url);
				this.putBitmap(url, bmp);
			} else {
				bmp = ref.get();
			}
		} else {
			bmp = ref.get();
			this.bitmaps.put(key, ref);
		}
		return bmp;
	}

	public Bitmap getCachedBitmap(String url) {
		if (url == null || url.equals("")) {
			return null;
		}
		url = withLatestTimestamp(url);
		String key = GroupsHelper.cleanUrlTruncated(url);
		SoftReference<Bitmap> ref = this.findBitmapInOldCaches(key);
		Bitmap bmp;
		// Never touches disk: a cleared reference returns null without reloading.
		if (null == ref) {
			ref = this.bitmaps.get(key);
			if (null == ref) {
				bmp = null;
			} else {
				bmp = ref.get();
			}
		} else {
			bmp = ref.get();
			this.bitmaps.put(key, ref);
		}
		return bmp;
	}

	public GifDrawable getGif(String key) {
		GifDrawable gif = null;

		if (key == null || key.equals("")) {
			return null;
		}

		key = GroupsHelper.cleanUrlTruncated(key);

		SoftReference<GifDrawable> ref = this.findGifInOldCaches(key);

		if (null == ref) {
			ref = this.gifs.get(key);
			if (null == ref || null == ref.get()) {
			} else {
				gif = ref.get();
			}
		} else {
			gif = ref.get();
			this.gifs.put(key, ref);
		}

		return gif;
	}

	public GifDrawable getOrLoadGif(String url) {
		if (url == null || url.equals("")) {
			return null;
		}
		url = withLatestTimestamp(url);
		String key = GroupsHelper.cleanUrlTruncated(url);
		SoftReference<GifDrawable> ref = this.findGifInOldCaches(key);
		GifDrawable gif;

		if (null == ref) {
			ref = this.gifs.get(key);
			if (null == ref || null == ref.get()) {
				// Works like getOrLoadBitmap, but for GIFs; a null decode is not stored.
				gif = ImageCache.loadGifFromUrl(url);
				this.putGif(url, gif);
			} else {
				gif = ref.get();
			}
		} else {
			gif = ref.get();
			this.gifs.put(key, ref);
		}
		return gif;
	}

	public GifDrawable getCachedGif(String url) {
		if (url == null || url.equals("")) {
			return null;
		}
		url = withLatestTimestamp(url);
		String key = GroupsHelper.cleanUrlTruncated(url);
		SoftReference<GifDrawable> ref = this.findGifInOldCaches(key);
		GifDrawable gif;
		if (null == ref) {
			ref = this.gifs.get(key);
			if (null == ref) {
				gif = null;
			} else {
				gif = ref.get();
			}
		} else {
			gif = ref.get();
			this.gifs.put(key, ref);
		}
		return gif;
	}

	public Bitmap getThumbnail(String url) {
		final String key = GroupsHelper.cleanUrlTruncated(url) + "!thumb"; // to differentiate thumbnails from main images
		SoftReference<Bitmap> ref = this.bitmaps.get(key);
		final Bitmap bmp;
		if (null != ref && null != ref.get()) {
			bmp = ref.get();
		} else {
			// The argument is read as a local file path, and the thumbnail is decoded at a sample
			// size GroupsHelper picks for a 100x100 target.
			File f = new File(url);
			Bitmap originBitmap;
			if (f.exists()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(url, options);
				int sampleSize = GroupsHelper.calculateSampleSize(options, 100, 100);
				options.inSampleSize = sampleSize;
				options.inJustDecodeBounds = false;
				originBitmap = BitmapFactory.decodeFile(url, options);
			} else {
				originBitmap = null;
			}
			// A null decode is passed to putBitmap, which drops it, so a missing file is tried
			// again next time.
			this.putBitmap(key, originBitmap);
			bmp = originBitmap;
		}
		return bmp;
	}
}
