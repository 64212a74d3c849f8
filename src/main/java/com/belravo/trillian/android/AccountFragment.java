/*
 * Shows one account request at a time from a static queue: a new account, an existing account or a
 * sign-in. `enqueue` adds a request and navigates to this screen only when the queue was empty.
 * `onViewCreated` reads the head request, without removing it, and builds the form from it.
 * `onDestroyView` saves the form, drops the head and re-enqueues the next request so it gets its
 * own screen. The static fields `current`, `pending` and `interfaceRequestId` are shared between
 * calls, and `pending` is locked by every method here that reads or changes it.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Vector;

public class AccountFragment extends BaseFragment {

    /**
     * Points at the screen while it is resumed or just built. It is set in `onViewCreated` and
     * `onResume` and cleared in `onPause` and `onDestroyView`; `enqueue` reads it to reject a
     * request equal to the one on screen.
     */
    public static AccountFragment current;

    /**
     * Reset to -1 when an existing account's settings are requested, and sent back with the
     * options XML in `saveAccount`.
     */
    public static int interfaceRequestId = -1;

    /**
     * One queued request; only `mode` and `connection` take part in equality.
     */
    public static final class PendingAccount {
        // 0: new account, 1: existing account, 2: sign in
        public int mode;
        public ConnectionManager.IdentityAccount connection;
        public Runnable completion;
        /**
         * The `completion` field is ignored, so two requests that differ only in their callback
         * count as duplicates and the second one is dropped.
         */
        @Override
        public final boolean equals(final Object obj) {
            if (!(obj instanceof PendingAccount)) return false;
            final PendingAccount rhs = (PendingAccount) obj;
            return mode == rhs.mode &&
                    (connection == null ? rhs.connection == null : connection.equals(rhs.connection));
        }
    }

    public static final Vector<PendingAccount> pending = new Vector<>();

    /**
     * Returns false when an equal request is already queued or on screen; otherwise it returns
     * true, even when navigation throws, because the failure is only logged.
     */
    public static boolean enqueue(final Activity activity, final int mode, final ConnectionManager.IdentityAccount sc,
                                  final Runnable completion) {
        boolean wasEmpty;
        synchronized (pending) {
            // The emptiness is read before the add: only the first request of a batch navigates,
            // and later ones wait for `onDestroyView` to bring them up.
            wasEmpty = pending.isEmpty();
            final PendingAccount pw = new PendingAccount();
            pw.mode = mode;
            pw.connection = sc;
            pw.completion = completion;
            if (pending.contains(pw)) return false;
            final AccountFragment fragment = current;
            if (fragment != null && fragment.entry != null && fragment.entry.equals(pw)) return false;
            pending.add(pw);
        }
        // Navigation runs outside the lock, so the UI work does not hold `pending`.
        if (wasEmpty) {
            try {
                // An activity without the navigation host (AccountsActivity, WizardAccountsActivity)
                // opens the host with this screen as its first.
                if (activity.findViewById(R.id.nav_host_fragment) == null) {
                    activity.startActivity(new android.content.Intent(activity, TrillianActivity.class)
                            .putExtra(TrillianActivity.EXTRA_DESTINATION, R.id.accountFragment));
                    return true;
                }
                NavController nav = Navigation.findNavController(activity, R.id.nav_host_fragment);
                final boolean anim = AnimationFlags.enabled;
                // The last four values are the enter, exit, pop-enter and pop-exit animations; -1
                // leaves each unset when animations are off.
                nav.navigate(R.id.accountFragment, null, new NavOptions(
                        false, false, -1, false, false,
                        anim ? R.anim.m3_shared_axis_x_enter : -1,
                        anim ? R.anim.m3_shared_axis_x_exit : -1,
                        anim ? R.anim.m3_shared_axis_x_pop_enter : -1,
                        anim ? R.anim.m3_shared_axis_x_pop_exit : -1));
            } catch (Throwable t) {
                ErrorLogger.log(t, new StringBuilder("::Display: nav exception: "), "Trillian/UI");
            }
        }
        return true;
    }

    /**
     * The head of `pending` when the view was built, still left in the queue. It stays null if the
     * view was built with an empty queue, and `onDestroyView` checks for that before saving.
     */
    public PendingAccount entry;

    public MaterialAutoCompleteTextView identityDropdown;
    public MaterialAutoCompleteTextView serviceDropdown;
    public EditText usernameField;
    public EditText passwordField;
    public EditText hostField;
    public EditText portField;
    public CompoundButton legacySslCheck;
    public LinearLayout optionsGroup;
    public MaterialButton actionButton;
    /**
     * Label for the action button; a null value hides the button, as in mode 1.
     */
    public String actionText;

    /**
     * `mediums` and `serviceNames` are parallel: `serviceNames[i]` is the display name of
     * `mediums[i]`. `identityNames` and `identityLabels` are parallel in the same way.
     */
    public String[] mediums;
    public String[] serviceNames;
    public String[] identityNames;
    public String[] identityLabels;

    public TextInputLayout usernameLayout;
    public TextInputLayout passwordLayout;
    public TextInputLayout hostLayout;
    public TextInputLayout portLayout;
    public TextInputLayout serviceLayout;
    public TextInputLayout identityLayout;

    public final int getNavigationMode() {
        return 20;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                   final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.account_screen, container, false);
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUpView();
        // With nothing queued the screen leaves at once. The head is only read here;
        // `onDestroyView` removes it.
        synchronized (pending) {
            if (pending.isEmpty()) {
                navigateBackOrFinish();
                return;
            }
            entry = pending.firstElement();
        }

        usernameField = view.findViewById(R.id.AccountScreen_Edit_Username);
        passwordField = view.findViewById(R.id.AccountScreen_Edit_Password);
        hostField = view.findViewById(R.id.AccountScreen_Edit_Host);
        portField = view.findViewById(R.id.AccountScreen_Edit_Port);
        identityDropdown = view.findViewById(R.id.AccountScreen_Spinner_Identity);
        serviceDropdown = view.findViewById(R.id.AccountScreen_Spinner_Services);

        usernameLayout = view.findViewById(R.id.AccountScreen_UsernameLayout);
        passwordLayout = view.findViewById(R.id.AccountScreen_PasswordLayout);
        hostLayout = view.findViewById(R.id.AccountScreen_HostLayout);
        portLayout = view.findViewById(R.id.AccountScreen_PortLayout);
        serviceLayout = view.findViewById(R.id.AccountScreen_ServiceLayout);
        identityLayout = view.findViewById(R.id.AccountScreen_IdentityLayout);
        legacySslCheck = view.findViewById(R.id.AccountScreen_Check_LegacySSL);
        optionsGroup = view.findViewById(R.id.AccountScreen_OptionsGroup);
        actionButton = view.findViewById(R.id.AccountScreen_Button_Action);

        serviceDropdown.setOnItemClickListener(new ServiceSelectListener(this));

        // New accounts leave out ASTRA, while existing accounts and sign-ins use the list that
        // includes it, so an ASTRA account's network can be found in `mediums` below.
        mediums = entry.mode == 0
                ? TrillianAPI.GetInstance().GetSupportedMediumsNoAstra()
                : TrillianAPI.GetInstance().GetSupportedMediumsWithAstra();
        serviceNames = new String[mediums.length];
        for (int i = 0; i < mediums.length; ++i)
            serviceNames[i] = GroupNameResolver.getInstance().resolveName(mediums[i]);
        ArrayAdapter<String> serviceAdapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_dropdown_item_1line, serviceNames);
        serviceDropdown.setAdapter(serviceAdapter);

        int identitySize = ConnectionManager.getInstance().getIdentityCount();
        identityNames = new String[identitySize];
        identityLabels = new String[identitySize];
        for (int i = 0; i < identityNames.length; ++i) {
            ConnectionManager.Identity event = ConnectionManager.getInstance().getIdentityAt(i);
            identityNames[i] = event.getName();
            identityLabels[i] = event.getName();
        }
        ArrayAdapter<String> identityAdapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_dropdown_item_1line, identityLabels);
        identityDropdown.setAdapter(identityAdapter);
        // The identity picker appears only for a new account and only when there is more than one
        // identity to pick from.
        identityLayout.setVisibility(ConnectionManager.getInstance().getIdentityCount() > 1 && entry.mode == 0
                ? View.VISIBLE : View.GONE);
        serviceLayout.setVisibility(entry.mode == 0 ? View.VISIBLE : View.GONE);

        final ActionBar bar = ((AppCompatActivity) requireActivity()).getSupportActionBar();

        if (entry.mode == 0) {
            if (bar != null) bar.setTitle(R.string.TEXT__AccountScreen__NewAccount__Title);
            actionText = GroupNameResolver.getInstance().getString(R.string.TEXT__Button__Add);
            // Preselects the first service; `updateFieldsForService` later sets the fields for it.
            selectService(0);
        } else if (entry.connection != null) {
            if (bar != null) bar.setTitle(entry.connection.userId);
            if (entry.mode == 2)
                actionText = GroupNameResolver.getInstance().getString(R.string.TEXT__Button__SignIn);
            else if (entry.mode == 1)
                actionText = null;
            // An existing account's service, identity and username are fixed, so those fields are
            // locked.
            serviceDropdown.setEnabled(false);
            serviceLayout.setEnabled(false);
            identityDropdown.setEnabled(false);
            identityLayout.setEnabled(false);
            usernameField.setFocusable(false);
            usernameField.setEnabled(false);
            // If the network's index falls outside the service list, `selectService` leaves the
            // dropdown as it is.
            selectService(StringUtils.indexOf(mediums, entry.connection.network));
            int idPos = StringUtils.indexOf(identityNames, entry.connection.identityName);
            if (identityLabels != null && idPos >= 0 && idPos < identityLabels.length) {
                identityDropdown.setText(identityLabels[idPos], false);
            }
            usernameField.setText(entry.connection.userId);
            // For ASTRA the password kept in `AstraAccountsStorage` replaces the connection's
            // stored one before it is shown.
            if (StringUtils.matches(entry.connection.network, "ASTRA")) {
                final AstraAccountsStorage.AstraAccount account = AstraAccountsStorage.getInstance().findAccount(entry.connection.userId);
                if (account != null)
                    entry.connection.setStoredPassword(account.GetPassword());
            }
            passwordField.setText(entry.connection.storedPassword);
            // Settings are loaded for every network except FACEBOOK, and for FACEBOOK too once the
            // server protocol is 5 or higher. For example, FACEBOOK on protocol 4 gives false, and
            // no loading label is added.
            boolean credentialLoad = !entry.connection.network.equals("FACEBOOK");
            credentialLoad |= TrillianAPI.GetInstance().GetServerProtocolVersion() >= 5;
            interfaceRequestId = -1;
            // The loading header makes `optionsGroup` non-empty, which later makes `saveAccount`
            // send the options back through `InterfaceResult`.
            if (credentialLoad) {
                TextView tv = (TextView) LayoutInflater.from(requireContext())
                        .inflate(R.layout.interface_ui_header, optionsGroup, false);
                tv.setText(GroupNameResolver.getInstance().resolveString(R.string.TEXT__AccountScreen__Label__Loading));
                tv.setTextColor(GroupNameResolver.getInstance().resolveColor());
                optionsGroup.addView(tv);
                TrillianAPI.GetInstance().IdentityAccountSettings(entry.connection.network,
                        entry.connection.userId);
            }
        }
        if (actionText != null) {
            actionButton.setText(actionText);
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(new AccountActionClickListener(this));
        } else {
            actionButton.setVisibility(View.GONE);
        }

        final View card = requireView().findViewById(R.id.AccountScreen_Card);
        if (card != null) {
            final GradientDrawable cardShape = new GradientDrawable();
            cardShape.setShape(GradientDrawable.RECTANGLE);
            // A 16 dp corner is converted to pixels by density; at density 2.0 that is 32 px.
            cardShape.setCornerRadius(16 * getResources().getDisplayMetrics().density);
            final TypedValue cardBgTv = new TypedValue();
            requireActivity().getTheme().resolveAttribute(android.R.attr.windowBackground, cardBgTv, true);
            final int cardBg;
            // `windowBackground` can resolve to an inline color or to a resource reference. An
            // inline color is used directly, while a reference goes through `getColor`.
            if (cardBgTv.type >= TypedValue.TYPE_FIRST_COLOR_INT && cardBgTv.type <= TypedValue.TYPE_LAST_COLOR_INT)
                cardBg = cardBgTv.data;
            else if (cardBgTv.resourceId != 0)
                cardBg = requireContext().getColor(cardBgTv.resourceId);
            else
                cardBg = cardBgTv.data;
            cardShape.setColor(cardBg);
            card.setBackground(cardShape);
        }

        final int accent = GroupNameResolver.getInstance().getAccentColor();
        if (actionButton != null)
            actionButton.setBackgroundTintList(
                    ColorStateList.valueOf(accent));
        for (TextInputLayout til : new TextInputLayout[]{
                usernameLayout, passwordLayout, hostLayout, portLayout,
                serviceLayout, identityLayout})
            if (til != null)
                InterfaceXmlProcessor.styleLayout(til);
        // `setTextCursorDrawable` exists only from API 29 (Q), so older devices keep the default
        // caret. Newer ones get a caret 2 dp wide in the accent color.
        for (EditText et : new EditText[]{usernameField, passwordField, hostField, portField})
            if (et != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                android.graphics.drawable.GradientDrawable caret = new android.graphics.drawable.GradientDrawable();
                caret.setColor(accent);
                caret.setSize((int) DimenUtils.dpToPx(2), 0);
                et.setTextCursorDrawable(caret);
            }
        // The completion runs last, after `current` points at this screen and the fields match the
        // selected service.
        current = this;
        updateFieldsForService();
        if (usernameField.isEnabled()) usernameField.requestFocus();
        // An exception from the completion is logged rather than thrown, so building the view
        // still finishes.
        if (entry.completion != null) {
            try {
                entry.completion.run();
            } catch (Throwable t) {
                ErrorLogger.log(t, new StringBuilder("::onViewCreated: exception: "), "Trillian/UI");
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        current = this;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Clearing `current` here keeps `enqueue` from comparing new requests against a screen
        // that is not in front.
        current = null;
    }

    @Override
    public final void onDestroyView() {
        // Saves with `isBack` false, so the change-password alert is never raised from here, and
        // the result is ignored.
        if (entry != null) saveAccount(false);
        current = null;
        synchronized (pending) {
            // Drops the request that this screen showed, which is the queue head.
            if (!pending.isEmpty()) pending.removeElementAt(0);
            if (!pending.isEmpty()) {
                // When no activity is tracked, the remaining requests stay queued as they are.
                final Activity activity = ActivityNavigator.activityTracker.getCurrent();
                if (activity != null) {
                    // Still inside the pending lock. Java monitors are reentrant, so enqueue's own
                    // synchronized block does not block here.
                    // The queue is emptied first so enqueue accepts the next entry and navigates to
                    // it; the entries behind it are then put back in order.
                    final PendingAccount next = pending.firstElement();
                    // The tail is copied before `clear`, because `subList` is a view of `pending`
                    // and would be emptied with it.
                    final Vector<PendingAccount> rest = new Vector<>(pending.subList(1, pending.size()));
                    pending.clear();
                    enqueue(activity, next.mode, next.connection, next.completion);
                    pending.addAll(rest);
                }
            }
        }
        super.onDestroyView();
    }

    /** Saves user inputs to the selected AccountItem and notifies the backend.
     * @return true if the change-password alert was shown. */
    public final boolean saveAccount(final boolean isBack) {
        // Only existing-account (1) and sign-in (2) requests with a connection are saved; every
        // other case returns false.
        if ((entry.mode == 2 || entry.mode == 1) &&
                entry.connection != null) {
            String pass = passwordField.getText().toString();
            // An empty field becomes null, so clearing the field also clears the stored password
            // on the next line.
            if (pass == null || pass.length() <= 0)
                pass = null;
            // The password counts as changed only when it is non-empty, is not the placeholder and
            // differs from the stored one. With "abc" stored, typing "abc" gives false and "abd"
            // gives true.
            boolean passwordChanged = pass != null && pass.length() > 0 &&
                    !(pass.compareTo("0000000000") == 0) && !pass.equals(entry.connection.storedPassword);
            // the placeholder text stands for an unchanged stored password
            if (pass == null || pass.compareTo("0000000000") != 0)
                entry.connection.setStoredPassword(pass);
            // The ASTRA store is updated only for a real change and only while a stored password
            // is set.
            if (passwordChanged && StringUtils.matches(entry.connection.network, "ASTRA")) {
                final AstraAccountsStorage.AstraAccount account = AstraAccountsStorage.getInstance().findAccount(entry.connection.userId);
                if (account != null && entry.connection.storedPassword != null)
                    account.setPassword(pass);
            }
            // A connect is sent only for a sign-in whose account is offline and whose password
            // changed; the account is also marked as connected by the user.
            if (!entry.connection.isConnected() && entry.mode == 2 && passwordChanged) {
                entry.connection.setConnectedByUser(true);
                TrillianAPI.GetInstance().IdentityAccountConnect(entry.connection.identityName,
                        entry.connection.network, entry.connection.userId, entry.connection.storedPassword);
            }
            // Any content in `optionsGroup`, even the loading header alone, is serialized and sent
            // with the current request id.
            if (optionsGroup.getChildCount() > 0)
                TrillianAPI.GetInstance().InterfaceResult(interfaceRequestId,
                        InterfaceXmlProcessor.getInstance().toXml(optionsGroup));
            // Backing out of an offline sign-in without a new password shows the alert, and
            // returning true reports that to the caller.
            if (!entry.connection.isConnected() && entry.mode == 2 &&
                    !passwordChanged && isBack) {
                ActivityNavigator.showAlert(R.string.TEXT__AccountScreen__Alert__ChangePassword, null);
                return true;
            }
        }
        return false;
    }

    /** Selects the service at the given list position in the UI. */
    public final void selectService(final int position) {
        // Positions outside the list, including negative ones, are ignored.
        if (serviceNames != null && position >= 0 && position < serviceNames.length)
            serviceDropdown.setText(serviceNames[position], false);
    }

    /** Returns the index into {@link #mediums} of the currently selected service in the dropdown.
     * Falls back to index 0 if the displayed text doesn't match any entry. */
    public final int getSelectedServiceIndex() {
        // The match is made on the display text, so two services with the same resolved name both
        // give the first index.
        final String selected = serviceDropdown.getText().toString();
        if (serviceNames != null)
            for (int i = 0; i < serviceNames.length; ++i)
                if (serviceNames[i].equals(selected)) return i;
        return 0; // fallback: first service
    }

    /**
     * Sets the username hint and the field visibility from the medium shown in the service
     * dropdown.
     */
    public final void updateFieldsForService() {
        final String medium = mediums[getSelectedServiceIndex()];
        usernameLayout.setHint(StringUtils.toHint(medium));
        final int serverVersion = TrillianAPI.GetInstance().GetServerProtocolVersion();
        // From protocol 5 the password field is always shown; below that only FACEBOOK hides it,
        // with case ignored in the match.
        if (serverVersion >= 5) passwordLayout.setVisibility(View.VISIBLE);
        else
            passwordLayout.setVisibility(medium.equalsIgnoreCase("FACEBOOK") ? View.GONE : View.VISIBLE);
        // The host, port and legacy-SSL fields are only for a new JABBER account.
        final int jabberVisibility = (medium.equals("JABBER") && entry.mode == 0) ?
                View.VISIBLE : View.GONE;
        hostLayout.setVisibility(jabberVisibility);
        portLayout.setVisibility(jabberVisibility);
        legacySslCheck.setVisibility(jabberVisibility);
        // Each call with JABBER selected resets host to empty, port to 5222 and legacy SSL to
        // unchecked, so choosing the service again throws away what was typed.
        if (jabberVisibility == View.VISIBLE) {
            hostField.setText(null);
            portField.setText("5222");
            legacySslCheck.setChecked(false);
        }
    }

    public final void navigateBackOrFinish() {
        try {
            // When there is nothing to pop, the activity is finished instead. Any exception is
            // swallowed, including the one `requireView` throws when there is no view.
            if (!Navigation.findNavController(requireView()).popBackStack()) requireActivity().finish();
        } catch (Throwable ignored) {}
    }

    /** Adding an account is offered only when there is a service (other than ASTRA) to add it on. */
    public static boolean isAccountCreationAllowed() {
        // A null list is treated the same as an empty one, and both mean no creation.
        String[] mediums = TrillianAPI.GetInstance().GetSupportedMediumsNoAstra();
        return mediums != null && mediums.length > 0;
    }
}
