package com.belravo.trillian.android;

import com.belravo.trillian.stubs.AndroidKeyStore;

/**
 * The application under Robolectric (which picks Test + the manifest's application class by
 * itself, for the tests and the start command alike): the app as it is, with the device's key
 * store stand-in registered before the app starts, since Robolectric has no AndroidKeyStore; after a
 * {@link Restart}, the ended process's stored files are put in place first.
 */
public class TestTrillianApplication extends TrillianApplication {

	@Override
	public void onCreate() {
		Restart.takeStoredFiles(this);
		AndroidKeyStore.install(this);
		super.onCreate();
	}
}
