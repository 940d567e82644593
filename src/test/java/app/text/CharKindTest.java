package app.text;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Member lists file a name under a letter only when its initial is a Latin letter.
 */
public class CharKindTest {

	@Test
	public void onlyLatinLettersCountAsLetters() {
		assertTrue(CharKind.isLetter('Z'));
		assertTrue(CharKind.isLetter('ｂ'));
		assertFalse(CharKind.isLetter('张'));
		assertFalse(CharKind.isLetter('3'));
	}
}
