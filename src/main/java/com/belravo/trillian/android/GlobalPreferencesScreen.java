/*
 * Shows the global preferences page: a toolbar with an up button and title over a container
 * holding a GlobalPreferencesScreenFragment; pressing up finishes the screen.
 */
package com.belravo.trillian.android;

import android.os.Bundle;
import android.view.MenuItem;

public class GlobalPreferencesScreen extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ResourceIds3.globalPreferencesLayout);

		// Setup toolbar
		ActivityBaseStuff.setupToolbar(this);
		if (getActionBarCompat() != null) {
			getActionBarCompat().setDisplayHomeAsUpEnabled(true);
			getActionBarCompat().setHomeAsUpIndicator(android.R.color.transparent);

			// Set title
			getActionBarCompat().setTitle(ResourceIds4.globalPreferencesTitle);
		}

		// Load preferences fragment
		if (savedInstanceState == null) {
			getFragmentManagerCompat().beginTransaction().replace(ResourceIds2.preferencesContainer, new GlobalPreferencesScreenFragment()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
