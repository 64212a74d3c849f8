/*
 * Refreshes the MediaFileCache singleton when run. onResume runs it on BackgroundExecutor after a
 * first run or a version change.
 */
package com.belravo.trillian.android;

public final class RefreshContactsRunnable implements Runnable {

    public RefreshContactsRunnable() {
        super();
    }

    @Override public void run() {
        MediaFileCache.getInstance().refresh();
    }
}
