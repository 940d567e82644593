/*
 * Loads images into ImageViews in the background through one shared ImageLoader, whose constructor
 * starts its JobWorker threads. displayMemory and displayDisk show a cached image at once or call
 * submitLoad, which records the view's latest url and dispatches a LoadImageMission to a worker.
 * Finished jobs come back through deliver, which marks a result as cancelled when its view has
 * since asked for another url, then posts it to the handler given to setMainHandler.
 */
package com.valmedor.threadmission;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ImageCache;
import com.valmedor.www.IKanApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ImageLoader {
	/**
	 * With a single thread, dispatch always uses the only worker and rebalance returns at once.
	 */
	private int threadCount = 1;
	private JobWorker currentWorker = null;
	private List<JobWorker> workers = new ArrayList<JobWorker>();

	/**
	 * Latest requested url per view; an entry is removed when its result is delivered or a cache
	 * hit is shown, so any older job still queued for that view arrives cancelled.
	 */
	private static HashMap<ImageView, String> viewUrls = new HashMap<ImageView, String>();

	private static ImageLoader instance = null;

	private ImageLoader() {
		for (int i = 0; i < threadCount; i++) {
			currentWorker = new JobWorker(i, this);
			currentWorker.start();
			workers.add(currentWorker);
		}
	}

	public static ImageLoader getInstance() {
		if (instance == null) {
			instance = new ImageLoader();
		}

		return instance;
	}

	private static Handler mainHandler;

	private void submitLoad(String url, ImageView imageView,
			Bitmap placeholder, ImageCache imageCache, boolean reloadFromDisk,
			boolean fallbackToNetwork) {
		if (placeholder != null) {
			imageView.setImageBitmap(placeholder);
		}

		// A null or empty url leaves only the placeholder and queues nothing; put replaces any
		// earlier url recorded for the view.
		if (url != null && !url.equals("")) {
			viewUrls.put(imageView, url);
			LoadImageMission ims = new LoadImageMission(url, imageView,
					placeholder, imageCache, reloadFromDisk, fallbackToNetwork);
			this.dispatch(ims);

			Log.d("jdoe", "addImageMission  url = " + url);
		}
	}

	// Put the job to a worker that is idle at the moment,
	// otherwise to the worker with the fewest queued jobs.
	private void dispatch(Job job) {
		if (threadCount == 1) { // Just put the job to the only thread.
			workers.get(0).addJob(job);
			return;
		}

		// If no worker is idle (state 2) and three workers hold 3, 1 and 2 queued jobs, the second
		// one receives the job.
		int smallestLength = 1024;
		boolean jobAdded = false;
		for (JobWorker worker : workers) {
			if (worker.getWorkState() == 2) { // idling
				worker.addJob(job);
				jobAdded = true;
				break;
			} else {
				int tmpLength = worker.getJobCount();
				if (tmpLength < smallestLength) {
					smallestLength = tmpLength;
					currentWorker = worker;
				}
			}
		}

		if (!jobAdded) {
			currentWorker.addJob(job);
		}
	}

	public static void setMainHandler(Handler handler) {
		ImageLoader.mainHandler = handler;
	}

	/**
	 * @param idled
	 *            Indicate the worker which idled and needs more work.
	 */
	public void rebalance(JobWorker idled) {
		if (threadCount <= 1 || workers == null || workers.size() <= 1)
			return;

		// Moves one queued job from the first other worker in state 1 that has any, to the idle
		// worker.
		for (JobWorker theBusy : workers) {
			if (theBusy == idled)
				continue;
			if (theBusy.getWorkState() != 1) // not working
				continue;
			if (theBusy.getJobCount() < 1)
				continue;
			// Only one job transfer for the idle worker.
			theBusy.transferJob(idled);
			break;
		}
	}

	public void quitAll() {
		for (JobWorker worker : workers) {
			worker.finish();
		}
	}

	public void deliver(IKanApplication.ImageLoadTask task) {
		// Without a main handler, or with a null task, the result is dropped.
		if (mainHandler == null || task == null) {
			return;
		}

		// Send to the main handler
		Message imgLoadMsg = new Message();
		imgLoadMsg.what = 0;
		
		// 按url检查，若有其它刷新请求，则让这个请求过时
		String tmp = viewUrls.get(task.imageView);
		// If a view asks for A and then B, A's result finds B recorded and is still posted, but
		// cancelled; B's result matches and clears the entry.
		if (tmp != null && tmp.equals(task.url)) {
			viewUrls.remove(task.imageView);
		} else {
			task.setCancelled(true);
		}

		imgLoadMsg.obj = task;
		mainHandler.sendMessage(imgLoadMsg);
	}
	
	/**
	 * 内存检查图片，如果内存中已经有这张图，则直接显示
	 * 否则提交加载任务
	 * @param url 图片地址
	 * @param view 图片控件
	 * @param placeholder 占位图
	 * @param imgCache 图片缓存
	 */
	public void displayMemory(String url, ImageView view, Bitmap placeholder, ImageCache imgCache) {
		if (GroupsHelper.isGifFile(url) && (view instanceof GifImageView)) {
			GifDrawable drawable = null;
			if (imgCache != null) {
				drawable = imgCache.getGif(url);
			}
			if (drawable == null) {
				// A cache miss submits a job with reloadFromDisk false and fallbackToNetwork true.
				ImageLoader.getInstance().submitLoad(url, view, placeholder, imgCache, false, true);
				return;
			}
				
			ImageLoader.viewUrls.remove(view);
				
			if (view instanceof GifImageView) {
				((GifImageView) view).setImageDrawable(drawable);
				drawable.start();
			} else {
				view.setImageDrawable(drawable);
			}
		} else {
			Bitmap cache = null;
			// 检查缓存
			if (imgCache != null) {
				cache = imgCache.getBitmap(url);
			}
			
			if (cache == null) {
				ImageLoader.getInstance().submitLoad(url, view, placeholder, imgCache, false, true);
			} else {
				// Display cache.
				ImageLoader.viewUrls.remove(view);
				view.setImageBitmap(cache);
			}
		}
	}
	
	/**
	 * 内存检查图片，如果内存中已经有这张图，则直接显示
	 * 否则提交加载任务
	 * @param url 图片地址
	 * @param view 图片控件
	 * @param placeholder 占位图
	 * @param imgCache 图片缓存
	 */
	public void displayDisk(String url, ImageView view, Bitmap placeholder, ImageCache imgCache) {
		// Follows the same flow as displayMemory, but looks up getCachedGif and getCachedBitmap
		// and submits misses with reloadFromDisk true and fallbackToNetwork false.
		if (GroupsHelper.isGifFile(url) && (view instanceof GifImageView)) {
			GifDrawable drawable = null;
			if (imgCache != null) {
				drawable = imgCache.getCachedGif(url);
			}
			if (drawable == null) {
				ImageLoader.getInstance().submitLoad(url, view, placeholder, imgCache, true, false);
				return;
			}
				
			ImageLoader.viewUrls.remove(view);
				
			if (view instanceof GifImageView) {
				((GifImageView) view).setImageDrawable(drawable);
				drawable.start();
			}
		} else {
			Bitmap cache = null;
			// 检查缓存
			if (imgCache != null) {
				cache = imgCache.getCachedBitmap(url);
			}
			
			if (cache == null) {
				ImageLoader.getInstance().submitLoad(url, view, placeholder, imgCache, true, false);
			} else {
				// Display cache.
				ImageLoader.viewUrls.remove(view);
				view.setImageBitmap(cache);
			}
		}
	}
}
