/*
 * Shows per-account notification settings (ongoing notification, sound, ringtone, vibration and
 * LED colour), built in code and stored as AstraAccountProfile options rather than shared
 * preferences. The controls exist only when TrillianAPI reports a logged-in account; otherwise the
 * screen is empty and SaveOptions only runs its flush calls. onCreate builds the controls and
 * fills the LED list, then SetUpUIValues copies the stored options into them. onDestroy hands
 * SaveOptions to a job thread, which writes the controls' states back and flushes storage.
 */
package com.belravo.trillian.android;

import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.Settings;

import android.view.MenuItem;

public class GlobalNotificationsPreferencesScreen 
	extends PreferenceActivityBase
{	
	/**
	 * These stay null unless isAccountSpecificUI_ is true, and every use of them is guarded by
	 * that flag.
	 */
	CheckBoxPreference notificationOngoingCheck_;
	CheckBoxPreference notificationSoundCheck_;
	RingtonePreference notificationSoundRingtone_;
	CheckBoxPreference notificationVibrateCheck_;
	ListPreference notificationLEDSpinner_;
	
	/**
	 * Stored option values for the LED setting, matched by index to the labels built in onCreate.
	 */
	private String[] ledChoicesValues_;
	
	/**
	 * Set once in onCreate; it decides whether controls are built, loaded and saved.
	 */
	private boolean isAccountSpecificUI_ = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		if (Build.VERSION.SDK_INT >= 11)
		{
			SetAllowWindowTitle(true);	
		}
		
		super.onCreate(savedInstanceState);
		
		getActionBarCompat().setDisplayHomeAsUpEnabled(true);
		getActionBarCompat().setLogo(android.R.color.transparent);
		
		getActionBarCompat().setTitle
		(
			R.string.TEXT__GlobalNotificationsPreferencesScreen__TOPBAR__Title
		);
		
		isAccountSpecificUI_ = TrillianAPI.GetInstance().IsAstraLoggedIn();
		
		// Shows the newly chosen value as the summary and returns true so the change is kept; it
		// is attached only to the LED list.
		Preference.OnPreferenceChangeListener onChangeListener = 
			new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(
				Preference preference, 
				Object newValue)
			{
				if (preference instanceof EditTextPreference)
				{
					preference.setSummary((CharSequence) newValue);
				}
				else
				if (preference instanceof ListPreference)
				{
					preference.setSummary((CharSequence) newValue);
				}
				
				return true;
			}
		};
		
		PreferenceScreen root = 
			getPreferenceManager().createPreferenceScreen(this);
		
		if (isAccountSpecificUI_)
		{
			notificationOngoingCheck_ = new CheckBoxPreference(this);
			
			root.addPreference(notificationOngoingCheck_);
			
			notificationSoundCheck_ = new CheckBoxPreference(this);
			
			root.addPreference(notificationSoundCheck_);
			
			notificationSoundRingtone_ = new RingtonePreference(this)
			{
				// Reads the ringtone from the account option instead of shared preferences; a
				// missing or empty value falls back to the system default notification sound.
				@Override
				protected Uri onRestoreRingtone()
				{
					String source = 
						AstraAccountProfile.GetInstance().GetOption
						(
							"Account.Notifications_Sound_File"
						);
					
					return source != null && source.length() > 0 ? 
						Uri.parse(source) : 
						Settings.System.DEFAULT_NOTIFICATION_URI;
				}
				
				@Override
				protected void onSaveRingtone(Uri ringtoneUri)
				{
					// A null URI leaves the stored option unchanged and write errors are ignored;
					// saving scheme plus scheme-specific part drops any fragment.
					if (ringtoneUri != null)
					{
						try
						{
							AstraAccountProfile.GetInstance().SetOption
							(
								"Account.Notifications_Sound_File", 
								ringtoneUri.getScheme() + ":" + ringtoneUri.getSchemeSpecificPart()
							);
						}
						catch (Throwable e) {}
					}
				}
			};
			
			notificationSoundRingtone_.setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
			notificationSoundRingtone_.setShowDefault(true);
			notificationSoundRingtone_.setShowSilent(false);
			
			root.addPreference(notificationSoundRingtone_);
			
			notificationVibrateCheck_ = new CheckBoxPreference(this);
			
			root.addPreference(notificationVibrateCheck_);
			
			notificationLEDSpinner_ = new ListPreference(this);
			
			notificationLEDSpinner_.setOnPreferenceChangeListener(onChangeListener);
			
			root.addPreference(notificationLEDSpinner_);
		}
		
		setPreferenceScreen(root);
		
		if (isAccountSpecificUI_)
		{
			String[]	ledChoices;
			
			ledChoices = new String[] 
			{
					ResourcesStuff.GetInstance().GetString
					(
						R.string.TEXT__GlobalPreferencesScreen__Notifications_LED_Option_Off
					),
					ResourcesStuff.GetInstance().GetString
					(
						R.string.TEXT__GlobalPreferencesScreen__Notifications_LED_Option_Default
					),
					ResourcesStuff.GetInstance().GetString
					(
						R.string.TEXT__GlobalPreferencesScreen__Notifications_LED_Option_Red
					),
					ResourcesStuff.GetInstance().GetString
					(
						R.string.TEXT__GlobalPreferencesScreen__Notifications_LED_Option_Orange
					),
					ResourcesStuff.GetInstance().GetString
					(
						R.string.TEXT__GlobalPreferencesScreen__Notifications_LED_Option_Yellow
					),
					ResourcesStuff.GetInstance().GetString
					(
						R.string.TEXT__GlobalPreferencesScreen__Notifications_LED_Option_Green
					),
					ResourcesStuff.GetInstance().GetString
					(
						R.string.TEXT__GlobalPreferencesScreen__Notifications_LED_Option_Blue
					),
					ResourcesStuff.GetInstance().GetString
					(
						R.string.TEXT__GlobalPreferencesScreen__Notifications_LED_Option_Indigo
					),
					ResourcesStuff.GetInstance().GetString
					(
						R.string.TEXT__GlobalPreferencesScreen__Notifications_LED_Option_Violet
					)
			};
			
			ledChoicesValues_ = new String[]{ "Off", "Default", "Red","Orange", "Yellow", "Green", "Blue", "Indigo", "Violet" };
			
			// The entries must be set before SetUpUIValues runs, since setValueIndex looks up the
			// value at that index in the entry values.
			notificationLEDSpinner_.setEntries(ledChoices);
			notificationLEDSpinner_.setEntryValues(ledChoices);		
		}
		
		SetUpUIValues();
	}

	@Override
	public void onDestroy() 
	{
		try
		{
			// onDestroy returns without waiting for the write; SaveOptions reads the controls from
			// the job thread after the activity is gone. This catch logs only a failure to start
			// the job.
			JobThreads.Run
			(
				"JobThreads.ModalDialog_Stuff_Thread", 
				new Runnable()
				{

					@Override
					public void run()
					{
						SaveOptions();
					}
					
				}
			);
		}
		catch (Throwable ex)
		{
			LogFile.GetInstance().Write
			(
				"GlobalNotificationsPreferencesScreen.onDestroy()." +
				"SaveOptions(); " +
				"Exception: " + ex.toString()
			);	
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean used = true;
		
		switch (item.getItemId())
		{
			// The Up arrow enabled in onCreate closes the screen; saving then happens in
			// onDestroy.
			case android.R.id.home:
			{
				finish();
                
				break;
			}
			
			default:
			{
				used = super.onOptionsItemSelected(item);
				
				break;
			}
		}
		
		return used;
	}
	
	/**
	 * Loads stored options into the controls; a checkbox counts as checked when its stored int is
	 * nonzero.
	 */
	private final void  SetUpUIValues()
	{
		if (isAccountSpecificUI_)
		{
			notificationOngoingCheck_.setChecked
			(
				AstraAccountProfile.GetInstance().GetOptionInt
				(
					"Account.Notifications_Ongoing"
				) != 0
			);
			notificationOngoingCheck_.setTitle
			(
				R.string.TEXT__GlobalPreferencesScreen__Notifications_Ongoing
			);
			notificationOngoingCheck_.setSummary
			(
				GetNullForEmptyString
				(
					ResourcesStuff.GetInstance().GetString
					(
						R.string.TEXT__GlobalPreferencesScreen__Notifications_Ongoing_Summary
					)
				)
			);
			notificationSoundCheck_.setChecked
			(
				AstraAccountProfile.GetInstance().GetOptionInt
				(
					"Account.Notifications_Sound"
				) != 0
			);
			notificationSoundCheck_.setTitle
			(
				R.string.TEXT__GlobalPreferencesScreen__Notifications_Sound
			);
			notificationSoundRingtone_.setTitle
			(
				R.string.TEXT__GlobalPreferencesScreen__Notifications_Sound_Ringtone
			);
			notificationSoundRingtone_.setSummary
			(
				R.string.TEXT__GlobalPreferencesScreen__Notifications_Sound_Ringtone_Summary
			);
			notificationVibrateCheck_.setChecked
			(
				AstraAccountProfile.GetInstance().GetOptionInt
				(
					"Account.Notifications_Vibrate"
				) != 0
			);
			notificationVibrateCheck_.setTitle
			(
				R.string.TEXT__GlobalPreferencesScreen__Notifications_Vibrate
			);
			// A stored name such as "Green" sits at index 5 of ledChoicesValues_; a missing or
			// unknown value selects index 0.
			notificationLEDSpinner_.setValueIndex
			(
				GetChoiceIndex
				(
					ledChoicesValues_,
					AstraAccountProfile.GetInstance().GetOption
					(
						"Account.Notifications_LED"
					)
				)
			);
			notificationLEDSpinner_.setTitle
			(
				R.string.TEXT__GlobalPreferencesScreen__Notifications_LED
			);
			notificationLEDSpinner_.setDialogTitle
			(
				R.string.TEXT__GlobalPreferencesScreen__Notifications_LED
			);
			// The summary shows the selected entry value, the same text the change listener writes
			// on later edits.
			notificationLEDSpinner_.setSummary
			(
				notificationLEDSpinner_.getValue()
			);
		}
	}
	
	/**
	 * Checkboxes are saved as "1" or "0", matching the nonzero test on load. The LED name is
	 * picked from ledChoicesValues_ at the index findIndexOfValue gives for the list's current
	 * value.
	 */
	private void SaveOptions()
	{		
		if (isAccountSpecificUI_)
		{
			AstraAccountProfile.GetInstance().SetOption
			(
				"Account.Notifications_Ongoing",
				notificationOngoingCheck_.isChecked() ? "1" : "0"
			);

			AstraAccountProfile.GetInstance().SetOption
			(
				"Account.Notifications_Sound",
				notificationSoundCheck_.isChecked() ? "1" : "0"
			);

			AstraAccountProfile.GetInstance().SetOption
			(
    			"Account.Notifications_Vibrate",
    			notificationVibrateCheck_.isChecked() ? "1" : "0"
    		);

			AstraAccountProfile.GetInstance().SetOption
			(
        		"Account.Notifications_LED",
        		ledChoicesValues_
        		[
        		 	notificationLEDSpinner_.findIndexOfValue
        		 	(
        		 		notificationLEDSpinner_.getValue()
        		 	)
        		 ]
        	);
		}
		
		// These two calls run whether or not any account options were written above.
		GlobalPersistentStorage.GetInstance().FlushUnsavedData();
		
		AstraAccountProfile.GetInstance().MarkOnFinishBatchOptionSetValue();
	}
	
	/**
	 * Linear search that returns 0 when val is null or not found, so an unknown value falls back
	 * to the first choice.
	 */
	private int GetChoiceIndex(String[] choices, String val)
    {    	
    	if (val == null)
    	{
    		return 0;
    	}
    	
    	for (int i = 0; i < choices.length; i++)
    	{
    		if (choices[i].equals(val))
    		{
    			return i;
    		}
    	}
    	
    	return 0;
    }
	
	/**
	 * Maps "" to null and returns any other string, including null, unchanged, so an empty
	 * resource string gives no summary line.
	 */
	private String GetNullForEmptyString(String str)
	{
		return str == null || str.length() > 0 ? str : null;
	}
}
