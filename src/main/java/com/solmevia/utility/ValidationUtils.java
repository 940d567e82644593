package com.solmevia.utility;

import java.util.regex.Pattern;

/**
 * validation utility
 *
 */
public class ValidationUtils {

	public ValidationUtils()
	{
		
	}
	
	/**
	 * check the maxLength of this String value
	 * @param length
	 * @return
	 */
	public static boolean isValidLength(String value, int length) {
		if (value != null && !value.equals("")) {
			if (value.length() > length)
				return false;
			else
			{
				//消息防空格通道
				if(value.trim().length() == 0)
					return false;
				else
					return true;
			}
		}
		else
			return false;
	}
	
	
	/**
	 * 最小长度
	 * @return
	 */
	public static boolean matchesMinLength(String value, int length) {
		if(value.length() < length)
			return false;
		else
		{
			// Letters and digits only, as the callers' hint says.
			return Pattern.compile("^[A-Za-z0-9]+$").matcher(value).matches();
		}
			
	}
	
	/**
	 * 是否是邮箱
	 * @return
	 */
	public static boolean isEmail(String value){
		if(value != null && !value.equals("") && value.contains("@"))
			return true;
		else
			return false;
	}
	
	/**
	 * 是否符合格式
	 * @return
	 */
	public static boolean isValidFormat(String value) {
		// A mainland mobile number: 1 and ten more digits.
		if(value!=null&&!value.equals("")&&Pattern.compile("^1[0-9]{10}$").matcher(value).matches())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * A mobile number, or a landline number with an optional area code and extension.
	 */
	public static boolean isPhoneNumber(String value) {
		return isValidFormat(value) || (value != null
				&& Pattern.compile("^(0[0-9]{2,3}-?)?[0-9]{7,8}(-[0-9]{1,6})?$").matcher(value).matches());
	}

	/**
	 * 是否为可用密码
	 * @return
	 */
	public static boolean isValidPassword(String value){
		if(matchesMinLength(value, 6))
			return true;
		else
			return false;
	}
	
	/**
	 * 账号验证
	 * @return
	 */
	public static boolean isValidAccount(String value){
		if(isEmail(value))
		{
			return true;
		}
		else if(isValidFormat(value))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * 是否两次相等 string.equals
	 * @param value1
	 * @param value2
	 * @return
	 */
	public static boolean isEqual(String value1, String value2)
	{
		if(value1.equals(value2))
			return true;
		else
			return false;
	}
	
	/**
	 * 长度判断
	 * @param value
	 * @return
	 */
	public static boolean isValidLengthRange(String value)
	{
		if(value==null||value.equals(""))
		{
			return false;
		}
		if(value.length()<5 ||value.length()>10)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * 是否是数字
	 * @param str
	 * @return
	 */
	public static boolean isNumeric(String str) {
		if(!(str!=null&&!str.equals("")&&Pattern.compile("^[0-9]*$").matcher(str).matches()))
		{
			return false;
		}
        return true;
	}
	
	/**
	 * 字节长度是否小于16
	 * @return
	 */
	public static boolean isWithinByteLimit(String value) {
		byte[] bytes = value.getBytes();
		if (bytes.length < 16) {
			return true;
		} else
			return false;
	}
}
