/*
 * Keeps one shared running flag that the AMR recording and playback loops check to decide when to
 * stop. It also offers two static helpers that write a PCM file out as an AMR file: the "#!AMR\n"
 * magic header first, then encoded frames. Call start() before those loops begin, or they exit at
 * once. Both helpers return Boolean.FALSE after printing any I/O failure.
 */
package com.solmevia.amr;

import android.content.Context;
import android.media.AmrInputStream;
import android.os.Build;

import com.bambuser.broadcaster.AmrEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AmrManager {
	/**
	 * Created eagerly; getInstance returns this same object, so every caller shares one running
	 * flag and one context.
	 */
	public static AmrManager INSTANCE = new AmrManager();		//单例
	private boolean running = false;
	private Context context ;
	
	private AmrManager()
	{
		running = false;
	}
	public static AmrManager getInstance()
	{
	  return INSTANCE;
	}
	
	public Context getContext() {
		return context;
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	public void start()
	{
		this.running = true;
	}
	
	public void stop()
	{
		this.running = false;
	}
	
	/**
	 * AmrInputStream turns 16-bit mono 8000 Hz PCM into AMR-NB frames. Its output is copied after
	 * the 6-byte header in chunks of up to 2560 bytes, until read returns 0 or less.
	 */
	public static Boolean convertAmrFile(String amrFile, String outputFile)
	{
		byte[] readBuffer = new byte[2560];			//缓存数据
		int r = 0;
		FileOutputStream outputStream = null;
		try {
			File file = new File(amrFile);
			File output = new File(outputFile);
			FileInputStream inputStream = new FileInputStream(file);
			outputStream = new FileOutputStream(output);
	        outputStream.write("#!AMR\n".getBytes());
			AmrInputStream amrInputStream = new  AmrInputStream(inputStream);
			
			while((r= amrInputStream.read(readBuffer, 0, 2560))>0)
			{
				try {
					outputStream.write(readBuffer, 0, r);
				} catch (IOException e) {
					e.printStackTrace();
					return Boolean.FALSE;
				}
			}
			amrInputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return Boolean.FALSE;
		} catch (IOException e) {
			e.printStackTrace();
			return Boolean.FALSE;
		}
		finally
		{
			try {
				if (outputStream != null)
					outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return Boolean.TRUE;
	}

	public static Boolean convertPcmToAmr(String pcmFile, String outputFile)
	{
		byte[] readBuffer = new byte[2560];			//缓存数据
		int r = 0;
		FileOutputStream outputStream = null;
		AmrEncoder encoder = new AmrEncoder();
		byte[] outBuffer = new byte[1280];
		
		int encodedCount = 0;
		
		
		// Above Lollipop, AmrEncoder.pcm2Amr does the whole job and its result is returned; the
		// loop below runs only on older releases.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
			return AmrEncoder.pcm2Amr(pcmFile, outputFile);
		
		try {
			File file = new File(pcmFile);
			File output = new File(outputFile);
			FileInputStream inputStream = new FileInputStream(file);
			outputStream = new FileOutputStream(output);
	        outputStream.write("#!AMR\n".getBytes());

			// 320 bytes is 160 samples, or 20 ms at 8000 Hz 16-bit mono. A shorter final read is
			// encoded with its real length r.
			while((r = inputStream.read(readBuffer, 0, 320)) > 0)
			{
				encodedCount = encoder.encodeInJavaCode(readBuffer, 0, r, outBuffer, 0);
				
				try {
					outputStream.write(outBuffer, 0, encodedCount);
				} catch (IOException e) {
					e.printStackTrace();
					return Boolean.FALSE;
				}
			}
			inputStream.close();
			outputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return Boolean.FALSE;
		} catch (IOException e) {
			e.printStackTrace();
			return Boolean.FALSE;
		}
		finally
		{
			// Sits in the finally block, so finalize runs whether the try block succeeds or fails.
			encoder.finalize();
			try {
				if (outputStream != null)
					outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return Boolean.TRUE;
	}


	
	
}
