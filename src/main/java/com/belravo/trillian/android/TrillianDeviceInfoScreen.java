/*
 * Shows read-only details of one device entry: name, description, IP address and formatted login
 * time. showDeviceInfo stores the entry in a static field and then opens the screen, so it must be
 * called before launch, and the activity closes itself when no entry is set. The activity hosts
 * DeviceInfoFragment, which reads the same static field and builds its preference rows in code
 * instead of from a resource. The home arrow closes the screen.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

public class TrillianDeviceInfoScreen extends BaseActivity {
	/**
	 * Shared by the activity and its fragment and never cleared here, so an open without
	 * showDeviceInfo reuses the last entry.
	 */
	private static AstraAccountsStorage.AstraAccount.DeviceEntry deviceInfo;
	
	public static void showDeviceInfo(AstraAccountsStorage.AstraAccount.DeviceEntry contactEntry)
	{
		deviceInfo = contactEntry;
		
		ActivityQueue.showActivity(TrillianDeviceInfoScreen.class);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// With no entry there is nothing to show, and finishing before setContentView skips the
		// layout.
		if(deviceInfo == null)
		{
			finish();
			return;
		}
		
		setContentView(ResourceIds3.deviceInfoScreen);
		
		ActivityBaseStuff.setupToolbar(this);
		
		if(getActionBarCompat() != null)
		{
			getActionBarCompat().setDisplayHomeAsUpEnabled(true);
			// The up indicator is drawn as a transparent color, while home still closes the screen
			// through onOptionsItemSelected.
			getActionBarCompat().setHomeAsUpIndicator(android.R.color.transparent);
			getActionBarCompat().setTitle(ResourceIds4.deviceInfoTitle);
		}
		
		// Each onCreate puts a new DeviceInfoFragment into the container with replace.
		getSupportFragmentManager().beginTransaction()
			.replace(ResourceIds2.resId2131427802, new DeviceInfoFragment())
			.commit();
	}
	
	public static class DeviceInfoFragment extends PreferenceFragmentCompatThemed {

		/**
		 * Left empty because the rows are built in onCreate.
		 */
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			this.setHasOptionsMenu(false);
			
			// The hosting screen closes itself when there is nothing to show.
			if(deviceInfo == null)
			{
				return;
			}
			
			Context ctx = this.getPreferenceManager().getContext();
			
			PreferenceScreen preferenceScreen = this.getPreferenceManager().createPreferenceScreen(ctx);

			// Name
			{
				// Each row is a plain Preference with a title, the entry's value as its summary
				// and its own key.
				Preference pref = new Preference(ctx);
				pref.setTitle(ResourceIds4.deviceName);
				pref.setSummary(deviceInfo.deviceName);
				pref.setKey("device_info_screen.name");
				preferenceScreen.addPreference(pref);
			}
			
			// Description
			{
				Preference pref = new Preference(ctx);
				pref.setTitle(ResourceIds4.deviceDescription);
				pref.setSummary(deviceInfo.description);
				pref.setKey("device_info_screen.description");
				preferenceScreen.addPreference(pref);
			}
			
			// Ip address
			{
				Preference pref = new Preference(ctx);
				pref.setTitle(ResourceIds4.deviceIpAddress);
				pref.setSummary(deviceInfo.ipAddress);
				pref.setKey("device_info_screen.ipaddress");
				preferenceScreen.addPreference(pref);
			}
			
			// Login time
			{
				Preference pref = new Preference(ctx);
				pref.setTitle(ResourceIds4.deviceLoginTime);
				// The raw loginTime is formatted for display by StringUtils.formatDateTime.
				pref.setSummary(StringUtils.formatDateTime(deviceInfo.loginTime));
				pref.setKey("device_info_screen.logintime");
				preferenceScreen.addPreference(pref);
			}
			
			setPreferenceScreen(preferenceScreen);
		}		
	}
	
	/**
	 * Handle a click on a Toolbar menu options item
	 * 
	 * @param item
	 * @return if the item was handled
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch(itemId)
		{
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}	
}
