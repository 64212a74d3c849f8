package com.belravo.trillian.android;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

public class TrillianDeviceInfoScreen extends BaseActivity {
	/**
	 * Static handoff from showDeviceInfo. The fragment reads it too, so it must be set before this
	 * screen starts.
	 */
	private static AstraAccountsStorage.AstraAccount.ContactEntry deviceInfo;
	
	public static void showDeviceInfo(AstraAccountsStorage.AstraAccount.ContactEntry contactEntry)
	{
		deviceInfo = contactEntry;
		
		ActivityQueue.showActivity(TrillianDeviceInfoScreen.class);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without a prior showDeviceInfo call there is nothing to show, so the screen closes.
		if(deviceInfo == null)
		{
			finish();
			return;
		}
		
		setContentView(ResourceIds3.deviceInfoScreen);
		
		ActivityBaseStuff.setupToolbar(this);
		
		if(getActionBarCompat() != null)
		{
			getActionBarCompat().x(true);
			getActionBarCompat().E(android.R.color.transparent);
			getActionBarCompat().I(ResourceIds4.deviceInfoTitle);
		}
		
		b1().m()
			.o(ResourceIds2.resId2131427802, new DeviceInfoFragment())
			.g();
	}
	
	public static class DeviceInfoFragment extends PreferenceFragmentCompatThemed {

		/**
		 * The rows are built in onCreate instead.
		 */
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			this.o2(false);
			
			Context ctx = this.Y1().c();
			
			PreferenceScreen preferenceScreen = this.Y1().a(ctx);

			// Name
			{
				Preference pref = new Preference(ctx);
				pref.I0(ResourceIds4.deviceName);
				pref.G0(deviceInfo.name);
				pref.z0("device_info_screen.name");
				preferenceScreen.R0(pref);
			}
			
			// Description
			{
				Preference pref = new Preference(ctx);
				pref.I0(ResourceIds4.deviceDescription);
				pref.G0(deviceInfo.description);
				pref.z0("device_info_screen.description");
				preferenceScreen.R0(pref);
			}
			
			// Ip address
			{
				Preference pref = new Preference(ctx);
				pref.I0(ResourceIds4.deviceIpAddress);
				pref.G0(deviceInfo.ipAddress);
				pref.z0("device_info_screen.ipaddress");
				preferenceScreen.R0(pref);
			}
			
			// Login time
			{
				Preference pref = new Preference(ctx);
				pref.I0(ResourceIds4.deviceLoginTime);
				// Login time is formatted through StringUtils.formatDateTime. The other rows show
				// the raw strings.
				pref.G0(StringUtils.formatDateTime(deviceInfo.loginTime));
				pref.z0("device_info_screen.logintime");
				preferenceScreen.R0(pref);
			}
			
			j2(preferenceScreen);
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
