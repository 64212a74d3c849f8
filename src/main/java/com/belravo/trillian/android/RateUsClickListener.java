package com.belravo.trillian.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * The rate-us choices: rate now (opens the store page) and no thanks never ask again ("0" as the
 * last prompt time); ask me later asks again a week from now.
 */
final class RateUsClickListener implements DialogInterface.OnClickListener {
	private final ActivityNavigator.DialogFactory factory;
	private final HostActivityBase activity;

	RateUsClickListener(ActivityNavigator.DialogFactory factory, HostActivityBase activity) {
		this.factory = factory;
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		ActivityNavigator.instance.dismissDialog(HomeFragment.rateUsDialogId);
		if (which == 1) {
			GlobalPersistentStorage.getInstance().put("GLOBAL_OPTION_RATE_US_APP_INSTALLED_TIME", String.valueOf(System.currentTimeMillis()), true);
			return;
		}
		GlobalPersistentStorage.getInstance().put("GLOBAL_OPTION_RATE_US_APP_INSTALLED_TIME", "0", true);
		if (which == 0) {
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
			} catch (Throwable noStore) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
			}
		}
	}
}
