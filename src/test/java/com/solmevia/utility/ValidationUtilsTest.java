package com.solmevia.utility;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Sign-in and sign-up: accounts are a mobile number, an email or an ID; passwords are at least six
 * letters or digits.
 */
public class ValidationUtilsTest {

	@Test
	public void accountIsMobileNumberOrEmail() {
		assertTrue(ValidationUtils.isValidAccount("13800138000"));
		assertTrue(ValidationUtils.isValidAccount("li.lei@example.com"));
		assertFalse(ValidationUtils.isValidAccount("1380013800"));
		assertFalse(ValidationUtils.isValidAccount("23800138000"));
	}

	@Test
	public void passwordNeedsSixLettersOrDigits() {
		assertTrue(ValidationUtils.isValidPassword("abc123"));
		assertFalse(ValidationUtils.isValidPassword("abc12"));
		assertFalse(ValidationUtils.isValidPassword("abc 123"));
		assertFalse(ValidationUtils.isValidPassword("密码密码密码"));
	}

	@Test
	public void phoneNumberTakesMobileAndLandline() {
		assertTrue(ValidationUtils.isPhoneNumber("13800138000"));
		assertTrue(ValidationUtils.isPhoneNumber("010-12345678"));
		assertFalse(ValidationUtils.isPhoneNumber("12345"));
	}
}
