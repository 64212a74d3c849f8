package com.belravo.trillian.android;

/** The device-info screen's table of time strings, read (and left unused) there; it holds no text. */
public final class TimeStrings {
	public static final String[] values = new String[0];
}
