/*
 * Records from the microphone and, under the same flag, plays AMR audio back. run() records 8000
 * Hz mono PCM in 320-byte reads and encodes each read with AmrEncoder. It appends the frames to a
 * fixed file after the AMR header until AmrManager's running flag clears. playerThread reads
 * frames from inputStream, decodes them through AmrCodec and streams the PCM to an AudioTrack. A
 * second path, playAmrData and onCompletion, plays 1024-byte chunks through MediaPlayer. Each
 * finished chunk loads the next one while the flag stays set. Both playback paths read the same
 * inputStream.
 */
package com.solmevia.amr;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import com.bambuser.broadcaster.AmrEncoder;
import com.opaque.project.AmrCodec;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *  amr数据流播放器
 *
 */
public class AmrStreamer extends Thread implements MediaPlayer.OnCompletionListener{

	/**
	 * Used for both capture and playback, and sets the frame timing: 320 bytes of 16-bit mono is
	 * 20 ms at this rate.
	 */
	final static int SAMPLE_RATE = 8000;
	AudioRecord recorder = null;
	AmrEncoder encoder = null;
	private InputStream inputStream;
	/**
	 * The AMR file magic. It is written before the frames in every file this class creates, so
	 * players recognise the format.
	 */
	final byte[] header = "#!AMR\n".getBytes();
	
	Thread playerThread = new Thread(){  
        public void run() {
			Log.e("", "read and play.....");
			int iBytesConsumed = 0;
        	// AMR-NB bytes after the header byte, by frame type: modes 0-7, SID, reserved 9-14 (-1), no data
        	int[] pOutLen = {12, 13, 15, 17, 19, 20, 26, 31, 5, -1, -1, -1, -1, -1, -1, 0};
        	int bytesRead = 0;
        	int iFrameType = 0;
        	byte[] frameData = new byte[13];	
        	byte[] inBuffer = new byte[320];
        	byte[] outBuffer = new byte[500];

        	
        	// The returned int is a decoder handle that each nbDecode call below receives.
        	int decoder =AmrCodec.nbInit();
        	// Buffer of SAMPLE_RATE*4 = 32000 bytes, which is 16000 samples or 2 s of 16-bit mono
        	// audio.
        	android.media.AudioTrack  audioTrack = 
        			new android.media.AudioTrack(android.media.AudioManager.STREAM_MUSIC, SAMPLE_RATE,
        					AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, SAMPLE_RATE*4, AudioTrack.MODE_STREAM);
        	audioTrack.play();
        	while (AmrManager.getInstance().isRunning()){
    			try {
					inputStream.read(frameData);
					
					Log.e("", "-num:"+bytesRead);
					
					// Bits 3 to 6 of the frame's first byte give the frame type. For example, 0x3C
					// gives (60 >> 3) & 0x0F = 7, and pOutLen[7] is 31. Reserved types give -1 and
					// are skipped by the continue.
					iFrameType = (frameData[0] >> 3) & 0x0f;  
					bytesRead = pOutLen[iFrameType];  
					
					if(bytesRead < 0 ){
						continue;
					}
					System.arraycopy(frameData,  1,  outBuffer, 0, bytesRead);
					// Asks for 320 bytes of PCM, one 20 ms block, and writes exactly that block to
					// the track.
					AmrCodec.nbDecode(decoder, frameData, 13, inBuffer, 320);
					Log.e("", "outLen:"+iBytesConsumed);
					audioTrack.write(inBuffer, 0, 320);
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
        	audioTrack.stop();
        }
    };
	
	private final int blockSize;
	private final int blockCount;
	MediaPlayer mediaPlayer = null;

	
	
	/**
	 * One fixed file, overwritten by every playAmrData call.
	 */
	private String playFilePath = "/sdcard/play.amr";

	AmrStreamer()
	{
		blockSize = 256;
		blockCount = 4;
	}

	/**
	 * MediaPlayer plays files, not raw frames, so each chunk is written to the file behind the
	 * header first. Setting this object as completion listener lets onCompletion chain the next
	 * chunk.
	 */
	private void playAmrData(byte[] data) throws IllegalArgumentException, IllegalStateException, IOException
	{
		Log.e("", "play width file");
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        FileOutputStream outputStream = null;
        outputStream = new FileOutputStream(playFilePath);
        outputStream.write(header);
        outputStream.write(data);
        outputStream.close();
        
        mediaPlayer.setDataSource(playFilePath);
        mediaPlayer.prepare();
        mediaPlayer.start();
	}
	
	/**
	 * InputStream.read may return fewer bytes than asked, so the loop repeats until length bytes
	 * are filled. For example, with length 1024, a read of 600 followed by a read of 424. End of
	 * stream before that throws EOFException, and the partial bytes are dropped.
	 */
	private byte[] readBytes(int length) throws IOException
	{
		int bytesRead = -1;
		int bytesReaded = 0;
		byte[] temp = new byte[length];
		while(bytesReaded < length)
        {
        	bytesRead = inputStream.read(temp, bytesReaded, 
        			length - bytesReaded);
        	if(bytesRead == -1)
        		throw new EOFException();
        	bytesReaded = bytesReaded + bytesRead;
        }
		return temp;
	}
	
	/**
	 * The finished player is released before the next chunk creates a new one. An IOException, EOF
	 * included, ends the chain after its stack trace is printed.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.e("", "onCompletion");
		mediaPlayer.stop();
		mediaPlayer.release();
		mediaPlayer = null;
		
		if(AmrManager.getInstance().isRunning())
		{
			try {
				this.playAmrData(readBytes(1024));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 录音并编码为amr，写入文件
	 */
	@Override
	public void run() {
		encoder = new AmrEncoder();
		int min = AudioRecord.getMinBufferSize(SAMPLE_RATE, 
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		Log.e("", "min:"+min);
		// The capture buffer is max(2560, min) * 4 bytes. If min is 640, that is 2560 * 4 = 10240.
		int buffer = Math.max(2560, min);
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, android.media.AudioFormat.CHANNEL_CONFIGURATION_MONO,
				android.media.AudioFormat.ENCODING_PCM_16BIT,	buffer*4);
		byte[] readBuffer = new byte[2560];			//缓存数据
		byte[] outBuffer = new byte[1280];
		int r = 0;
		int encodedCount = 0;
		FileOutputStream outputStream = null;
		
		// If the file can't be opened, the recorder is released and the thread returns before
		// recording. A failed header write is only printed, and recording goes on.
		try {
			outputStream = new FileOutputStream("/sdcard/test.amr");
	        outputStream.write(header);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			recorder.release();
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		recorder.startRecording();
	
		while (AmrManager.getInstance().isRunning()) {
			// A negative return is an AudioRecord error code; that pass is skipped without
			// encoding.
			r = recorder.read(readBuffer, 0, 320);	
			if(r < 0 )
				continue;

			encodedCount = encoder.encodeInJavaCode(readBuffer, 0, r, outBuffer, 0);
			Log.e("", "read:"+r+";encodeLength:"+encodedCount);
			
			try {
				outputStream.write(outBuffer, 0, encodedCount);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		recorder.stop();
		try {
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.e("", "");
	}
	
	
}
