package com.jalvenix.base;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

/**
 * Pinyin of Chinese text, used to sort and index names by their first letter.
 */
public class PinyinUtils
{
	/**
	 * Each Chinese character becomes its pinyin without tone, lower case, e.g. "张三" gives
	 * "zhangsan"; other characters stay as they are. A character with several readings takes the
	 * first.
	 */
	public static String toPinyin(String text)
	{
		if (text == null)
			return "";

		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray())
		{
			String[] readings = null;
			try
			{
				readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
			}
			catch (Exception e)
			{
				// not a character pinyin4j knows
			}
			if (readings != null && readings.length > 0)
				sb.append(readings[0]);
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
