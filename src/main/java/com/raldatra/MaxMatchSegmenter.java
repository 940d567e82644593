package com.raldatra;

import app.text.MatchUtil;
import app.text.MatchUtil.MatchResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Bidirectional maximum matching: the input is cut longest-first both forwards and backwards, and
 * one of the two results is kept. Per-call state lives in fields.
 */
public class MaxMatchSegmenter implements Segmenter
{
	private List pending = null;
	private Dictionary dictionary = null;

	/**
	 * Chooses between the forward and the backward segmentation.
	 * @param words1 forward segmentation
	 * @param words2 backward segmentation
	 * @return a copy of the chosen segmentation
	 */
    private ArrayList<MatchResult> chooseSegments(ArrayList<MatchResult> words1, ArrayList<MatchResult> words2 )
    {
    	ArrayList<MatchResult> words = new ArrayList<MatchResult>();

    	// Either direction returns null when the dictionary has no word lengths; that yields an
    	// empty result.
    	if( words1 == null){
    		return words;
    	}
    	
    	if(words2 == null){
    		return words;
    	}
    	
    	//处理相同的结果
    	boolean isSameResult = false;
    	// Equality of the segment notes only decides whether both results are logged.
    	if(words1.size() == words2.size()){
	    	isSameResult = true;
	    	for(int k=0; k<words1.size(); k++ ){
	    		if(!words1.get(k).note.equals(words2.get(k).note) ){
	    			isSameResult = false;
	    			break;
	    		}
	    	}
    	}

    	if(!isSameResult){
	    	String ret = "";
	    	for(int k=0; k<words1.size(); k++ ){
	    		MatchResult mr =words1.get(k);
	    		ret += mr.note+" ";
	    	}
	    	System.out.println("正向分词：" + ret );
	    	
	    	ret = "";
	    	for(int k=0; k<words2.size(); k++ ){
	    		MatchResult mr =words2.get(k);
	    		ret += mr.note+" ";
	    	}
	    	System.out.println("反向分词：" + ret );
    	}

    	// 词条数目不同时选词条少的
    	if ( words1.size() >= words2.size() )
    	{
    		if ( words1.size() > words2.size() )
    		{
    			words = words2;
    		}
    		else /* if (I==J) */
    		{
    			// Both lists have the same size here, so index k is valid for both.
    			int maxLen1 = 0;
    			int maxLen2 = 0;
    			for (int k=0; k<words1.size(); k++)
    			{
    				int  wordLen = words1.get(k).note.length();
    				if (maxLen1 < wordLen) maxLen1 = wordLen;

    				wordLen = words2.get(k).note.length();
    				if (maxLen2 < wordLen) maxLen2 = wordLen;
    			}

    			if (maxLen1 <= maxLen2) // 词条数目相同时，反向结果的最长词不短于正向的就用反向结果
    			{
    				words = words2;
    			}
    			else words = words1;
    		}
    	}
    	else words = words1;

    	// Returns a new list, so callers never hold words1 or words2 themselves.
    	ArrayList<MatchResult> ret = new ArrayList<MatchResult>();
    	for(int k = 0; k<words.size(); k++){
    		ret.add(words.get(k));
    	}
    	
    	return ret;
    }

	private void addInput(String str)
	{
		// Each call replaces the pending input with one token of type 3.
		pending = new ArrayList();
		Token token = new Token(str,3);
		pending.add(token);
	}

	private ArrayList<MatchResult> collectResults()
	{
		ArrayList<MatchResult> ret = new ArrayList<MatchResult>();

		if (pending == null) return null;
		for (int k=0; k<pending.size(); k++)
		{
			ArrayList<MatchResult> tts = segmentEntry((Token)pending.get(k));
			ret.addAll(tts);
		}

		return ret;
	}

	private ArrayList<MatchResult> segmentEntry(Token curToken)
	{
		// Only type-3 tokens are segmented, and addInput always creates type 3.
		if (curToken.getType()!=3) return null;
		ArrayList<MatchResult> strings = chooseSegments(forwardMatch(curToken.getText()), backwardMatch(curToken.getText())) ;

		return strings;
	}

	private ArrayList<MatchResult> forwardMatch(String str) {
		
		ArrayList<MatchResult> words = new ArrayList<MatchResult>();
		
		// The lengths must be ascending: the last one is taken as the longest and containsSorted
		// expects sorted input.
		int[] matchLengths = dictionary.getLengths();
		
		int src_count = str.length();
		if (matchLengths.length == 0) return null;
		int matchLength = matchLengths[0];
		
		int startPos = 0;
		while (startPos < src_count) {
			matchLength = matchLengths[matchLengths.length - 1]; // largest matching length
			// can't exceed the length till the end
			if (matchLength > (src_count - startPos)) matchLength = src_count - startPos;
	
			MatchResult result = null;
	
			// try specific lengths, from long to short
			while (matchLength > 1) {
				// Checking, in the long-to-short order, if the
				// matchLength is contained in array matchLengths,
				// which means, the char-count of compilable words in
				// dictionary is as long as matchLength
				if (MatchUtil.containsSorted(matchLengths, matchLength)) {
					String text = str.substring(startPos, startPos
							+ matchLength);
	
					// look up the dictionary
					result = dictionary.find(text);
					// A status of -1 marks an exact dictionary hit, as in WordList.addEntry.
					if (result != null && result.status == -1)
						break;
				}
	
				matchLength--;
			}
	
			// now, the matched string of matchLength length
			String text = str.substring(startPos, startPos + matchLength);
			if( result == null || result.status != -1){
				result = new MatchResult();
			}
			result.note = text;
			words.add(result);
	
			// matchLength is at least 1, so the loop always advances and ends.
			startPos += matchLength;
	
		}
		
		return words;
	}

	private ArrayList<MatchResult> backwardMatch( String str ) {
	
		ArrayList<MatchResult> words1 = new ArrayList<MatchResult>();
		ArrayList<MatchResult> words2 = new ArrayList<MatchResult>();
		
		int[] matchLengths = dictionary.getLengths();
		
		int src_count =str.length();
		if (matchLengths.length == 0) return null;
	
		int matchLength = matchLengths[0];
		
		int startPos = 0;
		while (startPos < src_count) {
			matchLength = matchLengths[matchLengths.length - 1]; // largest matching length
			// can't exceed the length till the end
			if (matchLength > (src_count - startPos)) matchLength = src_count - startPos;
	
			MatchResult result = null;
	
			// try specific lengths, from long to short
			while (matchLength > 1) {
				// Checking, in the long-to-short order, if the
				// matchLength is contained in array matchLengths,
				// which means, the char-count of compilable words in
				// dictionary is as long as matchLength
				if (MatchUtil.containsSorted(matchLengths, matchLength)) {
	
					// Matches against the end of the remaining text; startPos stays 0 while
					// src_count shrinks.
					String text = str.substring(src_count
							- matchLength, src_count);
	
					// look up the dictionary
					result = dictionary.find(text);
					// check the compilable dictionary
					if (result != null && result.status == -1)
						break;
				}
	
				matchLength--;
			}
	
			// now, the matched string of matchLength length
			String text = str.substring(src_count
					- matchLength, src_count);
			if(result == null || result.status != -1){
				result = new MatchResult();
			}
			result.note = text;
			words1.add(result);
	
			src_count -= matchLength;
		}
		
		// Segments were collected from the end backwards, so they are reversed into text order.
		for(int k = words1.size()-1; k>=0; k--){
			words2.add(words1.get(k));
		}
		
		return words2;
	}

	@Override
	public ArrayList<MatchResult> segment(String content, Dictionary dic) {
		this.dictionary = dic;
		addInput(content);
		ArrayList<MatchResult> results = collectResults();
		return results;
	}
}
