/*
 * Holds one cached file's path, name, size and modification time; pruneOldFiles in MediaFileCache
 * fills these and sorts them by age.
 */
package com.belravo.trillian.android;

class FileCacheEntry {
	long lastModified;
	long size;
	String name;
	String path;

	final MediaFileCache owner;

	FileCacheEntry(MediaFileCache owner) {
		this.owner = owner;
		this.lastModified = 0;
		this.size = 0;
		this.name = null;
		this.path = null;
	}
}
