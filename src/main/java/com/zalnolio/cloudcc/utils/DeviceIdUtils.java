package com.zalnolio.cloudcc.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * <p>
 * 文件描述：设备标识与协议字节工具
 * <p>
 * The ids a device goes by, and the byte layouts of the protocol: numbers are big-endian, strings
 * UTF-8 in fixed-width fields padded with zeros.
 */
public class DeviceIdUtils {

	public short bytesToShort(byte[] b, int offset) {
		return (short) (((b[offset] & 0xff) << 8) | (b[offset + 1] & 0xff));
	}

	public int bytesToInt(byte[] b, int offset) {
		return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16) | ((b[offset + 2] & 0xff) << 8)
				| (b[offset + 3] & 0xff);
	}

	/**
	 * Reads a short as unsigned, as ports are: (short) 0xC350 gives 50000.
	 */
	public int shortToInt(short s) {
		return s & 0xffff;
	}

	public byte[] shortToBytes(short s) {
		return new byte[] { (byte) (s >> 8), (byte) s };
	}

	public byte[] intToBytes(int i) {
		return new byte[] { (byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i };
	}

	public byte[] longToBytes(long l) {
		byte[] b = new byte[8];
		for (int i = 7; i >= 0; i--) {
			b[i] = (byte) l;
			l >>= 8;
		}
		return b;
	}

	public byte[] doubleToBytes(double d) {
		return longToBytes(Double.doubleToLongBits(d));
	}

	/**
	 * The string's UTF-8 bytes in a field of the given width: cut when longer, padded with zeros
	 * when shorter. Null gives a field of zeros.
	 */
	public byte[] getPaddedBytes(String s, int width) {
		byte[] field = new byte[width];
		if (s != null) {
			byte[] b;
			try {
				b = s.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				b = s.getBytes();
			}
			System.arraycopy(b, 0, field, 0, Math.min(b.length, width));
		}
		return field;
	}

	/**
	 * Only a dotted IPv4 literal passes: four numbers from 0 to 255, such as 192.168.1.20.
	 */
	public boolean isValidIpv4(String ip) {
		if (ip == null) {
			return false;
		}
		String[] parts = ip.split("\\.", -1);
		if (parts.length != 4) {
			return false;
		}
		for (String part : parts) {
			if (part.length() == 0 || part.length() > 3) {
				return false;
			}
			for (int i = 0; i < part.length(); i++) {
				if (!Character.isDigit(part.charAt(i))) {
					return false;
				}
			}
			if (Integer.parseInt(part) > 255) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The platform no longer hands the IMEI to apps, so the device's Android id stands for it.
	 */
	public String getImei(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	public String getPackageName(Context context) {
		return context.getPackageName();
	}

	/**
	 * The key the app was given for the service, from the manifest's meta-data CLOUDCC_APPKEY;
	 * empty when there is none.
	 */
	public String getAppKey(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.get("CLOUDCC_APPKEY") != null) {
				return String.valueOf(info.metaData.get("CLOUDCC_APPKEY"));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * A 32-character id of this device and user: the MD5 of both, in hex.
	 */
	public String generateDeviceId(Context context, String userId) {
		String source = getImei(context) + "/" + (userId == null ? "" : userId);
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(source.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
