package com.belravo.trillian.android;

/** On the application's UI refresh (a call started or ended): the home screen's call bar follows. */
final class UiRefreshRunnable implements Runnable {
	private final HomeFragment fragment;

	UiRefreshRunnable(HomeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		try {
			if (fragment.activeCallBar != null) {
				AVCallStuff.GetInstance().SetUpTopActiveCallBarUI(fragment.activeCallBar);
			}
		} catch (Throwable ignored) {
		}
	}
}
