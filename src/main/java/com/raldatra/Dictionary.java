package com.raldatra;

import app.text.MatchUtil.MatchResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * The words and rules that the segmenter matches, one WordList per word length.
 */
public class Dictionary {
	private TreeMap<Integer, WordList> lists = new TreeMap<Integer, WordList>();

	/**
	 * Reads one entry per UTF-8 line (blank lines are skipped) and gives each the type.
	 */
	public void load(InputStream in, int type) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null) {
			DictEntry entry = new DictEntry(line);
			if (entry.getLength() == 0)
				continue;
			entry.setType(type);
			WordList list = lists.get(entry.getLevel());
			if (list == null) {
				list = new WordList("");
				list.setLevel(entry.getLevel());
				lists.put(entry.getLevel(), list);
			}
			list.addEntry(entry);
		}
		reader.close();
	}

	/**
	 * @return the lengths of the words held, ascending
	 */
	public int[] getLengths() {
		int[] lengths = new int[lists.size()];
		int i = 0;
		for (Map.Entry<Integer, WordList> e : lists.entrySet()) {
			lengths[i++] = e.getKey();
		}
		return lengths;
	}

	/**
	 * @return the match among the words of the same length (status -1 when found), or null when
	 *         there is none of that length
	 */
	public MatchResult find(String text) {
		WordList list = lists.get(text.length());
		if (list == null)
			return null;
		return list.findWord(text);
	}
}
