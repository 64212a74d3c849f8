package com.belravo.trillian.android;

import android.app.Activity;
import android.os.Build;

/** Asks once for the notification permission, a runtime permission from API 33 on. */
final class NotificationPrompt {
	private static final int requestCode = ActivityQueue.nextRequestCode();

	/** The setting is written before the request, so the user is asked at most once. */
	static void check(Activity activity) {
		if (Build.VERSION.SDK_INT >= 33
				&& !StringUtils.isEqual(MediaFileCache.getInstance().getAccountOption("Account.PostNotificationPermissionsDialogWasRun"), "1")) {
			MediaFileCache.getInstance().setAccountOption("Account.PostNotificationPermissionsDialogWasRun", "1");
			ActivityBaseStuff.checkOrRequestPermissions(activity, new String[] { "android.permission.POST_NOTIFICATIONS" },
					requestCode, TrillianNotificationManager::updateOngoingNotification, null);
		}
	}
}
