/*
 * Builds and runs the settings screen as a preference fragment. Its rows depend on login state,
 * account settings, the server protocol version and the API level. buildPreferenceScreen creates
 * the rows and installs the screen, then fills in labels and current values from default shared
 * preferences, from the account options read through MediaFileCache and from the current account.
 * It runs at creation and again on each later resume. Some row listeners push changes to
 * TrillianAPI at once, while the account-option switches and lists are written back only by
 * saveAccountSettings from onDestroy. The accent rows share state with AccentColorClickListener
 * and AccentColorSelectListener through this fragment's public fields.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.google.android.material.appbar.AppBarLayout;

public class SettingsSettingsFragment extends PreferenceFragmentCompatThemed {

	/**
	 * Each row field is set only when buildPreferenceScreen creates that row. A field stays null
	 * for a row whose conditions never allowed it, so saveAccountSettings and the second pass test
	 * for null before using the optional rows.
	 */
	public PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed textFormattingPreference;
	public PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed showTeamsPreference;
	public PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed showMessagePreviewsPreference;
	public PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed showReadReceiptsPreference;
	public PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed saveOutgoingImagesPreference;
	public PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed sendReadReceiptsPreference;
    public PreferenceFragmentCompatThemed.EditTextPreferenceThemed awayMessagePreference;
    public PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed autoAwayPreference;
    public PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed mobileIndicatorPreference;
    public PreferenceFragmentCompatThemed.ListPreferenceThemed showGroupsPreference;
    public PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed ongoingNotificationsPreference;
    public Preference notificationPermissionPreference;
    public PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed autoHistoryPreference;
    public PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed cloudHistoryPreference;
    public PreferenceFragmentCompatThemed.ListPreferenceThemed showOfflinePreference;
    public PreferenceFragmentCompatThemed.ListPreferenceThemed sortByPreference;
    public PreferenceFragmentCompatThemed.EditTextPreferenceThemed serverOverridePreference;
    public PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed keyboardSendButtonPreference;
    public PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed voiceCallsPreference;
    public PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed loggingPreference;
    public Preference logManagementPreference;
    public PreferenceFragmentCompatThemed.ListPreferenceThemed themePreference;
    /**
     * The listeners, the bound swatch and updateAccentSwatch compare against these two rows by
     * identity to tell light accent handling from dark.
     */
    public AccentColorPreference accentLightPreference;
    public AccentColorPreference accentDarkPreference;

    /**
     * Entry values for the three list rows, filled in the second pass. saveAccountSettings maps a
     * row's selected index through these arrays, so they must match the entry values given to the
     * rows, position for position.
     */
    public String[] sortValues;
    public String[] showOfflineValues;
    public String[] showGroupsValues;

    /**
     * True when TrillianAPI reports a login and a current account exists. It gates the account
     * sections, and code under it calls getCurrentAccount() without a null check.
     */
    public boolean accountLoggedIn;

    /**
     * Taken from ActivityNavigator.nextId() once, when the class loads; ManageLogsClickListener
     * requests its dialog under logDialogId.
     */
    public static final int logDialogId = ActivityNavigator.nextId();
    public static final int secondaryRequestId = ActivityNavigator.nextId();

    /**
     * The theme value read during the most recent build; onDestroy compares it with the stored
     * theme to decide on a restart. themeValues holds the entry values that match the
     * API-dependent label list.
     */
    public String initialTheme;
    public String[] themeValues;
    
    /**
     * Set by AccentColorSelectListener when a color is picked; onDestroy restarts the activity
     * when it is set.
     */
    public boolean accentChanged;
    /**
     * Starts true, so the first onResume, which comes right after the build done at creation, does
     * not build again.
     */
    public boolean skipNextResume;
    /**
     * The swatch is drawn from the stored accent index, not from a field, so invalidate() alone
     * shows a newly saved color. isLightAccent is set when the owning row binds and selects which
     * key and color list to read.
     */
    public static class AccentColorWidgetView extends androidx.appcompat.widget.AppCompatImageView {
        public boolean isLightAccent;

        public AccentColorWidgetView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override // android.view.View
        public void onDraw(Canvas canvas) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            GlobalPersistentStorageOptions.AccentColorElement accentColor;
            if (isLightAccent) {
                // The default index strings "5" and "14" match those in updateAccentSwatch; keep
                // them in step so the swatch and the summary show the same color.
                int idx = Integer.parseInt(prefs.getString("theme.accent_light", "5"));
                accentColor = GlobalPersistentStorageOptions.GetCurrentAccentThemeElement(GlobalPersistentStorageOptions.GLOBAL_ACCENT_THEME_COLOR_LIST_LIGHT, idx);
            } else {
                int idx2 = Integer.parseInt(prefs.getString("theme.accent_dark", "14"));
                accentColor = GlobalPersistentStorageOptions.GetCurrentAccentThemeElement(GlobalPersistentStorageOptions.GLOBAL_ACCENT_THEME_COLOR_LIST_DARK, idx2);
            }
            Paint paint = new Paint(1); // ANTI_ALIAS_FLAG
            paint.setColor(accentColor.color);
            float radius = DimenUtils.dpToPx(8.0f);
            // The rectangle spans the whole view, so the swatch size comes from the widget layout.
            canvas.drawRoundRect(0.0f, 0.0f, getWidth(), getHeight(), radius, radius, paint);
        }
    }

    /**
     * An inner, non-static class, so that it can compare itself with the enclosing fragment's
     * accentLightPreference.
     */
    public final class AccentColorPreference extends Preference {
        public AccentColorWidgetView widgetView;

		public AccentColorPreference(Context context) {
			super(context, null);
		}

		@Override // androidx.preference.Preference
		public void onBindViewHolder(androidx.preference.PreferenceViewHolder holder) {
			// Caches the bound swatch so AccentColorSelectListener and updateAccentSwatch can
			// invalidate it, and tells the swatch which accent to draw. The cast requires the
			// layout given to setWidgetLayoutResource to supply an AccentColorWidgetView under
			// R.id.icon. widgetView stays null until the row is first bound.
			super.onBindViewHolder(holder);
			AccentColorWidgetView view = (AccentColorWidgetView) holder.findViewById(com.belravo.trillian.android.R.id.icon);
			this.widgetView = view;
			view.isLightAccent = this == SettingsSettingsFragment.this.accentLightPreference;
		}
	}

    public SettingsSettingsFragment() {
        this.accentChanged = false;
        this.skipNextResume = true;
    }

    public static void openSettings(Activity activity) {
        // Navigates the activity's nav_host_fragment to this fragment. When AnimationFlags.enabled
        // is false, every animation slot of NavOptions gets -1, which means no animation. Any
        // failure, such as the activity having no such nav host, is logged rather than thrown.
        try {
            androidx.navigation.NavController navController = androidx.navigation.Navigation.findNavController(activity, com.belravo.trillian.android.R.id.nav_host_fragment);
            int animIn = AnimationFlags.enabled ? com.belravo.trillian.android.R.anim.m3_shared_axis_x_enter : -1;
            int animOut = AnimationFlags.enabled ? com.belravo.trillian.android.R.anim.m3_shared_axis_x_exit : -1;
            int popEnter = AnimationFlags.enabled ? com.belravo.trillian.android.R.anim.m3_shared_axis_x_pop_enter : -1;
            int popExit = AnimationFlags.enabled ? com.belravo.trillian.android.R.anim.m3_shared_axis_x_pop_exit : -1;
            navController.navigate(com.belravo.trillian.android.R.id.settingsSettingsFragment, null, new androidx.navigation.NavOptions(false, false, -1, false, false, animIn, animOut, popEnter, popExit));
        } catch (Throwable t) {
            ErrorLogger.log(t, new StringBuilder("::Display: nav exception: "), "Trillian/UI");
        }
    }

    // Index of the value in the list, or 0 when missing
    public static int indexOfValue(String value, String[] values) {
        // A null value also gives 0, and matching is exact and case-sensitive. Example: "group" in
        // {"hide","group","show"} gives 1, and "unknown" in the same list gives 0.
        if (value != null) {
            for (int i = 0; i < values.length; i++) {
                if (values[i].equals(value)) {
                    return i;
                }
            }
        }
        return 0;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Rebuilds the whole screen each time; rootKey is not used.
        buildPreferenceScreen();
    }

    public final void saveAccountSettings() {
        // Writes each existing account-option row back through MediaFileCache.setAccountOption,
        // and does nothing if no account was logged in at the last build. Switches are stored as
        // "1" or "0". List rows store the entry value at the selected index: sort value
        // "last_name" gives index 1, and sortValues[1] is "last_name". Only onDestroy calls this,
        // so these account options are written only when the fragment is destroyed.
        if (!this.accountLoggedIn) {
            return;
        }
        PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed switchPreference = this.saveOutgoingImagesPreference;
        if (switchPreference != null) {
            MediaFileCache.getInstance().setAccountOption("Account.SaveOutgoingImages", switchPreference.isChecked() ? "1" : "0");
        }
        PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed switchPreference2 = this.showReadReceiptsPreference;
        if (switchPreference2 != null) {
            MediaFileCache.getInstance().setAccountOption("Account.ShowReadReceipts", switchPreference2.isChecked() ? "1" : "0");
        }
        PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed switchPreference3 = this.textFormattingPreference;
        if (switchPreference3 != null) {
            MediaFileCache.getInstance().setAccountOption("Account.TextFormatting", switchPreference3.isChecked() ? "1" : "0");
        }
        PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed switchPreference4 = this.ongoingNotificationsPreference;
        if (switchPreference4 != null) {
            MediaFileCache.getInstance().setAccountOption("Account.Notifications_Ongoing", switchPreference4.isChecked() ? "1" : "0");
        }
        PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed switchPreference5 = this.showMessagePreviewsPreference;
        if (switchPreference5 != null) {
            MediaFileCache.getInstance().setAccountOption("Account.Notifications_ShowMessagePreview", switchPreference5.isChecked() ? "1" : "0");
        }
        PreferenceFragmentCompatThemed.ListPreferenceThemed listPreference = this.showOfflinePreference;
        if (listPreference != null) {
            MediaFileCache.getInstance().setAccountOption("Account.ContactListTree.ShowOfflineContacts", this.showOfflineValues[listPreference.findIndexOfValue(listPreference.getValue())]);
        }
        PreferenceFragmentCompatThemed.ListPreferenceThemed listPreference2 = this.sortByPreference;
        if (listPreference2 != null) {
            MediaFileCache.getInstance().setAccountOption("Account.ContactListTree.SortContacts", this.sortValues[listPreference2.findIndexOfValue(listPreference2.getValue())]);
        }
        PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed switchPreference6 = this.showTeamsPreference;
        if (switchPreference6 != null) {
            MediaFileCache.getInstance().setAccountOption("Account.ContactListTree.ShowTeams", switchPreference6.isChecked() ? "1" : "0");
        }
        PreferenceFragmentCompatThemed.ListPreferenceThemed listPreference3 = this.showGroupsPreference;
        if (listPreference3 != null) {
            MediaFileCache.getInstance().setAccountOption("Account.ContactListTree.ShowGroups", this.showGroupsValues[listPreference3.findIndexOfValue(listPreference3.getValue())]);
        }
        PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed switchPreference7 = this.keyboardSendButtonPreference;
        if (switchPreference7 != null) {
            MediaFileCache.getInstance().setAccountOption("Account.KeyboardSendButton", switchPreference7.isChecked() ? "1" : "0");
        }
    }

    /**
     * Builds a fresh screen on each call (onCreate, onCreatePreferences, and every resume after the first). The
     * first pass creates the rows in display order. After setPreferenceScreen a second pass fills in entries,
     * values, titles and current state.
     */
    public final void buildPreferenceScreen() {
        Context context = getPreferenceManager().getContext();
        TrillianAPI api = TrillianAPI.GetInstance();
        // Evaluated on every build, so logging in or out between resumes changes which sections
        // appear.
        this.accountLoggedIn = api.IsAstraLoggedIn() && AstraAccountsStorage.getInstance().getCurrentAccount() != null;
        
        // A shared change listener for the list rows, the server row and, through a wrapper, the
        // away-message row. It keeps summaries current and returns whether the row may store the
        // new value; returning false keeps the old value.
        final Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // An empty away message is refused: the text is reset to the localized Away status
                // string and the summary matches it, so the row never ends up empty even though
                // the change is rejected.
                if (preference == awayMessagePreference) {
                    CharSequence text = (CharSequence) newValue;
                    if (text.length() <= 0) {
                        EditTextPreference editTextPreference = (EditTextPreference) preference;
                        editTextPreference.setText(DisplayUtils.getInstance().getString(com.belravo.trillian.android.R.string.TEXT__STATUS_MESSAGE__Away));
                        preference.setSummary(DisplayUtils.getInstance().getString(com.belravo.trillian.android.R.string.TEXT__STATUS_MESSAGE__Away));
                        return false;
                    }
                    preference.setSummary(text);
                    return true;
                }
                // The server override accepts any value, including empty. An empty or null value
                // only switches the summary to the empty-value placeholder.
                if (preference == serverOverridePreference) {
                    if (newValue != null) {
                        CharSequence text = (CharSequence) newValue;
                        if (text.length() > 0) {
                            preference.setSummary(text);
                            return true;
                        }
                    }
                    preference.setSummary(DisplayUtils.getInstance().getString(com.belravo.trillian.android.R.string.TEXT__Settings__Server_EmptyValue));
                    return true;
                }
                if (preference instanceof EditTextPreference) {
                    preference.setSummary((CharSequence) newValue);
                    return true;
                }
                // List rows show the label for the chosen value; for example, sort value "status"
                // has index 2 and shows the Status label. If the value is not among the entry
                // values, or the entries are unset, the raw value is shown.
                if (preference instanceof ListPreference) {
                    ListPreference listPreference = (ListPreference) preference;
                    String value = (String) newValue;
                    int index = listPreference.findIndexOfValue(value);
                    CharSequence[] entries;
                    if (index >= 0 && (entries = listPreference.getEntries()) != null) {
                        preference.setSummary(entries[index]);
                    } else {
                        preference.setSummary((CharSequence) newValue);
                    }
                    // For the theme row, accent visibility follows the same rule as the initial
                    // build: "black" shows only the dark accent row, and any other value shows
                    // only the light one. The swatches are then refreshed so titles and summaries
                    // match. The list row stores the new value after this returns true, and
                    // onDestroy acts on it.
                    if (preference == themePreference) {
                        if (StringUtils.stringEquals(value, "follow_system")) {
                            accentLightPreference.setVisible(true);
                            accentDarkPreference.setVisible(false);
                        } else if (StringUtils.stringEquals(value, "black")) {
                            accentLightPreference.setVisible(false);
                            accentDarkPreference.setVisible(true);
                        } else {
                            accentLightPreference.setVisible(true);
                            accentDarkPreference.setVisible(false);
                        }
                        updateAccentSwatch(accentLightPreference);
                        updateAccentSwatch(accentDarkPreference);
                    }
                }
                return true;
            }
        };
        // Rows appear in the order they are added with addPreference.
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
        
        // The account sections below call getCurrentAccount() freely, since accountLoggedIn
        // guarantees it was non-null when computed.
        if (this.accountLoggedIn) {
            Preference preference;
            // Each section is a category added to the screen first; rows then go into the current
            // category variable, which is reassigned for each new section.
            PreferenceFragmentCompatThemed.PreferenceCategoryThemed category = new PreferenceFragmentCompatThemed.PreferenceCategoryThemed(context, null);
            category.setTitle(com.belravo.trillian.android.R.string.TEXT__Settings__Section__Notifications);
            screen.addPreference(category);
            
            // Below API 33 the permission counts as granted; from 33 on, checkSelfPermission must
            // return 0 (PERMISSION_GRANTED). Without it, the notification switches are replaced by
            // one row that opens notification settings, and onResume rebuilds when the user
            // returns, so a grant brings the switches back.
            boolean hasPostPermission = Build.VERSION.SDK_INT < 33 || androidx.core.content.ContextCompat.checkSelfPermission(TrillianApplication.N, "android.permission.POST_NOTIFICATIONS") == 0;
            if (!hasPostPermission) {
                preference = new Preference(context, null);
                this.notificationPermissionPreference = preference;
                preference.setKey("notifications.no_permission");
                category.addPreference(this.notificationPermissionPreference);
                this.notificationPermissionPreference.setOnPreferenceClickListener(new NotificationSettingsClickListener());
            } else {
                PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed switchPref = new PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed(context);
                this.ongoingNotificationsPreference = switchPref;
                switchPref.setKey("notifications.ongoing");
                category.addPreference(this.ongoingNotificationsPreference);
                
                // The message-preview switch appears only when the account has no
                // "trillian.notifications.mobile" setting.
                if (!AstraAccountsStorage.getInstance().getCurrentAccount().hasSetting("trillian.notifications.mobile")) {
                    PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed showPreviewsPref = new PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed(context);
                    this.showMessagePreviewsPreference = showPreviewsPref;
                    showPreviewsPref.setKey("notifications.show_previews");
                    category.addPreference(this.showMessagePreviewsPreference);
                }
            }
            
            // The banner and sound switches are added whenever this section is built. They have no
            // field and no save step here, so their state lives only under their keys and defaults
            // to true.
            Preference inAppBannerPref = new PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed(context);
            inAppBannerPref.setKey("notifications.banners");
            inAppBannerPref.setTitle(com.belravo.trillian.android.R.string.TEXT__Settings__InAppNotifications__Banners__Title);
            inAppBannerPref.setSummary(inAppBannerPref.getContext().getString(com.belravo.trillian.android.R.string.TEXT__Settings__InAppNotifications__Banners__Summary));
            inAppBannerPref.setDefaultValue(Boolean.TRUE);
            category.addPreference(inAppBannerPref);
            
            Preference inAppSoundPref = new PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed(context);
            inAppSoundPref.setKey("notifications.sounds");
            inAppSoundPref.setTitle(com.belravo.trillian.android.R.string.TEXT__Settings__InAppNotifications__Sounds__Title);
            inAppSoundPref.setSummary(inAppSoundPref.getContext().getString(com.belravo.trillian.android.R.string.TEXT__Settings__InAppNotifications__Sounds__Summary));
            inAppSoundPref.setDefaultValue(Boolean.TRUE);
            category.addPreference(inAppSoundPref);
            
            category = new PreferenceFragmentCompatThemed.PreferenceCategoryThemed(context, null);
            category.setTitle(com.belravo.trillian.android.R.string.TEXT__Settings__Section__Contact_List);
            screen.addPreference(category);
            
            // Groups and teams rows are split by protocol version. With groups not set to
            // "server", version 11 allows the groups list for non-business accounts, and version
            // 12 or above allows the teams switch for business accounts, so the two never appear
            // together.
            String groupsSource = AstraAccountsStorage.getInstance().getCurrentAccount().getSetting("trillian.settings.contacts.groups");
            if (!StringUtils.stringEquals(groupsSource, "server") && TrillianAPI.GetInstance().GetServerProtocolVersion() < 12 && !ContactListTreeView.isBusinessAccount()) {
                PreferenceFragmentCompatThemed.ListPreferenceThemed groupsListPref = new PreferenceFragmentCompatThemed.ListPreferenceThemed(context, null);
                this.showGroupsPreference = groupsListPref;
                groupsListPref.setOnPreferenceChangeListener(listener);
                groupsListPref.setKey("contacts.show_groups");
                category.addPreference(this.showGroupsPreference);
            }
            
            // The show-offline and sort rows are always added when logged in, so the second pass
            // uses them without null checks.
            PreferenceFragmentCompatThemed.ListPreferenceThemed showOfflinePref = new PreferenceFragmentCompatThemed.ListPreferenceThemed(context, null);
            this.showOfflinePreference = showOfflinePref;
            showOfflinePref.setOnPreferenceChangeListener(listener);
            showOfflinePref.setKey("contacts.show_offline");
            category.addPreference(this.showOfflinePreference);
            
            PreferenceFragmentCompatThemed.ListPreferenceThemed sortByPref = new PreferenceFragmentCompatThemed.ListPreferenceThemed(context, null);
            this.sortByPreference = sortByPref;
            sortByPref.setOnPreferenceChangeListener(listener);
            sortByPref.setKey("contacts.sort_by");
            category.addPreference(this.sortByPreference);
            
            String teamsSource = AstraAccountsStorage.getInstance().getCurrentAccount().getSetting("trillian.settings.contacts.groups");
            if (!StringUtils.stringEquals(teamsSource, "server") && TrillianAPI.GetInstance().GetServerProtocolVersion() >= 12 && TrillianAPI.GetInstance().IsBusinessAccount()) {
                PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed showTeamsPref = new PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed(context);
                this.showTeamsPreference = showTeamsPref;
                showTeamsPref.setKey("contacts.show_teams");
                category.addPreference(this.showTeamsPreference);
            }
            
            category = new PreferenceFragmentCompatThemed.PreferenceCategoryThemed(context, null);
            category.setTitle(com.belravo.trillian.android.R.string.TEXT__Settings__Section__Chats);
            screen.addPreference(category);
            
            // The cloud history row is shown only when the account has no "trillian.history.cloud"
            // setting.
            if (!AstraAccountsStorage.getInstance().getCurrentAccount().hasSetting("trillian.history.cloud")) {
                PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed cloudHistoryPref = new PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed(context);
                this.cloudHistoryPreference = cloudHistoryPref;
                cloudHistoryPref.setKey("history.cloud");
                category.addPreference(this.cloudHistoryPreference);
                this.cloudHistoryPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							try {
								// When this listener runs, the switch has already toggled, so
								// isChecked() is the state just requested. Non-pro accounts are
								// switched back off and sent to billing; pro accounts send the new
								// state to the cloud logging call. A thrown error returns false,
								// which lets the click fall through to the fragment's default
								// handling.
								boolean isPaidAccount = TrillianAPI.GetInstance().GetCurrentAstraAccount().isPro();
								if (!isPaidAccount) {
									cloudHistoryPreference.setChecked(false);
									BillingFragment.navigateToBilling(SettingsSettingsFragment.this.getActivity());
									return true;
								}
								TrillianAPI.GetInstance().PrivacyCloudLoggingSet(cloudHistoryPreference.isChecked());
								return true;
							} catch (Throwable t) {
								ErrorLogger.log(t, new StringBuilder("::onPreferenceClick: exception: "), "Trillian/UI");
								return false;
							}
						}
					});
            }
            
            // Auto history needs protocol version 4 or higher, and the read-receipt rows below
            // need 6 or higher.
            if (TrillianAPI.GetInstance().GetServerProtocolVersion() >= 4) {
                PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed autoHistoryPref = new PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed(context);
                this.autoHistoryPreference = autoHistoryPref;
                autoHistoryPref.setKey("history.auto");
                category.addPreference(this.autoHistoryPreference);
                this.autoHistoryPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							try {
								// Each click sends the new auto-history state straight to
								// TrillianAPI instead of waiting for saveAccountSettings.
								TrillianAPI.GetInstance().PrivacyAutoHistorySet(autoHistoryPreference.isChecked());
								return true;
							} catch (Throwable t) {
								ErrorLogger.log(t, new StringBuilder("::onPreferenceClick: exception: "), "Trillian/UI");
								return false;
							}
						}
					});
            }
            
            // Saving outgoing images is offered unless the account has "trillian.history.local"
            // set to 0; an absent setting also shows the row.
            if (!AstraAccountsStorage.getInstance().getCurrentAccount().hasSetting("trillian.history.local") || AstraAccountsStorage.getInstance().getCurrentAccount().getIntSetting("trillian.history.local") != 0) {
                PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed saveImagesPref = new PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed(context);
                this.saveOutgoingImagesPreference = saveImagesPref;
                saveImagesPref.setKey("media.save_outgoing");
                category.addPreference(this.saveOutgoingImagesPreference);
            }
            
            if (TrillianAPI.GetInstance().GetServerProtocolVersion() >= 6) {
                // The send-receipts switch is hidden when the account defines
                // "trillian.messages.read_receipts"; the show-receipts switch is added whenever
                // the version check passes.
                if (!AstraAccountsStorage.getInstance().getCurrentAccount().hasSetting("trillian.messages.read_receipts")) {
                    PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed sendReadReceiptsPref = new PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed(context);
                    this.sendReadReceiptsPreference = sendReadReceiptsPref;
                    sendReadReceiptsPref.setKey("messages.send_read_receipts");
                    category.addPreference(this.sendReadReceiptsPreference);
                    this.sendReadReceiptsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							try {
								// Each click sends the switch's new state to the read-receipts
								// call; a failure is logged and returns false.
								TrillianAPI.GetInstance().PrivacyReadReceiptsSet(sendReadReceiptsPreference.isChecked());
								return true;
							} catch (Throwable t) {
								ErrorLogger.log(t, new StringBuilder("::onPreferenceClick: exception: "), "Trillian/UI");
								return false;
							}
						}
					});
                }
                
                PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed showReceiptsPref = new PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed(context);
                this.showReadReceiptsPreference = showReceiptsPref;
                showReceiptsPref.setKey("messages.show_read_receipts");
                category.addPreference(this.showReadReceiptsPreference);
            }
            
            PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed textFormattingPref = new PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed(context);
            this.textFormattingPreference = textFormattingPref;
            textFormattingPref.setKey("messages.text_formatting");
            category.addPreference(this.textFormattingPreference);
            
            // This section appears unless the account's "trillian.settings.status" is "0", in any
            // case. An absent setting also shows it, because equalsIgnoreCase(null) is false.
            if (!"0".equalsIgnoreCase(AstraAccountsStorage.getInstance().getCurrentAccount().getSetting("trillian.settings.status"))) {
                category = new PreferenceFragmentCompatThemed.PreferenceCategoryThemed(context, null);
                category.setTitle(com.belravo.trillian.android.R.string.TEXT__Settings__Section__When_Exiting_Trillian);
                screen.addPreference(category);
                
                PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed autoAwayPref = new PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed(context);
                this.autoAwayPreference = autoAwayPref;
                autoAwayPref.setKey("status.auto_away");
                category.addPreference(this.autoAwayPreference);
                this.autoAwayPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							try {
								// Turning auto-away on sends the default status text to the
								// session, and turning it off sends an empty message. Errors are
								// logged and the click still counts as handled.
								String message = "";
								if (autoAwayPreference.isChecked()) {
									message = ThemeResources2.getInstance().getDefaultStatus();
								}
								TrillianAPI.GetInstance().AstraSessionUpdate(-1, null, message);
							} catch (Throwable t) {
								ErrorLogger.log(t, new StringBuilder("::setAwayCheck onPreferenceClick: exception: "), "Trillian/UI");
							}
							return true;
						}
					});
                
                // The away message is stored under "status.away_message"; the second pass fills it
                // with the default status when it is empty.
                PreferenceFragmentCompatThemed.EditTextPreferenceThemed awayMsgPref = new PreferenceFragmentCompatThemed.EditTextPreferenceThemed(context, null);
                this.awayMessagePreference = awayMsgPref;
                awayMsgPref.setKey("status.away_message");
                category.addPreference(this.awayMessagePreference);
                // Runs the shared listener for summary handling and rejects the value when the
                // listener does. The new text is pushed to the session only while auto-away is on.
                this.awayMessagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							// For example, when the text is cleared, the shared listener resets it
							// and returns false, so nothing reaches the session.
							if (!listener.onPreferenceChange(preference, newValue)) {
								return false;
							}
							if (autoAwayPreference != null && autoAwayPreference.isChecked()) {
								try {
									TrillianAPI api = TrillianAPI.GetInstance();
									// A null value is sent as an empty message.
									String msg = newValue != null ? newValue.toString() : "";
									api.AstraSessionUpdate(-1, null, msg);
								} catch (Throwable t) {
									ErrorLogger.log(t, new StringBuilder("::messageEdit onPreferenceChange: exception: "), "Trillian/UI");
								}
							}
							return true;
						}
					});
            }
        }
        
        // The calls section is shown when there is no current account, so also when logged out, or
        // when hasIntSetting("trillian.voice", 0) is false. The null test comes first, so the
        // second call is made only on an existing account.
        if (AstraAccountsStorage.getInstance().getCurrentAccount() == null || !AstraAccountsStorage.getInstance().getCurrentAccount().hasIntSetting("trillian.voice", 0)) {
            PreferenceFragmentCompatThemed.PreferenceCategoryThemed category = new PreferenceFragmentCompatThemed.PreferenceCategoryThemed(context, null);
            category.setTitle(com.belravo.trillian.android.R.string.TEXT__Settings__Section__Voice_and_Video_Calls);
            screen.addPreference(category);
            
            PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed voicePref = new PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed(context);
            this.voiceCallsPreference = voicePref;
            voicePref.setKey("calls.enabled");
            category.addPreference(this.voiceCallsPreference);
        }
        
        // The Advanced section and its theme, accent, logging and log-management rows are built in
        // every state, so the second pass uses those fields without null checks.
        PreferenceFragmentCompatThemed.PreferenceCategoryThemed category = new PreferenceFragmentCompatThemed.PreferenceCategoryThemed(context, null);
        category.setTitle(com.belravo.trillian.android.R.string.TEXT__Settings__Section__Advanced);
        screen.addPreference(category);
        
        PreferenceFragmentCompatThemed.ListPreferenceThemed themePref = new PreferenceFragmentCompatThemed.ListPreferenceThemed(context, null);
        this.themePreference = themePref;
        themePref.setOnPreferenceChangeListener(listener);
        themePref.setKey("theme");
        category.addPreference(this.themePreference);
        
        // One click listener serves both accent rows and tells them apart by comparing with
        // accentLightPreference, so both fields must be assigned before any click.
        AccentColorClickListener accentListener = new AccentColorClickListener(this);
        AccentColorPreference lightPref = new AccentColorPreference(context);
        this.accentLightPreference = lightPref;
        lightPref.setKey("theme.accent_light");
        category.addPreference(this.accentLightPreference);
        // The widget layout must contain the AccentColorWidgetView that onBindViewHolder looks up.
        lightPref.setWidgetLayoutResource(com.belravo.trillian.android.R.layout.settings_color_option_widget);
        lightPref.setOnPreferenceClickListener(accentListener);
        
        AccentColorPreference darkPref = new AccentColorPreference(context);
        this.accentDarkPreference = darkPref;
        darkPref.setKey("theme.accent_dark");
        category.addPreference(this.accentDarkPreference);
        darkPref.setWidgetLayoutResource(com.belravo.trillian.android.R.layout.settings_color_option_widget);
        darkPref.setOnPreferenceClickListener(accentListener);
        
        // Initial accent visibility comes from the stored theme, defaulting to "follow_system":
        // only "black" shows the dark accent row, and every other value shows only the light one.
        // The shared listener repeats this rule on theme changes, so keep the two in step.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TrillianApplication.N);
        String theme = prefs.getString("theme", "follow_system");
        if (StringUtils.stringEquals(theme, "follow_system")) {
            this.accentLightPreference.setVisible(true);
            this.accentDarkPreference.setVisible(false);
        } else if (StringUtils.stringEquals(theme, "black")) {
            this.accentLightPreference.setVisible(false);
            this.accentDarkPreference.setVisible(true);
        } else {
            this.accentLightPreference.setVisible(true);
            this.accentDarkPreference.setVisible(false);
        }
        
        // The server override row is offered only while TrillianAPI reports no login, unlike the
        // account sections, which also need a current account.
        if (!api.IsAstraLoggedIn()) {
            PreferenceFragmentCompatThemed.EditTextPreferenceThemed serverPref = new PreferenceFragmentCompatThemed.EditTextPreferenceThemed(context, null);
            this.serverOverridePreference = serverPref;
            serverPref.setKey("debug.server_override");
            category.addPreference(this.serverOverridePreference);
            this.serverOverridePreference.setOnPreferenceChangeListener(listener);
        }
        
        // The mobile indicator follows the same "trillian.settings.status" rule as the exiting
        // section above; each click sends the switch's new state to the session.
        if (this.accountLoggedIn && !"0".equalsIgnoreCase(AstraAccountsStorage.getInstance().getCurrentAccount().getSetting("trillian.settings.status"))) {
            PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed mobileIndPref = new PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed(context);
            this.mobileIndicatorPreference = mobileIndPref;
            mobileIndPref.setKey("status.mobile_indicator");
            category.addPreference(this.mobileIndicatorPreference);
            this.mobileIndicatorPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						try {
							TrillianAPI.GetInstance().AstraSessionMobile(mobileIndicatorPreference.isChecked());
							return true;
						} catch (Throwable t) {
							ErrorLogger.log(t, new StringBuilder("::onPreferenceClick: exception: "), "Trillian/UI");
							return false;
						}
					}
				});
        }
        
        if (this.accountLoggedIn) {
            // The keyboard send-button switch is shown only for a logged-in account and is saved
            // as Account.KeyboardSendButton.
            PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed keyboardSendPref = new PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed(context);
            this.keyboardSendButtonPreference = keyboardSendPref;
            keyboardSendPref.setKey("messages.keyboard_send_button");
            category.addPreference(this.keyboardSendButtonPreference);
        }
        
        // Logging has its own listener, which sets LogFile's logged mode as the switch changes;
        // the management row below opens the log-files dialog.
        PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed loggingPref = new PreferenceFragmentCompatThemed.SwitchPreferenceCompatThemed(context);
        this.loggingPreference = loggingPref;
        loggingPref.setKey("debug.logging");
        loggingPref.setOnPreferenceChangeListener(new LoggingChangeListener());
        category.addPreference(this.loggingPreference);
        
        Preference logMgmtPref = new Preference(context, null);
        this.logManagementPreference = logMgmtPref;
        logMgmtPref.setKey("debug.log_management");
        category.addPreference(this.logManagementPreference);
        this.logManagementPreference.setOnPreferenceClickListener(new ManageLogsClickListener());
        
        // Drop the reserved icon space on every preference and its direct children
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference pref = screen.getPreference(i);
            if (pref.isIconSpaceReserved()) {
                pref.setIconSpaceReserved(false);
            }
            // Only one level of nesting is walked. That reaches every row, because all rows here
            // are added to a category and never directly to the screen.
            if (pref instanceof PreferenceGroup) {
                PreferenceGroup group = (PreferenceGroup) pref;
                for (int j = 0; j < group.getPreferenceCount(); j++) {
                    Preference child = group.getPreference(j);
                    if (child.isIconSpaceReserved()) {
                        child.setIconSpaceReserved(false);
                    }
                }
            }
        }
        
        // Replaces any screen from an earlier build, so the row fields now point at the rows being
        // shown.
        setPreferenceScreen(screen);
        
        if (this.accountLoggedIn) {
            // Labels and values are paired by position, and saveAccountSettings and indexOfValue
            // rely on the value arrays; for example, a stored show-offline value "group" maps to
            // index 1 and the Group label.
            CharSequence[] labels = {
                StringResourceHelper.getString(com.belravo.trillian.android.R.string.TEXT__Settings__Contact_List_Show_Offline__Hide),
                StringResourceHelper.getString(com.belravo.trillian.android.R.string.TEXT__Settings__Contact_List_Show_Offline__Group),
                StringResourceHelper.getString(com.belravo.trillian.android.R.string.TEXT__Settings__Contact_List_Show_Offline__Show)
            };
            this.showOfflineValues = new String[]{"hide", "group", "show"};
            PreferenceFragmentCompatThemed.ListPreferenceThemed pref = this.showOfflinePreference;
            pref.setEntries(labels);
            pref.setEntryValues(this.showOfflineValues);
            
            CharSequence[] sortLabels = {
                StringResourceHelper.getString(com.belravo.trillian.android.R.string.TEXT__Settings__Sort_Contacts__Name),
                StringResourceHelper.getString(com.belravo.trillian.android.R.string.TEXT__Settings__Sort_Contacts__Last_Name),
                StringResourceHelper.getString(com.belravo.trillian.android.R.string.TEXT__Settings__Sort_Contacts__Status)
            };
            this.sortValues = new String[]{"name", "last_name", "status"};
            PreferenceFragmentCompatThemed.ListPreferenceThemed pref2 = this.sortByPreference;
            pref2.setEntries(sortLabels);
            pref2.setEntryValues(this.sortValues);
            
            CharSequence[] groupLabels = {
                StringResourceHelper.getString(com.belravo.trillian.android.R.string.TEXT__Settings__ShowGroups__None),
                StringResourceHelper.getString(com.belravo.trillian.android.R.string.TEXT__Settings__ShowGroups__Group),
                StringResourceHelper.getString(com.belravo.trillian.android.R.string.TEXT__Settings__ShowGroups__Service)
            };
            // showGroupsValues is filled even when the groups row is absent; only the row itself
            // is null-checked.
            this.showGroupsValues = new String[]{"none", "group", "service"};
            if (this.showGroupsPreference != null) {
                PreferenceFragmentCompatThemed.ListPreferenceThemed pref3 = this.showGroupsPreference;
                pref3.setEntries(groupLabels);
                pref3.setEntryValues(this.showGroupsValues);
            }
        }
        
        if (this.themePreference != null) {
            CharSequence[] themeLabels;
            // API 29 and above add the follow-system choice. Below that, a stored "follow_system"
            // is not in themeValues, so indexOfValue returns 0 and the row shows Light.
            if (Build.VERSION.SDK_INT >= 29) {
                themeLabels = new CharSequence[]{
                    StringResourceHelper.getString(com.belravo.trillian.android.R.string.TEXT__Settings__Theme__Light),
                    StringResourceHelper.getString(com.belravo.trillian.android.R.string.TEXT__Settings__Theme__Black),
                    StringResourceHelper.getString(com.belravo.trillian.android.R.string.TEXT__Settings__Theme__FollowSystem)
                };
                this.themeValues = new String[]{"light", "black", "follow_system"};
            } else {
                themeLabels = new CharSequence[]{
                    StringResourceHelper.getString(com.belravo.trillian.android.R.string.TEXT__Settings__Theme__Light),
                    StringResourceHelper.getString(com.belravo.trillian.android.R.string.TEXT__Settings__Theme__Black)
                };
                this.themeValues = new String[]{"light", "black"};
            }
            PreferenceFragmentCompatThemed.ListPreferenceThemed pref4 = this.themePreference;
            pref4.setEntries(themeLabels);
            pref4.setEntryValues(this.themeValues);
        }
        
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(TrillianApplication.N);
        
        if (this.serverOverridePreference != null) {
            // The text comes from the stored override, with an empty default. A null or empty
            // summary is replaced by the empty-value placeholder, the same as in the shared
            // listener.
            this.serverOverridePreference.setText(appPrefs.getString("debug.server_override", ""));
            this.serverOverridePreference.setTitle(com.belravo.trillian.android.R.string.TEXT__Settings__Server);
            this.serverOverridePreference.setDialogTitle(com.belravo.trillian.android.R.string.TEXT__Settings__Server);
            this.serverOverridePreference.setSummary(this.serverOverridePreference.getText());
            if (this.serverOverridePreference.getSummary() == null || this.serverOverridePreference.getSummary().length() <= 0) {
                this.serverOverridePreference.setSummary(DisplayUtils.getInstance().getString(com.belravo.trillian.android.R.string.TEXT__Settings__Server_EmptyValue));
            }
        }
        
        if (this.voiceCallsPreference != null) {
            // Calls default to enabled and logging to disabled when nothing is stored.
            this.voiceCallsPreference.setChecked(appPrefs.getBoolean("calls.enabled", true));
            this.voiceCallsPreference.setTitle(com.belravo.trillian.android.R.string.TEXT__Settings__Enable_Voice_And_Video_Calls);
        }
        
        this.loggingPreference.setChecked(appPrefs.getBoolean("debug.logging", false));
        this.loggingPreference.setTitle(com.belravo.trillian.android.R.string.TEXT__Settings__Diagnostic_Log);
        this.logManagementPreference.setTitle(com.belravo.trillian.android.R.string.TEXT__Settings__ManageLogFiles);
        this.logManagementPreference.setSummary(this.logManagementPreference.getContext().getString(com.belravo.trillian.android.R.string.TEXT__Settings__ManageLogFiles_Summary));
        
        if (this.themePreference != null) {
            // initialTheme is captured on every build, so onDestroy compares against the theme as
            // it stood at the most recent build.
            String currentTheme = appPrefs.getString("theme", "follow_system");
            this.initialTheme = currentTheme;
            this.themePreference.setValueIndex(indexOfValue(currentTheme, this.themeValues));
            this.themePreference.setTitle(com.belravo.trillian.android.R.string.TEXT__Settings__Theme);
            this.themePreference.setDialogTitle(com.belravo.trillian.android.R.string.TEXT__Settings__Theme);
            this.themePreference.setSummary(this.themePreference.getEntry());
        }
        
        // Refreshing the swatches here sets the accent titles and summaries now that visibility
        // has been decided.
        updateAccentSwatch(this.accentLightPreference);
        updateAccentSwatch(this.accentDarkPreference);
        
        // The account rows below were created in the first pass under the same accountLoggedIn
        // value, so the null checks only cover rows that per-account conditions left out.
        if (this.accountLoggedIn) {
            if (this.notificationPermissionPreference != null) {
                this.notificationPermissionPreference.setTitle(com.belravo.trillian.android.R.string.TEXT__Settings__Notifications_No_Post_Notification_Permission_Title);
                this.notificationPermissionPreference.setSummary(this.notificationPermissionPreference.getContext().getString(com.belravo.trillian.android.R.string.TEXT__Settings__Notifications_No_Post_Notification_Permission_Summary));
            }
            if (this.ongoingNotificationsPreference != null) {
                // A switch is checked when its stored int option is non-zero. The summary
                // expression turns an empty string into null, which clears the summary, while a
                // null string stays null.
                boolean enabled = MediaFileCache.getInstance().getIntOption("Account.Notifications_Ongoing") != 0;
                this.ongoingNotificationsPreference.setChecked(enabled);
                this.ongoingNotificationsPreference.setTitle(com.belravo.trillian.android.R.string.TEXT__Settings__Notifications_Ongoing);
                String summary = StringResourceHelper.getString(com.belravo.trillian.android.R.string.TEXT__Settings__Notifications_Ongoing_Summary);
                this.ongoingNotificationsPreference.setSummary((summary == null || summary.length() > 0) ? summary : null);
            }
            if (this.showMessagePreviewsPreference != null) {
                boolean enabled = MediaFileCache.getInstance().getIntOption("Account.Notifications_ShowMessagePreview") != 0;
                this.showMessagePreviewsPreference.setChecked(enabled);
                this.showMessagePreviewsPreference.setTitle(com.belravo.trillian.android.R.string.TEXT__Settings__Notifications_ShowMessagePreviews);
            }
            if (this.autoAwayPreference != null) {
                this.autoAwayPreference.setTitle(com.belravo.trillian.android.R.string.TEXT__Settings__Set_Away);
                String summary = StringResourceHelper.getString(com.belravo.trillian.android.R.string.TEXT__Settings__Set_Away_Summary);
                this.autoAwayPreference.setSummary((summary == null || summary.length() > 0) ? summary : null);
            }
            if (this.awayMessagePreference != null) {
                // An empty away message is replaced by the default status text before the summary
                // is copied from it.
                String currentVal = this.awayMessagePreference.getText();
                if (currentVal == null || currentVal.length() == 0) {
                    this.awayMessagePreference.setText(ThemeResources2.getInstance().getDefaultStatus());
                }
                this.awayMessagePreference.setTitle(com.belravo.trillian.android.R.string.TEXT__Settings__Message);
                this.awayMessagePreference.setDialogTitle(com.belravo.trillian.android.R.string.TEXT__Settings__Message);
                this.awayMessagePreference.setSummary(this.awayMessagePreference.getText());
            }
            if (this.cloudHistoryPreference != null) {
                // The cloud and auto history states come from the current account object rather
                // than from MediaFileCache options.
                boolean hasCloudHistory = TrillianAPI.GetInstance().GetCurrentAstraAccount().cloudLogging;
                this.cloudHistoryPreference.setChecked(hasCloudHistory);
                this.cloudHistoryPreference.setTitle(com.belravo.trillian.android.R.string.TEXT__Settings__SaveHistoryOnline);
            }
            if (this.autoHistoryPreference != null) {
                boolean isAutoHistory = TrillianAPI.GetInstance().GetCurrentAstraAccount().isAutoHistoryEnabled();
                this.autoHistoryPreference.setChecked(isAutoHistory);
                this.autoHistoryPreference.setTitle(com.belravo.trillian.android.R.string.TEXT__Settings__AutoHistory);
            }
            if (this.saveOutgoingImagesPreference != null) {
                boolean saveImages = MediaFileCache.getInstance().getIntOption("Account.SaveOutgoingImages") != 0;
                this.saveOutgoingImagesPreference.setChecked(saveImages);
                this.saveOutgoingImagesPreference.setTitle(com.belravo.trillian.android.R.string.TEXT__Settings__SaveOutgoingImages);
                String summary = StringResourceHelper.getString(com.belravo.trillian.android.R.string.TEXT__Settings__SaveOutgoingImages_Summary);
                this.saveOutgoingImagesPreference.setSummary((summary == null || summary.length() > 0) ? summary : null);
            }
            if (this.sendReadReceiptsPreference != null) {
                TrillianAPI.GetInstance().GetCurrentAstraAccount();
                // The send-receipts state is read from default shared preferences under its own
                // key and defaults to true.
                boolean canSendReceipts = PreferenceManager.getDefaultSharedPreferences(TrillianApplication.N).getBoolean("messages.send_read_receipts", true);
                this.sendReadReceiptsPreference.setChecked(canSendReceipts);
                this.sendReadReceiptsPreference.setTitle(com.belravo.trillian.android.R.string.TEXT__Settings__SendReadReceipts);
                String summary = StringResourceHelper.getString(com.belravo.trillian.android.R.string.TEXT__Settings__SendReadReceipts_Summary);
                this.sendReadReceiptsPreference.setSummary((summary == null || summary.length() > 0) ? summary : null);
            }
            if (this.showReadReceiptsPreference != null) {
                boolean showRR = MediaFileCache.getInstance().getIntOption("Account.ShowReadReceipts") != 0;
                this.showReadReceiptsPreference.setChecked(showRR);
                this.showReadReceiptsPreference.setTitle(com.belravo.trillian.android.R.string.TEXT__Settings__ShowReadReceipts);
            }
            if (this.textFormattingPreference != null) {
                boolean textFormatting = MediaFileCache.getInstance().getIntOption("Account.TextFormatting") != 0;
                this.textFormattingPreference.setChecked(textFormatting);
                this.textFormattingPreference.setTitle(com.belravo.trillian.android.R.string.TEXT__Settings__TextFormatting);
            }
            
            // The show-offline and sort rows take their stored account option through
            // indexOfValue, so an unknown or missing option selects the first entry, "hide" or
            // "name".
            PreferenceFragmentCompatThemed.ListPreferenceThemed pref5 = this.showOfflinePreference;
            String[] vals = this.showOfflineValues;
            String saved = MediaFileCache.getInstance().getAccountOption("Account.ContactListTree.ShowOfflineContacts");
            pref5.setValueIndex(indexOfValue(saved, vals));
            this.showOfflinePreference.setTitle(com.belravo.trillian.android.R.string.TEXT__Settings__Contact_List_Show_Offline);
            this.showOfflinePreference.setDialogTitle(com.belravo.trillian.android.R.string.TEXT__Settings__Contact_List_Show_Offline);
            this.showOfflinePreference.setSummary(this.showOfflinePreference.getEntry());
            
            PreferenceFragmentCompatThemed.ListPreferenceThemed pref6 = this.sortByPreference;
            String[] sortVals = this.sortValues;
            String savedSort = MediaFileCache.getInstance().getAccountOption("Account.ContactListTree.SortContacts");
            pref6.setValueIndex(indexOfValue(savedSort, sortVals));
            this.sortByPreference.setTitle(com.belravo.trillian.android.R.string.TEXT__Settings__Sort_Contacts);
            this.sortByPreference.setDialogTitle(com.belravo.trillian.android.R.string.TEXT__Settings__Sort_Contacts);
            this.sortByPreference.setSummary(this.sortByPreference.getEntry());
            
            if (this.showTeamsPreference != null) {
                String showTeamsVal = MediaFileCache.getInstance().getAccountOption("Account.ContactListTree.ShowTeams");
                // Teams default to shown: a missing option, or any value other than "0" in any
                // case, checks the switch.
                this.showTeamsPreference.setChecked(showTeamsVal == null || !showTeamsVal.equalsIgnoreCase("0"));
                this.showTeamsPreference.setTitle(com.belravo.trillian.android.R.string.TEXT__Settings__ShowTeams);
            }
            if (this.showGroupsPreference != null) {
                String[] grpVals = this.showGroupsValues;
                String savedGroups = MediaFileCache.getInstance().getAccountOption("Account.ContactListTree.ShowGroups");
                this.showGroupsPreference.setValueIndex(indexOfValue(savedGroups, grpVals));
                this.showGroupsPreference.setTitle(com.belravo.trillian.android.R.string.TEXT__Settings__ShowGroups);
                this.showGroupsPreference.setDialogTitle(com.belravo.trillian.android.R.string.TEXT__Settings__ShowGroups);
                this.showGroupsPreference.setSummary(this.showGroupsPreference.getEntry());
            }
            if (this.mobileIndicatorPreference != null) {
                this.mobileIndicatorPreference.setTitle(com.belravo.trillian.android.R.string.TEXT__Settings__Mobile_Indicator);
                this.mobileIndicatorPreference.setSummary(this.mobileIndicatorPreference.getContext().getString(com.belravo.trillian.android.R.string.TEXT__Settings__Mobile_Indicator_Summary));
            }
            if (this.keyboardSendButtonPreference != null) {
                boolean keyboardSend = MediaFileCache.getInstance().getIntOption("Account.KeyboardSendButton") != 0;
                this.keyboardSendButtonPreference.setChecked(keyboardSend);
                this.keyboardSendButtonPreference.setTitle(com.belravo.trillian.android.R.string.TEXT__Settings__Keyboard_Send_Button);
            }
        }
    }

    public final void updateAccentSwatch(AccentColorPreference pref) {
        // Looks up the stored accent index for the given row, with default indices "5" and "14" as
        // in AccentColorWidgetView. It then retitles both accent rows, redraws the row's swatch if
        // it has been bound, and shows the color's name as the summary. Both accent fields must be
        // set before calling, because the title step uses both. Titles name the light and dark
        // themes only when both rows are visible; otherwise both use the plain accent title.
        GlobalPersistentStorageOptions.AccentColorElement accentColor;
        if (pref == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TrillianApplication.N);
        if (pref == this.accentLightPreference) {
            int idx = Integer.parseInt(prefs.getString("theme.accent_light", "5"));
            accentColor = GlobalPersistentStorageOptions.GetCurrentAccentThemeElement(GlobalPersistentStorageOptions.GLOBAL_ACCENT_THEME_COLOR_LIST_LIGHT, idx);
        } else {
            int idx2 = Integer.parseInt(prefs.getString("theme.accent_dark", "14"));
            accentColor = GlobalPersistentStorageOptions.GetCurrentAccentThemeElement(GlobalPersistentStorageOptions.GLOBAL_ACCENT_THEME_COLOR_LIST_DARK, idx2);
        }
        if (this.accentLightPreference.isVisible() && this.accentDarkPreference.isVisible()) {
            this.accentLightPreference.setTitle(com.belravo.trillian.android.R.string.TEXT__Settings__Theme_AccentColor_ForLightTheme);
            this.accentDarkPreference.setTitle(com.belravo.trillian.android.R.string.TEXT__Settings__Theme_AccentColor_ForDarkTheme);
        } else {
            this.accentLightPreference.setTitle(com.belravo.trillian.android.R.string.TEXT__Settings__Theme_AccentColor);
            this.accentDarkPreference.setTitle(com.belravo.trillian.android.R.string.TEXT__Settings__Theme_AccentColor);
        }
        View view = pref.widgetView;
        if (view != null) {
            view.invalidate();
        }
        pref.setSummary(accentColor.name);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen right after the base class is created; the constructor's
        // skipNextResume stops the following onResume from building it again.
        super.onCreate(savedInstanceState);
        buildPreferenceScreen();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wraps the preference list in the settings_screen layout. The base class creates the list
        // view with content_frame passed as its container, and the code then adds that view to the
        // frame itself. The returned root, not the list, becomes the fragment's view, which is
        // where onViewCreated finds the toolbar.
        View rootView = inflater.inflate(com.belravo.trillian.android.R.layout.settings_screen, container, false);
        ViewGroup contentFrame = (ViewGroup) rootView.findViewById(com.belravo.trillian.android.R.id.content_frame);
        View prefView = super.onCreateView(inflater, contentFrame, savedInstanceState);
        ViewGroup contentFrame2 = (ViewGroup) rootView.findViewById(com.belravo.trillian.android.R.id.content_frame);
        contentFrame2.addView(prefView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Saves account options first, then restarts TrillianActivity when the stored theme
        // differs from initialTheme or an accent was picked, and finally posts AccountCleanupTask
        // to the named background thread. Any failure is logged, and super.onDestroy still runs
        // because it sits outside the try.
        try {
            saveAccountSettings();
            if (this.themePreference != null && !StringUtils.stringEquals(this.initialTheme, PreferenceManager.getDefaultSharedPreferences(TrillianApplication.N).getString("theme", "follow_system"))) {
                ActivityNavigator.restart(TrillianActivity.class, true, null);
            } else if (this.accentChanged) {
                ActivityNavigator.restart(TrillianActivity.class, true, null);
            }
            BackgroundExecutor.post("JobThreads.ModalDialog_Stuff_Thread", new AccountCleanupTask(), -1);
        } catch (Throwable t) {
            ErrorLogger.log(t, new StringBuilder("::onDestroy: exception: "), "Trillian/UI");
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause and resume both set adjust-resize with the keyboard hidden on the activity window.
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onResume() {
        super.onResume();
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The first resume after creation is skipped because the screen was just built. Each later
        // resume rebuilds, so the rows reflect changes made elsewhere, such as a notification
        // permission granted in system settings.
        if (this.skipNextResume) {
            this.skipNextResume = false;
            return;
        }
        buildPreferenceScreen();
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		TypedValue typedValue;
		Toolbar toolbar;
		super.onViewCreated(view, savedInstanceState);
		typedValue = new TypedValue();
		// The background comes from a theme attribute: a resource reference is applied as a
		// resource, and otherwise the resolved data is used directly as a color.
		requireActivity().getTheme().resolveAttribute(com.belravo.trillian.android.R.attr.GroupedSettings_backgroundColor, typedValue, true);
		if(typedValue.resourceId!=0){
			view.setBackgroundResource(typedValue.resourceId);
		}
		else {
			view.setBackgroundColor(typedValue.data);
		}
		// Below API 30, window insets are handled by LegacyWindowInsets, plus a ViewPostRunnable
		// posted to run later on the UI thread.
		if(Build.VERSION.SDK_INT<30){
			LegacyWindowInsets.apply(view);
			view.post(new ViewPostRunnable(view,2));
		}
		// When the layout has a toolbar, it becomes the support action bar with an up arrow and
		// the settings title. Its background and the app bar's are cleared and elevation set to
		// zero, so the themed page background shows through, and up clicks go to
		// ToolbarNavigationListener.
		if((toolbar = (Toolbar) view.findViewById(com.belravo.trillian.android.R.id.toolbar))!=null){
			((androidx.appcompat.app.AppCompatActivity) requireActivity()).setSupportActionBar(toolbar);
			androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) requireActivity()).getSupportActionBar();
			if(actionBar!=null){
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.show();
				actionBar.setTitle(com.belravo.trillian.android.R.string.TEXT__Settings__TOPBAR__Title);
			}
			toolbar.setBackground(null);
			AppBarLayout appBarLayout = (AppBarLayout) view.findViewById(com.belravo.trillian.android.R.id.toolbar_group);
			if(appBarLayout!=null){
				appBarLayout.setBackground(null);
				appBarLayout.setTargetElevation(0.0f);
			}
			toolbar.setNavigationOnClickListener(new ToolbarNavigationListener(this));
		}
		// The callback disables itself and dispatches back again, so the next enabled handler, or
		// the default one, performs the back action. It is tied to the view lifecycle and is
		// removed with the view.
		requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new androidx.activity.OnBackPressedCallback(true){
				@Override
				public void handleOnBackPressed() {
					setEnabled(false);
					requireActivity().getOnBackPressedDispatcher().onBackPressed();
				}
			});
	}
}
