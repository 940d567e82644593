/*
 * Static helpers for the VoIP call screens: temporary and call-record file paths under external
 * storage, random strings and hex tokens, directory deletion, dp-to-pixel conversion,
 * call-duration formatting, bitmap loading from disk, and building a server-address XML document.
 * All state is held in static fields. The directory paths and the random token are computed once,
 * when the class initializes, so the storage root they use is the one seen at that moment. Every
 * method is static and stands alone, apart from the deletion pair, the file factories that share
 * the directory paths, and the hex generator that depends on the shared SecureRandom.
 */
package com.jalvenix.activity.voiceConference;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.yuntongxun.ecsdk.CameraCapability;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;

/**
 * <h2>工具类</h2>
 */
public final class CallMediaUtils {
	
	/**
	 * Folder name under the storage root, shared by the chat, video and call-record directories.
	 */
	public final static String appDirName = "gzcommunitymanager";
	public final static int  TYPE_ANY			= 0;
	
	public final static int TYPE_CHAR			= 1;
	
	public final static int TYPE_NUM			= 2;
	public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	public static final SimpleDateFormat fileTimeFormat = new SimpleDateFormat(
			"yyyyMMddHHmmss");
	
	/**
	 * Must stay declared above randomToken: static initializers run in text order, and
	 * randomHexString reads this field while randomToken is being initialized.
	 */
	private static final Random sRandom = new SecureRandom();
	
	/**
	 * Computed once per process at class load from 49 SecureRandom hex digits, so it stays the
	 * same until the process restarts.
	 */
	public static final String randomToken = randomHexString(49);
	
	static final long startTime = System.currentTimeMillis();
	private static float sampleScale = -1.0f;
	
	public static int counter = 1;
	/**
	 * 聊天图片临时目录
	 */
    public static final String chatTempDir = getStorageRoot()
			+ "/" + appDirName + "/.chatTemp";
    /**
	 * 视频录像临时目录
	 */
    public static final String videoTempDir =  getStorageRoot()
			+ "/" + appDirName + "/.videoTemp";
    /**
	 * 通话记录临时目录
	 */
    public static String callsRecordDir =  getStorageRoot()
			+ "/" + appDirName + "/callsRecordTemp";
	
    /**
     * Names the image after currentTimestamp() inside chatTempDir and creates the missing parent
     * folders. It returns null only when the folder is absent and mkdirs fails, and it never
     * creates the file itself.
     */
    public static File createChatImageFile() {
        final File file = new File(chatTempDir, currentTimestamp() + ".jpg");
        if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
            return null;
        }
        return file;
    }
    
    /**
     * Prepended by buildServerAddrXml, so that every generated document starts with this
     * declaration.
     */
    public static String xmlHeader = 
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
    
    /**
     * Picks the camera capability whose pixel area is large enough. Each capability's width times
     * height is stored at its own index, and the first index in that order whose area is at least
     * the given value wins. For example, areas 76800 and 307200 with a request of 100000 return 1.
     * A null array, or no area large enough, returns 0.
     */
    public static int findCapabilityIndex(CameraCapability[] capabilities, int witdt) {
        if (capabilities == null) {
            return 0;
        }
        int[] supportfwdth = new int[capabilities.length];
        int[] arrays = new int[capabilities.length];
        for (CameraCapability c : capabilities) {
            // A capability whose index falls outside the array is skipped, so its slot stays at
            // area 0.
            if (c.index < supportfwdth.length) {
                supportfwdth[c.index] = c.width * c.height;
            }
        }
        System.arraycopy(supportfwdth, 0, arrays, 0, capabilities.length);
        Arrays.sort(arrays);

        for (int j = 0; j < capabilities.length; j ++) {
            if (supportfwdth[j] >= witdt) {
                return j;
            }
        }
        return 0;
    }
    
    /**
	 * 获取当前时间字符串
	 */
    public final static String currentTimestamp() {
        // Builds year, month, day, hour, minute and second from Calendar fields, joined with
        // hyphens and not zero-padded, so a time of 9:05:03 ends in "-9-5-3". Callers use the
        // result as a file name.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        final StringBuilder sb = new StringBuilder();
        sb.append(calendar.get(Calendar.YEAR)).append("-")
                .append(calendar.get(Calendar.MONTH)).append("-")
                .append(calendar.get(Calendar.DAY_OF_MONTH)).append("-")
                .append(calendar.get(Calendar.HOUR_OF_DAY)).append("-")
                .append(calendar.get(Calendar.MINUTE)).append("-")
                .append(calendar.get(Calendar.SECOND));
        return sb.toString();
    }
    
    public final static File getCallRecordFile(String callID,String extentsName) {
        // Same contract as createChatImageFile, but the name is the call id plus the given
        // extension, placed in callsRecordDir.
        final File file = new File(callsRecordDir, callID + "." + extentsName);
        if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
            return null;
        }
        return file;
    }
    
    public final static String randomString(int size, int charType) {
		// A fresh Random is used on each call, not the shared SecureRandom. TYPE_CHAR forces
		// letters a to z (97 plus 0 to 25), TYPE_NUM forces digits 0 to 9, and any other value
		// flips a coin for each position. A size of 0 returns "".
		Random random = new Random();
		String str = "";
		String charKey;
		for (int i = 0; i < size; i++) {
			charKey = random.nextInt(2) % 2 == 0 ? "char" : "num";
			if(charType == TYPE_CHAR){
				charKey = "char";
			}else if(charType == TYPE_NUM){
				charKey = "num";
			}
			if ("char".equalsIgnoreCase(charKey)) {
				str = str
						+ String.valueOf((char) (97 + random.nextInt(26)));
			} else if ("num".equalsIgnoreCase(charKey)) {
				str = str + String.valueOf(random.nextInt(10));
			}
		}
		return str;
	}
    
    /***
     * Delete all files in a directory. This method is also responsible for
     * deleting any subdirectories inside the given directory.
     * 
     * @param dirPath
     *            the path to an existing directory
     * @return true if a subdirectory was found and deleted else false
     */
    public static boolean deleteDirContents(String dirPath)
    {
        // Works one level at a time and recurses through deleteRecursively for each subdirectory.
        File dir = new File(dirPath);

        if (dir.exists() == false)
            return false;
        if (dir.isDirectory() == false)
            return false;

        boolean success = false;

        String[] children = dir.list();
        for (int i = 0; i < children.length; i++)
        {
            String separator = File.separator;
            File file;

            if (dirPath.endsWith(separator))
                file = new File(dirPath + children[i]);
            else
                file = new File(dirPath + separator + children[i]);

            if (file.isFile())
                file.delete();

            // A subdirectory is emptied first and then deleted by deleteRecursively, which empties
            // it again before removing the directory itself.
            if (file.isDirectory())
            {
                deleteDirContents(dirPath + "/" + children[i]);
                deleteRecursively(dirPath + "/" + children[i]);
                success = true;
            }
        }

        return success;
    }
    
    /***
     * Deletes a file.
     * 
     * @param filePath
     *            the path to a file
     * @return true if the file does not exist or was deleted else false
     */
    public static boolean deleteFile(String filePath)
    {
        // A path that does not exist counts as success, so callers can treat true as "the file is
        // gone".
        File f = new File(filePath);
        if(!f.exists()){
        	return true;
        }
        return f.delete();
    }
    
    /**
     * 删除非空文件夹
     */
    public static  void deleteRecursively(String path){
    	// Exceptions are printed and swallowed, so callers cannot tell whether the directory was
    	// actually removed.
    	try{
	    	deleteDirContents(path);
	    	String wallpathSD = path.toString();
			File fileSD = new File(wallpathSD);
			fileSD.delete();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**将dp转换为px
	 * @param dpValue
	 * @return int px
	 */
	public static int dpToPx(Context c,float dpValue) {
		// Adding 0.5 before truncating rounds to the nearest pixel for positive values. For
		// example, 3 dp at density 1.5 gives 4.5 + 0.5, which truncates to 5.
		final float scale = c.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
    }
	
	
	/**
	 * 秒数转换成时分秒格式
	 * @param tempTime
	 * @return String
	 */
	public static String formatDuration(long tempTime){
		// Input is in seconds. Under 60 the result is "00:ss", e.g. 7 gives "00:07". Under 600 it
		// is "0m:ss", e.g. 125 gives "02:05". Under 3600 the minutes are not padded, e.g. 754
		// gives "12:34". From 3600 up the hours are added, e.g. 3725 gives "01:02:05".
		long hour = 0;
		long mint = tempTime / 60;
		String mi = "";
		String se = "";
		if(mint == 0){
			se = tempTime < 10 ? "0"+tempTime : ""+tempTime;
			return "00:"+se;
		}

		String ho = "00";
		String tempStr = null;
		if(mint < 10){
			mi = "0"+mint;
			ho = "00";
		}else if( mint > 59){
			hour = tempTime / 3600;
			if(hour < 10){
				tempStr = "0" + hour;
				ho = tempStr;
			}else{
				ho = ""+hour;
			}
			
			mi = mint%60 < 10 ? "0"+mint%60 : ""+mint%60;
		}else{
			mi = ""+mint;
		}
		se = tempTime%60 < 10 ? "0"+tempTime%60 : ""+tempTime%60;
		if(ho.equals("00")){
			return mi+":"+se;
		}
		
		return ho+":"+mi+":"+se;
	}

    
	/**
	 * Returns null when external storage is not mounted. The static directory fields concatenate
	 * this result when the class loads.
	 */
	public static String getStorageRoot() {
    	
		if(isExternalStorageMounted()){
			File sdCardDir = Environment.getExternalStorageDirectory();
			return sdCardDir.getAbsolutePath();
		}
		return null;
    	
	}

	
	/**
	 * Reads the whole file into memory in 1 KB chunks before decoding, and closes the stream in
	 * finally even if a read fails. A missing file returns null instead of throwing.
	 */
	public static BitmapDrawable loadBitmapDrawable(String path) throws IOException {
		File file = new File(path);
		if (!file.exists()) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		InputStream in = new FileInputStream(file);
		try {
			for (int readCount = in.read(buf); readCount != -1; readCount = in
					.read(buf)) {
				baos.write(buf, 0, readCount);
			}
		} finally {
			in.close();
		}

		byte[] bitmapbytes = baos.toByteArray();
		Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapbytes, 0,
				bitmapbytes.length);
		return new BitmapDrawable(bitmap);
	}
	

	/**
	 * Scales by densityDpi over DENSITY_DEFAULT (160) and rounds. For example, 10 dp on a 480 dpi
	 * display gives 30 px.
	 */
	public static int dpToPxByDpi(Context context, float dpValue) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager manager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		manager.getDefaultDisplay().getMetrics(metrics);
		return Math.round(dpValue * (float) metrics.densityDpi
				/ (float) DisplayMetrics.DENSITY_DEFAULT);
	}
	

	/**
	 * 检查字符串是否包含多字节字符.
	 */
	public static boolean hasMultiByteChars(String str) {
		// Compares the byte count in the platform default charset with the char count, so any
		// character that encodes to more than one byte makes them differ.
		return str.getBytes().length != str.length();
	}
	
	
	/**
	 * Keeps only the last maxLength characters, e.g. "abcdef" with 3 gives "def". A null or empty
	 * input is returned unchanged.
	 */
	public static String tailString(String str, int maxLength) {
		if (TextUtils.isEmpty(str)) {
			return str;
		}

		if (str.length() > maxLength) {
			return str.substring(str.length() - maxLength, str.length());
		}
		return str;
	}

	
	public static boolean isExternalStorageMounted() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Time of the last accepted call to isRapidRepeat, shared by every caller in the process.
	 */
	private static long lastClickTime;
	
	/**
	 * Returns true for a call made within 1000 ms after the last accepted one. The timestamp only
	 * moves when false is returned, so a burst of calls is measured from its first accepted call.
	 */
	public static boolean isRapidRepeat() {
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		if (0 < timeD && timeD < 1000) {
			return true;
		}
		lastClickTime = time;
		return false;
	}
	
	/**
	 * 生成随机的hex string
	 * @param length
	 * @return
	 */
	public final static String randomHexString(int length) {
        // Each byte is an ASCII digit: values 0 to 9 map to '0' (48) and up, and 10 to 15 map to
        // 'a' (97) through 'f'.
        byte b[] = new byte[length];
        for(int i = 0; i < length; i++) {
            int nextInt = nextRandomInt(16);
            byte hexDigit;
            if(nextInt < 10)
                hexDigit = (byte)(nextInt + 48);
            else
                hexDigit = (byte)((nextInt + 97) - 10);
            b[i] = hexDigit;
        }

        return new String(b);
    }
	/**
	 * Draws from the shared SecureRandom, giving a value from 0 up to but not including n.
	 */
	public static int nextRandomInt(int n) {
        return sRandom.nextInt(n);
    }
	
	/**
	 * 去除"+86" 或者 ＂86＂前缀
	 * @param number
	 * @return
	 */
	public static String stripCountryCode(String number) {
		// The "86" check runs first, and a "+86" number does not start with "86", so each prefix
		// is removed once. For example, "+8612" becomes "12".
		if (TextUtils.isEmpty(number)) {
			return number;
		}
		if (number.startsWith("86"))
			number = number.substring(2);
		else if (number.startsWith("+86")) {
			number = number.substring(3);
		}
		return number;
	}
	
	/**
	 * 构造服务器地址XML格式
	 * @param connectorhost
	 * @param connectorport
	 * @param lvshost
	 * @param lvsport
	 * @param fileserverhost
	 * @param fileserverport
	 * @return
	 */
	public final static String buildServerAddrXml(String connectorhost, String connectorport,
                String lvshost, String lvsport, String fileserverhost,
                String fileserverport) {
        // The document is built by plain string concatenation: each host and port pair goes into a
        // server element under its own section, with the values inserted exactly as passed.
        return xmlHeader + "<ServerAddr version=\"2\">"
                + "<Connector><server><host>" + connectorhost + "</host><port>"
                + connectorport + "</port></server></Connector>"
                + "<LVS><server><host>" + lvshost + "</host><port>" + lvsport
                + "</port></server></LVS>"
                + "<FileServer><server><host>" + fileserverhost
                + "</host><port>" + fileserverport + "</port></server></FileServer>"
                + "</ServerAddr>";
    }
	
}
