package com.belravo.trillian.android;

import androidx.appcompat.widget.SearchView;

/**
 * The home screen's contact search, as the launch pad searches: every non-empty query filters the
 * contact list; with the account's server search on (protocol 6 and later) a query of three or more
 * characters also goes to the server, a second after the last keystroke, only if it is still the
 * latest. An empty query shows nothing.
 */
final class SearchQueryListener implements SearchView.OnQueryTextListener {
	private static int searchSequence = 0;

	private final HomeFragment fragment;

	SearchQueryListener(HomeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onQueryTextChange(final String query) {
		try {
			final int sequence = ++searchSequence;
			if (query != null && query.length() > 0) {
				if (StringUtils.isEqual(TrillianAPI.GetInstance().GetCurrentAstraAccount().getPropertyString("trillian.contacts.search.impp"), "1")
						&& TrillianAPI.GetInstance().GetServerProtocolVersion() >= 6 && query.length() >= 3) {
					ActivityNavigator.instance.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (sequence == searchSequence) {
								fragment.lastQuery = query;
								TrillianAPI.GetInstance().UserSearchByQuery(query);
							}
						}
					}, 1000L);
				}
				fragment.contactsTree.setFilter(query);
			} else {
				fragment.contactsTree.setFilter("___aa_-vsd@#$%^...fgf");
			}
		} catch (Throwable ignored) {
		}
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}
}
