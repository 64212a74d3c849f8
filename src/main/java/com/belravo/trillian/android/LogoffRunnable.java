package com.belravo.trillian.android;

/** Signs off off the UI thread (the home screen's sign-off item). */
final class LogoffRunnable implements Runnable {
	@Override
	public void run() {
		TrillianApplication.getInstance().logout();
	}
}
