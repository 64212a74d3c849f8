/*
 * Builds the account settings screen in code: a profile header with avatar and name, an optional
 * subscription-status entry, one entry per registered device, display name, email, password, an
 * optional passcode and an optional delete-account button. onCreate assembles the tree and
 * refreshAccountPreferences fills in titles and summaries, again on every onResume. Email changes
 * go to the server over HTTP at once, while password and passcode go through separate dialog
 * callbacks. syncProfileChanges, run from onDestroy, compares the fragment's name and display-name
 * fields with stored values and sends any difference.
 */
package com.belravo.trillian.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.InputStream;
import java.util.Locale;
import java.util.Vector;

import events.EmailChangedEvent;

public class SettingsTrillianFragment extends PreferenceFragmentCompatThemed {
    /**
     * Header views, captured on each bind of the profile entry and null until the first bind;
     * updateNameText checks nameView for this.
     */
    public ContactListTreeHelper.AvatarImageView avatarView;
    public TextView nameView;
    public TextView subtitleView;
    /**
     * Working copies of the profile's first and last name, loaded on the first bind and compared
     * with the stored profile by syncProfileChanges.
     */
    public String firstName = "";
    public String lastName = "";
    /**
     * Guards that first load so later rebinds keep the current values of firstName and lastName.
     */
    public boolean nameLoaded = false;
    /**
     * False when the account's display-name setting is "0"; recomputed on every header bind and
     * every refresh, and read by both name dialogs.
     */
    public boolean displayNameEditable = true;
    /**
     * Reset from the current identity on each refresh; syncProfileChanges sends it when it differs
     * from the identity's display name.
     */
    public String displayName = "";
    /**
     * Requested avatar size in pixels for ImagePickerHelper; zero until onCreate sets it.
     */
    public int avatarSizePx;

    /**
     * Set by PasswordChangeCallback just before it requests the password update; being static, one
     * set is held per process, that of the latest request.
     */
    public static AlertDialog passwordDialog;
    public static CircularProgressIndicator passwordProgress;
    public static Button passwordButton;

    /**
     * Created in onCreate; proStatusPreference stays null when the subscription section is hidden
     * and passcodePreference when no passcode is enforced, which refreshAccountPreferences checks
     * before use.
     */
    public Preference proStatusPreference, displayNamePreference, emailPreference, passwordPreference, passcodePreference;
    public Preference meEntryPreference;
    public DeleteAccountPreference deleteAccountPreference;

    /**
     * Resolves the theme's primary text colour attribute and loads it by its resource id, so the
     * attribute must point to a colour resource rather than a raw value; needs an attached
     * activity.
     */
    public final ColorStateList getPrimaryTextColor() {
        TypedValue tv = new TypedValue();
        getActivity().getTheme().resolveAttribute(android.R.attr.textColorPrimary, tv, true);
        return getResources().getColorStateList(tv.resourceId);
    }

    /**
     * Builds a filled text-input box in the theme's grouped-field colour, tinted with the accent
     * colour. The first and last flags round only the top or bottom corners by 4 dp so fields
     * stacked in one container read as a single group: the name dialog passes true,false then
     * false,true, the single display-name field true,true. At density 2.0 the rounded corners get
     * an 8 px radius while inner edges stay square.
     */
    public final TextInputLayout createFieldLayout(String hint, boolean first, boolean last) {
        int tintColor = GroupNameResolver.getInstance().getAccentColor();
        TypedValue filledTv = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.GroupedField_backgroundColor, filledTv, true);
        int filledColor = filledTv.data;

        float density = getResources().getDisplayMetrics().density;
        float topRadius = first ? 4 * density : 0;
        float bottomRadius = last ? 4 * density : 0;

        TextInputLayout layout = new TextInputLayout(getActivity(), null, R.attr.textInputFilledStyle);
        layout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_FILLED);
        layout.setBoxBackgroundColor(filledColor);
        layout.setBoxStrokeColor(tintColor);
        layout.setHintTextColor(ColorStateList.valueOf(tintColor));
        layout.setBoxCornerRadii(topRadius, topRadius, bottomRadius, bottomRadius);
        layout.setHint(hint);
        layout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        return layout;
    }

    /**
     * Fallback order is first and last name, then the identity's display name, then the logged-in
     * account name, then the not-set text. Null parts count as empty and trim removes the joining
     * space, so a first name Ann with a null last name shows "Ann" and two nulls fall through to
     * the display name.
     */
    public static void updateNameText(SettingsTrillianFragment self) {
        // nameView exists only after the profile entry has been bound, so earlier calls do
        // nothing.
        if (self.nameView == null) return;
        String name = (self.firstName != null ? self.firstName : "") + " " + (self.lastName != null ? self.lastName : "");
        name = name.trim();
        if (name.length() == 0) {
            String accountDisplayName = ConnectionManager.getInstance().getCurrentIdentityDisplayName();
            if (accountDisplayName != null && accountDisplayName.length() > 0) {
                name = accountDisplayName;
            } else if (TrillianAPI.GetInstance().IsAstraLoggedIn()) {
                name = TrillianAPI.GetInstance().GetAstraAccountName();
            }
        }
        if (name.length() == 0) {
            self.nameView.setText(GroupNameResolver.getInstance().getString(R.string.TEXT__SettingsTrillian__Value__NotSet));
        } else {
            self.nameView.setText(name);
        }
    }

    /**
     * Stores the user's own avatar for the logged-in account and then posts an AvatarUpdateEvent
     * with the given hash and content type. Null or empty bytes store null data and a null type,
     * clearing the avatar, and the event is still posted. Any Throwable is logged and swallowed,
     * so callers never see a failure.
     */
    public static void persistOwnAvatar(String sha256, String contentType, byte[] bytes) {
        try {
            String accountId = TrillianAPI.GetInstance().GetAstraAccountName();
            // Without an account name nothing is stored and no event is posted.
            if (accountId == null) return;

            if (bytes != null && bytes.length > 0) {
                ContactList.getInstance().setAvatar("ASTRA", accountId, bytes, contentType);
            } else {
                ContactList.getInstance().setAvatar("ASTRA", accountId, null, null);
            }

            EventDispatcher bus = EventDispatcher.getDefault();
            AvatarUpdateEvent event = new AvatarUpdateEvent(accountId, sha256, contentType, 0);
            bus.post(event);
        } catch (Throwable t) {
            ErrorLogger.logException(t, new StringBuilder("PersistOwnAvatarToDb: "), "Trillian/UI");
        }
    }

    /**
     * Checks a password against the account's policy and shows one alert listing every broken
     * rule; returns true only when none is broken. A null account or a missing setting means
     * policy 0 and minimum length 8. Example: policy 5 with "abcdefgh" passes both length rules
     * but fails the upper-case and digit rules, so the alert carries two messages.
     */
    public static boolean validatePassword(String password, AstraAccountsStorage.AstraAccount account) {
        int policy;
        if (account != null && account.hasSetting("trillian.password.policy")) {
            policy = account.getIntSetting("trillian.password.policy");
        } else {
            policy = 0;
        }
        // The minimum never drops below 8: a stored 6 gives 8, a stored 12 gives 12.
        int minLength = Math.max(account != null && account.hasSetting("trillian.password.minimum_length")
                ? account.getIntSetting("trillian.password.minimum_length") : 8, 8);
        // Null is checked as the empty string, which then fails the minimum-length rule.
        if (password == null) {
            password = "";
        }
        StringBuilder problems = new StringBuilder();
        // The upper bound of 32 is fixed and, unlike the minimum, not read from the account.
        if (password.length() > 32) {
            // Each rule adds the separator only when text already exists, so the joined list never
            // starts with one.
            if (problems.length() > 0) {
                problems.append(";\n\n");
            }
            problems.append(GroupNameResolver.getInstance().getString(R.string.TEXT__CreatePasswordScreen__Alert__password_wrong_length));
        }
        if (password.length() < minLength) {
            if (problems.length() > 0) {
                problems.append(";\n\n");
            }
            problems.append(GroupNameResolver.getInstance().getStringWithArgs(R.string.TEXT__Alert_Validate_Password_By_Policy__Text_MinLength, new String[]{"num", String.valueOf(minLength)}));
        }
        // Policy bits: 1 upper case, 2 lower case, 4 digit, 8 symbol
        if ((policy & 1) == 1 && password.toLowerCase().equals(password)) {
            if (problems.length() > 0) {
                problems.append(";\n\n");
            }
            problems.append(GroupNameResolver.getInstance().getString(R.string.TEXT__Alert_Validate_Password_By_Policy__Text_Upper));
        }
        // Mirror test for lower case: upper-casing must change at least one character.
        if ((policy & 2) == 2 && password.toUpperCase().equals(password)) {
            if (problems.length() > 0) {
                problems.append(";\n\n");
            }
            problems.append(GroupNameResolver.getInstance().getString(R.string.TEXT__Alert_Validate_Password_By_Policy__Text_Lower));
        }
        if ((policy & 4) == 4) {
            boolean hasDigit = false;
            // Scans every character; Character.isDigit also accepts non-ASCII digits.
            for (char c : password.toCharArray()) {
                if (Character.isDigit(c)) {
                    hasDigit = true;
                }
            }
            if (!hasDigit) {
                if (problems.length() > 0) {
                    problems.append(";\n\n");
                }
                problems.append(GroupNameResolver.getInstance().getString(R.string.TEXT__Alert_Validate_Password_By_Policy__Text_Numerals));
            }
        }
        if ((policy & 8) == 8) {
            boolean hasSymbol = false;
            for (char c : password.toCharArray()) {
                // A symbol is one of the listed ASCII punctuation marks or the plus-minus sign;
                // any other character, including non-ASCII letters, does not count.
                if ("!@#$%^&*()-+[];:'\"\\|,<.>/?`~\u00b1{}_=".indexOf(c) >= 0) {
                    hasSymbol = true;
                }
            }
            if (!hasSymbol) {
                if (problems.length() > 0) {
                    problems.append(";\n\n");
                }
                problems.append(GroupNameResolver.getInstance().getString(R.string.TEXT__Alert_Validate_Password_By_Policy__Text_Symbols));
            }
        }
        if (problems.length() > 0) {
            // The joined problem list is substituted for the text placeholder of the main alert
            // string.
            ActivityNavigator.showAlert(GroupNameResolver.getInstance().getStringWithArgs(R.string.TEXT__Alert_Validate_Password_By_Policy__Text_Main, new String[]{"text", problems.toString()}), null, null);
            return false;
        }
        return true;
    }

    /**
     * Builds the whole preference tree in code, since onCreatePreferences is empty. Without a
     * current account it returns right after super and builds nothing; onViewCreated then pops the
     * back stack. The tree is installed, stripped of reserved icon space, and then filled in by
     * refreshAccountPreferences.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AstraAccountsStorage.getInstance().getCurrentAccount() == null) {
            return;
        }

        PreferenceManager pm = getPreferenceManager();
        Context context = pm.getContext();

        PreferenceScreen screen = pm.createPreferenceScreen(context);

        // Profile header entry; every bind recaptures the header views into the fragment's fields,
        // rewires the avatar and name clicks, and redraws avatar, name and subtitle from current
        // account data.
        meEntryPreference = new Preference(context, null) {
            @Override
            public final void onBindViewHolder(PreferenceViewHolder holder) {
                super.onBindViewHolder(holder);

                avatarView = (ContactListTreeHelper.AvatarImageView) holder.findViewById(R.id.TrillianScreen_Me_AvatarImage);
                View avatarContainer = holder.findViewById(R.id.TrillianScreen_Me_AvatarContainer);
                nameView = (TextView) holder.findViewById(R.id.TrillianScreen_Me_Name);
                subtitleView = (TextView) holder.findViewById(R.id.TrillianScreen_Me_Subtitle);
                View nameContainer = holder.findViewById(R.id.TrillianScreen_Me_NameContainer);

                avatarContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // The avatar picker opens unless the account's avatar setting is exactly
                        // "0".
                        if (!StringUtils.isEqualTo(AstraAccountsStorage.getInstance().getCurrentAccount().getSetting("trillian.settings.avatar"), "0")) {
                            final FragmentActivity activity = SettingsTrillianFragment.this.getActivity();

                            // The picker offers take photo and browse, edit while an edited
                            // image exists and delete while avatar bytes are known.
                            ImagePickerHelper.showPickerDialog(activity);
                        }
                    }
                });

                // Recomputed on each bind so a changed account setting applies to the name click
                // below.
                displayNameEditable = !StringUtils.isEqualTo(AstraAccountsStorage.getInstance().getCurrentAccount().getSetting("trillian.settings.displayname"), "0");
                nameContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // getActivity is null once the fragment is detached, so a late click
                        // builds nothing.
                        if (displayNameEditable && SettingsTrillianFragment.this.getActivity() != null) {
                            final LinearLayout container = new LinearLayout(SettingsTrillianFragment.this.getActivity());
                            container.setOrientation(LinearLayout.VERTICAL);
                            float density = SettingsTrillianFragment.this.getResources().getDisplayMetrics().density;
                            int paddingH = (int) (24 * density);
                            int paddingV = (int) (16 * density);
                            container.setPadding(paddingH, paddingV, paddingH, 0);

                            String firstNameHint = GroupNameResolver.getInstance().getString(R.string.TEXT__RegisterUserWizard_MePage__FirstNameEditHint);
                            TextInputLayout firstNameLayout = createFieldLayout(firstNameHint, true, false);
                            final TextInputEditText firstNameInput = new TextInputEditText(firstNameLayout.getContext(), null);
                            firstNameInput.setTextColor(getPrimaryTextColor());
                            // Person-name input with suggestions off; the field starts from the
                            // fragment's current firstName, not the stored profile.
                            firstNameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                            firstNameInput.setText(SettingsTrillianFragment.this.firstName);
                            firstNameLayout.addView(firstNameInput);
                            container.addView(firstNameLayout);

                            String lastNameHint = GroupNameResolver.getInstance().getString(R.string.TEXT__RegisterUserWizard_MePage__LastNameEditHint);
                            TextInputLayout lastNameLayout = createFieldLayout(lastNameHint, false, true);
                            final TextInputEditText lastNameInput = new TextInputEditText(lastNameLayout.getContext(), null);
                            lastNameInput.setTextColor(getPrimaryTextColor());
                            lastNameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                            lastNameInput.setText(SettingsTrillianFragment.this.lastName);
                            lastNameLayout.addView(lastNameInput);
                            container.addView(lastNameLayout);

                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(SettingsTrillianFragment.this.getActivity(), 0);
                            builder.setTitle(R.string.TEXT__SettingsTrillian__Dialog__EditName__Title);
                            // EditNameConfirmListener receives the fragment and both inputs; the
                            // negative button has no listener, so it only dismisses the dialog.
                            AlertDialog dialog = builder.setView(container)
                                    .setPositiveButton(R.string.TEXT__Button__Change, new EditNameConfirmListener(SettingsTrillianFragment.this, firstNameInput, lastNameInput))
                                    .setNegativeButton(R.string.TEXT__Button__Cancel, null)
                                    .create();
                            DialogHelper.styleDialog(dialog);
                            // Asks for the keyboard as soon as the dialog window appears;
                            // EditNameShowListener gets the first input when the dialog is shown.
                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            dialog.setOnShowListener(new EditNameShowListener(firstNameInput));
                            dialog.show();
                        }
                    }
                });

                // 72 dp in pixels, for example 216 at density 3.0, is the size requested for the
                // identity avatar and for the initials image.
                int avatarDips = (int) (72 * SettingsTrillianFragment.this.getResources().getDisplayMetrics().density);
                Bitmap accountBitmap = ConnectionManager.getInstance().getCurrentIdentityAvatar(avatarDips);
                Bitmap displayBitmap;
                // A stored avatar is rounded on the avatar background colour; without one, an
                // initials image is drawn from the display name and profile names in the accent
                // colour.
                if (accountBitmap != null) {
                    ContactListTreeHelper.AvatarImageView imageView = SettingsTrillianFragment.this.avatarView;
                    int bgColor = GroupNameResolver.getInstance().getAvatarBackground();
                    displayBitmap = ContactListTreeHelper.roundBitmap(accountBitmap, bgColor, true);
                    imageView.setImageBitmap(displayBitmap);
                } else {
                    String name = ConnectionManager.getInstance().getCurrentIdentityDisplayName();
                    AstraAccountsStorage.AstraAccount.AccountProfile profile = AstraAccountsStorage.getInstance().getCurrentAccount().profile;
                    displayBitmap = ContactListTreeHelper.renderInitialsAvatar(name, profile.firstName, profile.lastName, GroupNameResolver.getInstance().getAccentColor(), -1, avatarDips, true, false, true);
                    SettingsTrillianFragment.this.avatarView.setImageBitmap(displayBitmap);
                }

                // Names are read from the stored profile once per fragment and only when logged
                // in; nulls become empty strings so later comparisons and dialogs start from text.
                if (!SettingsTrillianFragment.this.nameLoaded && TrillianAPI.GetInstance().IsAstraLoggedIn()) {
                    SettingsTrillianFragment.this.firstName = AstraAccountsStorage.getInstance().getAccount(TrillianAPI.GetInstance().GetAstraAccountName()).profile.firstName;
                    SettingsTrillianFragment.this.lastName = AstraAccountsStorage.getInstance().getAccount(TrillianAPI.GetInstance().GetAstraAccountName()).profile.lastName;
                    if (SettingsTrillianFragment.this.firstName == null) {
                        SettingsTrillianFragment.this.firstName = "";
                    }
                    if (SettingsTrillianFragment.this.lastName == null) {
                        SettingsTrillianFragment.this.lastName = "";
                    }
                    SettingsTrillianFragment.this.nameLoaded = true;
                }

                // Runs after the load above so the header shows the names just read.
                updateNameText(SettingsTrillianFragment.this);

                // The subtitle shows the logged-in account name and is hidden otherwise.
                if (TrillianAPI.GetInstance().IsAstraLoggedIn()) {
                    SettingsTrillianFragment.this.subtitleView.setText(TrillianAPI.GetInstance().GetAstraAccountName());
                    SettingsTrillianFragment.this.subtitleView.setVisibility(View.VISIBLE);
                } else {
                    SettingsTrillianFragment.this.subtitleView.setVisibility(View.GONE);
                }
            }
        };
        meEntryPreference.setLayoutResource(R.layout.settings_trillian_me_entry);
        meEntryPreference.setKey("trillian_screen.me_entry");
        screen.addPreference(meEntryPreference);

        // The subscription section, and with it proStatusPreference, exists only when the account
        // does not hide it.
        if (!AstraAccountsStorage.getInstance().getCurrentAccount().isProSectionHidden()) {
            PreferenceCategoryThemed proCategory = new PreferenceCategoryThemed(context, null);
            proCategory.setTitle(R.string.TEXT__SettingsTrillian__Section__TrillianPro);
            screen.addPreference(proCategory);

            proStatusPreference = new Preference(context, null);
            proStatusPreference.setKey("trillian_screen.trillianProStatus");
            proCategory.addPreference(proStatusPreference);
        }

        // The devices category is always added but receives entries only while logged in.
        PreferenceCategoryThemed devicesCategory = new PreferenceCategoryThemed(context, null);
        devicesCategory.setTitle(R.string.TEXT__SettingsTrillian__Section__Devices);
        screen.addPreference(devicesCategory);

        if (TrillianAPI.GetInstance().IsAstraLoggedIn()) {
            // The same Vector is captured by each click listener, which reads its entry by index
            // at click time.
            final Vector<AstraAccountsStorage.AstraAccount.DeviceEntry> devices = AstraAccountsStorage.getInstance().getAccount(TrillianAPI.GetInstance().GetAstraAccountName()).devices;
            int deviceCount = devices.size();

            for (int i = 0; i < deviceCount; i++) {
                // Final copy of the loop index for use in the anonymous listener below.
                final int deviceIndex = i;
                // Each bind removes the minimum width of the icon's container and sets its end
                // padding to 16 dp, tightening the gap between icon and text.
                Preference devicePreference = new Preference(context, null) {
                    @Override
                    public final void onBindViewHolder(PreferenceViewHolder holder) {
                        super.onBindViewHolder(holder);
                        View iconView = holder.findViewById(android.R.id.icon);
                        if (iconView != null && iconView.getParent() instanceof View) {
                            View parent = (View) iconView.getParent();
                            int endPadding = (int) (16 * SettingsTrillianFragment.this.getResources().getDisplayMetrics().density);
                            parent.setMinimumWidth(0);
                            parent.setPadding(parent.getPaddingLeft(), parent.getPaddingTop(), endPadding, parent.getPaddingBottom());
                        }
                    }
                };

                devicePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public final boolean onPreferenceClick(Preference preference) {
                        try {
                            FragmentActivity activity = SettingsTrillianFragment.this.getActivity();
                            // The chosen device is handed over through the device-info fragment's
                            // static deviceInfo field before navigating there.
                            TrillianDeviceInfoFragment.deviceInfo = devices.elementAt(deviceIndex);
                            try {
                                NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
                                // A value of -1 leaves each animation unset when
                                // AnimationFlags.enabled is false; otherwise the shared-axis X
                                // animations are used for enter, exit and both pop directions.
                                int enterAnim = -1, exitAnim = -1, popEnterAnim = -1, popExitAnim = -1;
                                if (AnimationFlags.enabled) {
                                    enterAnim = R.anim.m3_shared_axis_x_enter;
                                    exitAnim = R.anim.m3_shared_axis_x_exit;
                                    popEnterAnim = R.anim.m3_shared_axis_x_pop_enter;
                                    popExitAnim = R.anim.m3_shared_axis_x_pop_exit;
                                }
                                navController.navigate(R.id.trillianDeviceInfoFragment, null,
                                        new NavOptions(false, false, -1, false, false, enterAnim, exitAnim, popEnterAnim, popExitAnim));
                            } catch (Throwable t) {
                                ErrorLogger.error("Trillian/UI", "::Display: nav exception: " + t.toString());
                            }
                        } catch (Throwable t) {
                            ErrorLogger.logException(t, new StringBuilder("::onPreferenceClick: exception: "), "Trillian/UI");
                        }
                        // Always reports the click as handled, whether or not navigation
                        // succeeded.
                        return true;
                    }
                });

                // The name is cut at its first dot unless the dot is the first character:
                // "laptop.local" becomes "laptop", ".hidden" stays as is.
                String deviceName = devices.elementAt(i).deviceName;
                if (deviceName != null && deviceName.indexOf('.') > 0) {
                    deviceName = deviceName.substring(0, deviceName.indexOf('.'));
                }

                // The platform keeps only the text between the first slash and the next space
                // after it, and only when both exist with the slash not first: "app/Android phone"
                // gives "Android", while "Android" alone stays unchanged.
                String platform = devices.elementAt(i).platform;
                if (platform != null && platform.indexOf('/') > 0 && platform.indexOf(' ', platform.indexOf('/')) > 0) {
                    platform = platform.substring(platform.indexOf('/') + 1, platform.indexOf(' ', platform.indexOf('/')));
                }

                devicePreference.setTitle(deviceName);
                devicePreference.setSummary(platform);

                // Icon choice compares the shortened platform in upper case with a fixed list of
                // names; anything unmatched, and a null platform, keeps the generic icon. For
                // example "Win" becomes "WIN" and picks the Windows icon.
                int iconRes = R.drawable.ic_device_generic;
                if (platform != null) {
                    String lowerPlatform = platform.toUpperCase(Locale.US);
                    if (lowerPlatform.equals("ANDROID")) {
                        iconRes = R.drawable.ic_device_android;
                    } else if (lowerPlatform.equals("WINDOWS") || lowerPlatform.equals("WIN")) {
                        iconRes = R.drawable.ic_device_windows;
                    } else if (lowerPlatform.equals("MAC") || lowerPlatform.equals("MACOS")) {
                        iconRes = R.drawable.ic_device_mac;
                    } else if (lowerPlatform.equals("IOS") || lowerPlatform.equals("IPHONE") || lowerPlatform.equals("IPAD")) {
                        iconRes = R.drawable.ic_device_ios;
                    } else if (lowerPlatform.equals("WEB") || lowerPlatform.equals("FIREFOX") || lowerPlatform.equals("CHROME") || lowerPlatform.equals("SAFARI") || lowerPlatform.equals("EDGE")) {
                        iconRes = R.drawable.ic_device_web;
                    }
                }
                devicePreference.setIcon(iconRes);
                // Keys use the loop index, so each device entry gets a distinct key.
                devicePreference.setKey("trillian_screen.device" + i);
                devicesCategory.addPreference(devicePreference);
            }
        }

        // The information category holds display name, email, password and, when enforced,
        // passcode.
        PreferenceCategoryThemed infoCategory = new PreferenceCategoryThemed(context, null);
        infoCategory.setTitle(R.string.TEXT__SettingsTrillian__Section__Information);
        screen.addPreference(infoCategory);

        displayNamePreference = new Preference(context, null);
        // Returns false when editing is off, leaving the click unhandled; otherwise it builds a
        // single filled field prefilled with displayName, with the same 24 dp and 16 dp padding as
        // the name dialog.
        displayNamePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public final boolean onPreferenceClick(Preference preference) {
                if (!SettingsTrillianFragment.this.displayNameEditable) {
                    return false;
                }
                LinearLayout container = new LinearLayout(SettingsTrillianFragment.this.getActivity());
                container.setOrientation(LinearLayout.VERTICAL);
                float density = SettingsTrillianFragment.this.getResources().getDisplayMetrics().density;
                int paddingH = (int) (24 * density);
                int paddingV = (int) (16 * density);
                container.setPadding(paddingH, paddingV, paddingH, 0);

                String label = GroupNameResolver.getInstance().getString(R.string.TEXT__SettingsTrillian__IM_DisplayName__Label);
                TextInputLayout inputLayout = SettingsTrillianFragment.this.createFieldLayout(label, true, true);
                TextInputEditText editText = new TextInputEditText(inputLayout.getContext(), null);
                editText.setTextColor(SettingsTrillianFragment.this.getPrimaryTextColor());
                editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
                editText.setText(SettingsTrillianFragment.this.displayName);
                inputLayout.addView(editText);
                container.addView(inputLayout);

                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(SettingsTrillianFragment.this.getActivity(), 0);
                builder.setTitle(R.string.TEXT__SettingsTrillian__IM_DisplayName__DialogTitle);
                // DisplayNameConfirmListener gets the fragment and the input, and
                // EditNameShowListener is reused here with the single field.
                AlertDialog dialog = builder.setView(container)
                        .setPositiveButton(R.string.TEXT__Button__Change, new DisplayNameConfirmListener(SettingsTrillianFragment.this, editText))
                        .setNegativeButton(R.string.TEXT__Button__Cancel, null)
                        .create();
                DialogHelper.styleDialog(dialog);
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                dialog.setOnShowListener(new EditNameShowListener(editText));
                dialog.show();
                return true;
            }
        });
        infoCategory.addPreference(displayNamePreference);

        emailPreference = new Preference(context, null);
        emailPreference.setKey("trillian_screen.emailEdit");
        infoCategory.addPreference(emailPreference);

        // Disabled up front when the account locks email; the click handler checks the lock again
        // at click time.
        if (AstraAccountsStorage.getInstance().getCurrentAccount().isEmailLocked()) {
            emailPreference.setEnabled(false);
        }
        emailPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public final boolean onPreferenceClick(Preference preference) {
                if (!AstraAccountsStorage.getInstance().getCurrentAccount().isEmailLocked()) {
                    try {
                        FragmentActivity activity = SettingsTrillianFragment.this.getActivity();
                        if (activity != null) {
                            String title = GroupNameResolver.getInstance().getString(R.string.TEXT__SettingsTrillian__Dialog__ChangeEmail__Title);
                            DialogHelper.DialogBuilder dialogBuilder = DialogHelper.createDialog(activity, title, GroupNameResolver.getInstance().getString(R.string.TEXT__Button__Change), GroupNameResolver.getInstance().getString(R.string.TEXT__Button__Cancel), new DialogHelper.DialogCallback() {
                                @Override
                                public final boolean onConfirm(DialogInterface di) {
                                    final AlertDialog dialog = (AlertDialog) di;
                                    final String email = DialogHelper.getFieldText(dialog, 0);
                                    if (email.indexOf('@') < 0 || email.indexOf('.') < 0) {
                                        ActivityNavigator.showMessage(R.string.TEXT__RegisterScreen__Alert__Validate_email, null);
                                        return false;
                                    }

                                    // Swap the confirm button for a progress indicator while the request runs
                                    DialogHelper.getField(dialog, 0).setEnabled(false);
                                    final Button confirmButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                    confirmButton.setVisibility(View.GONE);
                                    final CircularProgressIndicator progressOverlay = new CircularProgressIndicator(dialog.getContext());
                                    progressOverlay.setIndeterminate(true);
                                    int indicatorSz = (int) (dialog.getContext().getResources().getDisplayMetrics().density * 24.0f);
                                    progressOverlay.setIndicatorSize(indicatorSz);
                                    progressOverlay.setTrackThickness((int) (dialog.getContext().getResources().getDisplayMetrics().density * 3.0f));
                                    // The button's parent is cast to ViewGroup and given
                                    // LinearLayout parameters, so the button bar is expected to be
                                    // a LinearLayout.
                                    ViewGroup buttonParent = (ViewGroup) confirmButton.getParent();
                                    // Centring vertically aligns the indicator with the other buttons.
                                    LinearLayout.LayoutParams flexLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    flexLp.gravity = Gravity.CENTER_VERTICAL;
                                    buttonParent.addView(progressOverlay, flexLp);

                                    // The cleanup receives everything changed above, namely the
                                    // dialog, hidden button, its parent and the indicator, and
                                    // every failure path below runs it.
                                    final EmailChangeCleanup cleanup = new EmailChangeCleanup(dialog, confirmButton, buttonParent, progressOverlay);

                                    // Form-encoded body: account name, new email, current
                                    // password, app version, platform and a fixed client name,
                                    // each value URL-encoded except the fixed client name.
                                    StringBuilder enc = new StringBuilder("au=");
                                    enc.append(StringUtils.urlEncode(TrillianAPI.GetInstance().GetAstraAccountName())).append("&ae=").append(StringUtils.urlEncode(email)).append("&ap=");
                                    enc.append(StringUtils.urlEncode(TrillianAPI.GetInstance().GetAstraAccountPassword()));
                                    enc.append("&v=" + StringUtils.urlEncode(GroupNameResolver.getInstance().getAppVersion()))
                                            .append("&p=" + StringUtils.urlEncode("Android"))
                                            .append("&c=Trillian");

                                    // A new connection thread per request, pointed at the
                                    // email-change endpoint and resumed before the request is sent
                                    // as a POST.
                                    ConnectionThread request = new ConnectionThread(null);
                                    request.setBaseUrl("https://www.service.example/api/user/0.1/index.php/change/email");
                                    request.resume();

                                    request.sendRequest(enc.toString(), new SslCertificateHandler() {
                                        // Counts transport errors for this one request only.
                                        public int failureCount = 0;

                                        @Override
                                        public final boolean onResponse(ConnectionThread req, int statusCode, Object userData, String contentType, Vector headers, InputStream dataStream) {
                                            EmailChangeCleanup onResponse_cleanup = cleanup;
                                            try {
                                                switch (statusCode) {
                                                    case 200:
                                                        // Success needs status 200 and a content type
                                                        // containing "success" in any letter case; a 200
                                                        // without it is reported as a failed change.
                                                        if (contentType != null && contentType.toLowerCase(Locale.US).contains("success")) {
                                                            AstraAccountsStorage.AstraAccount account = AstraAccountsStorage.getInstance().getAccount(TrillianAPI.GetInstance().GetAstraAccountName());
                                                            // Only on success is the new email written to the
                                                            // stored account, announced with an
                                                            // EmailChangedEvent for the active identity, and
                                                            // then saved to storage.
                                                            account.email = email;
                                                            EventDispatcher bus = EventDispatcher.getDefault();
                                                            EmailChangedEvent event = new EmailChangedEvent(1, ConnectionManager.getInstance().getActiveIdentity().getName(), account.email);
                                                            bus.post(event);

                                                            AstraAccountsStorage.getInstance().save();

                                                            // The finishing work on the dialog goes through
                                                            // runOnUiThread with this handler and the dialog.
                                                            ActivityNavigator.instance.runOnUiThread(new EmailChangeSuccessRunnable(this, dialog));
                                                            return true;
                                                        }
                                                        onResponse_cleanup.run();
                                                        ActivityNavigator.showMessage(R.string.TEXT__SettingsTrillian__Alert__ChangeEmail__FailedToChange, null);
                                                        return true;
                                                    // Any status other than 200 runs cleanup and shows
                                                    // the server-error message.
                                                    default:
                                                        onResponse_cleanup.run();
                                                        ActivityNavigator.showMessage(R.string.TEXT__CreatePasswordScreen__Alert__Server_error, null);
                                                        return true;
                                                }
                                            } catch (Throwable t) {
                                                // An exception while handling the response also runs
                                                // cleanup, then shows the internal-error message and
                                                // logs the exception.
                                                onResponse_cleanup.run();
                                                ActivityNavigator.showMessage(R.string.TEXT__SettingsTrillian__Alert__ChangeEmail__Internal_error, null);
                                                ErrorLogger.logException(t, new StringBuilder("::OnResponseData: exception: "), "Trillian/UI");
                                            }
                                            return true;
                                        }

                                        @Override
                                        public final boolean onError(ConnectionThread req, Object userData, Object error) {
                                            // The fifth error ends the attempt with cleanup and
                                            // the server-error message; the first four return
                                            // false.
                                            if (++this.failureCount >= 5) {
                                                cleanup.run();
                                                ActivityNavigator.showMessage(R.string.TEXT__CreatePasswordScreen__Alert__Server_error, null);
                                                return true;
                                            }
                                            return false;
                                        }
                                    }, null, "POST", false, null);
                                    // The confirm callback returns false on every path, including
                                    // once the request is sent.
                                    return false;
                                }
                            }, new AcceptingDialogCallback());
                            // The single field starts with the stored email, or empty text when
                            // none is stored.
                            dialogBuilder.addField(GroupNameResolver.getInstance().getString(R.string.TEXT__SettingsTrillian__Dialog__ChangeEmail__NewEmailEditHint), AstraAccountsStorage.getInstance().getCurrentAccount().email != null ? AstraAccountsStorage.getInstance().getCurrentAccount().email : "");
                            Dialog dialog = dialogBuilder.build();
                            dialogBuilder.getFieldView(0).setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            dialog.show();
                            return true;
                        }
                        // With no activity attached nothing is shown, yet the click still counts
                        // as handled, as it does when email is locked.
                        return true;
                    } catch (Throwable t) {
                        ErrorLogger.logException(t, new StringBuilder("::onPreferenceClick: exception: "), "Trillian/UI");
                        return true;
                    }
                }
                return true;
            }
        });

        passwordPreference = new Preference(context, null);
        passwordPreference.setKey("trillian_screen.passwordEdit");
        infoCategory.addPreference(passwordPreference);

        // Password changes are blocked when either of two account settings is present and equals
        // 0; a missing setting does not block.
        if ((AstraAccountsStorage.getInstance().getCurrentAccount().hasSetting("trillian.password_changing") && AstraAccountsStorage.getInstance().getCurrentAccount().getIntSetting("trillian.password_changing") == 0) ||
                (AstraAccountsStorage.getInstance().getCurrentAccount().hasSetting("trillian.password.allow_changing") && AstraAccountsStorage.getInstance().getCurrentAccount().getIntSetting("trillian.password.allow_changing") == 0)) {
            passwordPreference.setEnabled(false);
        }
        passwordPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public final boolean onPreferenceClick(Preference preference) {
                // Same test again at click time; a blocked click does nothing but still counts as
                // handled.
                if ((AstraAccountsStorage.getInstance().getCurrentAccount().hasSetting("trillian.password_changing") && AstraAccountsStorage.getInstance().getCurrentAccount().getIntSetting("trillian.password_changing") == 0) ||
                        (AstraAccountsStorage.getInstance().getCurrentAccount().hasSetting("trillian.password.allow_changing") && AstraAccountsStorage.getInstance().getCurrentAccount().getIntSetting("trillian.password.allow_changing") == 0)) {
                    return true;
                }
                try {
                    FragmentActivity activity = SettingsTrillianFragment.this.getActivity();
                    if (activity != null) {
                        String title = GroupNameResolver.getInstance().getString(R.string.TEXT__SettingsTrillian__Dialog__ChangePassword__Title);
                        DialogHelper.DialogBuilder dialogBuilder = DialogHelper.createDialog(activity, title, GroupNameResolver.getInstance().getString(R.string.TEXT__Button__Change), GroupNameResolver.getInstance().getString(R.string.TEXT__Button__Cancel), new PasswordChangeCallback(), new PasswordCancelCallback());

                        // Field order 0 current, 1 new, 2 confirm is the order
                        // PasswordChangeCallback reads.
                        dialogBuilder.addField(GroupNameResolver.getInstance().getString(R.string.TEXT__SettingsTrillian__Dialog__ChangePassword__CurrentPasswordEditHint), "");
                        dialogBuilder.addField(GroupNameResolver.getInstance().getString(R.string.TEXT__SettingsTrillian__Dialog__ChangePassword__NewPasswordEditHint), "");
                        dialogBuilder.addField(GroupNameResolver.getInstance().getString(R.string.TEXT__SettingsTrillian__Dialog__ChangePassword__ConfirmNewPasswordEditHint), "");

                        // All three fields hide their input as password text.
                        dialogBuilder.getFieldView(0).setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                        dialogBuilder.getFieldView(1).setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                        dialogBuilder.getFieldView(2).setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

                        Dialog dialog = dialogBuilder.build();
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        dialog.show();
                        return true;
                    }
                    return true;
                } catch (Throwable t) {
                    ErrorLogger.logException(t, new StringBuilder("::onPreferenceClick: exception: "), "Trillian/UI");
                    return true;
                }
            }
        });

        // The passcode entry exists only while a passcode is enforced on the network, and the
        // click re-checks that before showing the dialog.
        if (PasscodeActivity.isPasscodeEnforcedOnNetwork()) {
            passcodePreference = new Preference(context, null);
            passcodePreference.setKey("trillian_screen.passcodeEdit");
            infoCategory.addPreference(passcodePreference);

            passcodePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference preference) {
                    boolean passcodeEnforced = PasscodeActivity.isPasscodeEnforcedOnNetwork();
                    try {
                        if (passcodeEnforced) {
                            FragmentActivity activity = SettingsTrillianFragment.this.getActivity();
                            if (activity != null) {
                                String title = GroupNameResolver.getInstance().getString(R.string.TEXT__SettingsTrillian__Dialog__ChangePasscode__Title);
                                DialogHelper.DialogBuilder dialogBuilder = DialogHelper.createDialog(activity, title, GroupNameResolver.getInstance().getString(R.string.TEXT__Button__Change), GroupNameResolver.getInstance().getString(R.string.TEXT__Button__Cancel), new PasscodeChangeCallback(), new PasscodeCancelCallback());

                                // Fields 0, 1 and 2 are old, new and repeated passcode, the
                                // indexes PasscodeChangeCallback reads; all take hidden numeric
                                // input.
                                dialogBuilder.addField(GroupNameResolver.getInstance().getString(R.string.TEXT__PasscodeScreen__Edit__OldPasscode_Hint), "");
                                dialogBuilder.addField(GroupNameResolver.getInstance().getString(R.string.TEXT__PasscodeScreen__Edit__NewPasscode_Hint), "");
                                dialogBuilder.addField(GroupNameResolver.getInstance().getString(R.string.TEXT__PasscodeScreen__Edit__NewPasscodeConfirm_Hint), "");

                                dialogBuilder.getFieldView(0).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                                dialogBuilder.getFieldView(1).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                                dialogBuilder.getFieldView(2).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

                                Dialog dialog = dialogBuilder.build();
                                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                dialog.show();
                                return true;
                            }
                            return true;
                        }
                        return true;
                    } catch (Throwable t) {
                        ErrorLogger.logException(t, new StringBuilder("::onPreferenceClick: exception: "), "Trillian/UI");
                        return true;
                    }
                }
            });
        }

        // Business accounts get no delete-account entry, leaving deleteAccountPreference null.
        if (!TrillianAPI.GetInstance().IsBusinessAccount()) {
            deleteAccountPreference = new DeleteAccountPreference(context, null);
            deleteAccountPreference.setLayoutResource(R.layout.trillian_screen_delete_account);
            deleteAccountPreference.setKey("trillian_screen.deleteAccountButton");
            deleteAccountPreference.getExtras().putBoolean("no_card", true);
            screen.addPreference(deleteAccountPreference);
        }

        // The screen is installed first, and refreshPreferenceTree then walks everything added
        // above.
        setPreferenceScreen(screen);
        refreshPreferenceTree(screen);

        // Must be set before refreshAccountPreferences below, which passes it to ImagePickerHelper as the
        // requested size.
        avatarSizePx = getResources().getDimensionPixelOffset(R.dimen.accounts_avatar_picker_size);

        // Fills in summaries now; onResume repeats this each time the screen comes back.
        refreshAccountPreferences();
    }

    // Drops the reserved icon space from every preference in the tree
    public static void refreshPreferenceTree(PreferenceGroup group) {
        // Recurses into nested groups such as the categories so their entries are covered; only
        // entries that reserve space are changed.
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference pref = group.getPreference(i);
            if (pref.isIconSpaceReserved()) {
                pref.setIconSpaceReserved(false);
            }
            if (pref instanceof PreferenceGroup) {
                refreshPreferenceTree((PreferenceGroup) pref);
            }
        }
    }

    /**
     * Wraps the preference list in the settings_screen layout: the list is built with
     * content_frame as its parent for layout parameters, then added to it, and the outer view is
     * returned.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View outerView = inflater.inflate(R.layout.settings_screen, container, false);
        View prefContent = super.onCreateView(inflater, outerView.findViewById(R.id.content_frame), savedInstanceState);
        outerView.<ViewGroup>findViewById(R.id.content_frame).addView(prefContent);
        return outerView;
    }

    @Override
    public final void onDestroy() {
        // Pending profile edits are sent before picker images are cleared; both share one try, so
        // an exception is logged and super.onDestroy still runs, though a throw from the sync
        // skips the clearing.
        try {
            syncProfileChanges();
            ImagePickerHelper.clearImages();
        } catch (Throwable t) {
            ErrorLogger.logException(t, new StringBuilder("::onDestroy: exception: "), "Trillian/UI");
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        // On leaving, the window goes back to resize mode with the keyboard hidden; onResume
        // switches to pan mode while this screen shows.
        super.onPause();
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public final void onResume() {
        super.onResume();
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Reloads summaries and resets the avatar picker each time the screen returns.
        refreshAccountPreferences();
    }

    // Pushes edited names and display name to the server
    public final void syncProfileChanges() {
        // Does nothing unless logged in; names and display name are checked and sent separately.
        if (TrillianAPI.GetInstance().IsAstraLoggedIn()) {
            String myAccName = TrillianAPI.GetInstance().GetAstraAccountName();
            AstraAccountsStorage.AstraAccount account = AstraAccountsStorage.getInstance().getAccount(myAccName);

            if (account != null) {
                AstraAccountsStorage.AstraAccount.AccountProfile prof = account.profile;
                // Changed names are sent with a null middle name, while the local profile update
                // keeps the stored middle name.
                if (!StringUtils.isEqual(firstName, prof.firstName) || !StringUtils.isEqual(lastName, prof.lastName)) {
                    TrillianAPI.GetInstance().MembershipNamesUpdate(firstName, null, lastName);
                    account.updateName(firstName, prof.middleName, lastName);
                }
            }

            ConnectionManager accountManager = ConnectionManager.getInstance();
            // Compared with the current identity display name, which refreshAccountPreferences
            // copied into displayName, so only a change made since then is sent.
            if (!StringUtils.isEqual(accountManager.getCurrentIdentityDisplayName(), displayName)) {
                String identityId = accountManager.getActiveIdentity().getName();
                ConnectionManager.Identity info = accountManager.getActiveIdentity();
                String newDisplayName = displayName;
                info.displayName = newDisplayName;
                // The identity's display name falls back to its plain name when displayName is
                // null.
                info.displayName = newDisplayName != null ? newDisplayName : info.name;

                int version = TrillianAPI.GetInstance().GetServerProtocolVersion();
                // Protocol version 8 or later uses the dedicated display-name update; older
                // servers get a general identity update with null as the third argument.
                if (version >= 8) {
                    TrillianAPI.GetInstance().IdentityDisplaynameUpdate(identityId, displayName);
                } else {
                    TrillianAPI.GetInstance().IdentityUpdate(identityId, displayName, null);
                }

                // A DisplayNameEvent with account, identity and new name follows either server
                // call.
                EventDispatcher bus = EventDispatcher.getDefault();
                DisplayNameEvent evt = new DisplayNameEvent(1, myAccName, identityId, displayName);
                bus.post(evt);
            }
        }
    }

    /**
     * Does nothing when not logged in. Otherwise it resets ImagePickerHelper for this fragment and fills
     * in every summary.
     */
    public final void refreshAccountPreferences() {
        if (!TrillianAPI.GetInstance().IsAstraLoggedIn()) {
            return;
        }

        int reqSize = avatarSizePx;
        byte[] avatarBytes = ConnectionManager.getInstance().getCurrentIdentityAvatarBytes();

        try {
            // setImage keeps an empty array as null, so "no avatar" has a single form and the
            // Delete item stays hidden, and drops any earlier edit.
            ImagePickerHelper.setListener(new OwnAvatarListener(this));
            ImagePickerHelper.setImage(reqSize, avatarBytes);
        } catch (Throwable t) {
            ErrorLogger.logException(t, new StringBuilder("::SetUpRequestFlow: exception: "), "Trillian/Media");
        }

        // Present only when the subscription section is shown; branches are tested in order, the
        // first match wins, and each attaches a ProStatusClickListener.
        if (proStatusPreference != null) {
            // Lifetime: pro and either the lifetime flag or no positive expiration time.
            if (TrillianAPI.GetInstance().GetCurrentAstraAccount().isPro() && (TrillianAPI.GetInstance().GetCurrentAstraAccount().isLifetime || TrillianAPI.GetInstance().GetCurrentAstraAccount().expirationMillis <= 0)) {
                proStatusPreference.setTitle(R.string.TEXT__SettingsTrillian__TrillianPro__TopLine_ProLifetime);
                proStatusPreference.setOnPreferenceClickListener(new ProStatusClickListener(this));
            } else if (TrillianAPI.GetInstance().GetCurrentAstraAccount().isPro() && TrillianAPI.GetInstance().GetCurrentAstraAccount().expirationMillis > 1275364800000L && TrillianAPI.GetInstance().GetCurrentAstraAccount().expirationMillis < 1307664000000L) {
                proStatusPreference.setTitle(R.string.TEXT__SettingsTrillian__TrillianPro__TopLine_ProGrandfathered);
                proStatusPreference.setOnPreferenceClickListener(new ProStatusClickListener(this));
            } else if (TrillianAPI.GetInstance().GetCurrentAstraAccount().isPro()) {
                // Days are whole days since the epoch by integer division of milliseconds;
                // remaining days are the expiration day minus today's day, so 20010 against 20000
                // shows 10.
                long expirationDays = TrillianAPI.GetInstance().GetCurrentAstraAccount().expirationMillis / 1000 / 60 / 60 / 24;
                proStatusPreference.setTitle(R.string.TEXT__SettingsTrillian__TrillianPro__TopLine_ProExpiration);
                proStatusPreference.setSummary(GroupNameResolver.getInstance().getStringWithArgs(R.string.TEXT__SettingsTrillian__TrillianPro__BottomLine_ProExpiration_Expires, new String[]{"days", String.valueOf(expirationDays - (System.currentTimeMillis() / 1000 / 60 / 60 / 24))}));
                proStatusPreference.setOnPreferenceClickListener(new ProStatusClickListener(this));
            } else if (!TrillianAPI.GetInstance().GetCurrentAstraAccount().isPro() && TrillianAPI.GetInstance().GetCurrentAstraAccount().expirationMillis != 0) {
                long expirationDays2 = TrillianAPI.GetInstance().GetCurrentAstraAccount().expirationMillis / 1000 / 60 / 60 / 24;
                proStatusPreference.setTitle(R.string.TEXT__SettingsTrillian__TrillianPro__TopLine_ProExpiration);
                proStatusPreference.setSummary(GroupNameResolver.getInstance().getStringWithArgs(R.string.TEXT__SettingsTrillian__TrillianPro__BottomLine_ProExpiration_Expired, new String[]{"days", String.valueOf((System.currentTimeMillis() / 1000 / 60 / 60 / 24) - expirationDays2)}));
                proStatusPreference.setOnPreferenceClickListener(new ProStatusClickListener(this));
            } else {
                proStatusPreference.setTitle(R.string.TEXT__SettingsTrillian__TrillianPro__TopLine_NotPro);
                proStatusPreference.setOnPreferenceClickListener(new ProStatusClickListener(this));
            }
        }

        // displayName is reset from the identity here, so syncProfileChanges compares against the
        // value last shown.
        displayName = ConnectionManager.getInstance().getCurrentIdentityDisplayName();
        displayNamePreference.setTitle(R.string.TEXT__SettingsTrillian__IM_DisplayName__Label);
        displayNamePreference.setSummary(displayName);

        // These checks only ever disable entries; nothing in this method enables them again.
        if (StringUtils.isEqualTo(AstraAccountsStorage.getInstance().getCurrentAccount().getSetting("trillian.settings.displayname"), "0")) {
            displayNamePreference.setEnabled(false);
        }

        emailPreference.setTitle(R.string.TEXT__SettingsTrillian__Email__Label);
        // The email summary comes from the stored account for the logged-in name, not from the
        // identity.
        emailPreference.setSummary(AstraAccountsStorage.getInstance().getAccount(TrillianAPI.GetInstance().GetAstraAccountName()).email);
        if (StringUtils.isEqualTo(AstraAccountsStorage.getInstance().getCurrentAccount().getSetting("trillian.settings.email"), "0")) {
            emailPreference.setEnabled(false);
        }

        passwordPreference.setTitle(R.string.TEXT__SettingsTrillian__Password__Label);
        // Password and passcode summaries are fixed masks of eight and four characters, not
        // derived from the real values.
        passwordPreference.setSummary("\u25CF\u25CF\u25CF\u25CF\u25CF\u25CF\u25CF\u25CF");
        if (passcodePreference != null) {
            passcodePreference.setTitle(R.string.TEXT__SettingsTrillian__Passcode__Label);
            passcodePreference.setSummary("\u25CF\u25CF\u25CF\u25CF");
        }

        // Recomputed here as well as on each header bind.
        displayNameEditable = !StringUtils.isEqualTo(AstraAccountsStorage.getInstance().getCurrentAccount().getSetting("trillian.settings.displayname"), "0");
    }

    /**
     * Empty because onCreate builds the tree in code.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a current account onCreate built nothing, so the screen leaves itself by popping
        // the back stack.
        if (AstraAccountsStorage.getInstance().getCurrentAccount() == null) {
            Navigation.findNavController(view).popBackStack();
            return;
        }

        TypedValue tv = new TypedValue();
        // A background given as a resource reference is applied as a resource; otherwise the
        // resolved raw value is used as a colour.
        requireActivity().getTheme().resolveAttribute(R.attr.GroupedSettings_backgroundColor, tv, true);
        if (tv.resourceId != 0) {
            view.setBackgroundResource(tv.resourceId);
        } else {
            view.setBackgroundColor(tv.data);
        }

        // Below API 30 legacy insets handling is applied and a ViewPostRunnable is queued on the
        // view.
        if (Build.VERSION.SDK_INT < 30) {
            LegacyWindowInsets.apply(view);
            view.post(new ViewPostRunnable(view, 2));
        }

        // Only when the layout has a toolbar: it becomes the support action bar with up navigation
        // and the app name as title, and the backgrounds of toolbar and app bar and the app bar's
        // elevation are cleared.
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        if (toolbar != null) {
            ((AppCompatActivity) requireActivity()).setSupportActionBar(toolbar);
            ActionBar supportActionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                supportActionBar.show();
                supportActionBar.setTitle(R.string.app_name);
            }
            toolbar.setBackground(null);
            AppBarLayout appBarLayout = (AppBarLayout) view.findViewById(R.id.toolbar_group);
            if (appBarLayout != null) {
                appBarLayout.setBackground(null);
                appBarLayout.setTargetElevation(0.0f);
            }
            toolbar.setNavigationOnClickListener(new ToolbarNavigationListener(this));
        }

        // Bound to the view lifecycle, so it is removed with the view. On back it disables itself
        // before dispatching back again, so the press reaches the next enabled callback or the
        // activity's default handling instead of looping here.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public final void handleOnBackPressed() {
                setEnabled(false);
                SettingsTrillianFragment.this.requireActivity().getOnBackPressedDispatcher().onBackPressed();
            }
        });
    }
}
