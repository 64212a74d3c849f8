/*
 * Calls MarkOnFinishBatchOptionSetValue on the AstraAccountProfile instance; posted from settings
 * onDestroy.
 */
package com.belravo.trillian.android;

public final class AccountCleanupTask implements Runnable {

	@Override
	public void run() {
		AstraAccountProfile.GetInstance().MarkOnFinishBatchOptionSetValue();
	}
}
