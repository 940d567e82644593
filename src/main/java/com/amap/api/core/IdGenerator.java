package com.amap.api.core;

/**
 * Gives each overlay an id made of its kind and a running number.
 */
final class IdGenerator {
	private static int count = 0;

	static synchronized String generate(String prefix) {
		count++;
		return prefix + count;
	}
}
