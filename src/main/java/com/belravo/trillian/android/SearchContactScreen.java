/*
 * Shows a contact list filtered by a text query. onResume attaches the list to its data and
 * onPause detaches it. From Honeycomb on, an action-bar SearchView stops any rebuild in progress
 * on each text change and then sets the new pattern on a job thread. The home button finishes the
 * activity.
 */
package com.belravo.trillian.android;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.widget.SearchView;

import android.view.Menu;
import android.view.MenuItem;

public final class SearchContactScreen extends ListActivityBase {

	private SearchContactListView contactListTree_;
	
	private final int MENU_SEARCH = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The window-title flag is set before super.onCreate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			SetAllowWindowTitle(true);
		}
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.search_contact_screen);
		
		contactListTree_ = (SearchContactListView) getListView();
		// A null pattern is the starting state before any query is typed.
		contactListTree_.SetSearchPattern(null);
		
		getActionBarCompat().setDisplayHomeAsUpEnabled(true);
		getActionBarCompat().setTitle(null);
	}
	
	public void onDestroy() {
		
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		
		// Paired with AttachViewToData in onResume, so the list is bound to data only while the
		// screen is in the foreground.
		contactListTree_.DettachViewFromData();
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		contactListTree_.AttachViewToData();
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		super.onPrepareOptionsMenu(menu);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			
			android.view.MenuItem mi =
				menu.add(0, MENU_SEARCH, 0, getResources().getText(R.string.TEXT__ContactListScreen__MENU__Search));
			mi.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
			
			final SearchView searchView = new SearchView(this);
			
			searchView.setIconifiedByDefault(true);
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){

				@Override
				public boolean onQueryTextSubmit(String query) {
					// Returning false leaves submit handling to the SearchView's default
					// behaviour.
					return false;
				}

				@Override
				public boolean onQueryTextChange(final String newText) {
					
					// The running rebuild is stopped on the UI thread before the new pattern is
					// applied off it, on a job thread.
					contactListTree_.StopCurrentRebuildOperation();
					
					JobThreads.Run(new Runnable(){
						@Override
						public void run() {
							contactListTree_.SetSearchPattern(newText);
						}
					});
					
					return true;
				}
			});

			mi.setActionView(searchView);
			
			// Focuses the search field when the menu is prepared.
			searchView.requestFocusFromTouch();
		}
		
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	switch (item.getItemId()) {
    	
		    // The action-bar up button closes this screen.
		    case android.R.id.home:
		        finish();
		        return true;

		    default:
		    	return super.onOptionsItemSelected(item);
    	}
    }
}
