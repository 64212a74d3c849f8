/*
 * Abstract Runnable that keeps one constructor argument, an object or an int, for subclasses to
 * read in run.
 */
package com.belravo.trillian.android;

public abstract class ArgRunnable implements Runnable {
	protected Object objectValue;
	protected int intValue;
	
	public ArgRunnable(Object argValue) {
		objectValue = argValue;
	}

	public ArgRunnable(int argValue) {
		intValue = argValue;
	}

	public abstract void run();
}
