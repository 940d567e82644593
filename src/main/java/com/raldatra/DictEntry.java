package com.raldatra;

/**
 * One word or rule of a dictionary, built from one line of a dictionary file. In a rule, '$' stands
 * for a digit or a Chinese numeral and '*' for any character (see MatchUtil.findMatch). Its level
 * is its length: each WordList of a Dictionary holds the entries of one length.
 */
public class DictEntry {
	private String text = "";
	private int type = -1;

	public DictEntry(String line) {
		this.text = line.trim();
	}

	public String getText() {
		return text;
	}

	public int getLength() {
		return text.length();
	}

	public int getLevel() {
		return text.length();
	}

	public int getType() {
		return type;
	}

	void setType(int type) {
		this.type = type;
	}

	public boolean matches(DictEntry entry) {
		return text.equals(entry.getText());
	}
}
