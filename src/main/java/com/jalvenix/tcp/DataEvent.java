package com.jalvenix.tcp;

import org.json.JSONObject;

import java.util.EventObject;

/**
 * A message the chat server pushed on a route, as handed to DataEventListener.
 */
public class DataEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final JSONObject message;

	public DataEvent(Object source, JSONObject message) {
		super(source);
		this.message = message;
	}

	/**
	 * The whole pushed message: "route" and its "body".
	 */
	public JSONObject getMessage() {
		return message;
	}
}
