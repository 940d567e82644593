package com.solmevia.utility;

import org.apache.http.message.BasicNameValuePair;

/**
 * One name/value pair of a form that is posted.
 */
public class Parameter extends BasicNameValuePair {
	private static final long serialVersionUID = 1L;

	public Parameter(String name, String value) {
		super(name, value);
	}
}
