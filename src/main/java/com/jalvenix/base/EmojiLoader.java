package com.jalvenix.base;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the emoji table from the asset "emoji": one "file.ext,token" line per emoji, e.g.
 * "smile.png,[smile]".
 */
public class EmojiLoader
{
	/**
	 * The non-blank lines of the table; an empty list when the asset cannot be read.
	 */
	public static List<String> loadEmojiLines(Context context)
	{
		List<String> lines = new ArrayList<String>();
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("emoji"), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null)
			{
				if (line.trim().length() > 0)
					lines.add(line.trim());
			}
			reader.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return lines;
	}
}
