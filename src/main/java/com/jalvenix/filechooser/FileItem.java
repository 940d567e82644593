/*
 * Holds one list row: display name, description, absolute path, and flags for a folder or the ".."
 * parent row.
 */
package com.jalvenix.filechooser;

public class FileItem implements Comparable<FileItem> {
	private String name;
	private String description;
	private String path;
	private boolean isDirectory;
	private boolean isParent;

	public FileItem(String n, String d, String p, boolean dir, boolean par) {
		name = n;
		description = d;
		path = p;
		isDirectory = dir;
		isParent = par;
	}

	@Override
	public int compareTo(FileItem arg0) {
		// Case-insensitive, so "Apple" sorts before "banana"; a null own name throws
		// IllegalArgumentException.
		if (this.name != null)
			return this.name.toLowerCase().compareTo(arg0.getName().toLowerCase());
		else
			throw new IllegalArgumentException();
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getPath() {
		return path;
	}

	public boolean isDirectory() {
		return isDirectory;
	}

	public boolean isParent() {
		return isParent;
	}
}
