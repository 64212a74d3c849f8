package com.belravo.trillian.android;

import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

/** The fragment base of the camelCase fragments (settings, account, group chat, privacy). */
public class BaseFragment extends Fragment {

	/**
	 * Makes the fragment's toolbar (R.id.toolbar) the activity's action bar, with an up arrow that
	 * goes back. Fragments without a toolbar keep the activity's bar.
	 */
	public void setUpView() {
		View view = getView();
		Toolbar toolbar = view == null ? null : (Toolbar) view.findViewById(R.id.toolbar);
		if (toolbar == null)
			return;
		final AppCompatActivity activity = (AppCompatActivity) requireActivity();
		activity.setSupportActionBar(toolbar);
		ActionBar bar = activity.getSupportActionBar();
		if (bar != null)
			bar.setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.getOnBackPressedDispatcher().onBackPressed();
			}
		});
	}
}
