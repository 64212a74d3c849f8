/*
 * Builds the preferences screen in code, fills it from stored options and writes edits back.
 * buildPreferenceScreen decides which preferences exist from login state, notification permission,
 * OS level, server protocol version and account settings. It then fills the list choices, installs
 * the screen and calls loadPreferenceValues. Global options live in GlobalPersistentStorage,
 * account options in MediaFileCache, and some privacy options go to TrillianAPI. List preferences
 * show localized labels, while parallel value arrays hold the stored strings, and saveValues maps
 * between the two by index.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;

/**
 * Preferences screen for app-wide options and, when signed in, per-account options. Most edits are
 * written back on resume and in onDestroy. Theme, accent colour and auto history are applied as soon as they
 * change.
 */
public class GlobalPreferencesScreenFragment extends PreferenceFragmentCompatThemed {
    /**
     * Receives the ringtone picker's answer. Only a RESULT_OK reply to RINGTONE_REQUEST_CODE that
     * carries a picked URI is stored; a cancel, a null intent or a null URI leaves the stored
     * sound untouched, and any exception is ignored.
     */
    @Override
    public void onActivityResult(int i, int i2, Intent intent)
    {
        super.onActivityResult(i, i2, intent);

        if (i2 == Activity.RESULT_OK)
        {
            if ((i == RINGTONE_REQUEST_CODE))
            {
                if (null != intent)
                {
                    try
                    {
                        Uri uri	= intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                        if (null != uri)
                        {
                            MediaFileCache.getInstance().setAccountOption("Account.Notifications_Sound_File",uri.getScheme()+":"+uri.getSchemeSpecificPart());
                        }
                    }
                    catch (Throwable ignore)
                    {
                    }
                }
            }
        }
    }

    /**
     * Preference fields stay null until buildPreferenceScreen creates them, and many are created
     * only under conditions, which is why saveValues and loadPreferenceValues test them before
     * use.
     */
    CheckBoxPreference setAwayPreference;
    EditTextPreference messagePreference;
    CheckBoxPreference mobileIndicatorPreference;
    CheckBoxPreference logFilePreference;
    Preference logFilesManagementPreference;
    CheckBoxPreference saveHistoryOnlinePreference;
    CheckBoxPreference autoHistoryPreference;
    CheckBoxPreference saveOutgoingImagesPreference;
    CheckBoxPreference animateImagesPreference;
    CheckBoxPreference sendReadReceiptsPreference;
    CheckBoxPreference showReadReceiptsPreference;
    CheckBoxPreference voiceVideoPreference;

    /**
     * Both accent preferences are created on every build. The theme decides which one is visible,
     * and each keeps its own stored colour index.
     */
    AccentColorPreference accentLightPreference;
    AccentColorPreference accentDarkPreference;

    /**
     * Copies widget states back into storage. Account options are written only if the last build
     * saw a logged-in user, because only then do the account preferences exist; global options are
     * written either way. It only sets values, while GlobalPersistentStorage.save is called
     * separately in saveSettings.
     */
    private void saveValues()
    {
        boolean astraDirty	= loggedIn;

        if (astraDirty)
        {
            {
                // logout marks that the away state or the status message changed; when it is set,
                // one session update goes out below.
                boolean logout			= false;
                if (null != setAwayPreference)
                {
                    // The stored value is read before it is overwritten on the next line; in the
                    // opposite order the comparison would always be equal.
                    logout				= MediaFileCache.getInstance().getBooleanOption("Account.Set_Away") != setAwayPreference.isChecked();
                    MediaFileCache.getInstance().setAccountOption("Account.Set_Away", setAwayPreference.isChecked() ? "1" : "0");
                }

                String message	= null;
                if (null != messagePreference)
                {
                    message	= messagePreference.getText().toString();
                    if (!StringUtils.stringsEqual(message, MediaFileCache.getInstance().getAccountOption("Account.Message")))
                    {
                        // Any change of the message text also counts as a status change, even
                        // while not away.
                        logout = true;
                    }
                    MediaFileCache.getInstance().setAccountOption("Account.Message", message);
                }

                // setAwayPreference and messagePreference are created together, so
                // setAwayPreference exists whenever logout is true. The session gets the new
                // message when the away box is checked and an empty message when it is not.
                if (logout)
                {
                    if (!setAwayPreference.isChecked())
                    {
                        message = "";
                    }
                    TrillianAPI.GetInstance().AstraSessionUpdate(-1, null, message);
                }
            }

            if (null != saveHistoryOnlinePreference)
            {
                // The server is only called when the checkbox differs from the account's current
                // cloud logging state, so an unchanged box sends nothing.
                if (TrillianAPI.GetInstance().GetCurrentAstraAccount().isCloudLoggingEnabled() != saveHistoryOnlinePreference.isChecked())
                {
                    TrillianAPI.GetInstance().PrivacyCloudLoggingSet(saveHistoryOnlinePreference.isChecked());
                }
            }

            if (null != saveOutgoingImagesPreference)
            {
                MediaFileCache.getInstance().setAccountOption("Account.SaveOutgoingImages", saveOutgoingImagesPreference.isChecked() ? "1" : "0");
            }

            if (null != animateImagesPreference)
            {
                MediaFileCache.getInstance().setAccountOption("Account.AnimateImagesInChat", animateImagesPreference.isChecked() ? "1" : "0");
            }

            if (null != sendReadReceiptsPreference)
            {
                // Same pattern as cloud logging: a read receipts call goes out only when the box
                // differs from the account's state.
                if (TrillianAPI.GetInstance().GetCurrentAstraAccount().isSendReadReceiptsEnabled() != sendReadReceiptsPreference.isChecked())
                {
                    TrillianAPI.GetInstance().PrivacyReadReceiptsSet(sendReadReceiptsPreference.isChecked());
                }
            }

            if (null != showReadReceiptsPreference)
            {
                MediaFileCache.getInstance().setAccountOption("Account.ShowReadReceipts", showReadReceiptsPreference.isChecked() ? "1" : "0");
            }

					// Notification options exist only when notifications can be posted, and sound,
					// vibrate and LED exist only below Android 8.0, so each one is guarded.
					if (null != ongoingPreference)
					{
						MediaFileCache.getInstance().setAccountOption("Account.Notifications_Ongoing", ongoingPreference.isChecked() ? "1" : "0");
					}

					if (null != messagePreviewPreference)
					{
						MediaFileCache.getInstance().setAccountOption("Account.Notifications_ShowMessagePreview", messagePreviewPreference.isChecked() ? "1" : "0");
					}

					if (null != soundPreference)
					{
						MediaFileCache.getInstance().setAccountOption("Account.Notifications_Sound", soundPreference.isChecked() ? "1" : "0");
					}

					if (null != vibratePreference)
					{
						MediaFileCache.getInstance().setAccountOption("Account.Notifications_Vibrate", vibratePreference.isChecked() ? "1" : "0");
					}

					if (null != ledPreference)
					{
						// The LED list uses localized labels as its entry values, so getValue
						// returns a label, and that label's position picks the stored string from
						// ledValues. The blue label sits at index 6, so "Blue" is stored.
						MediaFileCache.getInstance().setAccountOption("Account.Notifications_LED", ledValues[ledPreference.findIndexOfValue(ledPreference.getValue())]);
					}

            // Offline contacts and sort order are always created in a logged-in build, so they are
            // written without a null check. They are mapped from label to stored value by index,
            // in the same way as the LED list.
            MediaFileCache.getInstance().setAccountOption("Account.ContactListTree.ShowOfflineContacts", offlineContactsValues[offlineContactsPreference.findIndexOfValue(offlineContactsPreference.getValue())]);

            MediaFileCache.getInstance().setAccountOption("Account.ContactListTree.SortContacts", sortContactsValues[sortContactsPreference.findIndexOfValue(sortContactsPreference.getValue())]);

            if (null != groupsPreference)
            {
                MediaFileCache.getInstance().setAccountOption("Account.ContactListTree.ShowGroups", groupsValues[groupsPreference.findIndexOfValue(groupsPreference.getValue())]);
            }

            if (null != mobileIndicatorPreference)
            {
                // changed is taken from the old stored value before the new one is written, and
                // AstraSessionMobile is called only when the two differ.
                boolean changed	= (0 != MediaFileCache.getInstance().getIntOption("Account.Mobile_Indicator")) != mobileIndicatorPreference.isChecked();
                MediaFileCache.getInstance().setAccountOption("Account.Mobile_Indicator", mobileIndicatorPreference.isChecked() ? "1" : "0");
                if (changed)
                {
                    TrillianAPI.GetInstance().AstraSessionMobile(mobileIndicatorPreference.isChecked());
                }
            }

            if (null != keyboardSendPreference)
            {
                MediaFileCache.getInstance().setAccountOption("Account.KeyboardSendButton", keyboardSendPreference.isChecked() ? "1" : "0");
            }
        }

        // The server override only exists in a build made while logged out. The entered text is
        // stored as it is, including empty text.
        if (null != serverPreference)
        {
            String server			= serverPreference.getText();
            GlobalPersistentStorage.getInstance().setString("GLOBAL_OPTION_SERVER_OVERRIDE", server, true);
        }

        {
            // The log file checkbox is created on every build, so it needs no null check. Its
            // state is also passed to LogFile straight away.
            GlobalPersistentStorage.getInstance().setString("GLOBAL_OPTION_Diagnostic_Log", logFilePreference.isChecked() ? "1" : "0", true);
            LogFile.GetInstance().SetLoggedMode(logFilePreference.isChecked());
        }

        if (null != voiceVideoPreference)
        {
            GlobalPersistentStorage.getInstance().setString("GLOBAL_OPTION_ENABLE_VOICE_AND_VIDEO_CALLS", voiceVideoPreference.isChecked() ? "1" : "0", true);
        }

        // Maps the selected label back to its theme value by index. The change listener stores the
        // same value as soon as the theme changes.
        if (null != themePreference)
        {
            GlobalPersistentStorage.getInstance().setString("GLOBAL_OPTION_APP_THEME", themeValues[themePreference.findIndexOfValue(themePreference.getValue())], true);
        }
    }

    /**
     * Persists GlobalPersistentStorage and then calls MediaFileCache.onSignOff. onDestroy posts it
     * to a job thread after saveValues has set the values.
     */
    private void saveSettings()
    {
        GlobalPersistentStorage.getInstance().save();
        MediaFileCache.getInstance().onSignOff();
    }

    CheckBoxPreference ongoingPreference;
    CheckBoxPreference soundPreference;
    Preference ringtonePreference;
    CheckBoxPreference vibratePreference;
    ListPreference ledPreference;
    /**
     * ledValues and the other value arrays run parallel to the labels given to their list
     * preference: index i of the array is the stored form of label i.
     */
    private String[] ledValues;
    ListPreference groupsPreference;
    private String[] groupsValues;
    ListPreference offlineContactsPreference;
    private String[] offlineContactsValues;
    ListPreference sortContactsPreference;
    private String[] sortContactsValues;
    EditTextPreference serverPreference;
    CheckBoxPreference messagePreviewPreference;
    Preference notificationPermissionPreference;
    ListPreference themePreference;
    private String[] themeValues;
    CheckBoxPreference keyboardSendPreference;

    /**
     * initialTheme is the theme stored when values were first loaded. onDestroy compares the
     * stored theme with it to decide whether to restart through the loading screen, and
     * initialThemeKnown keeps later rebuilds from replacing it.
     */
    private String initialTheme;
    private boolean initialThemeKnown = false;
    /**
     * Set when an accent colour is picked. onDestroy then restarts through the loading screen even
     * when the theme is unchanged.
     */
    private boolean accentChanged = false;

    /**
     * Login state read at the start of each build. saveValues and loadPreferenceValues use it so
     * that they match the preferences that build created.
     */
    private boolean loggedIn;
    /**
     * Creates a fresh preference screen and replaces the current one. The steps run in order:
     * preferences are created and added, icon space is dropped, the screen is installed, list
     * entries are set, and only then does loadPreferenceValues run, because
     * ListPreference.setValueIndex needs the entry values in place. It is called from
     * onCreatePreferences, onCreate and onResume.
     */
    private final void buildPreferenceScreen()
    {
        Context context							= getPreferenceManager().getContext();
		loggedIn = TrillianAPI.GetInstance().IsAstraLoggedIn();

        // Shared change listener for the list and text preferences. It keeps each summary showing
        // the chosen label or text, and returning false rejects the new value.
        Preference.OnPreferenceChangeListener changeDelegate	= new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                if (preference == messagePreference)
                {
                    CharSequence newMessage	= (CharSequence)newValue;
                    // An empty status message is not accepted. The text is reset to the default
                    // status message and the summary follows it, and returning false stops the
                    // preference from storing the empty value.
                    if (newMessage.length() <= 0)
                    {
                        ((EditTextPreference)preference).setText(ThemeResources2.getInstance().getString2(ResourceIds4.default_status_message));
                        preference.setSummary(ThemeResources2.getInstance().getString2(ResourceIds4.default_status_message));
                        return false;
                    }
                    preference.setSummary(newMessage);
                }
                else if (preference == serverPreference)
                {
                    // Empty server text is accepted, but the summary then shows the default server
                    // summary instead of a blank line.
                    if ((null != newValue) && (((CharSequence)newValue).length() > 0))
                    {
                        preference.setSummary((CharSequence)newValue);
                    }
                    else
                    {
                        preference.setSummary(ThemeResources2.getInstance().getString2(ResourceIds4.default_server_summary));
                    }
                }
                else
                {
                    if (preference instanceof EditTextPreference)
                    {
                        preference.setSummary((CharSequence)newValue);
                    }
                    else if (preference instanceof ListPreference)
                    {
                        // Entry values are the labels themselves, so the new value can be shown
                        // directly as the summary.
                        preference.setSummary((CharSequence)newValue);

                        if (preference == themePreference)
                        {
                            // The chosen label's position selects the theme value, which is stored
                            // right away. Black shows only the dark accent preference; light,
                            // follow_system and any other value show only the light one.
                            String newTheme = themeValues[themePreference.findIndexOfValue((String)newValue)];
                            GlobalPersistentStorage.getInstance().setString("GLOBAL_OPTION_APP_THEME", newTheme, true);

                            if (StringUtils.textEquals(newTheme, "follow_system")) {
                                accentLightPreference.setVisible(true);
                                accentDarkPreference.setVisible(false);
                            } else if (StringUtils.textEquals(newTheme, "black")) {
                                accentLightPreference.setVisible(false);
                                accentDarkPreference.setVisible(true);
                            } else {
                                accentLightPreference.setVisible(true);
                                accentDarkPreference.setVisible(false);
                            }

                            // Refreshes the accent titles and summaries so that they match the new
                            // visibility.
                            updateAccentPreviews();
                        }
                    }
                }

                return true;
            }
        };


        PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(context);

        if (loggedIn)
        {
            PreferenceCategoryThemed category = new PreferenceCategoryThemed(context);
            category.setTitle(ResourceIds4.prefs_category_notifications);
            preferenceScreen.addPreference(category);

            // Without permission to post notifications, the category holds a single entry that
            // calls StringUtils.openApplicationDetails, and none of the notification options are
            // created.
            if (TrillianNotificationManager.canPostNotifications())
            {
                ongoingPreference = new CheckBoxPreferenceThemed(context);
                ongoingPreference.setKey("global_prefs.notificationOngoing");
                category.addPreference(ongoingPreference);

                // Message previews are offered only when the account has no
                // trillian.notifications.mobile setting.
                boolean onMobile = AstraAccountsStorage.getInstance().getCurrentAccount().hasSetting("trillian.notifications.mobile");
                if (!onMobile)
                {
                    messagePreviewPreference = new CheckBoxPreferenceThemed(context);
                    messagePreviewPreference.setKey("global_prefs.notificationShowMessagePreviews");
                    category.addPreference(messagePreviewPreference);
                }

                // Sound, ringtone, vibrate and LED preferences are built only below API level 26
                // (Android 8.0). On newer systems the category holds only the ongoing option and,
                // when it is offered, the message preview option.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    soundPreference = new CheckBoxPreferenceThemed(context);
                    soundPreference.setKey("global_prefs.notificationSound");
                    category.addPreference(soundPreference);

                    ringtonePreference = new Preference(context);
                    // Opens the system ringtone picker for notification sounds, with the default
                    // entry shown and the silent entry hidden. The stored sound file preselects
                    // the current choice, or the system default notification URI when none is
                    // stored. The pick arrives in onActivityResult under RINGTONE_REQUEST_CODE.
                    ringtonePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                            Uri defaultRingtone = Settings.System.DEFAULT_NOTIFICATION_URI;
                            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, defaultRingtone);
                            String value = MediaFileCache.getInstance().getAccountOption("Account.Notifications_Sound_File");
                            if ((null != value) && (value.length() > 0)) {
                                Uri uri = Uri.parse(value);
                                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
                            } else {
                                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, defaultRingtone);
                            }
                            PasscodeScreen.resetTimeout();
                            TrillianApplication.getInstance().onExternalActivityStarting();
                            startActivityForResult(intent, RINGTONE_REQUEST_CODE);
                            return true;
                        }
                    });
                    ringtonePreference.setKey("global_prefs.notificationSoundRingtone");
                    category.addPreference(ringtonePreference);

                    vibratePreference = new CheckBoxPreferenceThemed(context);
                    vibratePreference.setKey("global_prefs.notificationVibrate");
                    category.addPreference(vibratePreference);

                    ledPreference = new ListPreferenceThemed(context);
                    ledPreference.setOnPreferenceChangeListener(changeDelegate);
                    ledPreference.setKey("global_prefs.notificationLED");
                    category.addPreference(ledPreference);
                }
            }
            else
            {
                notificationPermissionPreference	= new Preference(context);
                notificationPermissionPreference.setKey("global_prefs.notificationNoPostNotificationPermission");
                category.addPreference(notificationPermissionPreference);
                notificationPermissionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            StringUtils.openApplicationDetails(TrillianApplication.getInstance());
                        } catch (Throwable ignore) {
                        }
                        return true;
                    }
                });
            }

            category = new PreferenceCategoryThemed(context);
            category.setTitle(ResourceIds4.prefs_category_contact_list);
            preferenceScreen.addPreference(category);


            // The groups choice is offered only when the account's groups setting is not "server"
            // and the account is not a business account. Otherwise saveValues and
            // loadPreferenceValues skip it.
            if (	(!StringUtils.textEquals(AstraAccountsStorage.getInstance().getCurrentAccount().getSetting("trillian.settings.contacts.groups"), "server"))
                    &&
                    (!ContactListTreeView.isBusinessAccount())
                    )
            {
                groupsPreference = new ListPreferenceThemed(context);
                groupsPreference.setOnPreferenceChangeListener(changeDelegate);
                groupsPreference.setKey("global_prefs.showGroups");
                category.addPreference(groupsPreference);
            }
            offlineContactsPreference	= new ListPreferenceThemed(context);
            offlineContactsPreference.setOnPreferenceChangeListener(changeDelegate);
            offlineContactsPreference.setKey("global_prefs.offlineContacts");
            category.addPreference(offlineContactsPreference);
            sortContactsPreference	= new ListPreferenceThemed(context);
            sortContactsPreference.setOnPreferenceChangeListener(changeDelegate);
            sortContactsPreference.setKey("global_prefs.sortContacts");
            category.addPreference(sortContactsPreference);

            category = new PreferenceCategoryThemed(context);
            category.setTitle(ResourceIds4.prefs_category_messages);
            preferenceScreen.addPreference(category);


            // Save history online is offered only when the account has no trillian.history.cloud
            // setting.
            if (!AstraAccountsStorage.getInstance().getCurrentAccount().hasSetting("trillian.history.cloud"))
            {
                saveHistoryOnlinePreference	= new CheckBoxPreferenceThemed(context);
                saveHistoryOnlinePreference.setKey("global_prefs.saveHistoryOnline");
                category.addPreference(saveHistoryOnlinePreference);

                saveHistoryOnlinePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The checkbox has already toggled when this listener runs. When isPro
                        // returns false, the box is unchecked again, BillingActivity is shown, and
                        // returning true ends the click there. When isPro returns true, or when
                        // anything throws, returning false lets the normal click handling go on.
                        boolean alreadyHandled = false;
                        try {
                            boolean isPaidAccount = TrillianAPI.GetInstance().GetCurrentAstraAccount().isPro();
                            if (!isPaidAccount) {
                                saveHistoryOnlinePreference.setChecked(false);

                                ActivityQueue.showActivity(BillingActivity.class);

                                alreadyHandled = true;
                            }
                        } catch (Throwable ignore) {
                        }

                        return alreadyHandled;
                    }
                });
            }

            // Auto history needs server protocol version 4 or higher. saveValues does not write
            // it; this click listener is the only place it is sent.
            if (TrillianAPI.GetInstance().GetServerProtocolVersion() >= 4) {
                autoHistoryPreference	= new CheckBoxPreferenceThemed(context);
                autoHistoryPreference.setKey("global_prefs.autoHistory");
                category.addPreference(autoHistoryPreference);

                autoHistoryPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        try {

                            // isChecked already holds the toggled state here, because the checkbox
                            // flips before its click listener runs.
                            boolean autoHistory = autoHistoryPreference.isChecked();
                            TrillianAPI.GetInstance().PrivacyAutoHistorySet(autoHistory);

                            return true;
                        } catch (Throwable ignore) {
                        }

                        return false;
                    }
                });
            }

            // Save outgoing images is offered unless the account sets trillian.history.local to 0;
            // a missing setting also lets it through.
            if ((!AstraAccountsStorage.getInstance().getCurrentAccount().hasSetting("trillian.history.local")) || (0 != AstraAccountsStorage.getInstance().getCurrentAccount().getIntSetting("trillian.history.local")))
            {
                saveOutgoingImagesPreference	= new CheckBoxPreferenceThemed(context);
                saveOutgoingImagesPreference.setKey("global_prefs.saveOutgoingImages");
                category.addPreference(saveOutgoingImagesPreference);
            }
            animateImagesPreference	= new CheckBoxPreferenceThemed(context);
            animateImagesPreference.setKey("global_prefs.animateImagesInChat");
            category.addPreference(animateImagesPreference);
            // Read receipts need protocol version 6 or higher. The send option is also left out
            // when the account has a trillian.messages.read_receipts setting, while the show
            // option is always offered at that protocol level.
            if (TrillianAPI.GetInstance().GetServerProtocolVersion() >= 6) {
                if (!AstraAccountsStorage.getInstance().getCurrentAccount().hasSetting("trillian.messages.read_receipts"))
                {
                    sendReadReceiptsPreference	= new CheckBoxPreferenceThemed(context);
                    sendReadReceiptsPreference.setKey("global_prefs.sendReadReceipts");
                    category.addPreference(sendReadReceiptsPreference);
                }
                showReadReceiptsPreference	= new CheckBoxPreferenceThemed(context);
                showReadReceiptsPreference.setKey("global_prefs.showReadReceipts");
                category.addPreference(showReadReceiptsPreference);
            }

            // The status category appears unless the account's trillian.settings.status setting is
            // "0". The mobile indicator below uses the same test.
            if (!StringUtils.textEquals("0", AstraAccountsStorage.getInstance().getCurrentAccount().getSetting("trillian.settings.status")))
            {

                category = new PreferenceCategoryThemed(context);
                category.setTitle(ResourceIds4.prefs_category_status);
                preferenceScreen.addPreference(category);

                setAwayPreference	= new CheckBoxPreferenceThemed(context);
                setAwayPreference.setKey("global_prefs.setAway");
                category.addPreference(setAwayPreference);
                messagePreference	= new EditTextPreferenceThemed(context);
                messagePreference.setOnPreferenceChangeListener(changeDelegate);
                messagePreference.setKey("global_prefs.messageEdit");
                category.addPreference(messagePreference);
            }
        }

        // The calls category appears when there is no current account, or when hasIntSetting does
        // not report trillian.voice as 0.
        if ((AstraAccountsStorage.getInstance().getCurrentAccount() == null) || !AstraAccountsStorage.getInstance().getCurrentAccount().hasIntSetting("trillian.voice", 0))
        {
            PreferenceCategoryThemed category = new PreferenceCategoryThemed(context);
            category.setTitle(ResourceIds4.prefs_category_calls);
            preferenceScreen.addPreference(category);

            voiceVideoPreference = new CheckBoxPreferenceThemed(context);
            voiceVideoPreference.setKey("global_prefs.enableVoiceAndVideoCalls");
            category.addPreference(voiceVideoPreference);
        }

        {
            // The general category is always built. It holds the theme, accent colour, server
            // override, mobile indicator, keyboard send and log file entries.
            PreferenceCategoryThemed category = new PreferenceCategoryThemed(context);
            category.setTitle(ResourceIds4.prefs_category_general);
            preferenceScreen.addPreference(category);

            themePreference = new ListPreferenceThemed(context);
            themePreference.setOnPreferenceChangeListener(changeDelegate);
            themePreference.setKey("global_prefs.theme");
            category.addPreference(themePreference);

	
	        // One click listener serves both accent preferences and tells them apart by reference.
	        // It opens a single-choice list of the matching colour list. Picking entry i stores i
	        // as text under the light or dark index key, sets accentChanged and updates the
	        // clicked preference's summary and swatch, so choosing the third colour stores "2".
	        Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                GlobalPersistentStorageOptions.AccentColorElement[] accentColors;
                if (preference == accentLightPreference) {
                    accentColors = GlobalPersistentStorageOptions.GLOBAL_ACCENT_THEME_COLOR_LIST_LIGHT;
                } else {
                    accentColors = GlobalPersistentStorageOptions.GLOBAL_ACCENT_THEME_COLOR_LIST_DARK;
                }
                ArrayAdapter arrayAdapter = new ArrayAdapter<GlobalPersistentStorageOptions.AccentColorElement>(getContext(), android.R.layout.select_dialog_singlechoice, accentColors) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Rows are inflated only when no recycled view is given; a reused row has
                        // its name and colour overwritten.
                        if (convertView == null ) {
                            convertView = (ViewGroup) getActivity().getLayoutInflater().inflate(ResourceIds3.accent_color_list_item, parent, false);
                        }

                        TextView textView = convertView.findViewById(ResourceIds2.accent_color_name);
                        View accentView = convertView.findViewById(ResourceIds2.accent_color_view);

                        GlobalPersistentStorageOptions.AccentColorElement accentColor = (GlobalPersistentStorageOptions.AccentColorElement) getItem(position);
                        textView.setText(accentColor.name);
                        accentView.setVisibility(View.VISIBLE);
                        accentView.setBackgroundColor(accentColor.color);

                        return convertView;
                    }
                };

                GlobalPersistentStorageOptions.AccentColorElement[] colors = accentColors;
                DialogUtils.createListDialog((Activity)getContext(), ThemeResources2.getInstance().getString2(ResourceIds4.accent_color_dialog_title), arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        try {
                            int accent = colors[choice].color;

                            // The key is chosen by comparing array references, so accentColors
                            // must be the same list object the dialog was built from.
                            String option = accentColors == GlobalPersistentStorageOptions.GLOBAL_ACCENT_THEME_COLOR_LIST_LIGHT ? "GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_LIGHT_THEME" : "GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_DARK_THEME";
                            GlobalPersistentStorage.getInstance().setString(option, String.valueOf(choice), true);

                            accentChanged = true;

                            AccentColorPreference AccentColorPreference = (AccentColorPreference) preference;

                            AccentColorPreference.setSummary(colors[choice].name);
                            // Asks for the swatch to be laid out again after the new index is
                            // stored. getAccentView is null until the preference is bound, and the
                            // catch covers that case.
                            AccentColorPreference.getAccentView().requestLayout();
                        } catch (Throwable ignore) {
                        }
                    }
                }, null, null, null, null, null, null).show();

                return true;
            }
        };

        	
	accentLightPreference = new AccentColorPreference(context);
        accentLightPreference.setKey("global_prefs.themeAccentColorForLightTheme");
        category.addPreference(accentLightPreference);
        accentLightPreference.setWidgetLayoutResource(ResourceIds3.accent_color_widget);
        accentLightPreference.setOnPreferenceClickListener(clickListener);

        accentDarkPreference = new AccentColorPreference(context);
        accentDarkPreference.setKey("global_prefs.themeAccentColorForDarkTheme");
        category.addPreference(accentDarkPreference);
        accentDarkPreference.setWidgetLayoutResource(ResourceIds3.accent_color_widget);
        accentDarkPreference.setOnPreferenceClickListener(clickListener);

	        // Initial visibility follows the stored theme by the same rule as the change listener,
	        // so exactly one accent preference is visible.
	        String theme = GlobalPersistentStorage.getInstance().getString3("GLOBAL_OPTION_APP_THEME");
        if(StringUtils.textEquals(theme, "follow_system")) {
            accentLightPreference.setVisible(true);
            accentDarkPreference.setVisible(false);
        } else if (StringUtils.textEquals(theme, "black")) {
            accentLightPreference.setVisible(false);
            accentDarkPreference.setVisible(true);
        } else {
            accentLightPreference.setVisible(true);
            accentDarkPreference.setVisible(false);
        }

        // The server override is offered only while nobody is logged in.
        if (!TrillianAPI.GetInstance().IsAstraLoggedIn())
            {
                serverPreference	= new EditTextPreferenceThemed(context);
                serverPreference.setKey("global_prefs.octopusServer");
                category.addPreference(serverPreference);
                serverPreference.setOnPreferenceChangeListener(changeDelegate);
            }

            // The mobile indicator uses the same status test as the status category, and keyboard
            // send is added for every logged-in build.
            if (loggedIn)
            {
                if (!StringUtils.textEquals("0", AstraAccountsStorage.getInstance().getCurrentAccount().getSetting("trillian.settings.status")))
                {
                    mobileIndicatorPreference	= new CheckBoxPreferenceThemed(context);
                    mobileIndicatorPreference.setKey("global_prefs.mobileIndicator");
                    category.addPreference(mobileIndicatorPreference);
                }

                keyboardSendPreference	= new CheckBoxPreferenceThemed(context);
                keyboardSendPreference.setKey("global_prefs.keyboardSendButton");
                category.addPreference(keyboardSendPreference);
            }

        // The log entries are created on every build, and saveValues and loadPreferenceValues rely
        // on this by using them without null checks.
        logFilePreference	= new CheckBoxPreferenceThemed(context);
        logFilePreference.setKey("global_prefs.logFile");
        category.addPreference(logFilePreference);
        logFilesManagementPreference	= new Preference(context);
        logFilesManagementPreference.setKey("global_prefs.logFilesManagement");
        category.addPreference(logFilesManagementPreference);

        // Clicking the management entry opens the log files dialog through
        // LogFilesPreferenceListener.
        logFilesManagementPreference.setOnPreferenceClickListener(new LogFilesPreferenceListener(this));
    }

        // Drop the reserved icon space of every preference and of the preferences inside groups
        for (int i = 0; i < preferenceScreen.getPreferenceCount(); i += 1)
        {
            Preference preference = preferenceScreen.getPreference(i);
            preference.setIconSpaceReserved(false);
            if (preference instanceof PreferenceGroup)
            {
                // Only one level of nesting is visited, which covers the categories here because
                // they hold plain preferences.
                for (int x = 0; x < ((PreferenceGroup)preference).getPreferenceCount(); x += 1)
                {
                    Preference preference2	= ((PreferenceGroup)preference).getPreference(x);
                    preference2.setIconSpaceReserved(false);
                }
            }
        }

	// Replaces whatever screen a previous build installed.
	setPreferenceScreen(preferenceScreen);

        // List entries are filled only for a logged-in build, which matches the list preferences
        // created above.
        if (loggedIn)
        {
            if (null != ledPreference)
            {
                String off = ThemeResources2.getInstance().getString2(ResourceIds4.led_color_off);
                String defaultColor = ThemeResources2.getInstance().getString2(ResourceIds4.led_color_default);
                String red = ThemeResources2.getInstance().getString2(ResourceIds4.led_color_red);
                String orange = ThemeResources2.getInstance().getString2(ResourceIds4.led_color_orange);
                String yellow = ThemeResources2.getInstance().getString2(ResourceIds4.led_color_yellow);
                String green = ThemeResources2.getInstance().getString2(ResourceIds4.led_color_green);
                String blue = ThemeResources2.getInstance().getString2(ResourceIds4.led_color_blue);
                String indigo = ThemeResources2.getInstance().getString2(ResourceIds4.led_color_indigo);
                String violet = ThemeResources2.getInstance().getString2(ResourceIds4.led_color_violet);
                CharSequence[] ledLabels = new CharSequence[]
                        {
                                off, defaultColor, red, orange, yellow, green, blue, indigo, violet
                        };
                // Labels are localized text and are also set as entry values, while ledValues
                // holds the stored strings in the same order; index 0, the off label, maps to
                // "Off".
                ledValues = new String[]
                        {
                                "Off", "Default", "Red", "Orange", "Yellow", "Green", "Blue", "Indigo", "Violet"
                        };
                ledPreference.setEntries(ledLabels);
                ledPreference.setEntryValues(ledLabels);
            }


            {
                String hide = ThemeResources2.getInstance().getString2(ResourceIds4.offline_contacts_hide);
                String group = ThemeResources2.getInstance().getString2(ResourceIds4.offline_contacts_group);
                String show = ThemeResources2.getInstance().getString2(ResourceIds4.offline_contacts_show);
                CharSequence[] offlineLabels = new CharSequence[]
                        {
                                hide, group, show
                        };
                // Label i pairs with value i, so the group label maps to "group". The sort and
                // groups lists below follow the same pairing.
                offlineContactsValues = new String[]
                        {
                                "hide", "group", "show"
                        };
                offlineContactsPreference.setEntries(offlineLabels);
                offlineContactsPreference.setEntryValues(offlineLabels);
            }
            {
                String byName = ThemeResources2.getInstance().getString2(ResourceIds4.sort_by_name);
                String byLastname = ThemeResources2.getInstance().getString2(ResourceIds4.sort_by_last_name);
                String byStatus = ThemeResources2.getInstance().getString2(ResourceIds4.sort_by_status);
                CharSequence[] sortLabels = new CharSequence[]
                        {
                                byName, byLastname, byStatus
                        };
                sortContactsValues = new String[]
                        {
                                "name", "last_name", "status"
                        };
                sortContactsPreference.setEntries(sortLabels);
                sortContactsPreference.setEntryValues(sortLabels);
            }
            {
                String manually = ThemeResources2.getInstance().getString2(ResourceIds4.show_groups_none);
                String trillian = ThemeResources2.getInstance().getString2(ResourceIds4.show_groups_group);
                String service = ThemeResources2.getInstance().getString2(ResourceIds4.show_groups_service);
                CharSequence[] groupLabels = new CharSequence[]
                        {
                                manually, trillian, service
                        };
                // groupsValues is filled even when the groups preference was not created; only the
                // calls on the preference itself are guarded.
                groupsValues = new String[]
                        {
                                "none", "group", "service"
                        };
                if (null != groupsPreference)
                {
                    groupsPreference.setEntries(groupLabels);
                    groupsPreference.setEntryValues(groupLabels);
                }
            }
        }

        if (null != themePreference)
        {
            String themeLabels[] = null;
            // Follow system is offered only from API level 29 (Android 10); older systems get
            // light and black only. On an older system a stored follow_system is not found by
            // indexOfValue, which falls back to index 0, light.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                String label = ThemeResources2.getInstance().getString2(ResourceIds4.theme_light);
                String label2 = ThemeResources2.getInstance().getString2(ResourceIds4.theme_black);
                String label3 = ThemeResources2.getInstance().getString2(ResourceIds4.theme_follow_system);
                themeLabels = new String[]
                        {
                                label, label2, label3
                        };
                themeValues = new String[]
                        {
                                "light", "black", "follow_system"
                        };
            } else {
                String label = ThemeResources2.getInstance().getString2(ResourceIds4.theme_light);
                String label2 = ThemeResources2.getInstance().getString2(ResourceIds4.theme_black);
                themeLabels = new String[]
                        {
                                label, label2
                        };
                themeValues = new String[]
                        {
                                "light", "black"
                        };
            }
            themePreference.setEntries(themeLabels);
            themePreference.setEntryValues(themeLabels);
        }

	// Runs last, after every list has its entries, because setValueIndex reads from the entry
	// values.
	loadPreferenceValues();
    }

    /**
     * Linear search that returns the position of value in values, or 0, the first entry, when
     * value is null or absent. For {"hide","group","show"} and "show" it returns 2, and for an
     * unknown value it returns 0.
     */
    private int indexOfValue(String[] values, String value)
    {
        int result	= 0;
        if (null != value)
        {
            for (int i = 0; i < values.length; i += 1)
            {
                if (values[i].equals(value))
                {
                    result	= i;
                    break;
                }
            }
        }
        return result;
    }



    /**
     * Turns an empty string into null and passes every other value through, so an empty summary
     * resource gives the preference a null summary.
     */
    private final String nullIfEmpty(String string)
    {
        String result	= string;
        if ((null != result) && (result.length() <= 0))
        {
            result	= null;
        }
        return result;
    }

    /**
     * Refreshes both accent preferences. It is called after values are loaded and after every
     * theme change.
     */
    private final void updateAccentPreviews() {
        updateAccentPreview(accentLightPreference);
        updateAccentPreview(accentDarkPreference);
    }

    /**
     * Looks up the stored colour index for the light or dark list and shows that element's name as
     * the summary. The titles depend on visibility: when both preferences are visible, each gets
     * its light or dark title; otherwise both get the plain accent colour title.
     */
    private final void updateAccentPreview(AccentColorPreference accentPreference) {
        if (accentPreference != null) {

            GlobalPersistentStorageOptions.AccentColorElement accent = null;

            if (accentPreference == accentLightPreference) {
                int index = GlobalPersistentStorage.getInstance().getInt("GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_LIGHT_THEME");
                accent = GlobalPersistentStorageOptions.GetCurrentAccentThemeElement(GlobalPersistentStorageOptions.GLOBAL_ACCENT_THEME_COLOR_LIST_LIGHT, index);
            } else {
                int index = GlobalPersistentStorage.getInstance().getInt("GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_DARK_THEME");
                accent = GlobalPersistentStorageOptions.GetCurrentAccentThemeElement(GlobalPersistentStorageOptions.GLOBAL_ACCENT_THEME_COLOR_LIST_DARK, index);
            }

        if(accentLightPreference.isVisible() && accentDarkPreference.isVisible()) {
            accentLightPreference.setTitle(ResourceIds4.accent_color_light_theme_title);
            accentDarkPreference.setTitle(ResourceIds4.accent_color_dark_theme_title);
        } else {
            accentLightPreference.setTitle(ResourceIds4.accent_color_title);
            accentDarkPreference.setTitle(ResourceIds4.accent_color_title);
        }

            // The accent view is set only once the preference has been bound, so on an early call
            // getAccentView returns null. The exception is swallowed, and the summary is still
            // set.
            try {
                accentPreference.getAccentView().requestLayout();
            } catch (Throwable ignore) {
            }

            accentPreference.setSummary(accent.name);
        }
    }

    /**
     * Pushes stored values into the widgets and sets titles and summaries. Setting values this way
     * does not call the change listener, so each summary is set here explicitly. Account
     * preferences are filled only for a logged-in build.
     */
    private final void loadPreferenceValues()
    {
        if (null != serverPreference)
        {
            serverPreference.setText(GlobalPersistentStorage.getInstance().getString3("GLOBAL_OPTION_SERVER_OVERRIDE"));
            serverPreference.setTitle(ResourceIds4.server_override_title);
            serverPreference.setDialogTitle(ResourceIds4.server_override_title);
            serverPreference.setSummary(serverPreference.getText());
            // An empty or missing override shows the default server summary instead.
            if ((null == serverPreference.getSummary()) || (serverPreference.getSummary().length() <= 0))
            {
                serverPreference.setSummary(ThemeResources2.getInstance().getString2(ResourceIds4.default_server_summary));
            }
        }

        if (null != voiceVideoPreference)
        {
            // Only the stored text "1" checks the box; any other text leaves it unchecked.
            voiceVideoPreference.setChecked(StringUtils.textEquals(GlobalPersistentStorage.getInstance().getString3("GLOBAL_OPTION_ENABLE_VOICE_AND_VIDEO_CALLS"), "1"));
            voiceVideoPreference.setTitle(ResourceIds4.enable_voice_video_calls_title);
        }

        {
            logFilePreference.setChecked(StringUtils.textEquals(GlobalPersistentStorage.getInstance().getString3("GLOBAL_OPTION_Diagnostic_Log"), "1"));
            logFilePreference.setTitle(ResourceIds4.diagnostic_log_title);
            logFilesManagementPreference.setTitle(ResourceIds4.log_files_management_title);
            logFilesManagementPreference.setSummary(ResourceIds4.log_files_management_summary);
        }

        if (null != themePreference)
        {
            // Captured once per fragment instance, on the first load.
            if (!initialThemeKnown)
            {
                initialTheme = GlobalPersistentStorage.getInstance().getString3("GLOBAL_OPTION_APP_THEME");
                initialThemeKnown = true;
            }
            // Maps the stored theme to a label index; an unknown or missing theme selects the
            // first entry, light.
            themePreference.setValueIndex(indexOfValue(themeValues, GlobalPersistentStorage.getInstance().getString3("GLOBAL_OPTION_APP_THEME")));
            themePreference.setTitle(ResourceIds4.theme_title);
            themePreference.setDialogTitle(ResourceIds4.theme_title);
            // getValue returns the label, because the labels double as entry values.
            themePreference.setSummary(themePreference.getValue());
        }

        updateAccentPreviews();

        if (loggedIn)
        {

            if (null != notificationPermissionPreference)
            {
                notificationPermissionPreference.setTitle(ResourceIds4.notification_permission_title);
                notificationPermissionPreference.setSummary(ResourceIds4.notification_permission_summary);
            }

            if (null != ongoingPreference)
            {
                // Account flags are read as integers, and any nonzero value checks the box;
                // saveValues writes them as "1" or "0".
                ongoingPreference.setChecked(MediaFileCache.getInstance().getIntOption("Account.Notifications_Ongoing") != 0);
                ongoingPreference.setTitle(ResourceIds4.notification_ongoing_title);
                ongoingPreference.setSummary(nullIfEmpty(ThemeResources2.getInstance().getString2(ResourceIds4.notification_ongoing_summary)));
            }

            if (null != messagePreviewPreference)
            {
                messagePreviewPreference.setChecked(MediaFileCache.getInstance().getIntOption("Account.Notifications_ShowMessagePreview") != 0);
                messagePreviewPreference.setTitle(ResourceIds4.notification_message_preview_title);
            }

            if (null != soundPreference)
            {
                soundPreference.setChecked(MediaFileCache.getInstance().getIntOption("Account.Notifications_Sound") != 0);
                soundPreference.setTitle(ResourceIds4.notification_sound_title);
            }

            if (null != ringtonePreference)
            {
                ringtonePreference.setTitle(ResourceIds4.notification_ringtone_title);
                ringtonePreference.setSummary(ResourceIds4.notification_ringtone_summary);
            }

            if (null != vibratePreference)
            {
                vibratePreference.setChecked(MediaFileCache.getInstance().getIntOption("Account.Notifications_Vibrate") != 0);
                vibratePreference.setTitle(ResourceIds4.notification_vibrate_title);
            }

            if (null != ledPreference)
            {
                // The stored LED string selects its label by index: "Blue" finds index 6 and
                // selects the blue label, while an unknown value selects the off label at index 0.
                ledPreference.setValueIndex(indexOfValue(ledValues, MediaFileCache.getInstance().getAccountOption("Account.Notifications_LED")));
                ledPreference.setTitle(ResourceIds4.notification_led_title);
                ledPreference.setDialogTitle(ResourceIds4.notification_led_title);
                ledPreference.setSummary(ledPreference.getValue());
            }

	        if (null != setAwayPreference)
            {
                setAwayPreference.setChecked(MediaFileCache.getInstance().getIntOption("Account.Set_Away") != 0);
                setAwayPreference.setTitle(ResourceIds4.set_away_title);
                setAwayPreference.setSummary(nullIfEmpty(ThemeResources2.getInstance().getString2(ResourceIds4.set_away_summary)));
            }

            if (null != messagePreference)
            {
                messagePreference.setText(MediaFileCache.getInstance().getAccountOption("Account.Message"));
                messagePreference.setTitle(ResourceIds4.status_message_title);
                messagePreference.setDialogTitle(ResourceIds4.status_message_title);
                messagePreference.setSummary(messagePreference.getText());
            }

            if (null != saveHistoryOnlinePreference)
            {
                // Cloud logging, auto history and send read receipts are read from the current
                // account, not from MediaFileCache, because they are set through TrillianAPI.
                saveHistoryOnlinePreference.setChecked(TrillianAPI.GetInstance().GetCurrentAstraAccount().isCloudLoggingEnabled());
                saveHistoryOnlinePreference.setTitle(ResourceIds4.save_history_online_title);
            }

            if (null != autoHistoryPreference) {
                autoHistoryPreference.setChecked(TrillianAPI.GetInstance().GetCurrentAstraAccount().isAutoHistoryEnabled());
                autoHistoryPreference.setTitle(ResourceIds4.auto_history_title);
            }

            if (null != saveOutgoingImagesPreference)
            {
                saveOutgoingImagesPreference.setChecked(MediaFileCache.getInstance().getIntOption("Account.SaveOutgoingImages") != 0);
                saveOutgoingImagesPreference.setTitle(ResourceIds4.save_outgoing_images_title);
                saveOutgoingImagesPreference.setSummary(nullIfEmpty(ThemeResources2.getInstance().getString2(ResourceIds4.save_outgoing_images_summary)));
            }

            if (null != animateImagesPreference)
            {
                animateImagesPreference.setChecked(MediaFileCache.getInstance().getIntOption("Account.AnimateImagesInChat") != 0);
                animateImagesPreference.setTitle(ResourceIds4.animate_images_title);
                animateImagesPreference.setSummary(nullIfEmpty(ThemeResources2.getInstance().getString2(ResourceIds4.animate_images_summary)));
            }

            if (null != sendReadReceiptsPreference)
            {
                sendReadReceiptsPreference.setChecked(TrillianAPI.GetInstance().GetCurrentAstraAccount().isSendReadReceiptsEnabled());
                sendReadReceiptsPreference.setTitle(ResourceIds4.send_read_receipts_title);
                sendReadReceiptsPreference.setSummary(nullIfEmpty(ThemeResources2.getInstance().getString2(ResourceIds4.send_read_receipts_summary)));
            }

            if (null != showReadReceiptsPreference)
            {
                showReadReceiptsPreference.setChecked(MediaFileCache.getInstance().getIntOption("Account.ShowReadReceipts") != 0);
                showReadReceiptsPreference.setTitle(ResourceIds4.show_read_receipts_title);
            }

            // No null checks here, because both contact list preferences are always created in a
            // logged-in build.
            offlineContactsPreference.setValueIndex(indexOfValue(offlineContactsValues, MediaFileCache.getInstance().getAccountOption("Account.ContactListTree.ShowOfflineContacts")));
            offlineContactsPreference.setTitle(ResourceIds4.offline_contacts_title);
            offlineContactsPreference.setDialogTitle(ResourceIds4.offline_contacts_title);
            offlineContactsPreference.setSummary(offlineContactsPreference.getValue());

            sortContactsPreference.setValueIndex(indexOfValue(sortContactsValues, MediaFileCache.getInstance().getAccountOption("Account.ContactListTree.SortContacts")));
            sortContactsPreference.setTitle(ResourceIds4.sort_contacts_title);
            sortContactsPreference.setDialogTitle(ResourceIds4.sort_contacts_title);
            sortContactsPreference.setSummary(sortContactsPreference.getValue());

            if (null != groupsPreference)
            {
                groupsPreference.setValueIndex(indexOfValue(groupsValues, MediaFileCache.getInstance().getAccountOption("Account.ContactListTree.ShowGroups")));
                groupsPreference.setTitle(ResourceIds4.show_groups_title);
                groupsPreference.setDialogTitle(ResourceIds4.show_groups_title);
                groupsPreference.setSummary(groupsPreference.getValue());
            }

            if (null != mobileIndicatorPreference)
            {
                mobileIndicatorPreference.setChecked(MediaFileCache.getInstance().getIntOption("Account.Mobile_Indicator") != 0);
                mobileIndicatorPreference.setTitle(ResourceIds4.mobile_indicator_title);
                mobileIndicatorPreference.setSummary(ResourceIds4.mobile_indicator_summary);
            }

            if (null != keyboardSendPreference)
            {
                keyboardSendPreference.setChecked(MediaFileCache.getInstance().getIntOption("Account.KeyboardSendButton") != 0);
                keyboardSendPreference.setTitle(ResourceIds4.keyboard_send_button_title);
            }
        }
    }

    /**
     * Taken from ActivityQueue.nextRequestCode when the class is initialised, like the two log
     * file codes at the end.
     */
    private static final int RINGTONE_REQUEST_CODE= ActivityQueue.nextRequestCode();

    /**
     * Both onCreatePreferences and onCreate build the screen; each call replaces the previous
     * screen and its preference fields.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        buildPreferenceScreen();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildPreferenceScreen();
    }

    /**
     * Saves the values first, so the theme check below sees the stored theme. A theme different
     * from initialTheme, or a picked accent colour, posts a restart through
     * InitialAppLoadingScreen, and saveSettings is then posted to a job thread. A failure anywhere
     * is logged, and super.onDestroy still runs.
     */
    @Override
    public void onDestroy()
    {
        try
        {
            saveValues();

            if (null != themePreference &&
                    !StringUtils.textEquals(initialTheme, GlobalPersistentStorage.getInstance().getString3("GLOBAL_OPTION_APP_THEME"))) {
                ActivityQueue.postShowActivity(InitialAppLoadingScreen.class, true, null);
            } else if (accentChanged) {
                ActivityQueue.postShowActivity(InitialAppLoadingScreen.class, true, null);
            }

            JobScheduler.post("JobThreads.ModalDialog_Stuff_Thread", new Runnable()
            {
                @Override
                public void run()
                {
                    saveSettings();
                }
            });
        }
        catch (Throwable t)
        {
            LogFile.GetInstance().Write("GlobalPreferencesScreen.onDestroy().SaveOptions(); Exception: "+t.toString());
        }
        super.onDestroy();
    }

    /**
     * Saves the current widget states before rebuilding, because the rebuild reloads everything
     * from storage and would otherwise lose edits made before the pause. The rebuild also picks up
     * a change in login state.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        try
        {
            saveValues();
        }
        catch (Throwable t)
        {
            LogFile.GetInstance().Write("GlobalPreferencesScreen.onResume().SaveOptions(); Exception: "+t.toString());
        }
        buildPreferenceScreen();
    }

    /**
     * Preference whose widget holds a colour swatch. The swatch view is captured at bind time and
     * is null until then, and each bind tells the swatch whether it belongs to the light
     * preference.
     */
    private class AccentColorPreference extends Preference {
        AccentColorWidgetView accentView;

        public AccentColorPreference(Context context) {
            super(context);
        }

        public AccentColorWidgetView getAccentView() {
            return accentView;
        }

        @Override
        public void onBindViewHolder(PreferenceViewHolder holder) {
            super.onBindViewHolder(holder);
            // The widget layout set with setWidgetLayoutResource must hold an
            // AccentColorWidgetView with this id, or the cast fails.
            accentView = (AccentColorWidgetView) holder.findViewById(ResourceIds2.accent_color_view);
            accentView.lightTheme = (this == accentLightPreference);
        }
    }

    /**
     * Swatch that fills its whole canvas with the current accent colour. It reads the stored index
     * on every draw, so a new pick shows once the view draws again, and lightTheme chooses the
     * light or dark colour list.
     */
    public static class AccentColorWidgetView extends AppCompatImageView {
        boolean lightTheme;

        public AccentColorWidgetView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int accentColor = 0;

            if (lightTheme) {
                int index = GlobalPersistentStorage.getInstance().getInt("GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_LIGHT_THEME");
                accentColor = GlobalPersistentStorageOptions.GetCurrentAccentThemeColor(GlobalPersistentStorageOptions.GLOBAL_ACCENT_THEME_COLOR_LIST_LIGHT, index);
            } else {
                int index = GlobalPersistentStorage.getInstance().getInt("GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_DARK_THEME");
                accentColor = GlobalPersistentStorageOptions.GetCurrentAccentThemeColor(GlobalPersistentStorageOptions.GLOBAL_ACCENT_THEME_COLOR_LIST_DARK, index);
            }

            canvas.drawColor(accentColor);
        }
    }

    /**
     * Request codes passed to ActivityQueue.requestDialog for the log files dialog and for its
     * delete confirmation.
     */
    final static int LOG_FILES_REQUEST_CODE= ActivityQueue.nextRequestCode();
    final static int DELETE_LOG_FILES_REQUEST_CODE= ActivityQueue.nextRequestCode();
}
