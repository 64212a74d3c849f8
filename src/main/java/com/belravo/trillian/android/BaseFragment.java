package com.belravo.trillian.android;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/** The fragment base of the camelCase fragments (settings, account, group chat, privacy). */
public class BaseFragment extends Fragment {

	/**
	 * Called from onViewCreated before the screen sets its title: shows the host's action bar
	 * with the up arrow, since these screens are entered from another one.
	 */
	protected void setUpView() {
		if (!(getActivity() instanceof AppCompatActivity)) return;
		ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (ab != null) {
			ab.show();
			ab.setDisplayHomeAsUpEnabled(true);
		}
	}
}
