// Stand-in for the old AMap search SDK (com.amap.api.services), which no registry serves: one
// input tip, a place name that completes the typed text.
package com.amap.api.services.help;

public class Tip {
	private final String name;

	Tip(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
