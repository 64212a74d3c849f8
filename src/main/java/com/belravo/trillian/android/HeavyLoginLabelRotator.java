/*
 * Runnable that reschedules itself to cycle the sign-in screen's heavy-login label through
 * SignInFragment.hitchhikerMessages every five seconds. The cycle stops when returnedToSignIn is
 * false, when there is no activity or label, when the label is not visible, or when anything
 * throws.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

final class HeavyLoginLabelRotator implements Runnable
{
	/*package private*/ HeavyLoginLabelRotator()
	{
	}

	public void run()
	{
		try {
			if (!SignInFragment.returnedToSignIn) {
				return;
			}
			ActivityNavigator navigator = ActivityNavigator.ActivityTracker;

			Activity activity = navigator.getCurrentActivity();
			if (activity == null) {
				return;
			}

			TextView label = (TextView)activity.findViewById(R.id.SignInScreen_HeavyLoginLabel);
			if (label != null) {
				int visible = label.getVisibility();
				if (visible == View.VISIBLE) {
					// The shared static index wraps with modulo, so with 4 messages and index 3
					// the next is (3+1)%4 = 0.
					SignInFragment.registrationAttempt = (SignInFragment.registrationAttempt + 1) % SignInFragment.hitchhikerMessages.length;
					DisplayUtils resolver = DisplayUtils.getInstance();
					int messageId = SignInFragment.hitchhikerMessages[SignInFragment.registrationAttempt];
					String message = resolver.getText(messageId);
					label.setText(message);

					// Show the next message in five seconds while the label stays visible
					navigator.postDelayed(this, 5000);
				}
			}
		} catch (Throwable ignored) {}
	}
}
