/*
 * Plays the media at a Uri on this view's surface, using a MediaPlayer that exists only while the
 * surface does. Creating the surface builds the player and starts playback, which needs a path
 * that is already set. Destroying the surface releases the player. When looping is off, each
 * completion either restarts playback or releases the player once a set number of plays is
 * reached.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class VideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	private Context context;

	private SurfaceHolder holder = null;
	private Uri path = null;							//媒体文件地址
	private MediaPlayer mediaPlayer = null;
	/**
	 * Static, so completions from every instance add to one count; nothing in this class resets
	 * it.
	 */
	private static int playCount;
	/**
	 * Zero means replay without limit when looping is off; a positive value stops after that many
	 * completions counted in playCount.
	 */
	private int frequency = 0;								//播放次数，如果设置次数，则播放次数有效
	private boolean loop = true;

	private boolean surfaceReady = false;					//surface是否已创建

	public VideoSurfaceView(Context context) {
		super(context);
		init();
		this.context = context;
	}

	public VideoSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
		this.context = context;
	}

	public VideoSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		this.context = context;
	}
	
	private void init() {
		// Overrides the field's initial true, so looping stays off unless setLoop(true) is called.
		loop = false;
		holder = getHolder();
		holder.addCallback(this);
		holder.setFixedSize(getWidth(), getHeight());
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}

	private void preparePlayer() {
		mediaPlayer = new MediaPlayer();
		// Read only when the player is built, so setLoop must come before the surface is created
		// to affect the player's own looping.
		mediaPlayer.setLooping(isLoop());			//是否在末尾重新回放
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Counts playback completions.
				playCount++;
				Log.d("VideoSurfaceView", "已经播放了" + playCount + "次.");
				//如果不做循环播放
				if (!isLoop()) {
					if(getFrequency() > 0) {		//是否指定循环播放次数
						// With frequency 3, the third counted completion releases the player and
						// sets it to null.
						if(playCount >= getFrequency()) {
							setLoop(false);
							if (mediaPlayer != null) {
								mediaPlayer.release();
								mediaPlayer = null;
								Log.d("VideoSurfaceView", "已经播入了" + playCount + "次.退出.");
							}
						}
					} else {
						// With no frequency set, every completion restarts playback from the
						// beginning.
						startPlayback();
					}
				}
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Resets the player and returns true to mark the error as handled.
				mediaPlayer.reset();
				Log.d("VideoSurfaceView", "播放中发生错误!");
				return true;
			}
		});
		mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer mp) {
			}
		});
	}

	public boolean isLoop() {
		return loop;
	}
	
	public void startPlayback() {
		// Does nothing until both a path is set and the surface exists; a caller that sets the
		// path after the surface is created must call this itself.
		if ((path != null) && surfaceReady) {
			try {
				// reset returns the player to idle so a data source can be set again after an
				// earlier play or error.
				mediaPlayer.reset();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setDisplay(holder);
				mediaPlayer.setDataSource(context, path);
				// prepare blocks until the media is ready; any failure in these steps is only
				// logged.
				mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public int getFrequency() {
		return frequency;
	}

	public Uri getPath() {
		return path;
	}
	
	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	public void setPath(Uri path) {
		this.path = path;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// Marks the surface usable before playback so the check in startPlayback passes.
		surfaceReady = true;
		preparePlayer();
		startPlayback();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		// The path is cleared, so setPath is needed again before a recreated surface plays. The
		// player is released in any state, and stopped first if it was playing.
		path = null;
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			Log.d("VideoSurfaceView", "退出视频播放");
		}
	}

}
