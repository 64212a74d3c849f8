/*
 * Builds the sign-off wait dialog on request from ActivityNavigator: a row holding a spinner and
 * the signing-off text inside an AlertDialog that back presses and outside taps do not close.
 */
package com.belravo.trillian.android;

import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/** The wait shown while signing off: a spinner and a line of text, not cancelable. */
final class LogoffDialogFactory implements ActivityNavigator.DialogFactory {
	@Override
	public AlertDialog createDialog(HostActivityBase bridge, ActivityNavigator.DialogHost host) {
		// 24 dp in pixels, e.g. 72 at density 3, used on all four sides of the row and as the gap
		// before the text.
		int pad = (int) ThemeResources2.getInstance().dpToPx(24.0F);
		LinearLayout row = new LinearLayout(bridge);
		row.setPadding(pad, pad, pad, pad);
		row.addView(new ProgressBar(bridge));
		TextView text = new TextView(bridge);
		text.setText(R.string.signing_off);
		text.setPadding(pad, 0, 0, 0);
		row.addView(text);
		AlertDialog dialog = new AlertDialog.Builder(bridge).setView(row).setCancelable(false).create();
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
