package com.belravo.trillian.android;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

/** The fragment base of the camelCase fragments (settings, account, group chat, privacy). */
public class BaseFragment extends Fragment {

	/**
	 * Run from onViewCreated, before the fragment titles its action bar: a layout with its own
	 * toolbar gets it as the host's action bar, shown with the up button, which goes back as the
	 * back key does (as the settings screens set theirs up).
	 */
	public void setUpView() {
		Toolbar toolbar = requireView().findViewById(R.id.toolbar);
		if (toolbar != null) {
			AppCompatActivity host = (AppCompatActivity) requireActivity();
			host.setSupportActionBar(toolbar);
			ActionBar actionBar = host.getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.show();
			}
			toolbar.setNavigationOnClickListener(new ToolbarNavigationListener(this));
		}
	}

	public void setupViews() {
		setUpView();
	}
}
