package com.belravo.trillian.android;

import android.view.View;
import android.widget.AdapterView;

/** A service picked in AccountFragment's dropdown: the fields shown follow the service. */
final class ServiceSelectListener implements AdapterView.OnItemClickListener {
	private final AccountFragment fragment;

	ServiceSelectListener(AccountFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		fragment.updateFieldsForService();
	}
}
