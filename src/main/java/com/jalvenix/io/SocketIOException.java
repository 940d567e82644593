/*
 * Checked exception for socket errors, optionally wrapping a cause; passed to onError.
 */
package com.jalvenix.io;

public class SocketIOException extends Exception {
	private static final long serialVersionUID = 4965561569568761814L;

	public SocketIOException(String str) {
		super(str);
	}
	
	public SocketIOException(String str, Exception e) {
		super(str, e);
	}
}
