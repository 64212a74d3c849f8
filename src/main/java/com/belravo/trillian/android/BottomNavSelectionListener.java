/*
 * Turns a bottom navigation tap into a page of the home fragment's pager, moves there only when it
 * isn't already showing, then refreshes the fragment's action bar and the host's options menu.
 */
package com.belravo.trillian.android;

import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationBarView;

/** A tap on the bottom navigation shows that tab's page and its action bar. */
final class BottomNavSelectionListener implements NavigationBarView.OnItemSelectedListener {
	private final HomeFragment fragment;

	BottomNavSelectionListener(HomeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Contacts gives page 1, settings page 2, and any other item id page 0.
		int page = id == R.id.nav_contacts ? 1 : id == R.id.nav_settings ? 2 : 0;
		if (fragment.tabPager != null && fragment.tabPager.getCurrentItem() != page) {
			fragment.tabPager.setCurrentItem(page, false);
		}
		fragment.refreshActionBar();
		// A detached fragment has no activity to invalidate.
		if (fragment.getActivity() != null) {
			((AppCompatActivity) fragment.getActivity()).supportInvalidateOptionsMenu();
		}
		// Returning true lets the bar mark the tapped item as selected.
		return true;
	}
}
