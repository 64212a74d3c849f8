package com.belravo.trillian.android;

/** ActivityQueue under the name the chat items use to find the current activity. */
public final class ActivityTracker extends ActivityQueue {
	private ActivityTracker() {
	}
}
