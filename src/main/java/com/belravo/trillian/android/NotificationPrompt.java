package com.belravo.trillian.android;

import android.app.Activity;
import android.os.Build;

/**
 * Asks for the permission to post notifications (a runtime permission from API 33), as the older
 * home screen (LaunchPadScreen) does: at most once per account, the setting being written before the
 * request. Once granted, the ongoing notification is shown.
 */
final class NotificationPrompt {
	private static final int requestCode = ActivityBaseStuff.nextPermissionRequestCode();

	private NotificationPrompt() {
	}

	static void check(Activity activity) {
		if (Build.VERSION.SDK_INT < 33
				|| StringUtils.isEqual(MediaFileCache.getInstance().getAccountOption("Account.PostNotificationPermissionsDialogWasRun"), "1"))
			return;
		MediaFileCache.getInstance().setAccountOption("Account.PostNotificationPermissionsDialogWasRun", "1");
		ActivityBaseStuff.checkOrRequestPermissions(activity, new String[] { "android.permission.POST_NOTIFICATIONS" },
				requestCode, TrillianNotificationManager::updateOngoingNotification, null);
	}
}
