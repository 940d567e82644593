/*
 * Contract for splitting text into dictionary-matched results, with the dictionary supplied on
 * each call.
 */
package com.raldatra;

import app.text.MatchUtil.MatchResult;

import java.util.ArrayList;

public interface Segmenter {
	abstract ArrayList<MatchResult> segment(String content, Dictionary dic);
}
