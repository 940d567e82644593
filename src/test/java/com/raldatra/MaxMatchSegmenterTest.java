package com.raldatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import app.text.MatchUtil.MatchResult;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Voice commands: the spoken text is cut into dictionary words and time rules before the time
 * parser reads it.
 */
public class MaxMatchSegmenterTest {

	private static Dictionary dictionary(String... lines) throws IOException {
		Dictionary dic = new Dictionary();
		dic.load(new ByteArrayInputStream(String.join("\n", lines).getBytes(StandardCharsets.UTF_8)), 0);
		return dic;
	}

	@Test
	public void segmentsTimeWordsAndMatchesTheirRules() throws IOException {
		Dictionary dic = dictionary("明天", "下午", "$点", "下午$点", "开会");

		ArrayList<MatchResult> words = new MaxMatchSegmenter().segment("明天下午3点开会", dic);

		assertEquals(3, words.size());
		assertEquals("明天", words.get(0).note);
		assertEquals("明天", words.get(0).matchedRule.getText());
		assertEquals("下午3点", words.get(1).note);
		assertEquals("下午$点", words.get(1).matchedRule.getText());
		assertEquals(0, words.get(1).matchedRule.getType());
		assertEquals("开会", words.get(2).note);
	}

	@Test
	public void numberWildcardTakesDigitsAndChineseNumeralsOnly() throws IOException {
		Dictionary dic = dictionary("$点");

		assertEquals(-1, dic.find("8点").status);
		assertEquals(-1, dic.find("十点").status);
		assertEquals(-1, dic.find("两点").status);
		assertNotEquals(-1, dic.find("几点").status);
	}
}
