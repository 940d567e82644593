/*
 * Drives voice messages: recording with an on-screen dialog that shows volume, elapsed seconds and
 * a countdown, upload of the recorded file, and download-then-play of remote clips.
 * VoiceRecordTask records AMR audio on a background executor, posting amplitude to volumeHandler
 * and each elapsed second to uiHandler, which updates the dialog and at 60 seconds stops and
 * uploads. finishRecording or cancelRecording end a recording from the UI; uploads run on
 * VoiceUploadThread and report through resultHandler. VoiceDownloadTask fetches or reuses a cached
 * file and plays it on playbackPlayer, whose progress PlaybackProgressThread posts as a
 * percentage. Results reach the AttachmentHost listener with their tag, and bindViews must run
 * before any dialog update.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.www.R;

import java.io.File;
import java.io.IOException;

public class VoiceMessageController
{
	/**
	 * uiHandler reads codes 0 to 60 as elapsed seconds, so these control codes lie outside that
	 * range.
	 */
	private static final int	MSG_START_COUNTDOWN		= 100;
	private static final int	MSG_RESET_VIEW			= 200;

	private static final int	MSG_START_RECORD		= 300;							// 开始录音，反馈震动提醒

	/**
	 * Posted by PlaybackProgressThread with a playback percentage in arg1, which uiHandler
	 * forwards to listener.onProgress.
	 */
	private static final int	MSG_TOO_SHORT			= 400;
	
	/**
	 * Indexed by the level updateVolumeIcon computes from the amplitude.
	 */
	private final static int[] 	MIC_VOLUME_ICONS		= { R.drawable.mic_icon_0, R.drawable.mic_icon_1, R.drawable.mic_icon_2, R.drawable.mic_icon_3, R.drawable.mic_icon_4, R.drawable.mic_icon_5, R.drawable.mic_icon_6 };

	public static final int		STATE_IDLE				= 0;
	public static final int		STATE_PLAYING			= 1;
	public static final int		STATE_RECORDING			= 1;
	public static final int		STATE_UPLOADING			= 2;
	public static final int		STATE_DONE				= 3;

	private ImageView			volumeImage				= null;
	private TextView			messageText				= null;
	private ProgressBar			prepareProgress			= null;
	private ImageView			cancelIcon				= null;

	RelativeLayout				dialogLayout			= null;
	private TextView			warningText;

	/**
	 * Plays the short asset prompts (over_time.mp3 and play_finish.mp3), kept apart from
	 * playbackPlayer.
	 */
	private MediaPlayer			promptPlayer			= null;
	private MediaPlayer			playbackPlayer			= null;
	private UserProfile			currentUser				= null;

	private Context				context					= null;
	private View				rootView				= null;
	private AttachmentHost		listener				= null;
	/**
	 * Non-null while a recording runs; playRemote and both start methods do nothing while it is
	 * set, and its onPostExecute clears it.
	 */
	private VoiceRecordTask		recordTask				= null;
	private VoiceDownloadTask	downloadTask			= null;
	/**
	 * Value given to the start method, passed on to listener.startUpload with the recorded file.
	 */
	private int					extra					= 0;
	
	/**
	 * Read by VoiceUploadThread when it runs; false makes the thread skip the network and report
	 * the local path as the result.
	 */
	private boolean				shouldUpload			= true;

	private PlaybackProgressThread	playbackProgressThread	= null;

	/**
	 * Handed to listener callbacks for the current playback or recording; stopPlayback clears it.
	 */
	private Object				callbackTag				= null;													// tag元数据

	private Handler				uiHandler				= new Handler()
														{
															@Override
															public void handleMessage(Message msg)
															{
																// Vibrates for 100 ms once the recorder has started,
																// then switches the dialog from preparing to the
																// volume view.
																if (msg.what == MSG_START_RECORD)
																{
																	Vibrator vv = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
																	vv.vibrate(100);

																	// 录音开始后显示volume图标
																	resetToIdle();																	
																}
																else if (msg.what >= 0 && msg.what <= 60)
																{
																	// 显示计时
																	showElapsedSeconds(msg.what);

																	// From 55 to 59 seconds the dialog shows the seconds
																	// left (60 - what, so 5 down to 1), and the time-up
																	// prompt starts once at 55.
																	if (msg.what >= 55 && msg.what < 60)
																	{
																		if (msg.what == 55)
																		{
																			playPromptSound("over_time.mp3");// 55秒开始放音乐提示time up倒计时信息
																		}

																		// 显示倒计时
																		showCountdown(msg.what);
																	}
																	else if (msg.what == 60)
																	{
																		// 停止录音
																		uiHandler.sendEmptyMessage(MSG_RESET_VIEW);
																		// The file is taken before stopping; stopping ends
																		// the loop in doInBackground, whose onPostExecute
																		// then clears recordTask.
																		if(recordTask != null)
																		{
																			File ff = recordTask.getOutputFile();
																			// 这里停止录音然后开始上传，成功和失败的状态分别回调
																			recordTask.stopRecorder();
																			
																			uploadRecording(ff);
																		}																		
																	}
																}
																else if (msg.what == MSG_START_COUNTDOWN)
																{
																	// 显示时间太短
																	showTooShort();

																	// 延时1s消失窗口
																	uiHandler.sendEmptyMessageDelayed(MSG_RESET_VIEW, 1000);
																}
																else if (msg.what == MSG_RESET_VIEW)
																{
																	// 隐藏提示框
																	hideDialog();
																}
																else if (msg.what == MSG_TOO_SHORT)
																{
																	if (listener != null)
																	{
																		listener.onProgress(callbackTag, msg.arg1);
																	}
																}
															}
														};

	/**
	 * -1 before the recorder starts, 0 once it runs, then raised each second by the record task;
	 * finishRecording treats below 1 as too short, and uploads pass it as the duration.
	 */
	int							elapsedSeconds			= -1;

	/**
	 * Receives amplitude / 100 (0 to 327) from the record task about every 250 ms.
	 */
	private Handler				volumeHandler			= new Handler()
														{
															@Override
															public void handleMessage(Message msg)
															{
																int value = msg.arg1;
																updateVolumeIcon(value);
															}
														};

	/**
	 * 上传结果回调
	 */
	private Handler				resultHandler			= new Handler()
														{
															@Override
															public void handleMessage(Message msg)
															{
																super.handleMessage(msg);
																
																// what 1 goes to onUploadResult, 2 to onSuccess and
																// 3 to onFailure, each with the tag the thread was
																// built with.
																VoiceUploadThread thread = (VoiceUploadThread) msg.obj;
																if (msg.what == 1 && thread != null) {
																	if(listener != null) listener.onUploadResult(thread.tag, thread.uploadResult, thread.path);																	
																} else if (msg.what == 2 && thread != null) {
																	if(listener != null) listener.onSuccess(thread.tag);																	
																}else if (msg.what == 3 && thread != null){
																	if(listener != null) listener.onFailure(thread.tag);															
																}
															}
														};
	
	/**
	 * Lets a prompt's completion callback run stopPlayback through a handler on the looper of the
	 * thread that built this controller.
	 */
	private Handler				stopHandler				= new Handler(){
		@Override
		public void handleMessage(Message msg) 
		{
			stopPlayback();
		}	
	};															

	/**
	 * Every handler field is created with the constructing thread's looper and touches views, so
	 * build this controller on the UI thread.
	 */
	public VoiceMessageController(Context con)
	{
		context = con;
	}

	/**
	 * Returns the playback tag only while a player exists.
	 */
	public Object getTag()
	{
		if (playbackPlayer == null) return null;

		return callbackTag;
	}

	public AttachmentHost getListener()
	{
		return listener;
	}

	public int getVolume()
	{
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Reads the alarm stream, not the music stream that the prompt and playback code adjust.
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
		return currentVolume;
	}

	public boolean isPlaying()
	{
		if (playbackPlayer == null) return false;

		return playbackPlayer.isPlaying();
	}

	/**
	 * The findViewById results are not checked; the dialog methods that follow dereference these
	 * views.
	 */
	public void bindViews(Bundle savedInstanceState, View rootView)
	{
		if (rootView == null) return;

		this.rootView = rootView;

		dialogLayout = (RelativeLayout) rootView.findViewById(R.id.record_dialog);

		messageText = (TextView) this.rootView.findViewById(R.id.record_dialog_msg);

		warningText = (TextView) this.rootView.findViewById(R.id.record_dialog_warning_msg);

		volumeImage = (ImageView) this.rootView.findViewById(R.id.record_dialog_volume_progressbar);

		prepareProgress = (ProgressBar) this.rootView.findViewById(R.id.record_dialog_prepare_bar);

		cancelIcon = (ImageView) this.rootView.findViewById(R.id.record_dialog_cancel);
	}

	/**
	 * Frees both players and nulls them so later null checks skip them.
	 */
	public void release()
	{
		if (promptPlayer != null)
		{
			promptPlayer.release();
			promptPlayer = null;
		}

		if (playbackPlayer != null)
		{
			playbackPlayer.release();
			playbackPlayer = null;
		}
	}

	public void stopAll()
	{
		stopAllTasks();
	}

	public void loadCurrentUser()
	{
		currentUser = SessionManager.getCurrentUser();
	}

	/**
	 * 下载并播放音频文件
	 * 文件内容缓存一份到本地，后续播放直接读取本地文件
	 * 
	 * @param url
	 */
	public void playRemote(String url, Object tag)
	{
		// stopAllTasks runs before the tag is set because stopPlayback clears callbackTag and
		// reports the old tag as stopped.
		if (url == null) return;

		if (recordTask == null)
		{
			stopAllTasks();
			
			callbackTag = tag;

			downloadTask = new VoiceDownloadTask(url);
			downloadTask.executeOnExecutor(NetTask.executor);
		}
	}

	/**
	 * Uploads an existing file with the current elapsedSeconds as duration and obj as the callback
	 * tag, without calling listener.startUpload.
	 */
	public void uploadFile(Object obj, String filePath)
	{
		VoiceUploadThread th = new VoiceUploadThread(filePath, elapsedSeconds, obj);
		th.start();
	}

	public void setListener(AttachmentHost listener)
	{
		this.listener = listener;
	}

	public void setVolumeLevel(int volume)
	{
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);// 获取系统最大音量

		// Only caps at the maximum; a request of 20 with a maximum of 7 sets 7.
		volume = volume >= maxVolume ? maxVolume : volume;
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume, 0);
	}

	public void showReleaseToCancel()
	{
		cancelIcon.setVisibility(View.VISIBLE);
		volumeImage.setVisibility(View.INVISIBLE);
		messageText.setVisibility(View.INVISIBLE);
		warningText.setTextColor(Color.RED);
		warningText.setText("松开手指,取消发送");
	}

	public void showSlideToCancel()
	{
		cancelIcon.setVisibility(View.INVISIBLE);
		volumeImage.setVisibility(View.VISIBLE);
		messageText.setVisibility(View.VISIBLE);
		warningText.setTextColor(Color.WHITE);
		warningText.setText("手指上滑,取消发送");
	}

	/**
	 * shouldUpload is set even when a recording is already running, and the upload thread reads it
	 * when it runs.
	 */
	public void startRecording(int extra)
	{
		shouldUpload = true;
		
		if (recordTask == null)
		{
			// 开始录音 先停止播放
			stopPlayback();

			this.extra = extra;

			recordTask = new VoiceRecordTask();
			recordTask.executeOnExecutor(NetTask.executor);
		}
	}

	/**
	 * Same as startRecording, but the upload thread then reports the local file as the result
	 * instead of uploading it.
	 */
	public void startRecordingWithoutUpload(int extra) {
		shouldUpload = false;
		
		if (recordTask == null)
		{
			// 开始录音 先停止播放
			stopPlayback();

			this.extra = extra;

			recordTask = new VoiceRecordTask();
			recordTask.executeOnExecutor(NetTask.executor);
		}
	}
	
	public void stopPlayback()
	{
		// Clearing running ends the progress loop at its next check; the thread object is dropped,
		// not joined.
		if (playbackProgressThread != null)
		{
			playbackProgressThread.running = false;
			playbackProgressThread = null;
		}

		if (playbackPlayer != null)
		{
			if (playbackPlayer.isPlaying()) playbackPlayer.stop();

			playbackPlayer.release();
			playbackPlayer = null;

			// The tag is cleared before the callback, so the listener sees no playback in progress
			// yet still receives the old tag.
			Object tag = callbackTag;
			callbackTag = null;

			if (listener != null) listener.onPlaybackStopped(tag);
		}
	}

	public void finishRecording()
	{
		if (recordTask != null)
		{
			recordTask.stopRecorder();// 结束录音，否则下面取不到file大小
			File ff = recordTask.getOutputFile();

			// Example: released after 0.8 s with elapsedSeconds still 0 shows the too-short
			// dialog, which hides 1 s later, and no upload starts.
			if (elapsedSeconds < 1)
			{
				// 录音时间不足1秒
				uiHandler.sendEmptyMessage(MSG_START_COUNTDOWN);
			}
			else
			{
				uiHandler.sendEmptyMessage(MSG_RESET_VIEW);
				uploadRecording(ff);
			}

		}
	}

	/**
	 * Stops the recorder, deletes its file and hides the dialog; no upload starts.
	 */
	public void cancelRecording()
	{
		if (recordTask != null)
		{
			recordTask.stopRecorder();
			File ff = recordTask.getOutputFile();
			if (ff.exists())
			{
				ff.delete();
			}

			uiHandler.sendEmptyMessage(MSG_RESET_VIEW);
		}
	}

	/**
	 * Cancels any download, interrupting its thread, then stops playback.
	 */
	public void stopAllTasks()
	{
		if (downloadTask != null)
		{
			downloadTask.cancelTask(true);
			downloadTask = null;
		}

		stopPlayback();
	}

	private void hideDialog()
	{
		dialogLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Unlike stopPlayback, keeps callbackTag and reports onPlaybackFailed with it.
	 */
	private void failPlayback()
	{
		if (playbackPlayer != null)
		{
			playbackPlayer.release();
			playbackPlayer = null;
		}

		if (listener != null) listener.onPlaybackFailed(callbackTag);
	}

	private int getRecordVolume()
	{
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		return currentVolume;
	}

	/**
	 * Raises the music stream to 70% of its maximum when below it; a maximum of 15 gives a target
	 * of 10.5, so a volume of 8 becomes 10.
	 */
	private void ensureMinVolume()
	{
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float target = max * 0.7f;

		if (vol < target)
		{
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) target, 0);
		}
	}
	
	/**
	 * Same 70% floor, on the voice call stream in earpiece mode or the music stream in speaker
	 * mode.
	 */
	private void ensureVolume(boolean isSpeaker)
	{
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int max = audioManager.getStreamMaxVolume(!isSpeaker ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
		float vol = audioManager.getStreamVolume(!isSpeaker ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
		float target = max * 0.7f;
		
		if (vol < target)
		{
			audioManager.setStreamVolume(!isSpeaker ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC, (int) target, 0);
		}
	}

	/**
	 * 播放提示音 先停止录音 可以播放来提示用户的操作
	 * 
	 * @param file
	 */
	private void playPromptSound(String file)
	{
		// Each call makes a new promptPlayer, replacing the reference to any earlier one.
		promptPlayer = new MediaPlayer();

		AssetManager assets = context.getAssets();
		
		final int volume = getRecordVolume();// 播放之前先记录录音时的音量
		
		try
		{
			// Raised after the saved reading, so restoreVolume can put the earlier level back.
			ensureMinVolume();
			
			AssetFileDescriptor ap = assets.openFd(file);
			promptPlayer.setDataSource(ap.getFileDescriptor(), ap.getStartOffset(), ap.getLength());
			ap.close();
			promptPlayer.prepare();
			promptPlayer.start();

			// Set after start; on completion it restores the saved music volume, frees this player
			// and posts stopPlayback.
			promptPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {		
				@Override
				public void onCompletion(MediaPlayer mp) 
				{	
					restoreVolume(volume);
					mp.stop();
					mp.release();
					
					stopHandler.sendEmptyMessage(0);
				}
			});
		}
		catch (IOException e)
		{
			// A missing asset still restores the volume and stops playback, as completion would.
			restoreVolume(volume);
			stopHandler.sendEmptyMessage(0);
			
			e.printStackTrace();
		}
	}

	/**
	 * listener.startUpload returns the tag the upload thread's results are reported with; with no
	 * listener the tag is null.
	 */
	private void uploadRecording(File file)
	{
		if (file != null)
		{
			Object obj = null;
			if (listener != null)
			{
				obj = listener.startUpload(file.getAbsolutePath(), elapsedSeconds, extra);
			}

			// 录音结束马上就开始上传了
			VoiceUploadThread th = new VoiceUploadThread(file.getAbsolutePath(), elapsedSeconds, obj);
			th.start();
		}
	}

	private void restoreVolume(int volume)
	{
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}

	/**
	 * When a clip ends, the finish prompt plays and its completion then stops playback through
	 * stopHandler; an error stops playback directly.
	 */
	private void setPlaybackListeners()
	{
		playbackPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer m)
			{
				try
				{
					playPromptSound("play_finish.mp3");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		playbackPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer arg0, int arg1, int arg2)
			{
				try
				{
					stopPlayback();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				return false;
			}
		});
	}

	private void updateVolumeIcon(int value)
	{
		// 振幅换算为0-5级音量图标
		value = value / 20;
		// Example: amplitude 6000 arrives as 60, and 60 / 20 = 3; any value from 100 up gives 5
		// and negatives give 0.
		if (value < 0) value = 0;
		if (value > 5) value = 5;
		
		volumeImage.setImageResource(MIC_VOLUME_ICONS[value]);
	}

	private void showCountdown(int what)
	{
		messageText.setText("录音倒数:" + (60 - what));
		messageText.setTextColor(Color.RED);
		messageText.setVisibility(View.VISIBLE);
	}

	private void showElapsedSeconds(int what)
	{
		prepareProgress.setVisibility(View.GONE);
		messageText.setTextColor(Color.WHITE);

		messageText.setText(what + "\"");
	}

	/**
	 * Shown from the record task's onPreExecute until MSG_START_RECORD arrives: spinner on, volume
	 * and cancel icons hidden.
	 */
	private void showPreparing()
	{
		dialogLayout.setVisibility(View.VISIBLE);
		updateVolumeIcon(0);
		prepareProgress.setVisibility(View.VISIBLE);

		warningText.setTextColor(Color.WHITE);
		volumeImage.setVisibility(View.INVISIBLE);
		cancelIcon.setVisibility(View.INVISIBLE);

		messageText.setText("");
		warningText.setText("准备中");
	}

	private void resetToIdle()
	{
		updateVolumeIcon(0);
		prepareProgress.setVisibility(View.GONE);
		messageText.setTextColor(Color.WHITE);

		messageText.setText("0\"");

		volumeImage.setVisibility(View.VISIBLE);
		cancelIcon.setVisibility(View.INVISIBLE);
	}

	/**
	 * Stays until the MSG_RESET_VIEW posted 1 s later hides the dialog.
	 */
	private void showTooShort()
	{
		warningText.setText("时间太短");
		messageText.setText("");
		warningText.setTextColor(Color.RED);

		prepareProgress.setVisibility(View.GONE);
		updateVolumeIcon(0);
		volumeImage.setVisibility(View.VISIBLE);
		cancelIcon.setVisibility(View.INVISIBLE);
	}

	/**
	 * 下载音频文件并播放的异步任务
	 */
	private class VoiceDownloadTask extends AsyncTask<Void, Void, Boolean>
	{

		private String		url			= "";
		private File	cacheFile	= null;

		public VoiceDownloadTask(String url)
		{
			super();
			this.url = url;
		}

		public boolean cancelTask(boolean flag)
		{
			boolean res = super.cancel(flag);
			return res;
		}

		@Override
		protected Boolean doInBackground(Void... v)
		{
			// onPreExecute already set cacheFile from the local cache, so the download runs only
			// when none was found.
			if(cacheFile == null)
			{
				cacheFile = ResponseUtils.downloadFile(url);
			}
			
			if (cacheFile != null)
			{
				return true;
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			super.onPostExecute(success);

			if (success == true)
			{
				try
				{
					/**
					 * 没有播完就点击了另外的消息
					 */
					if (playbackPlayer != null && playbackPlayer.isPlaying())
					{
						playbackPlayer.stop();
					}
					
					// 如果免提设置的值为空则默认使用扬声器
					boolean isAc = AppSettingsStore.getUserCompanyString(AppSettingsStore.SPEAKERPHONE_ON_OFF_KEY).equals("") ? true : false;
					// Speaker mode plays on the music stream in normal mode; earpiece mode uses
					// the voice call stream in call mode, and the activity's volume keys follow
					// the same stream.
					AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
					audioManager.setSpeakerphoneOn(isAc);	
	
					if(context instanceof Activity)
					{
						//点击播放语音，如果是免提模式则直接控制stream_music如果听筒模式就控制stream_voice_call					       
				        ((Activity)context).setVolumeControlStream(  
				        		isAc ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL );  
					}
			        
					audioManager.setMode(isAc ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_CALL);
	
					playbackPlayer = new MediaPlayer();
					playbackPlayer.setAudioStreamType(isAc ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL);
					
					ensureVolume(isAc);
	
					// Listeners are attached before prepare so completion and errors of this
					// player are handled.
					setPlaybackListeners();
	
					playbackPlayer.setDataSource(cacheFile.getAbsolutePath());
					playbackPlayer.prepare();
					playbackPlayer.start();
								
					// Started only after start, so it reads position and duration from a prepared
					// player.
					playbackProgressThread = new PlaybackProgressThread();
					playbackProgressThread.start();
	
					// 通知界面开始播放
					if (listener != null) listener.onPlaybackStarted(callbackTag);
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
					failPlayback();
				}
				catch (IllegalStateException e)
				{
					e.printStackTrace();
					failPlayback();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					failPlayback();
				}
			}
			else
			{
				// A failed download is reported through onPlaybackFailed with the current tag.
				if (listener != null) listener.onPlaybackFailed(callbackTag);

				// 提示下载失败
				ResponseUtils.showToast("下载失败，请稍后重试！", 10);
			}
		}

		@Override
		protected void onPreExecute()
		{
			// Runs on the UI thread before doInBackground; a cached copy skips both the download
			// and onDownloadStarted.
			cacheFile = ResponseUtils.getExistingFile(url);
			if (cacheFile == null)
			{
				// 本地没有缓存，需要下载
				if (listener != null) listener.onDownloadStarted(callbackTag);
			}

			super.onPreExecute();
		}
	}

	/**
	 * 上传录音的线程
	 */
	class VoiceUploadThread extends Thread
	{
		public int		duration		= 0;
		public String			path			= "";
		public UploadFileResultContent	uploadResult	= null;
		public Object			tag				= null;

		public VoiceUploadThread(String path, int duration, Object tag)
		{
			super();
			this.path = path;
			this.duration = duration;
			this.tag = tag;

			this.setPriority(Thread.NORM_PRIORITY);
		}

		@Override
		public void run()
		{
			// msg carries the final result; smsg (what 3) is posted before any upload work.
			Message msg = new Message();

			Message smsg = new Message();
			smsg.what = 3;
			smsg.obj = VoiceUploadThread.this;

			resultHandler.sendMessage(smsg);
			
			//不需要上传
			if(!shouldUpload)
			{
				// Without upload, a result marked TRUE is built with the local path as url and the
				// duration as size, so the listener gets the same shape as a real upload.
				uploadResult = new UploadFileResultContent();
				uploadResult.setResult("TRUE");
				UploadFileResultContent.DataWrapper dw = new UploadFileResultContent.DataWrapper();
				dw.setUrl(path);
				dw.setSize("" + duration);
				
				uploadResult.setData(dw);
			}else{
				uploadResult = GroupApi.uploadFile("voice", path, null);
			}
			
			// A null result, or any result other than "TRUE", is sent as what 2. On success an
			// uploaded local file is deleted before what 1 is sent.
			if (uploadResult != null && uploadResult.getResult().equals("TRUE"))
			{
				// 上传结束后删除文件
				File f = new File(path);
				// Only an uploaded file is deleted; a local-only recording keeps its file since
				// its path is the reported url.
				if(shouldUpload && f.exists())
				{
					f.delete();
				}	
				
				// 更新完成结果
				msg.what = 1;
				msg.obj = VoiceUploadThread.this;
				resultHandler.sendMessage(msg);
			}
			else
			{
				// 更新完成结果
				msg.what = 2;
				msg.obj = VoiceUploadThread.this;
				resultHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * 录音的异步任务
	 */
	private class VoiceRecordTask extends AsyncTask<Void, Void, Boolean>
	{
		private boolean				recording	= false;
		private MediaRecorder		recorder	= null;
		private File			tempDir		= null;
		private File outputFile = null;

		long						lastUpdate	= 0;

		/**
		 * Temp files go into RECORD_TEMP_PATH; outputFile itself is created in onPreExecute.
		 */
		public VoiceRecordTask()
		{
			super();

			tempDir = new File(GlobalDefine.RECORD_TEMP_PATH);
			outputFile = null;
		}

		public File getOutputFile() {
			return outputFile;
		}
		
		@Override
		protected void onPostExecute(Boolean success)
		{
			// Cleared first so a new recording or playRemote can start.
			recordTask = null;

			if (success == false)
			{
				ResponseUtils.showToast("录音失败，请稍后重试！", 10);
				
				if(outputFile != null)
				{
					outputFile.delete();
				}
				
				uiHandler.sendEmptyMessage(MSG_RESET_VIEW);
			}

			if (listener != null) listener.onRecordingStopped(callbackTag);

			super.onPostExecute(success);
		}

		/**
		 * The flag is cleared before taking the lock so the loop in doInBackground ends; the same
		 * lock guards amplitude reads, so the recorder is never released during getMaxAmplitude.
		 */
		public void stopRecorder()
		{
			recording = false;
			synchronized (this)
			{
				if (recorder != null)
				{
					try
					{
						// stop throws RuntimeException when nothing valid was recorded; after
						// catching it the recorder is still released.
						recorder.stop();
					}
					catch (RuntimeException e)
					{
						e.printStackTrace();
					}
					recorder.release();
					recorder = null;
				}
			}
		}

		@Override
		protected Boolean doInBackground(Void... v)
		{
			try
			{
				if (recorder == null)
				{
					recorder = new MediaRecorder();
					recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
					recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					// Writes AMR narrowband into the temp file from onPreExecute; if creating it
					// failed, outputFile is null and the outer catch returns false.
					recorder.setOutputFile(outputFile.getAbsolutePath());

					recorder.prepare();
					recorder.start();
				}

				elapsedSeconds = 0;
				long lastSecondTime = System.currentTimeMillis();
				// recording is already false if stopRecorder ran during setup; then no start
				// message is sent and the loop is skipped.
				if (recording && uiHandler != null)
				{
					uiHandler.sendEmptyMessage(MSG_START_RECORD);
				}

				try
				{
					// Polls the clock without sleeping and exits once stopRecorder clears
					// recording.
					while (recording)
					{
						long currentTime = System.currentTimeMillis();
						if (currentTime - lastUpdate > 250 && recording)
						{
							synchronized (this)
							{
								if (volumeHandler != null && recorder != null)
								{
									Message msg = new Message();
									msg.what = 0;
									msg.arg1 = recorder.getMaxAmplitude() / 100;// 获取的幅度振幅范围0--32767
									volumeHandler.sendMessage(msg);
								}
							}

							lastUpdate = System.currentTimeMillis();
						}

						if (currentTime - lastSecondTime > 1000 && recording)
						{
							// Each second's count is sent as the message code itself, which
							// uiHandler reads as seconds up to 60.
							elapsedSeconds++;
							if (uiHandler != null)
							{
								uiHandler.sendEmptyMessage(elapsedSeconds);
							}

							lastSecondTime = currentTime;
						}
					}

				}
				catch (Exception e)
				{
					e.printStackTrace();

					return false;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}

			return true;
		}

		@Override
		protected void onPreExecute()
		{
			// Resets state for this recording and shows the preparing dialog on the UI thread
			// before the recorder starts; an IOException leaves outputFile null.
			recording = true;
			elapsedSeconds = -1;

			try
			{
				outputFile = File.createTempFile("tmp", "record.amr", tempDir);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			showPreparing();
			showSlideToCancel();
			if (listener != null) listener.onError(callbackTag);

			super.onPreExecute();
		}
	}

	/**
	 * Polls playbackPlayer every 100 ms and posts its position as a percentage; stops when running
	 * is cleared, the player is gone, or any exception, including division by a zero duration, is
	 * thrown.
	 */
	class PlaybackProgressThread extends Thread
	{
		public boolean running = true;

		@Override
		public void run()
		{
			while (running)
			{
				try
				{
					if (playbackPlayer == null) return;

					Message msg = new Message();

					int index = playbackPlayer.getCurrentPosition();
					int duration = playbackPlayer.getDuration();

					msg.what = MSG_TOO_SHORT;
					// Example: 1500 ms into a 6000 ms clip gives 1500 * 100 / 6000 = 25.
					msg.arg1 = index * 100 / duration;

					uiHandler.sendMessage(msg);
					Thread.sleep(100);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					break;
				}
			}
		}
	}
}
