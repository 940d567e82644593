/*
 * Keeps a list of DictEntry rules read line by line from a file path. Lookups for entries and
 * plain words both go through MatchUtil.findMatch, and addEntry inserts at the position that call
 * reports. The level comes from the loaded entries or from setLevel, and it decides which entries
 * addEntry accepts.
 */
package com.raldatra;

import app.text.FileUtil;
import app.text.MatchUtil;
import app.text.MatchUtil.MatchResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WordList
{
	private int level = 0;
	private List<DictEntry> entries = null;
	private String path = "";

	public WordList(String path){
		super();
		this.path = path;

		entries = new ArrayList<DictEntry>();
	}

	/**
	 * @return Returns dictionary level
	 * @see #setLevel
	 */
	public int getLevel()
	{
		return level;
	}

	/**
	 * @param entry used to be inserted
	 * @return true for prossed;false for error
	 */
	public boolean addEntry(DictEntry entry)
	{
		// Entries of any other level are refused, and level starts at 0 until load or setLevel
		// changes it.
		if( entry.getLevel() != level ) return false;

		MatchResult result = MatchUtil.findMatch(entries, entry);
		// The status from findMatch serves as the index at which the new entry is inserted.
		int index = result.status;
		if (index == -1) return false; //entry already existd

		entries.add(index, entry);
		return true;
	}

	public void clear()
	{
	}

	/**
	 * Load a compilable dictionary's content from file
	 */
	public void load()
	{
		if( entries==null ) entries = new ArrayList<DictEntry>();

		// When openReader returns null, load leaves the list and the level unchanged.
		BufferedReader reader = FileUtil.openReader(path);
		if (reader != null)
		{

			try
			{
				String line;
				while ((line = reader.readLine()) != null)
				{
					DictEntry re = new DictEntry(line);
					entries.add(re);

					// Overwritten on every line, so after loading the level is that of the last
					// line read.
					level = re.getLevel();
				}

			} catch (IOException e)
			{
				System.out.println("dictionary load error, "+path);
			} finally
			{
				try
				{
					reader.close();
				} catch (IOException e)
				{
				}
			}
		}
	}

	public MatchResult find(DictEntry entry) {
		return MatchUtil.findMatch(entries, entry);
	}

	public MatchResult findWord(String word) {
		// Wrapping the word as a DictEntry makes the lookup follow the same matching as find.
		DictEntry word1 = new DictEntry(word);
		return find(word1);
	}

	public void setLevel(int level) {
		this.level = level;
	}

}
