/*
 * Callback taking any number of untyped arguments.
 */
package com.jalvenix.io;

public interface Ack {
	public void call(Object... args);
}
