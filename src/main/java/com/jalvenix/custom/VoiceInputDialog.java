/*
 * Shows a recording dialog that feeds speech to a recognizer, then either runs a built-in quick
 * action or passes the result to a CommandListener. Construction sizes the window, binds the
 * views, registers this dialog as the recognizer's callback target, loads the phrase table and
 * resets the UI to its preparing state. The callbacks then drive everything. f starts a one-second
 * timer, e picks a microphone icon, and g saves the raw audio as an AMR clip and records its path
 * and length. b gathers text and, on the last piece, matches a command or notifies the listener
 * and then dismisses. The cancel paths set a shared flag that stops b from delivering anything.
 */
package com.jalvenix.custom;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.SmartCoverActivity;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 语音录制对话框
 */
public class VoiceInputDialog extends Dialog implements cn.yunzhisheng.pro.b_2 {

	private GroupsBaseActivity activity;

	private Window window = null;
	
	private Button confirmButton;
	
	private Button cancelButton;
	
	private RelativeLayout voiceRootLayout;
	
	private ProgressBar prepareBar;
	
	private LinearLayout recordRootLayout;
	
	private ImageView volumeImage;
	
	private TextView messageText;
	
	private String appKey = "YOUR_APP_KEY";
	
	/**
	 * Built in initDialog with this dialog as its callback target, so resetState and stopRecording
	 * depend on initDialog having run.
	 */
	private cn.yunzhisheng.pro.a_2 speechRecognizer;
	
	/**
	 * Collects the text pieces passed to b until the piece flagged as last arrives; only
	 * resetState clears it.
	 */
	private StringBuilder resultBuilder = new StringBuilder();
	
	/**
	 * Seven volume levels in order; e maps a volume onto an index here.
	 */
	private static final int[] micIcons = {
		R.drawable.mic_icon_0,R.drawable.mic_icon_1,R.drawable.mic_icon_2,
		R.drawable.mic_icon_3,R.drawable.mic_icon_4,R.drawable.mic_icon_5,
		R.drawable.mic_icon_6
	};
	
	/**
	 * 录制的语音文件
	 */
	private ArrayList<String> resultFiles = new ArrayList<String>();
	
	/**
	 * 录制的语音时长
	 */
	private ArrayList<String> resultDurations = new ArrayList<String>();
	
	/**
	 * 已经录制时长
	 */
	private int elapsedSeconds = 0;
	
	/**
	 * Receives the trimmed recognized text together with the dialog's own lists of AMR paths and
	 * durations, which are parallel by index.
	 */
	public interface CommandListener {
		public void onVoiceResult(String question,ArrayList<String> files,ArrayList<String> durations);
	}
	
	/**
	 * Maps the command name given to handleQuickAction to the spoken phrases that trigger it;
	 * filled once by initCommands.
	 */
	private HashMap<String,ArrayList<String>> commandMap = new HashMap<String,ArrayList<String>>();
	
	private CommandListener listener = null;
	
	private TextView tipText ;
	
	/**
	 * A self-rescheduling one-second ticker: each message carries the second count in arg1 and
	 * posts the next message with arg1 + 1. A no-arg Handler binds to the looper of the thread
	 * that creates the dialog.
	 */
	private Handler timerHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The count is shown first and stored as elapsedSeconds, so the stored value matches
			// the label until the next tick.
			showElapsed(msg.arg1);
			Message message = timerHandler.obtainMessage();
			message.what = 0;
			message.arg1 = msg.arg1 + 1;
			elapsedSeconds = msg.arg1;
			// Every tick uses what = 0, which lets stopTimer cancel the pending tick with
			// removeMessages(0).
			timerHandler.sendMessageDelayed(message, 1000);
		}
	};
	
	/**
	 * Set by the cancel button and by the cancel listener; once true, b still appends text but
	 * never delivers a result or dismisses.
	 */
	private boolean cancelled = false;
	
	/**
	 * In record-only mode, d does not stop recording, so only the buttons or a cancel end it, and
	 * initViews shows record-only labels.
	 */
	private boolean recordOnly = false;

	/**
	 * The listener is stored before initDialog so it is in place before any recognizer callback
	 * can reach b.
	 */
	public VoiceInputDialog(GroupsBaseActivity context,boolean recordOnly,CommandListener listener){
		super(context,R.style.dialog);

		this.recordOnly = recordOnly;
		this.setListener(listener);

		initDialog(context);
	}

	private void showPreparing(){
		prepareBar.setVisibility(View.VISIBLE);
		recordRootLayout.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Only the text buffer is cleared here; resultFiles and resultDurations keep any clips saved
	 * earlier in this dialog.
	 */
	private void resetState(){
		resultBuilder.delete(0, resultBuilder.length());
		speechRecognizer.r();
		voiceRootLayout.setVisibility(View.VISIBLE);
		showPreparing();
	}
	
	/**
	 * Stops the recognizer and the ticker together so the seconds label never keeps counting after
	 * recording ends.
	 */
	private void stopRecording(){
		speechRecognizer.s();
		stopTimer();
	}
	
	/**
	 * Text is appended on every call, but the result is acted on only when isLast is true and the
	 * dialog was not cancelled.
	 */
	@Override
	public void b(String text, boolean isLast) {
		resultBuilder.append(text);
		
		if(isLast && !cancelled){
			String question = resultBuilder.toString().trim();
			
			// A result goes out if there is either spoken text or at least one saved clip, so an
			// audio-only recording with empty text still reaches the listener.
			if(!question.equals("") || !resultFiles.isEmpty()){
				// A matched phrase triggers the quick action and the app-item click instead of the
				// listener, so the listener never sees recognized commands.
				String command = matchCommand(question);
				if(!command.equals("")){
					SmartCoverActivity.handleQuickAction(activity, command);
					
					ApplicationConfigContent.ApplicationConfigItem config = new ApplicationConfigContent.ApplicationConfigItem();
					config.setName(command);
					
					GroupDataService.getInstance().onAppItemClick(activity, config);
				}
				else{
					if(listener != null)
						listener.onVoiceResult(question, resultFiles, resultDurations);
				}
			}
			
			// Dismissal runs whenever the last piece arrives uncancelled, even when nothing was
			// delivered; any exception from dismiss is only printed.
			try {
				dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void c(l0.b_2 arg0) {
		
	}

	/**
	 * Stops recording only in normal mode; in record-only mode capture continues until the user
	 * presses a button.
	 */
	@Override
	public void d() {
		if(!recordOnly)
			stopRecording();
	}

	@Override
	public void e(int volume) {
		// Each step of 15 moves up one icon, e.g. volume 47 gives 47 / 15 = 3 and mic_icon_3; the
		// seven icons cover volumes 0 through 104.
		int index = volume / 15;
		volumeImage.setImageResource(micIcons[index]);
		
	}

	@Override
	public void f() {
		startRecording();
	}

	/**
	 * Fields for the standard 44-byte RIFF/WAVE header of uncompressed audio, filled by
	 * convertPcmToWav and serialized by buildHeader.
	 */
	public class WavHeader {
		public final char[] riffTag = { 'R', 'I', 'F', 'F' };
		public int chunkSize;
		public char[] waveTag = { 'W', 'A', 'V', 'E' };
		public char[] fmtTag = { 'f', 'm', 't', ' ' };
		public int fmtChunkSize;
		public short audioFormat;
		public short channelCount;
		public int sampleRate;
		public int byteRate;
		public short blockAlign;
		public short bitsPerSample;
		public char[] dataTag = { 'd', 'a', 't', 'a' };
		public int dataSize;

		/**
		 * Writes only the low 8 bits of each char, which is enough for these ASCII tags.
		 */
		private void writeChars(ByteArrayOutputStream output, char[] chars) {
			for (int i = 0; i < chars.length; i++)
				output.write(chars[i]);
		}

		/**
		 * Writes little-endian. Each shift pair isolates one byte, and the cast drops any sign
		 * bits, e.g. 0x12345678 is written as 78 56 34 12.
		 */
		private void writeInt(ByteArrayOutputStream output, int data)
				throws IOException {
			byte[] intData = new byte[4];

			intData[3] = (byte) (data >> 24);
			// Shifting left by 8 and then right by 24 leaves bits 16 to 23 in the low byte.
			intData[2] = (byte) (data << 8 >> 24);
			intData[1] = (byte) (data << 16 >> 24);
			intData[0] = (byte) (data << 24 >> 24);
			output.write(intData);
		}

		/**
		 * Writes the low 16 bits little-endian, e.g. 16 bits per sample is written as 0x10 0x00.
		 */
		private void writeShort(ByteArrayOutputStream output, int data)
				throws IOException {
			byte[] shortData = new byte[2];
			shortData[1] = (byte) (data << 16 >> 24);
			shortData[0] = (byte) (data << 24 >> 24);
			output.write(shortData);
		}

		/**
		 * Field order and widths follow the WAVE layout: 4+4+4+4+4+2+2+4+4+2+2+4+4 = 44 bytes.
		 */
		public byte[] buildHeader() throws IOException {
			ByteArrayOutputStream ba = new ByteArrayOutputStream();
			writeChars(ba, riffTag);
			writeInt(ba, chunkSize);
			writeChars(ba, waveTag);
			writeChars(ba, fmtTag);
			writeInt(ba, fmtChunkSize);
			writeShort(ba, audioFormat);
			writeShort(ba, channelCount);
			writeInt(ba, sampleRate);
			writeInt(ba, byteRate);
			writeShort(ba, blockAlign);
			writeShort(ba, bitsPerSample);
			writeChars(ba, dataTag);
			writeInt(ba, dataSize);
			ba.flush();
			byte[] wavHeader = ba.toByteArray();
			ba.close();

			return wavHeader;
		}
	}

	/**
	 * Reads the source twice: the first pass counts bytes because the header needs the data size
	 * before any audio is written, and the second pass copies the audio after the header.
	 */
	private void convertPcmToWav(String srcFileName,String destFileName) throws Exception {
		FileInputStream input = null;
		FileOutputStream output = null;
		try {
		input = new FileInputStream(srcFileName);
		output = new FileOutputStream(destFileName);
		byte[] data = new byte[4096];
		int totalAudioLen = 0;
		int numRead;

		numRead = input.read(data);
		while (numRead != -1) {
			totalAudioLen += numRead;
			numRead = input.read(data);

		}
		input.close();

		WavHeader myHeader = new WavHeader();
		// The RIFF chunk size excludes the 8-byte RIFF tag and size field, so it equals 44 - 8 =
		// 36 plus the data length.
		myHeader.chunkSize = totalAudioLen + 36;
		myHeader.fmtChunkSize = 16;
		myHeader.audioFormat = 0x01;
		myHeader.channelCount = 0x01;
		myHeader.bitsPerSample = 0x10;
		myHeader.sampleRate = 8000;
		// Mono 16-bit audio at 8000 Hz gives 8000 * 1 * 16 / 8 = 16000 bytes per second and a
		// block align of 2 bytes.
		myHeader.byteRate = myHeader.sampleRate * myHeader.channelCount
				* myHeader.bitsPerSample / 8;
		myHeader.blockAlign = (short) (myHeader.channelCount
				* myHeader.bitsPerSample / 8);
		myHeader.dataSize = totalAudioLen;
		byte[] wavHeader = myHeader.buildHeader();
		output.write(wavHeader, 0, wavHeader.length);

		// Reopens the source, because the first stream was read to the end while counting.
		input = new FileInputStream(srcFileName);

		numRead = input.read(data);
		while (numRead != -1) {
			output.write(data, 0, numRead);
			numRead = input.read(data);

		}

		input.close();
		output.close();
		System.out.println("Convert OK!");
		} finally {
			try {
				if (input != null)
					input.close();
			} finally {
				if (output != null)
					output.close();
			}
		}
	}
	
	/**
	 * Turns the list of byte chunks into one clip. It writes a .pcm file, wraps it as .wav, and
	 * converts that to .amr, all with the same timestamp base name. Any failure is printed and no
	 * clip is recorded.
	 */
	@Override
	public void g(List<byte[]> data) {
		Log.v("usc", "pro->recordingData="+data.size());
		// The millisecond timestamp names the file, so two calls in the same millisecond would
		// share a path.
		String filePath = GlobalDefine.audioDir + System.currentTimeMillis() +  ".pcm";
		try{
			File file = new File(filePath);
			file.createNewFile();
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			try {
			for (int i = 0; i < data.size(); i++) {
				int alength = data.get(i).length;
				// Copies bytes 0 to 1 of each 4-byte group, and only while two more bytes remain
				// after the pair. For a 10-byte chunk, j = 0 and j = 4 are written, j = 8 stops
				// because 8 + 2 < 10 is false, and 4 bytes are kept.
				for (int j = 0; j + 2 < alength; j += 4) {
					// 每4个字节只保留前2个字节
					fileOutputStream.write(data.get(i), j, 2);
					
				}
			}
			} finally {
				fileOutputStream.close();
			}
			
			// Derives sibling paths by swapping the extension; the .pcm and .wav files stay on
			// disk.
			String wavPath = filePath.replace(".pcm", ".wav");
			convertPcmToWav(filePath, wavPath);
			
			String amrPath = filePath.replace(".pcm", ".amr");
			com.solmevia.amr.AmrManager.convertAmrFile(wavPath, amrPath);
			
			resultFiles.add(amrPath);
			// The timer's first tick happens one second in, so one is added. For example, a clip
			// saved while elapsedSeconds is 3 is recorded as "4".
			resultDurations.add((elapsedSeconds + 1) + "");
			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ends the timer and hides the voice panel, but does not dismiss the dialog.
	 */
	@Override
	public void h(l0.b_2 result) {
		stopTimer();
		hideVoiceRoot();
	}
	
	/**
	 * 返回语音结果监听器
	 * @return
	 */
	public CommandListener getListener() {
		return listener;
	}

	public void setListener(CommandListener listener) {
		this.listener = listener;
	}

	/**
	 * 自定义命令识别
	 * @param content
	 * @return
	 */
	private String matchCommand(String content){
		// Null or empty text matches nothing, so b passes it to the listener instead.
		if(content == null || content.length() == 0)
			return "";
		
		// Removes the full-width full stop and comma that recognized text may carry, so "新机会。"
		// compares as "新机会".
		content = content.replace("。", "");
		content = content.replace("，", "");
		
		if(content.length() == 0)
			return "";
		
		// HashMap iteration order is unspecified, so a phrase listed under two keys would match
		// either one; phrases should stay unique across keys.
		Iterator<String> iterator = commandMap.keySet().iterator();
		while (iterator.hasNext()) {
			String command = iterator.next();
			
			List<String> list = commandMap.get(command);
			for (String item : list) {
				// Needs a whole-string match ignoring case, which only affects Latin phrases such
				// as "email"; a phrase inside a longer sentence does not match.
				if(item.toLowerCase().equals(content.toLowerCase()))
					return command;
			}
		}
		
		return "";
	}
	
	/**
	 * 初始化对话框布局和语音识别
	 */
	private void initDialog(GroupsBaseActivity context) {
		activity = context;
		setContentView(R.layout.dialog_add_voice_content);
		window = this.getWindow();
		// Width is 95% of the screen width. Height is the lower of the helper's screen-height
		// value and 300 dp converted to pixels.
		WindowManager.LayoutParams p = window.getAttributes();// 获取对话框当前的参数值
		window.setGravity(Gravity.CENTER);
		p.width = (int) (GroupsHelper.getScreenWidth(activity, 0) * 0.95f);
		int h = GroupsHelper.getScreenHeight(activity, 300);
		p.height =  h > GroupsHelper.dpToPx(300.0f) ? GroupsHelper.dpToPx(300.0f) : h;// 高度最多为300dp
		
		window.setAttributes(p);
		
		// The views must be bound before resetState, which changes their visibility.
		initViews();
		
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		
		// The recognizer must exist before initCommands and resetState, since both call into it.
		speechRecognizer = new cn.yunzhisheng.pro.a_2(activity, appKey);
		speechRecognizer.n("general");
		speechRecognizer.t(this);
		speechRecognizer.p(8000);
		speechRecognizer.u(true);
		
		initCommands();
		
		resetState();
	}

	/**
	 * Each key is the command name passed on when matched; its list holds the spoken phrases, and
	 * the key itself counts only if listed.
	 */
	private void initCommands(){
		ArrayList<String> commands = new ArrayList<String>();
		commands.add("工作记录");
		commands.add("查看工作记录");
		commandMap.put("工作记录", commands);
		
		commands = new ArrayList<String>();
		commands.add("新建任务");
		commands.add("新建待办事项");
		commands.add("建任务");
		commands.add("分配任务");
		commands.add("新任务");
		commandMap.put("新任务", commands);
		
		commands = new ArrayList<String>();
		commands.add("任务");
		commands.add("待办事项");
		commands.add("查看我的任务");
		commands.add("查看今日待办");
		commands.add("查看今日待办事项");
		commands.add("看看我的任务");
		commands.add("今日待办");
		commands.add("今日任务");
		commands.add("今天的任务");
		commands.add("查看今天的任务");
		commands.add("我的任务");
		commandMap.put("任务", commands);
		
		commands = new ArrayList<String>();
		commands.add("新建工作记录");
		commands.add("新工作记录");
		commandMap.put("新工作记录", commands);
		
		commands = new ArrayList<String>();
		commands.add("客户");
		commands.add("我的客户");
		commands.add("查看客户");
		commandMap.put("客户", commands);
		
		commands = new ArrayList<String>();
		commands.add("新建客户");
		commands.add("新客户");
		commands.add("建新客户");
		commandMap.put("新客户", commands);

		commands = new ArrayList<String>();
		commands.add("名片");
		commands.add("扫名片");
		commandMap.put("扫名片", commands);
		
		commands = new ArrayList<String>();
		commands.add("销售团队");
		commands.add("查看销售团队");
		commands.add("看看销售团队");
		commandMap.put("销售团队", commands);
		
		commands = new ArrayList<String>();
		commands.add("销售机会");
		commands.add("查看销售机会");
		commands.add("看看销售机会");
		commandMap.put("销售机会", commands);
		
		commands = new ArrayList<String>();
		commands.add("新建销售机会");
		commands.add("新销售机会");
		commands.add("新机会");
		commands.add("新销售线索");
		commandMap.put("新销售机会", commands);
		
		commands = new ArrayList<String>();
		commands.add("查看销售目标");
		commands.add("销售目标");
		commands.add("看看销售目标");
		commandMap.put("销售目标", commands);
		
		commands = new ArrayList<String>();
		commands.add("文件");
		commands.add("查看文件");
		commandMap.put("文件", commands);
		
		commands = new ArrayList<String>();
		commands.add("搜索");
		commandMap.put("搜索", commands);
		
		commands = new ArrayList<String>();
		commands.add("申请");
		commands.add("查看申请");
		commandMap.put("申请", commands);
		
		commands = new ArrayList<String>();
		commands.add("日报");
		commands.add("查看日报");
		commandMap.put("日报", commands);
		
		commands = new ArrayList<String>();
		commands.add("工作计划");
		commands.add("查看工作计划");
		commandMap.put("工作计划", commands);
		
		commands = new ArrayList<String>();
		commands.add("考勤");
		commands.add("打考勤");
		commands.add("查看考勤");
		commandMap.put("考勤", commands);
		
		commands = new ArrayList<String>();
		commands.add("公告");
		commands.add("查看公告");
		commandMap.put("公告", commands);
		
		commands = new ArrayList<String>();
		commands.add("帮助");
		commands.add("新手教程");
		commands.add("查看新手教程");
		commands.add("查看帮助");
		commandMap.put("新手教程", commands);
		
		commands = new ArrayList<String>();
		commands.add("邮箱");
		commands.add("邮件");
		commands.add("打开邮箱");
		commands.add("打开邮件");
		commands.add("收邮件");
		commands.add("看邮件");
		commands.add("email");
		commands.add("收email");
		commandMap.put("邮箱", commands);
		
		commands = new ArrayList<String>();
		commands.add("写新邮件");
		commands.add("发邮件");
		commands.add("发email");
		commands.add("新邮件");
		commandMap.put("新邮件", commands);
		
		commands = new ArrayList<String>();
		commands.add("项目");
		commands.add("查看项目");
		commandMap.put("项目", commands);
		
		commands = new ArrayList<String>();
		commands.add("日历");
		commands.add("查看日历");
		commandMap.put("日历", commands);
		
		commands = new ArrayList<String>();
		commands.add("海螺办公客服");
		commands.add("反馈问题");
		commands.add("联系客服");
		commands.add("客服小梦");
		commands.add("小梦");
		commandMap.put("海螺办公客服", commands);
		
		commands = new ArrayList<String>();
		commands.add("历史记录");
		commands.add("动态");
		commands.add("查看历史记录");
		commands.add("查看动态");
		commandMap.put("历史记录", commands);
		
		commands = new ArrayList<String>();
		commands.add("查看版本");
		commands.add("软件版本");
		commands.add("版本信息");
		commandMap.put("关于", commands);
		
		commands = new ArrayList<String>();
		commands.add("我要签到");
		commands.add("签到");
		commandMap.put("签到", commands);
		
		commands = new ArrayList<String>();
		commands.add("执行力");
		commands.add("查看执行力");
		commands.add("我的执行力");
		commands.add("团队执行力");
		commandMap.put("执行力", commands);
		
		// Flattens every phrase from all commands into one list and hands it to the recognizer's v
		// call under integer key 2.
		Map<Integer, List<String>> addition = new HashMap<Integer, List<String>>();
		ArrayList<String> contacts = new ArrayList<String>();
		Collection<ArrayList<String>>  items = commandMap.values();
		for (ArrayList<String> arrayList : items) {
			contacts.addAll(arrayList);
		}

		addition.put(2, contacts);
		speechRecognizer.v(addition);
	}
	
	/**
	 * Binds the buttons, the cancel listener and the voice panel views, and switches the labels
	 * and hidden tips for record-only mode.
	 */
	private void initViews(){

		confirmButton = (Button)this.findViewById(R.id.dialog_quick_create_confirm);
		tipText = (TextView) this.findViewById(R.id.tip_what_you_do);
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Confirm stops capture but keeps the dialog open, so the recognizer can still
				// deliver its final text to b.
				stopRecording();
				if(recordOnly){
					tipText.setText("录音已停止！");
				}
			}
		});
		cancelButton = (Button)this.findViewById(R.id.dialog_quick_create_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// dismiss does not trigger the cancel listener, so this handler sets the cancelled
				// flag itself to stop b from delivering.
				stopRecording();
				VoiceInputDialog.this.dismiss();
				cancelled = true;
	
			}
		});
		
		// Runs on back press or an outside touch, since both are enabled in initDialog, and stops
		// capture and delivery the same way as the cancel button.
		setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface arg0) {
				stopRecording();
				cancelled = true;
			}
		});
		
		voiceRootLayout = (RelativeLayout) this.findViewById(R.id.dialog_quick_voice_root);
		prepareBar = (ProgressBar) this.findViewById(R.id.dialog_quick_voice_prepare_bar);
		recordRootLayout = (LinearLayout) this.findViewById(R.id.dialog_quick_voice_record_root);
		volumeImage = (ImageView)this.findViewById(R.id.dialog_quick_voice_volume_progressbar);
		messageText = (TextView) this.findViewById(R.id.dialog_quick_voice_msg);
		
		TextView tipCall = (TextView) findViewById(R.id.tip_call);
		TextView tipMeeting = (TextView) findViewById(R.id.tip_meeting);
		TextView tipTodo = (TextView) findViewById(R.id.tip_today_todo);
		
		if(recordOnly){
			tipText.setText("已经开始录音，请说话！");
			confirmButton.setText("结束录音");
			tipCall.setVisibility(View.GONE);
			tipMeeting.setVisibility(View.GONE);
			tipTodo.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows whole seconds followed by a double quote mark, e.g. 5 becomes 5".
	 */
	private void showElapsed(int seconds){
		messageText.setTextColor(Color.WHITE);
		messageText.setText(seconds + "\"");
	}
	
	private void hideVoiceRoot(){
		voiceRootLayout.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Shows the recording panel and resets the count. The first tick, carrying 1, arrives after
	 * one second, so the label shows 0 until then.
	 */
	private void startRecording(){
		prepareBar.setVisibility(View.INVISIBLE);
		recordRootLayout.setVisibility(View.VISIBLE);
		
		showElapsed(0);
		elapsedSeconds = 0;
		
		Message message = timerHandler.obtainMessage();
		message.what = 0;
		message.arg1 = 1;
		timerHandler.sendMessageDelayed(message, 1000);
	}
	
	/**
	 * Drops the pending tick and returns to the progress-bar view, matching showPreparing.
	 */
	private void stopTimer(){
		timerHandler.removeMessages(0);
		prepareBar.setVisibility(View.VISIBLE);
		recordRootLayout.setVisibility(View.INVISIBLE);
	}
}
