/*
 * Shows and edits the current account's settings: an activity that hosts one preference fragment
 * whose rows are all built in code. The activity closes at once when no account is current.
 * Otherwise the fragment builds a profile row with avatar and name fields, a pro status row, a
 * device list, and rows for display name, email, password, passcode and phone. refreshAccountInfo
 * fills these rows from account storage, and onDestroy sends any changed names, display name,
 * birthday or gender to the server. Email changes go out as a form POST behind a progress dialog;
 * password changes are sent through the API and finishPendingUpdate closes their progress dialog.
 * finishPendingUpdate and showMembership are static, post their work through ActivityQueue, and
 * act only when this screen is on top.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import java.io.InputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;

public class TrillianScreen extends BaseActivity 
{
	/**
	 * Dialog ids are drawn from ActivityQueue.nextRequestCode when the class loads. A dialog
	 * opened with requestDialog under an id is closed later with removeDialog2 under the same id,
	 * so each id must stay fixed for the life of the process.
	 */
	private static final int emailDialogId = ActivityQueue.nextRequestCode();
	private static final int emailDialogId2 = ActivityQueue.nextRequestCode();
	private static final int emailProgressDialogId = ActivityQueue.nextRequestCode();
	
	/**
	 * passwordProgressDialogId links two places: the password validator opens the progress dialog
	 * under it, and finishPendingUpdate closes it after the server answers.
	 */
	private static final int passwordDialogId = ActivityQueue.nextRequestCode();
	private static final int passcodeDialogId = ActivityQueue.nextRequestCode();
	private static final int passwordProgressDialogId = ActivityQueue.nextRequestCode();
	        
    @Override
	public void onActivityResult(final int requestCode,final int resultCode,final Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Results go to ImagePickerHelper, which handles the picker's answer. The fragment
    	// registered itself as its listener in refreshAccountInfo, so a chosen image arrives in
    	// onImageSelected.
    	ImagePickerHelper.onActivityResult(this, requestCode, resultCode, data);
    }
	
    @Override 
	public void onCreate(final Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	
    	// finish() does not return from onCreate, so onCreate returns here to skip the layout
    	// and fragment when no account is current.
    	if(AstraAccountsStorage.getInstance().getCurrentAccount() == null)
    	{
    		finish();
    		return;
    	}
    	
    	// The layout must provide fragmentContainer, which is used both by the fragment
    	// transaction below and by the lookup in showMembership.
    	setContentView(ResourceIds3.trillianScreenLayout);
    	
    	ActivityBaseStuff.setupToolbar(this);
		
		if(getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setIcon(android.R.color.transparent);
			getSupportActionBar().setTitle(ResourceIds4.accountSettingsTitle);
		}
		
        // Because replace runs on every onCreate, a restored fragment is swapped for a fresh one
        // after the activity is recreated, and that fresh one rebuilds its rows from storage.
        getSupportFragmentManager().beginTransaction().replace(ResourceIds2.fragmentContainer, new AccountSettingsFragment()).commit();
    }
    
    /**
	 * Dismisses the password progress dialog and, unless an error occurred, confirms the change
	 */
	public static void finishPendingUpdate(final String password, final boolean errorOccurred)
	{
		// The work is posted through ActivityQueue rather than run in the caller. The outer catch
		// drops any Throwable, so a failure while closing the dialog or showing the message is
		// silent.
		ActivityQueue.getInstance().post(new Runnable() {public void run() { try
		{
			// When another activity is on top, nothing is closed and no confirmation is shown.
			if(!(ActivityQueue.getInstance().getTopActivity() instanceof TrillianScreen))
			{
				return;
			}
			
			// Removal has its own catch so that a dialog that is already gone does not stop the
			// confirmation message below.
			try{ActivityQueue.getInstance().removeDialog2(passwordProgressDialogId);}catch(final Throwable t){}
			
			if(!errorOccurred)
			{
				ActivityQueue.showDialog(ResourceIds4.passwordChangedMessage);	
			}
		}catch(final Throwable t){}}});
	}

	/**
	 * The membership came (devices, phone, names): an account screen on top shows it
	 */
	public static void showMembership()
	{
		// Posted through ActivityQueue like finishPendingUpdate, and it acts only when this screen
		// is on top.
		ActivityQueue.getInstance().post(new Runnable() {public void run() { try
		{
			// The fragment is found by its container id and cast. A null or different fragment
			// throws, and the catch swallows that, so the refresh is skipped without notice.
			if(ActivityQueue.getInstance().getTopActivity() instanceof TrillianScreen)
			{
				((AccountSettingsFragment)((TrillianScreen)ActivityQueue.getInstance().getTopActivity()).getSupportFragmentManager()
						.findFragmentById(ResourceIds2.fragmentContainer)).refreshAccountInfo();
			}
		}catch(final Throwable t){}}});
	}

	/**
     * Returns true if password is within the policy of the current account
     * @param password The password string to validate
     * @param displayError Whether to display the error as a message box
     * @return True if the password is valid for the current account
     */
    public static boolean validatePassword(final String password, final boolean displayError)
    {
    		// Uses whatever account is current. A null account is allowed: the check then runs
    		// with policy 0 and the default minimum length.
    		return validatePasswordAgainstPolicy(password, AstraAccountsStorage.getInstance().getCurrentAccount(), displayError);
    }
    
  
    /**
     * Checks every rule instead of stopping at the first failure, and joins the failed rules'
     * messages with ";\n\n". Example: policy 5 (bits 1 and 4) with "abcdefgh" passes the length
     * checks but has no uppercase letter and no digit, so both messages are joined, shown in one
     * box when displayError is set, and false is returned.
     */
    public static boolean validatePasswordAgainstPolicy
    (
    		final String password,
    		final AstraAccountsStorage.AstraAccount account,
    		final boolean displayError
    )
    {
    		// The policy is a bitmask: 1 needs an uppercase letter, 2 a lowercase letter, 4 a
    		// digit and 8 a special character. The default of 0 adds no character-class rules.
    		int passwordPolicy = 0;
    		if(account != null)
    		{
    			if(account.hasSetting("trillian.password.policy"))
    			{
    				passwordPolicy = account.getIntSetting("trillian.password.policy");
    			}
    		}
    		
    		// The account may raise the minimum but not lower it: the max below turns a setting of
    		// 6 into 8, while a setting of 12 stays 12.
    		int minimumPasswordLength = 8;
    		if(account != null)
    		{
    			if(account.hasSetting("trillian.password.minimum_length"))
    			{
    				minimumPasswordLength = account.getIntSetting("trillian.password.minimum_length");
    			}
    		}
    		
    		// Enforce that all password changes are min of 8 characters
    		minimumPasswordLength = Math.max(minimumPasswordLength, 8);
    		
    		// A null password is tested as the empty string, so it always fails the minimum length
    		// check.
    		String passwordToTest = password;
    		if(passwordToTest == null)
    		{
    			passwordToTest = "";
    		}
    		
    		final StringBuilder errorMessage = new StringBuilder();
    		// The upper bound of 32 is fixed and ignores account settings. If an account sets a
    		// minimum above 32, every password fails, and long ones get both the too-long and the
    		// too-short message.
    		if(passwordToTest.length() > 32)
    		{
    			// The separator is added only when a message is already present, so the joined
    			// text never starts with it. Every rule below follows the same pattern.
    			if(errorMessage.length() > 0)
    			{
    				errorMessage.append(";\n\n");
    			}
	    		errorMessage.append(ThemeResources2.getInstance().getString2(ResourceIds4.passwordTooLong));
    		}
    		if(passwordToTest.length() < minimumPasswordLength)
    		{
    			if(errorMessage.length() > 0)
    			{
    				errorMessage.append(";\n\n");
    			}
	    		errorMessage.append(ThemeResources2.getInstance().getFormattedString(ResourceIds4.passwordTooShort,
	    			new String[]
    			    {
	    				"num", String.valueOf(minimumPasswordLength),
    			    }));
    		}
    		boolean requirementMet;
    		// Lowercasing changes the string only when it holds a character that has a lowercase
    		// form. "A1bcdefg" becomes "a1bcdefg", which differs, so the rule is met; a password
    		// of only lowercase letters, digits and symbols fails it.
    		if((passwordPolicy & 1) == 1)
    		{
    			requirementMet = false;
    			if(!passwordToTest.toLowerCase().equals(passwordToTest))
    			{
    				requirementMet = true;
    			}
    			if(!requirementMet)
    			{
        			if(errorMessage.length() > 0)
        			{
        				errorMessage.append(";\n\n");
        			}
	        		errorMessage.append(ThemeResources2.getInstance().getString2(ResourceIds4.passwordNeedsUppercase));
    			}
    		}
    		if((passwordPolicy & 2) == 2)
    		{
    			requirementMet = false;
    			// Mirrors the uppercase test: uppercasing changes the string only when a lowercase
    			// letter is present.
    			if(!passwordToTest.toUpperCase().equals(passwordToTest))
    			{
    				requirementMet = true;
    			}
    			if(!requirementMet)
    			{
        			if(errorMessage.length() > 0)
        			{
        				errorMessage.append(";\n\n");
        			}
	        		errorMessage.append(ThemeResources2.getInstance().getString2(ResourceIds4.passwordNeedsLowercase));
    			}
    		}
    		if((passwordPolicy & 4) == 4)
    		{
    			requirementMet = false;
    			// The loop does not break, but one digit is enough. Character.isDigit also accepts
    			// non-ASCII Unicode digits.
    			for(char inputChar : passwordToTest.toCharArray())
    			{
    				if(Character.isDigit(inputChar))
    				{
    					requirementMet = true;
    				}
    			}
    			if(!requirementMet)
    			{
        			if(errorMessage.length() > 0)
        			{
        				errorMessage.append(";\n\n");
        			}
	        		errorMessage.append(ThemeResources2.getInstance().getString2(ResourceIds4.passwordNeedsDigit));
    			}
    		}
    		if((passwordPolicy & 8) == 8)
    		{
    			requirementMet = false;
    			for(char inputChar : passwordToTest.toCharArray())
    			{
    				// A space is not in the accepted set, so a password whose only symbol is a
    				// space fails this rule. The set does include the non-ASCII plus-minus sign.
    				if("!@#$%^&*()-+[];:'\"\\|,<.>/?`~±{}_=".indexOf(inputChar) >= 0)
    				{
    					requirementMet = true;
    				}
    			}
    			if(!requirementMet)
    			{
        			if(errorMessage.length() > 0)
        			{
        				errorMessage.append(";\n\n");
        			}
	        		errorMessage.append(ThemeResources2.getInstance().getString2(ResourceIds4.passwordNeedsSpecial));
    			}
    		}
    		
    		// The joined messages go into the passwordPolicyError format under the "text" key, so
    		// the user sees one box for all failures.
    		if(errorMessage.length() > 0)
    		{    			
    			if(displayError)
    			{
    				ActivityQueue.showMessage
    				(
    						ThemeResources2.getInstance().getFormattedString(
    								ResourceIds4.passwordPolicyError, 
    								new String[] 
    								        {
    									"text", errorMessage.toString()
    								        }));
    			}
    			
    			return false;
    		}
    		
    		return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// The home arrow, enabled in onCreate, just finishes the activity. Saving happens when the
    	// fragment is destroyed.
    	switch (item.getItemId())
    	{
    	case android.R.id.home:
    		finish();
    		return true;
    	default:
    		return super.onOptionsItemSelected(item);
    	}
    }

	/**
	 * Builds its preference hierarchy by hand in onCreate, fills it from account storage in
	 * refreshAccountInfo, and sends changes back to the server in onDestroy. It also receives
	 * images chosen through ImagePickerHelper.
	 */
	public static class AccountSettingsFragment extends PreferenceFragmentCompatThemed
			implements ImagePickerHelper.ImageSelectionListener
	{
		/**
		 * These four views belong to the custom profile row and are assigned each time that row is
		 * bound. They stay null until the first bind, and saveAccountChanges reads the two name
		 * fields.
		 */
		ContactListTreeHelper.AvatarImageView avatarImage;
		View avatarContainer;
		EditText firstNameEdit;
		EditText lastNameEdit;

		/**
		 * Set from a dimension resource in onCreate before refreshAccountInfo runs, and passed to
		 * ImagePickerHelper.setImage as the request id for the current avatar.
		 */
		private int avatarRequestId;

		EditTextPreference displayNameEdit;

		Preference emailPreference, phonePreference;

		/**
		 * Rows that exist only under some conditions: proStatusPreference when the account shows
		 * pro status, and passcodePreference when a passcode is required. Code that uses
		 * birthdayPreference, genderPreference, proStatusPreference or passcodePreference first
		 * checks it for null.
		 */
		Preference proStatusPreference;
		Preference meEntry;
		Preference passwordPreference, passcodePreference;
		Preference birthdayPreference, deleteAccountPreference;
		ListPreference genderPreference;
		PreferenceCategoryThemed tsnScreen;
		/**
		 * Holds the birthday last passed to updateBirthday; 0 stands for an unset part.
		 * saveAccountChanges compares these values with the stored profile.
		 */
		int birthYear = 0, birthMonth = 0, birthDay = 0;

		/**
		 * Does nothing unless logged in. Each edited value is compared with the stored account or
		 * identity, and only the values that differ are sent. The profile row must have been
		 * bound, because the name fields are read directly; if they were not, the exception ends
		 * the save and onDestroy logs it.
		 */
		private void saveAccountChanges()
		{
			if(TrillianAPI.GetInstance().IsAstraLoggedIn())
			{
				if(!StringUtils.areEqual
						(
								firstNameEdit.getText().toString(),
								AstraAccountsStorage.getInstance().findAccount(TrillianAPI.GetInstance().GetAstraAccountName()).profile.firstName
						) ||
						!StringUtils.areEqual
						(
								lastNameEdit.getText().toString(),
								AstraAccountsStorage.getInstance().findAccount(TrillianAPI.GetInstance().GetAstraAccountName()).profile.lastName
						)
						)
				{
					// One call carries both names, even when only one of them changed. The middle
					// argument is passed as null.
					TrillianAPI.GetInstance().MembershipNamesUpdate(
							firstNameEdit.getText().toString(), 
							null, 
							lastNameEdit.getText().toString());
				}

				// The display name is compared against the connection manager's current identity,
				// not against account storage.
				if(!StringUtils.areEqual
						(
								ConnectionManager.getInstance().getCurrentIdentityDisplayName(),
								displayNameEdit.getText()
						))
				{
					if(TrillianAPI.GetInstance().GetServerProtocolVersion() >= 8)
					{
						// Protocol version 8 and up
						TrillianAPI.GetInstance().IdentityDisplaynameUpdate(ConnectionManager.getInstance().getActiveIdentity().getName(), displayNameEdit.getText());
					}
					else
					{
						// Older protocol versions
						TrillianAPI.GetInstance().IdentityUpdate(ConnectionManager.getInstance().getActiveIdentity().getName(), displayNameEdit.getText(), null);
					}
				}

				//--check birthday, and if it isn't the same, update.
				final int year = AstraAccountsStorage.getInstance().findAccount(TrillianAPI.GetInstance().GetAstraAccountName()).profile.birthYear;
				// Each field looks the account up again by name. A missing account throws here,
				// and onDestroy logs the exception.
				final int month = AstraAccountsStorage.getInstance().findAccount(TrillianAPI.GetInstance().GetAstraAccountName()).profile.birthMonth;
				final int day = AstraAccountsStorage.getInstance().findAccount(TrillianAPI.GetInstance().GetAstraAccountName()).profile.birthDay;

				// The birthday is compared field by field with the account counters; any single
				// difference sends all three values. Without its preference nothing holds an edit.
				if(null != this.birthdayPreference && (this.birthYear != year ||
						this.birthMonth != month ||
						this.birthDay != day))
				{
					TrillianAPI.GetInstance().MembershipDobUpdate(this.birthYear, this.birthMonth, this.birthDay);
				}

				//--check gender and update as needed.
				if(null != this.genderPreference &&
						!StringUtils.areEqual(AstraAccountsStorage.getInstance().findAccount(TrillianAPI.GetInstance().GetAstraAccountName()).profile.gender, String.valueOf(this.genderPreference.findIndexOfValue(this.genderPreference.getValue()))))
				{
					// Sends the genderPreference index, which was compared above with the
					// account's stored gender.
					TrillianAPI.GetInstance().MembershipGenderUpdate(String.valueOf(this.genderPreference.findIndexOfValue(this.genderPreference.getValue())));
				}
			}
		}

		/**
		 * Stores the values and sets the summary, but only when a birthday row exists; without one
		 * the fields keep their earlier values. All parts at 0 or below show the not-set text. A
		 * partly set date is filled in: year 0, month 5, day 0 displays as 1 May 1980 in the
		 * default locale's medium date format.
		 */
		private void updateBirthday(final int year, final int month, final int day)
		{

			if(null != birthdayPreference)
			{
				//--remember the values so changes can be saved.
				this.birthYear = year;
				this.birthMonth = month;
				this.birthDay = day;

				this.birthdayPreference.setTitle(ResourceIds4.birthdayTitle);
				if(year <= 0 && month <= 0 && day <= 0)
				{
					this.birthdayPreference.setSummary(ThemeResources2.getInstance().getString2(ResourceIds4.notSetText));
				}
				else
				{
					int bYear = (year <= 0 ? 1980 : year);
					int bMonth = (month <= 0 ? 1 : month);
					int bDay = (day <= 0 ? 1 : day);

					// The date format and Calendar follow the device's default locale and time
					// zone.
					DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.YEAR, bYear);
					// Calendar months start at 0, so the stored month, which starts at 1, is
					// reduced by one.
					cal.set(Calendar.MONTH, bMonth-1);
					cal.set(Calendar.DAY_OF_MONTH, bDay);

					this.birthdayPreference.setSummary(dateFormat.format(cal.getTime()));
				}
			}
		}

		private final void refreshAccountInfo()
		{
			// The devices as the account lists them now: its membership comes again each time the screen is shown
			tsnScreen.removeAll();
			// Rows are created with the preference manager's context so that they pick up the
			// screen's theme.
			final Context styledContext = getPreferenceManager().getContext();
			if(TrillianAPI.GetInstance().IsAstraLoggedIn())
			{
				// The click listeners capture this same Vector and read an element by index when
				// clicked. If the list has shrunk by then, the exception is swallowed and nothing
				// opens.
				final Vector<AstraAccountsStorage.AstraAccount.DeviceEntry> devices = AstraAccountsStorage.getInstance().
						findAccount(TrillianAPI.GetInstance().GetAstraAccountName()).devices;
				final int deviceCount = devices.size();
				for(int i = 0; i < deviceCount; ++i)
				{
					final int index = i;
					final Preference devicePreference = new Preference(styledContext);
					devicePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
					{
						public boolean onPreferenceClick(final Preference preference)
						{
							try
							{
								TrillianDeviceInfoScreen.showDeviceInfo(devices.elementAt(index));
							}catch(final Throwable t) {}

							return true;
						}
					});

					// The name is cut at its first dot: "phone.local" becomes "phone". A name that
					// starts with a dot (index 0) is kept whole.
					String deviceName = devices.elementAt(i).deviceName;
					if(deviceName != null)
					{
						final int firstDotIndex = deviceName.indexOf('.');
						if(firstDotIndex > 0)
						{
							deviceName = deviceName.substring(0, firstDotIndex);
						}
					}
					// The summary is the text between the first '/' and the next space, so
					// "Android/14 Pixel" gives "14". Without a slash after position 0, or without
					// a later space, the whole platform string is shown.
					String deviceSummary = devices.elementAt(i).platform;
					if(null != deviceSummary)
					{
						final int indexOfSlash = deviceSummary.indexOf('/');
						final int nextSpace = deviceSummary.indexOf(' ', indexOfSlash);
						if(indexOfSlash > 0 && nextSpace > 0)
						{
							deviceSummary = deviceSummary.substring(indexOfSlash + 1, nextSpace);
						}
					}
					devicePreference.setTitle(deviceName);
					devicePreference.setSummary(deviceSummary);
					// The index is part of the key, so every device row in one rebuild has a
					// distinct key.
					devicePreference.setKey("trillian_screen.device" + i);
					tsnScreen.addPreference(devicePreference);
				}
			}

			if(TrillianAPI.GetInstance().IsAstraLoggedIn())
			{
				// Registers this fragment for picked images and hands the helper the current
				// avatar bytes under avatarRequestId.
				ImagePickerHelper.setListener(this);
				ImagePickerHelper.setImage(avatarRequestId, ConnectionManager.getInstance().getCurrentIdentityAvatarBytes());

				if(null != this.proStatusPreference)
				{
					// Branches are tried in order. Pro with lifetime status or a non-positive
					// expiry shows "active" with no click action. Pro with an expiry inside the
					// window between the two constants shows "legacy". Any other pro account shows
					// days remaining, a non-pro account with a nonzero expiry shows days expired,
					// and everything else shows the upgrade title. Each clickable branch finishes
					// this activity before opening billing.
					if(TrillianAPI.GetInstance().GetCurrentAstraAccount().isPro()
							&&
							(TrillianAPI.GetInstance().GetCurrentAstraAccount().isLifetime() ||
							TrillianAPI.GetInstance().GetCurrentAstraAccount().getExpiry() <= 0))
					{
						this.proStatusPreference.setTitle(ResourceIds4.proStatusActive);
					}
					else if(TrillianAPI.GetInstance().GetCurrentAstraAccount().isPro() &&
							TrillianAPI.GetInstance().GetCurrentAstraAccount().getExpiry() > 1275364800000L &&
							TrillianAPI.GetInstance().GetCurrentAstraAccount().getExpiry() < 1307664000000L)
					{
						this.proStatusPreference.setTitle(ResourceIds4.proStatusLegacy);
						this.proStatusPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference preference) {
								getActivity().finish();
								ActivityQueue.showActivity(BillingActivity.class);
								return true;
							}
						});
					}
					else if(TrillianAPI.GetInstance().GetCurrentAstraAccount().isPro())
					{
						// Expiry and the current time are both turned into whole days since the
						// epoch by integer division of milliseconds. With today at day 100 plus
						// three hours and an expiry at day 103 plus twenty hours, the summary
						// shows 3.
						long expiryDays = (TrillianAPI.GetInstance().GetCurrentAstraAccount().getExpiry() / 1000 / 60 / 60 / 24);

						this.proStatusPreference.setTitle(ResourceIds4.proStatusTitle);
						long today = System.currentTimeMillis() / 1000 / 60 / 60 / 24;
						this.proStatusPreference.setSummary(ThemeResources2.getInstance().getFormattedString(ResourceIds4.proDaysRemaining,
								new String[] {"days", String.valueOf(expiryDays - today)}));
						this.proStatusPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference preference) {
								getActivity().finish();
								ActivityQueue.showActivity(BillingActivity.class);
								return true;
							}
						});
					}
					else if(!TrillianAPI.GetInstance().GetCurrentAstraAccount().isPro()
							&& TrillianAPI.GetInstance().GetCurrentAstraAccount().getExpiry() != 0)
					{
						// The same day arithmetic, reversed: an expiry earlier on the current day
						// shows 0 days expired.
						long expiryDays = (TrillianAPI.GetInstance().GetCurrentAstraAccount().getExpiry() / 1000 / 60 / 60 / 24);

						this.proStatusPreference.setTitle(ResourceIds4.proStatusTitle);
						long today = System.currentTimeMillis() / 1000 / 60 / 60 / 24;
						this.proStatusPreference.setSummary(ThemeResources2.getInstance().getFormattedString(ResourceIds4.proDaysExpired,
								new String[] {"days", String.valueOf(today - expiryDays)}));
						this.proStatusPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference preference) {
								getActivity().finish();
								ActivityQueue.showActivity(BillingActivity.class);
								return true;
							}
						});
					}
					else
					{
						//--display the upgrade message, but don't set a days entry.
						this.proStatusPreference.setTitle(ResourceIds4.proStatusUpgrade);
						this.proStatusPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference preference) {
								getActivity().finish();
								ActivityQueue.showActivity(BillingActivity.class);
								return true;
							}
						});
					}
				}

				// The summary copies the text. When the account's displayname setting is "0", the
				// field is disabled, and the same setting also locks the name fields below and in
				// the profile row.
				displayNameEdit.setText(ConnectionManager.getInstance().getCurrentIdentityDisplayName());
				displayNameEdit.setTitle(ResourceIds4.displayNameTitle);
				displayNameEdit.setDialogTitle(ResourceIds4.displayNameTitle);
				displayNameEdit.setSummary(displayNameEdit.getText());
				if(StringUtils.matches(AstraAccountsStorage.getInstance().getCurrentAccount().getSettingValue("trillian.settings.displayname"), "0"))
				{
					displayNameEdit.setEnabled(false);
				}

				emailPreference.setTitle(ResourceIds4.emailTitle);
				// The summary is the account's stored email. A "0" email setting disables the row,
				// and so does the lock checked in onCreate.
				emailPreference.setSummary(AstraAccountsStorage.getInstance().findAccount(TrillianAPI.GetInstance().GetAstraAccountName()).getEmail());
				if(StringUtils.matches(AstraAccountsStorage.getInstance().getCurrentAccount().getSettingValue("trillian.settings.email"), "0"))
				{
					emailPreference.setEnabled(false); //--disable editing it.
				}

				passwordPreference.setTitle(ResourceIds4.passwordTitle);
				// Fixed mask strings serve as summaries; the real password and passcode are never
				// shown.
				passwordPreference.setSummary("●●●●●●●●");

				if(null != this.passcodePreference)
				{

					this.passcodePreference.setTitle(ResourceIds4.passcodeTitle);
					this.passcodePreference.setSummary("●●●●");
				}

				// Falls back to the not-set text when the stored phone number is null or empty.
				String phoneNumber = ThemeResources2.getInstance().getString2(ResourceIds4.notSetText);
				if(AstraAccountsStorage.getInstance().findAccount(TrillianAPI.GetInstance().GetAstraAccountName()).getPhoneNumber() != null
						&& AstraAccountsStorage.getInstance().findAccount(TrillianAPI.GetInstance().GetAstraAccountName()).getPhoneNumber().length() > 0)
				{
					phoneNumber = AstraAccountsStorage.getInstance().findAccount(TrillianAPI.GetInstance().GetAstraAccountName()).getPhoneNumber();
				}
				
				
				phonePreference.setTitle(ResourceIds4.phoneTitle);
				phonePreference.setSummary(phoneNumber);
				if(StringUtils.matches(AstraAccountsStorage.getInstance().getCurrentAccount().getSettingValue("trillian.settings.phone"), "0"))
				{
					phonePreference.setEnabled(false); //--disable editing it.
				}

				//--update birthdate based on what we see.
				this.updateBirthday(AstraAccountsStorage.getInstance().findAccount(TrillianAPI.GetInstance().GetAstraAccountName()).profile.birthYear,
						AstraAccountsStorage.getInstance().findAccount(TrillianAPI.GetInstance().GetAstraAccountName()).profile.birthMonth,
						AstraAccountsStorage.getInstance().findAccount(TrillianAPI.GetInstance().GetAstraAccountName()).profile.birthDay);

				if(null != this.genderPreference)
				{
					// An unset, unreadable or negative stored gender shows index 0.
					int gender = 0;
					try{gender = Integer.parseInt(AstraAccountsStorage.getInstance().findAccount(TrillianAPI.GetInstance().GetAstraAccountName()).profile.gender);}catch(final NumberFormatException t){}
					this.genderPreference.setValueIndex(Math.max(0, gender));
					this.genderPreference.setTitle(ResourceIds4.genderTitle);
					this.genderPreference.setDialogTitle(ResourceIds4.genderTitle);
					// The summary shows the selected entry value.
					this.genderPreference.setSummary(this.genderPreference.getValue());
				}

				// Applies only when the profile row is already bound. The row's own bind repeats
				// this check with more flags.
				if(StringUtils.matches(AstraAccountsStorage.getInstance().getCurrentAccount().getSettingValue("trillian.settings.displayname"), "0"))
				{
					if(firstNameEdit != null && lastNameEdit != null)
					{
						firstNameEdit.setEnabled(false);
						lastNameEdit.setEnabled(false);
					}
				}
			}
		}

		/**
		 * Every row is built here in code, and onCreatePreferences stays empty. The order of the
		 * addPreference calls is the order on screen: profile row, pro status, devices, then the
		 * account category (display name, email, password, optional passcode, phone), and finally
		 * the delete row. avatarRequestId must be set before refreshAccountInfo, which passes it
		 * to the image helper.
		 */
		@Override
		public void onCreate(final Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			final Context styledContext = getPreferenceManager().getContext();

			// Copies the new value into the summary and returns true so that the value is kept. It
			// is attached to the display name edit.
			final Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener()
			{
				public boolean onPreferenceChange(final Preference preference, final Object newValue)
				{
					if(preference instanceof EditTextPreference)
					{
						preference.setSummary((CharSequence)newValue);
					}
					else if(preference instanceof ListPreference)
					{
						preference.setSummary((CharSequence)newValue);
					}

					return true;
				}
			};

			PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(styledContext);

			// An anonymous Preference with its own bind, which wires the avatar and the name
			// fields each time the row's view is bound.
			this.meEntry = new Preference(styledContext)
			{
				@Override
				public void onBindViewHolder(final androidx.preference.PreferenceViewHolder holder)
				{
					super.onBindViewHolder(holder);

					int avatarSize = getResources().getDimensionPixelOffset(DimenIds.meAvatarSize);
					// Gives the avatar size the same parity as the large size. With 64 and 97, the
					// difference 33 leaves remainder 1, so the size becomes 65. With 64 and 41,
					// the difference -23 leaves -1, so it becomes 63.
					avatarSize += (getResources().getDimensionPixelOffset(DimenIds.meAvatarSizeLarge) - avatarSize) % 2;

					avatarImage = (ContactListTreeHelper.AvatarImageView) holder.findViewById(ResourceIds2.avatarImage);
					avatarContainer = holder.findViewById(ResourceIds2.avatarContainer);
					// A row bound again (scrolled back into view) keeps the names the user typed
					final String typedFirst = firstNameEdit == null ? null : firstNameEdit.getText().toString();
					final String typedLast = lastNameEdit == null ? null : lastNameEdit.getText().toString();
					firstNameEdit = (EditText) holder.findViewById(ResourceIds2.firstNameEdit);
					lastNameEdit = (EditText) holder.findViewById(ResourceIds2.lastNameEdit);

					// The layout params are changed and then set back on the view so that the new
					// size takes effect.
					final ViewGroup.LayoutParams lp = avatarImage.getLayoutParams();
					lp.width = avatarSize;
					lp.height = avatarSize;
					avatarImage.setLayoutParams(lp);

					// A tap opens the image picker unless the account's avatar setting is "0".
					avatarContainer.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!StringUtils.matches(AstraAccountsStorage.getInstance().getCurrentAccount().getSettingValue("trillian.settings.avatar"), "0"))
							{
								ImagePickerHelper.showPickerDialog(getActivity());
							}
						}
					});

					// When there is no avatar bitmap, the default status icon is shown instead.
					final Bitmap avatarBitmap =
							ConnectionManager.getInstance().getCurrentIdentityAvatar(avatarSize);

					if(avatarBitmap != null)
					{
						avatarImage.setImageBitmap
								(ContactListTreeHelper.cropToCircle
										(
												avatarBitmap,
												ThemeResources2.getInstance().getAccentColor(),
												true
										));
					}
					else
					{
						avatarImage.setImageResource(ContactStatus.getDefaultIcon());
					}

					// Names are filled only when logged in, and text typed before a rebind takes
					// precedence over the stored profile values.
					if(TrillianAPI.GetInstance().IsAstraLoggedIn())
					{
						firstNameEdit.setText(typedFirst != null ? typedFirst : AstraAccountsStorage.getInstance().
								findAccount(TrillianAPI.GetInstance().GetAstraAccountName()).profile.firstName);
						lastNameEdit.setText(typedLast != null ? typedLast : AstraAccountsStorage.getInstance().
								findAccount(TrillianAPI.GetInstance().GetAstraAccountName()).profile.lastName);
					}
					// Also clears the focusable and clickable flags, so a locked field cannot take
					// focus or open the keyboard.
					if(StringUtils.matches(AstraAccountsStorage.getInstance().getCurrentAccount().getSettingValue("trillian.settings.displayname"), "0"))
					{
						if(firstNameEdit != null && lastNameEdit != null)
						{
							firstNameEdit.setEnabled(false);
							firstNameEdit.setFocusable(false);
							firstNameEdit.setClickable(false);
							firstNameEdit.setActivated(false);

							lastNameEdit.setEnabled(false);
							lastNameEdit.setFocusable(false);
							lastNameEdit.setClickable(false);
							lastNameEdit.setActivated(false);
						}
					}
				}
			};
			// The layout must contain the views looked up in onBindViewHolder; the casts there
			// depend on their types.
			meEntry.setLayoutResource(ResourceIds3.meEntryLayout);
			meEntry.setKey("trillian_screen.me_entry");
			preferenceScreen.addPreference(meEntry);

			// Pro status section, unless the account hides it.
			if(!AstraAccountsStorage.getInstance().getCurrentAccount().hidesProStatus())
			{
				final PreferenceCategoryThemed proVersionCategory = new PreferenceCategoryThemed(styledContext);
				proVersionCategory.setTitle(ResourceIds4.proCategoryTitle);
				preferenceScreen.addPreference(proVersionCategory);
				// Assigned only here. When the account hides pro status, the field stays null and
				// refreshAccountInfo skips the row.
				proStatusPreference = new Preference(styledContext);
				proStatusPreference.setKey("trillian_screen.trillianProStatus");
				proVersionCategory.addPreference(proStatusPreference);
			}

			// Filled and emptied by refreshAccountInfo; it starts empty here.
			this.tsnScreen = new PreferenceCategoryThemed(styledContext);
			tsnScreen.setTitle(ResourceIds4.devicesCategoryTitle);
			preferenceScreen.addPreference(tsnScreen);

			PreferenceCategoryThemed accountSettingsCategory = new PreferenceCategoryThemed(styledContext);
			accountSettingsCategory.setTitle(ResourceIds4.accountCategoryTitle);
			preferenceScreen.addPreference(accountSettingsCategory);

			this.displayNameEdit = new EditTextPreferenceThemed(styledContext);
			this.displayNameEdit.setOnPreferenceChangeListener(changeListener);
			this.displayNameEdit.setKey("trillian_screen.imDisplayNameEdit");
			accountSettingsCategory.addPreference(this.displayNameEdit);

			this.emailPreference = new Preference(styledContext);
			this.emailPreference.setKey("trillian_screen.emailEdit");
			accountSettingsCategory.addPreference(this.emailPreference);
			// The lock is checked both at build time and again on click, because it may be set
			// after the screen was built.
			if(AstraAccountsStorage.getInstance().getCurrentAccount().isEmailLocked())
			{
				this.emailPreference.setEnabled(false);
			}
			this.emailPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(final Preference preference)
				{
					if(AstraAccountsStorage.getInstance().getCurrentAccount().isEmailLocked())
						return true;

					try
					{

						// ActivityQueue builds the dialog through this factory against the
						// requesting activity.
						ActivityQueue.getInstance().requestDialog(emailDialogId2, new ActivityQueue.DialogFactory()
						{
							public Dialog createDialog
							(
									final int requestID,
									final Activity requestingActivity,
									final ActivityQueue.DismissListenerHolder context
							)
							{
								DialogUtils.InputDialogBuilder builder = DialogUtils.createInputDialog
								(
										requestingActivity,
										ThemeResources2.getInstance().getString2(ResourceIds4.changeEmailTitle),
										ThemeResources2.getInstance().getString2(ResourceIds4.okButton),
										ThemeResources2.getInstance().getString2(ResourceIds4.cancelButton),
										new DialogUtils.Validator()
										{
											// An address that fails validateEmailString returns
											// false before any request is sent. Otherwise the form
											// is posted, the progress dialog is requested, and
											// true is returned.
											public boolean validate(final DialogInterface dialog)
											{
												final String email = DialogUtils.getInputTextAt((Dialog)dialog, 0);
												if(!RegisterScreenWizardAccount.validateEmailString(email))
												{
													return false;
												}

												final String urlUser = StringUtils.urlEncode
														(TrillianAPI.GetInstance().GetAstraAccountName());
												final String urlEmail = StringUtils.urlEncode
														(email);
												final String urlPassword = StringUtils.urlEncode
														(TrillianAPI.GetInstance().GetAstraAccountPassword());

												final String v = "&v="+ StringUtils.urlEncode(ThemeResources2.getInstance().getAppVersion());
												final String p = "&p="+ StringUtils.urlEncode("Android");

												// A URL-encoded form body carrying the account name,
												// the new email, the account password, the app
												// version and a platform tag.
												final String personalizationData =
														"au=" + urlUser +
																"&ae=" + urlEmail +
																"&ap=" + urlPassword + v + p + "&c=Trillian";

												// A pooled connection is given its base URL and
												// resumed before the request goes out.
												ConnectionThread connection = ConnectionPool.getInstance().acquire();
												connection.setBaseUrl("https://www.messenger.example/api/user/0.1/index.php/change/email");
												connection.resume();
												connection.sendPlainRequest
												(
														personalizationData,
														new SslCertificateHandler()
														{
															// Counts errors for this one request. onError
															// returns false for the first four; the fifth closes
															// the progress dialog, shows the failure message and
															// returns true.
															private int errorCount = 0;

															public boolean onError
															(
																	final ConnectionThread connection,
																	final Object body,
																	final Object exception
															)
															{
																LogFile.GetInstance().Write
																		(
																				"TrillianScreen.ChangeEmailHandler.OnResponseException(): " +
																						"exception = " + exception.toString()
																		);

																if(++errorCount < 5)
																{
																	return false;
																}

																try{ActivityQueue.getInstance().removeDialog2(emailProgressDialogId);}
																catch(final Throwable t){}

																ActivityQueue.showDialog(ResourceIds4.changeEmailFailed);

																return true;
															}

															public boolean onResponse
															(
																	final ConnectionThread connection,

																	final int statusCode,
																	final Object body,
																	final String responseSnippet,
																	final Vector headerFields,
																	final InputStream responseBody
															)
															{
																// The progress dialog is closed first, whatever the
																// outcome.
																try{ActivityQueue.getInstance().removeDialog2(emailProgressDialogId);}
																catch(final Throwable t){}

																try
																{
																	if(statusCode != 200)
																	{
																		ActivityQueue.showDialog(ResourceIds4.changeEmailFailed);

																		return true;
																	}

																	// The request and response snippets are logged only
																	// in logged mode. The request body is cast to String
																	// here.
																	if(LogFile.GetInstance().IsInLoggedMode())
																	{
																		final String requestSnippet = (String)body;

																		LogFile.GetInstance().Write
																				(
																						"TrillianScreen.ChangeEmailHandler.OnResponseData " +
																								"requestSnippet = ",requestSnippet,
																								" responseSnippet = ",responseSnippet
																				);
																	}

																	// Success means the response snippet contains
																	// "success" in any case. Locale.US keeps the
																	// lowercasing independent of the device locale, so a
																	// dotted capital I, for example, does not break the
																	// match.
																	if(responseSnippet == null ||
																			!responseSnippet.toLowerCase(Locale.US).contains("success"))
																	{
																		ActivityQueue.showDialog(ResourceIds4.changeEmailRejected);
																	}
																	else
																	{
																		// The new address is stored as the account's email and
																		// membership is re-fetched. The summary is then
																		// updated on the queue.
																		AstraAccountsStorage.getInstance().findAccount(TrillianAPI.GetInstance()
																				.GetAstraAccountName()).email = email;
																		TrillianAPI.GetInstance().MembershipGet();

																		ActivityQueue.getInstance().post
																				(new Runnable() {public void run() { try
																				{
																					emailPreference.setSummary(AstraAccountsStorage
																							.getInstance().
																									findAccount(TrillianAPI.GetInstance()
																											.GetAstraAccountName()).getEmail());
																				}catch(final Throwable t){}}});
																	}
																}
																catch(final Throwable t)
																{
																	// Any failure while handling the response closes the
																	// progress dialog again, shows the error message and
																	// logs the cause.
																	try{ActivityQueue.getInstance
																			().removeDialog2(emailProgressDialogId);}catch(final Throwable t2){}

																	ActivityQueue.showDialog(ResourceIds4.changeEmailError);

																	LogFile.GetInstance().Write
																			(
																					"TrillianScreen.ChangeEmailHandler.OnResponseData " +
																							"Exception: Error during processing of response. " +
																							"What(): " + t.toString()
																			);
																}

																return true;
															}
														});

												// The progress dialog cannot be dismissed by the
												// back key. Its cancel button closes it and asks the
												// connection to cancel the pending request.
												ActivityQueue.getInstance().requestDialog
														(
																emailProgressDialogId,
																new ActivityQueue.DialogFactory()
																{
																	public Dialog createDialog
																	(
																			final int requestID,
																			final Activity requestingActivity,
																			final ActivityQueue.DismissListenerHolder context
																	)
																	{
																		final ProgressDialog dialog =
																				new ProgressDialog(requestingActivity);
																		dialog.setIndeterminate(true);
																		dialog.setCancelable(false);
																		dialog.setMessage(AccountSettingsFragment.this
																				.getResources().getText(ResourceIds4.changingEmailProgress));
																		dialog.setButton
																				(
																						Dialog.BUTTON_NEGATIVE,
																						AccountSettingsFragment.this
																								.getResources().getText(ResourceIds4.cancelButton),
																						new DialogInterface.OnClickListener()
																						{
																							public void onClick
																									(
																											final DialogInterface dialog,
																											final int whichButton
																									)
																							{
																								dialog.cancel();

																								try
																								{
																									// Cancels through the connection taken from the pool
																									// above, passing its own body; any failure is
																									// ignored.
																									connection.cancelRequest
																											(connection.getBody());
																								}
																								catch(final Throwable t) {}
																							}
																						}
																				);
																		return dialog;
																	}
																},
																null
														);

												return true;
											}
										},
										new DialogUtils.Validator()
										{
											// The cancel validator always lets the dialog close.
											public boolean validate(final DialogInterface dialog) {return true;}
										});

								// One field; the validator reads it at index 0.
								final Dialog dialog = builder.addField
										(
												ThemeResources2.getInstance().getString2(ResourceIds4.newEmailLabel),
												"").show();
								builder.getFieldAt(0).setInputType
										(
												android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
														| android.text.InputType.TYPE_CLASS_TEXT
										);

								return dialog;
							}
						},
						null);
					}
					catch(final Throwable t){}

					return true;
				}
			});

			this.passwordPreference = new Preference(styledContext);
			this.passwordPreference.setKey("trillian_screen.passwordEdit");
			accountSettingsCategory.addPreference(this.passwordPreference);
			// Password changing is off when either of the two settings is present and equal to 0.
			// With neither setting present, the row stays enabled. The click handler repeats the
			// test.
			if(
					(AstraAccountsStorage.getInstance().getCurrentAccount().hasSetting("trillian.password_changing")
							&& AstraAccountsStorage.getInstance().getCurrentAccount().getIntSetting("trillian.password_changing") == 0)
							||
							(AstraAccountsStorage.getInstance().getCurrentAccount().hasSetting("trillian.password.allow_changing")
									&& AstraAccountsStorage.getInstance().getCurrentAccount().getIntSetting("trillian.password.allow_changing") == 0))
			{
				this.passwordPreference.setEnabled(false);
			}
			this.passwordPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(final Preference preference)
				{
					if(
							(AstraAccountsStorage.getInstance().getCurrentAccount().hasSetting("trillian.password_changing")
									&& AstraAccountsStorage.getInstance().getCurrentAccount().getIntSetting("trillian.password_changing") == 0)
									||
									(AstraAccountsStorage.getInstance().getCurrentAccount().hasSetting("trillian.password.allow_changing")
											&& AstraAccountsStorage.getInstance().getCurrentAccount().getIntSetting("trillian.password.allow_changing") == 0))
					{
						return true;
					}

					try
					{
						ActivityQueue.getInstance().requestDialog
								(
										passwordDialogId,
										new ActivityQueue.DialogFactory()
										{
											public Dialog createDialog
											(
													final int requestID,
													final Activity requestingActivity,
													final ActivityQueue.DismissListenerHolder context
											)
											{
												DialogUtils.InputDialogBuilder builder = DialogUtils.createInputDialog
														(
																requestingActivity,
																ThemeResources2.getInstance().getString2(ResourceIds4.changePasswordTitle),
																ThemeResources2.getInstance().getString2(ResourceIds4.okButton),
																ThemeResources2.getInstance().getString2(ResourceIds4.cancelButton),
																new DialogUtils.Validator()
																{
																	// Checks run in this order: the current password
																	// matches, the new one passes the policy (which
																	// shows its own message), and the retyped one
																	// matches. Only after all three pass is the update
																	// sent and the progress dialog opened;
																	// finishPendingUpdate closes it later.
																	public boolean validate(final DialogInterface dialog)
																	{
																		final String existingPassword = DialogUtils.getInputTextAt((Dialog)dialog, 0);
																		final String newPassword = DialogUtils.getInputTextAt((Dialog)dialog, 1);
																		final String retypedPassword = DialogUtils.getInputTextAt((Dialog)dialog, 2);

																		// The current password is compared with the account
																		// password the API holds for this session.
																		if(!StringUtils.areEqual(existingPassword,TrillianAPI.GetInstance().GetAstraAccountPassword()))
																		{
																			ActivityQueue.showDialog(ResourceIds4.wrongPasswordMessage);

																			return false;
																		}

																		if(!validatePassword(newPassword, true))
																		{
																			return false;
																		}

																		if(!StringUtils.areEqual(newPassword, retypedPassword))
																		{
																			ActivityQueue.showDialog(ResourceIds4.passwordMismatchMessage);

																			return false;
																		}

																		TrillianAPI.GetInstance().MembershipPasswordUpdate(newPassword);

																		ActivityQueue.getInstance().requestDialog
																				(
																						passwordProgressDialogId,
																						new ActivityQueue.DialogFactory()
																						{
																							public Dialog createDialog
																							(
																									final int requestID,
																									final Activity requestingActivity,
																									final ActivityQueue.DismissListenerHolder context
																							)
																							{
																								// The dialog ignores the back key. Its button runs
																								// an empty listener, and AlertDialog buttons dismiss
																								// the dialog by default.
																								final ProgressDialog dialog =
																										new ProgressDialog(requestingActivity);
																								dialog.setIndeterminate(true);
																								dialog.setCancelable(false);
																								dialog.setMessage(AccountSettingsFragment.this.getResources()
																										.getText(ResourceIds4.changingPasswordProgress));
																								dialog.setButton
																										(
																												Dialog.BUTTON_NEGATIVE,
																												AccountSettingsFragment.this.getResources()
																														.getText(ResourceIds4.okButton),
																												new DialogInterface.OnClickListener()
																												{
																													public void onClick
																													(
																															final DialogInterface dialog,
																															final int whichButton
																													)
																													{
																													}
																												}
																										);
																								return dialog;
																							}
																						},
																						null);

																		return true;
																	}
																},
																new DialogUtils.Validator()
																{
																	public boolean validate(final DialogInterface dialog)
																	{
																		return true;
																	}
																}
														);

												final Dialog dialog = builder.addField
														(
																ThemeResources2.getInstance().getString2(
																		ResourceIds4.currentPasswordLabel), "").addField(
																						ThemeResources2.
																								getInstance().getString2(ResourceIds4.newPasswordLabel),"").addField
																		(
																				ThemeResources2.getInstance().getString2(ResourceIds4.retypePasswordLabel),
																				""
																		).show();
												// The three fields, at indices 0, 1 and 2, match the
												// order the validator reads them in.
												builder.getFieldAt(0).setInputType
														(
																android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
																		|
																		android.text.InputType.TYPE_CLASS_TEXT
														);
												builder.getFieldAt(1).setInputType
														(
																android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
																		|
																		android.text.InputType.TYPE_CLASS_TEXT
														);
												builder.getFieldAt(2).setInputType
														(
																android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
																		|
																		android.text.InputType.TYPE_CLASS_TEXT
														);

												return dialog;
											}
										},
										null
								);
					}
					catch(final Throwable t){}

					return true;
				}
			});

			// The passcode row exists only when a passcode is required at build time, and the
			// click handler checks the requirement again.
			if(PasscodeScreen.isPasscodeRequired())
			{
				this.passcodePreference = new Preference(styledContext);
				this.passcodePreference.setKey("trillian_screen.passcodeEdit");
				accountSettingsCategory.addPreference(this.passcodePreference);

				this.passcodePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
				{
					public boolean onPreferenceClick(final Preference preference)
					{
						if(!PasscodeScreen.isPasscodeRequired())
						{
							return true;
						}

						try
						{
							ActivityQueue.getInstance().requestDialog
									(
											passcodeDialogId,
											new ActivityQueue.DialogFactory()
											{
												public Dialog createDialog
												(
														final int requestID,
														final Activity requestingActivity,
														final ActivityQueue.DismissListenerHolder context
												)
												{
													DialogUtils.InputDialogBuilder builder = DialogUtils.createInputDialog
															(
																	requestingActivity,
																	ThemeResources2.getInstance().getString2(ResourceIds4.changePasscodeTitle),
																	ThemeResources2.getInstance().getString2(ResourceIds4.okButton),
																	ThemeResources2.getInstance().getString2(ResourceIds4.cancelButton),
																	new DialogUtils.Validator()
																	{
																		public boolean validate(final DialogInterface dialog)
																		{
																			final String oldPasscode = DialogUtils.getInputTextAt((Dialog) dialog, 0);
																			final String newPasscode = DialogUtils.getInputTextAt((Dialog) dialog, 1);
																			final String confirmPasscode = DialogUtils.getInputTextAt((Dialog) dialog, 2);

																			// The old passcode is compared with the account's
																			// stored pincode setting. The new one needs at least
																			// 4 characters, so "123" is rejected, and it must
																			// match the retyped value.
																			final String currentPasscode = AstraAccountsStorage.getInstance().getCurrentAccount().getStringSetting("trillian.authentication.pincode.value");
																			if(!StringUtils.areEqual(currentPasscode, oldPasscode))
																			{
																				ActivityQueue.showDialog(ResourceIds4.wrongPasscodeMessage);

																				return false;
																			}

																			if(newPasscode.length() < 4)
																			{
																				ActivityQueue.showDialog(ResourceIds4.passcodeTooShortMessage);

																				return false;
																			}

																			if(!StringUtils.areEqual(newPasscode, confirmPasscode))
																			{
																				ActivityQueue.showDialog(ResourceIds4.passcodeMismatchMessage);

																				return false;
																			}

																			// The new passcode is set on the account in memory
																			// first, and the account is saved on the background
																			// executor.
																			AstraAccountsStorage.getInstance().getCurrentAccount().setStringSetting("trillian.authentication.pincode.value", newPasscode);
																			BackgroundExecutor.execute(new Runnable()
																			{
																				public void run()
																				{
																					AstraAccountsStorage.getInstance().getCurrentAccount().save();
																				}
																			});

																			return true;
																		}
																	},
																	new DialogUtils.Validator()
																	{
																		public boolean validate(final DialogInterface dialog)
																		{
																			return true;
																		}
																	}
															);

													final Dialog dialog = builder.addField
															(
																	ThemeResources2.getInstance().getString2(ResourceIds4.currentPasscodeLabel), ""
															).addField
																			(
																					ThemeResources2.getInstance().getString2(ResourceIds4.newPasscodeLabel),
																					""
																			).addField
																							(
																									ThemeResources2.getInstance().getString2(ResourceIds4.retypePasscodeLabel),
																									""
																							).show();
													// The three fields use the number input class.
													builder.getFieldAt(0).setInputType
															(
																	android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
																			|
																			android.text.InputType.TYPE_CLASS_NUMBER
															);
													builder.getFieldAt(1).setInputType
															(
																	android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
																			|
																			android.text.InputType.TYPE_CLASS_NUMBER
															);
													builder.getFieldAt(2).setInputType
															(
																	android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
																			|
																			android.text.InputType.TYPE_CLASS_NUMBER
															);

													return dialog;
												}
											},
											null
									);
						}
						catch(final Throwable t){}

						return true;
					}
				});
			}

			this.phonePreference = new Preference(styledContext);
			this.phonePreference.setKey("trillian_screen.phone");
			accountSettingsCategory.addPreference(this.phonePreference);
			this.phonePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(final Preference preference)
				{
					// The account name and password are handed to the registration wizard's static
					// setters before its phone step is shown, with the home launch turned off and
					// launch mode 0. onResume fetches membership again on return.
					RegisterScreenWizardAccount.setAccountName
							(
									TrillianAPI.GetInstance().
											GetAstraAccountName()
							);
					RegisterScreenWizardAccount.setPassword
							(
									TrillianAPI.GetInstance().
											GetAstraAccountPassword()
							);
					RegisterScreenWizardAccount.setLaunchHome(false);

					RegisterScreenWizardPhone.setLaunchMode(0);

					ActivityQueue.showActivity(RegisterScreenWizardPhone.class);

					return true;
				}
			});

			// Business accounts get no delete row. The row's button opens the account deletion
			// page through StringUtils.openUrl.
			if(!TrillianAPI.GetInstance().IsBusinessAccount())
			{
				deleteAccountPreference = new Preference(styledContext)
				{
					@Override
					public void onBindViewHolder(final androidx.preference.PreferenceViewHolder holder)
					{
						super.onBindViewHolder(holder);

						((Button) holder.findViewById(ResourceIds2.deleteAccountButton)).setOnClickListener
								(new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										StringUtils.openUrl("https://www.messenger.example/account/delete/");
									}
								});
					}
				};
				deleteAccountPreference.setLayoutResource(ResourceIds3.deleteAccountLayout);
				deleteAccountPreference.setKey("trillian_screen.deleteAccountButton");
				preferenceScreen.addPreference(deleteAccountPreference);
			}
			
			setPreferenceScreen(preferenceScreen);

			// Must come before refreshAccountInfo, which passes this id to
			// ImagePickerHelper.setImage.
			avatarRequestId = getResources().getDimensionPixelOffset(DimenIds.avatarPickerSize);

			refreshAccountInfo();
		}

		/**
		 * Left empty because onCreate builds the whole hierarchy itself.
		 */
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
		{

		}

		@Override
		public void onResume()
		{
			super.onResume();
			// The server's membership each time the screen is shown (a phone verified meanwhile);
			// its answer refreshes the screen.
			TrillianAPI.GetInstance().MembershipGet();
		}

		@Override
		public void onDestroy()
		{
			// Changes are saved whenever the fragment is destroyed, so leaving the screen or
			// recreating it sends any differences. A failure is logged, and super.onDestroy still
			// runs.
			try
			{
				this.saveAccountChanges();

				ImagePickerHelper.clearImages();
			}
			catch(final Throwable t)
			{
				LogFile.GetInstance().Write
						(
								"TrillianScreen.onDestroy().SaveOptions(); Exception: " +
										t.toString()
						);
			}

			super.onDestroy();
		}

		@Override
		public void onImageSelected(final byte[] imageData,final Bitmap image)
		{
			// Moves to the UI thread before touching views; any Throwable inside is dropped.
			getActivity().runOnUiThread
					(
							new Runnable()
							{
								public void run()
								{
									try
									{
										Bitmap bitmap = image;
										byte[] data = imageData;
										if(data != null)
										{
											// Data of 65535 bytes or more goes through
											// StringUtils.shrinkImage with 65535 as both limits. A
											// 70000-byte image is shrunk, while a 65534-byte one
											// is sent as it is.
											if(data.length >= 65535)
											{
												data = StringUtils.shrinkImage
														(
																data,
																-1,
																-1,
																true,
																65535L,
																65535L,
																StringUtils.defaultImageFormat
														);
											}

											try
											{
												// A bitmap passed in is kept. Otherwise one is
												// decoded from the possibly shrunk bytes, and a
												// failed decode shows the default icon.
												if(bitmap == null)
												{
													bitmap = BitmapFactory.decodeByteArray(
															data, 0, data.length, ThemeResources2.getInstance().getBitmapOptions(false));
												}
											}
											catch(final Throwable t)
											{

												bitmap = null;
											}
										}
										else
										{
											bitmap = null;
										}

										if(bitmap != null)
										{
											avatarImage.setImageBitmap
													(ContactListTreeHelper.cropToCircle
													(
															bitmap,
															ThemeResources2.getInstance().getAccentColor(),
															true
													));
										}
										else
										{
											avatarImage.setImageResource(ContactStatus.getDefaultIcon());
										}

										// On protocol 8 or later, the avatar hash is computed
										// (null if that fails), the local avatar is updated, and
										// then the bytes are sent. Older protocols send a whole
										// identity update, with null data turned into an empty
										// array.
										if(TrillianAPI.GetInstance().GetServerProtocolVersion() >= 8)
										{
											String hash = null;
											try
											{
												hash = StringUtils.computeHash(data);
											}
											catch(final Throwable t){}

											ConnectionManager.getInstance().updateAvatar
													(ConnectionManager.getInstance().getActiveIdentity().getName(), hash, data);

											TrillianAPI.GetInstance().IdentityAvatarUpdate
													(ConnectionManager.getInstance().getActiveIdentity().getName(), data);
										}
										else
										{
											TrillianAPI.GetInstance().IdentityUpdate
											(
													ConnectionManager.getInstance().getActiveIdentity().getName(),
													null,
													data == null ? new byte[0] : data
											);
										}
									}
									catch(final Throwable t) {}
								}
							});
		}
	}
}
