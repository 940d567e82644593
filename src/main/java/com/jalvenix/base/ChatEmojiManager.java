/*
 * Turns bracketed tokens in chat text into inline emoji images. getEmojiList parses lines from
 * EmojiLoader into the shared emojiMap, which maps a token to a drawable name, and into the emojis
 * list. replaceExpressions can only find images for tokens already in that map. It wraps the text
 * and lets applySpans cover each known token with an ImageSpan built from a bitmap in the
 * activity's imageCache, while createIconText covers a whole string with one icon.
 */
package com.jalvenix.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;

import com.jalvenix.content.ChatEmojiContent;
import com.valmedor.www.GroupsBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatEmojiManager {
	
	private static ChatEmojiManager instance;

	private ChatEmojiManager() {
	}
	
	public static ChatEmojiManager getInstance() {
		if (instance == null) {
			instance = new ChatEmojiManager();
		}
		return instance;
	}
	
	
	/**
	 * Matches an opening bracket, one or more non-bracket characters and a closing bracket, such
	 * as "[smile]"; "[]" does not match.
	 */
	private static Pattern emojiPattern = Pattern.compile("\\[[^\\]]+\\]",
			Pattern.CASE_INSENSITIVE);

	private HashMap<String, String> emojiMap = new HashMap<String, String>();
	private List<ChatEmojiContent> emojis = new ArrayList<ChatEmojiContent>();

	/**
	 * Returns null for null or empty text; otherwise one image span covers every character, so the
	 * text shows only as the icon.
	 */
	public SpannableString createIconText(GroupsBaseActivity activity, int iconId, String text) {
		if (TextUtils.isEmpty(text)) {
			return null;
		}
		Bitmap bitmap = activity.imageCache.loadResourceBitmap(activity, iconId);
		ImageSpan span =  new ImageSpan(activity, bitmap);
		SpannableString spannable = new SpannableString(text);
		spannable.setSpan(span, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}
	
	public SpannableString replaceExpressions(GroupsBaseActivity activity, String text) {

		SpannableString spannable = new SpannableString(text);

		try {

			applySpans(activity, spannable, emojiPattern, 0);

		}
		catch (Exception e) {
			// The spannable is still returned, keeping any spans set before the failure.
			Log.e("dealExpression", e.getMessage());
		}
		return spannable;
	}

	/**
	 * Marks only the first mapped token that starts at or after start, then recurses from that
	 * token's end and breaks, so each call level adds one span. For "[a] [b]" with both mapped,
	 * the first call spans 0 to 3 and the recursive call, starting at 3, spans 4 to 7.
	 */
	private void applySpans(GroupsBaseActivity activity, SpannableString str, Pattern patten, int start)
			throws Exception {
		Matcher matcher = patten.matcher(str);

		while (matcher.find()) {
			String key = matcher.group();

			if (matcher.start() < start)
				continue;

			String img = emojiMap.get(key);
			if (TextUtils.isEmpty(img))
				continue;
			
			// A name with no drawable in this package gives 0, and the token stays plain text.
			int resId = activity.getResources().getIdentifier(img, "drawable", activity.getPackageName());

			if (resId == 0)
				continue;

			Bitmap bitmap = activity.imageCache.loadResourceBitmap(activity, resId);
			ImageSpan span;
			span = new ImageSpan(activity, bitmap);
			int end = matcher.start() + key.length();
			str.setSpan(span, matcher.start(), end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			if (end < str.length()) {
				// 如果整个字符串还未验证完，则继续。。
				applySpans(activity, str, patten, end);
			}
			break;
		}

	}
	
	
	private List<ChatEmojiContent> loadEmojis(List<String> lines, Context context) {

		if (lines == null)
			return new ArrayList<ChatEmojiContent>();

		// The list is rebuilt on each call, while emojiMap only gains or overwrites entries.
		emojis.clear();

		try {

			String[] parts = null;
			for (String s : lines) {
				// Each line holds a file name and a token split by a comma, and the name is cut at
				// its last dot, so "f1.png,[a]" maps "[a]" to "f1". A line lacking either part
				// throws and ends the parsing.
				parts = s.split(",");
				String drawName = parts[0].substring(0, parts[0].lastIndexOf("."));
				emojiMap.put(parts[1], drawName);
				int drawableId = context.getResources().getIdentifier(
						drawName, "drawable", context.getPackageName());

				if (drawableId != 0) {
					ChatEmojiContent residentEmoji = new ChatEmojiContent();
					residentEmoji.setId(drawableId);
					residentEmoji.setCharacter(parts[1]);
					residentEmoji.setFaceName(drawName);

					emojis.add(residentEmoji);
				}
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return emojis;
	}
	
	public List<ChatEmojiContent> getEmojiList(Context context) {
		return loadEmojis(EmojiLoader.loadEmojiLines(context), context);
	}
}
