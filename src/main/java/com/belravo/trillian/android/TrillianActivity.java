/*
 * Hosts the fragment screens in one activity. onCreate puts a NavHostFragment into the layout's
 * nav_host_fragment container and gives its controller a graph built in code from DESTINATIONS.
 * The graph starts at the intent's destination extra, or at HomeFragment. Static state is shared
 * by all instances: the live list lets resetTaskState hide each window's privacy cover, and the
 * resumed count answers isInForeground.
 */
package com.belravo.trillian.android;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.NavGraphNavigator;
import androidx.navigation.NavigatorProvider;
import androidx.navigation.fragment.FragmentNavigator;
import androidx.navigation.fragment.NavHostFragment;

import java.util.Vector;

/**
 * The host of the newest generation's fragments: a navigation host whose destinations are the
 * R.id.*Fragment ids those fragments navigate to, starting at HomeFragment.
 */
public class TrillianActivity extends HostActivityBase {

	/** Each destination id with the fragment class it shows. */
	private static final Object[][] DESTINATIONS = {
			{ R.id.HomeFragment, "com.belravo.trillian.android.HomeFragment" },
			{ R.id.launchPadFragment, "com.belravo.trillian.android.LaunchPadScreen" },
			{ R.id.accountFragment, "com.belravo.trillian.android.AccountFragment" },
			{ R.id.addContactFragment, "com.belravo.trillian.android.AddContactFragment" },
			{ R.id.billingFragment, "com.belravo.trillian.android.BillingFragment" },
			{ R.id.contactUserInfoDetailsFragment, "com.belravo.trillian.android.ContactUserInfoDetailsFragment" },
			{ R.id.groupChatInfoFragment, "com.belravo.trillian.android.GroupChatInfoFragment" },
			{ R.id.groupChatAddPeopleFragment, "com.belravo.trillian.android.GroupChatAddPeopleFragment" },
			{ R.id.newSmsChatFragment, "com.belravo.trillian.android.NewSmsChatFragment" },
			{ R.id.privacyFragment, "com.belravo.trillian.android.PrivacyFragment" },
			{ R.id.settingsAccountsFragment, "com.belravo.trillian.android.SettingsAccountsFragment" },
			{ R.id.settingsFavoritesFragment, "com.belravo.trillian.android.SettingsFavoritesFragment" },
			{ R.id.settingsSettingsFragment, "com.belravo.trillian.android.SettingsSettingsFragment" },
			{ R.id.settingsStatusFragment, "com.belravo.trillian.android.SettingsStatusFragment" },
			{ R.id.settingsTrillianFragment, "com.belravo.trillian.android.SettingsTrillianFragment" },
			{ R.id.trillianDeviceInfoFragment, "com.belravo.trillian.android.TrillianDeviceInfoFragment" },
	};

	/** The destination to open first, when a screen outside this host asks for one of its fragments (default: HomeFragment). */
	public static final String EXTRA_DESTINATION = "destination";

	/**
	 * Holds each instance from onCreate until onDestroy, so resetTaskState can reach every window
	 * that still exists.
	 */
	private static final Vector<TrillianActivity> live = new Vector<TrillianActivity>();
	/**
	 * Goes up in onResume and down in onPause, so it stays above zero while any instance is
	 * resumed.
	 */
	private static int resumedCount = 0;

	/** True while a TrillianActivity is resumed. */
	public static boolean isInForeground() {
		return resumedCount > 0;
	}

	/** Takes down the privacy cover the passcode check put over these screens. */
	public static void resetTaskState() {
		// Iterates over a snapshot array, so instances added or removed during the loop do not
		// disturb it. A failure on one window is swallowed, and the remaining windows are still
		// handled.
		for (TrillianActivity a : live.toArray(new TrillianActivity[0])) {
			try {
				// The lookup returns null when the layout has no privacy_cover view, and that
				// window is skipped.
				View cover = ((ViewGroup) a.getWindow().getDecorView()).findViewById(R.id.privacy_cover);
				if (cover != null) {
					cover.setVisibility(View.GONE);
				}
			} catch (Throwable th) {
			}
		}
	}

	private NavGraph buildGraph(NavController nav) {
		NavigatorProvider provider = nav.getNavigatorProvider();
		NavGraph graph = new NavGraph(provider.getNavigator(NavGraphNavigator.class));
		FragmentNavigator fragments = provider.getNavigator(FragmentNavigator.class);
		for (Object[] d : DESTINATIONS) {
			// Each destination is a fragment destination whose class is named by the string in its
			// row, so a misspelled class name fails only when that destination is opened.
			FragmentNavigator.Destination destination = new FragmentNavigator.Destination(fragments);
			destination.setId((Integer) d[0]);
			destination.setClassName((String) d[1]);
			graph.addDestination(destination);
		}
		// Suppose the intent carries destination = R.id.billingFragment. The graph then opens at
		// BillingFragment; without the extra it opens at HomeFragment.
		graph.setStartDestination(getIntent().getIntExtra(EXTRA_DESTINATION, R.id.HomeFragment));
		return graph;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trillian_activity);
		live.addElement(this);

		NavHostFragment host = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
		// After recreation the fragment manager restores the host, so a new one is added only on
		// first creation. commitNow attaches it before getNavController is called.
		if (host == null) {
			host = new NavHostFragment();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.nav_host_fragment, host)
					.setPrimaryNavigationFragment(host)
					.commitNow();
		}
		NavController nav = host.getNavController();
		// The intent's extras become the arguments of the start destination.
		nav.setGraph(buildGraph(nav), getIntent().getExtras());
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumedCount++;
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumedCount--;
	}

	@Override
	public void onDestroy() {
		live.removeElement(this);
		super.onDestroy();
	}
}
