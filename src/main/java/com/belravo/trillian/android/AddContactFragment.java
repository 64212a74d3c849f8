/*
 * Shows a form for adding a contact, either by username on one of the user's online connections or
 * by phone number through the ASTRA connection. fillServiceLists builds the service dropdown,
 * onViewCreated wires the views and the Add button, and updateUiForMediumType switches the form
 * between username mode and phone mode whenever the selection changes. The dropdown has one row
 * per connection in entries, plus an optional trailing phone row, so selectedIndex equal to
 * entries.size() marks phone mode throughout. The static pendingContact and pendingEntry, when
 * set, prefill the form and let Add send the nickname to an open group chat; showAsSheet clears
 * both before navigating here.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;
import java.util.Vector;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.NavOptions;

public class AddContactFragment extends BaseFragment
{
    public AutoCompleteTextView serviceSpinner;
    public com.google.android.material.textfield.TextInputLayout serviceLayout;
    public EditText usernameEdit;
    public com.google.android.material.textfield.TextInputLayout usernameLayout;
    public EditText nicknameEdit;
    public com.google.android.material.textfield.TextInputLayout nicknameLayout;
    public com.google.android.material.button.MaterialButton addButton;
    public TextView groupLabel;
    public ContactGroupView groupView;
    public AutoCompleteTextView countryCodeSpinner;
    public com.google.android.material.textfield.TextInputLayout countryCodeLayout;
    /**
     * Network names matching the dropdown rows one to one, including the trailing phone row when
     * present; indexed by selectedIndex to pick the username hint.
     */
    public String mediums[];
    public ArrayAdapter<CountryDialCodes.CountryCode> countryAdapter;
    /**
     * Formatter attached to usernameEdit in phone mode; it is removed and set to null when
     * username mode is shown.
     */
    public PhoneNumberFormattingTextWatcher phoneWatcher;

    /**
     * Connections shown in the dropdown, in the same order as its rows; filled once in
     * onViewCreated by fillServiceLists.
     */
    public final Vector<ConnectionManager.Connection2> entries = new Vector<>();
    /**
     * Row chosen in the service dropdown. Values below entries.size() select a connection; the
     * value entries.size() selects the phone row.
     */
    public int selectedIndex = 0;
    /**
     * Position in countryAdapter of the dialing country used to normalize and format the phone
     * number.
     */
    public int selectedCountry = 0;
    /**
     * Static, so it is shared by every instance and outlives the fragment; read in onViewCreated
     * to prefill the username and group list.
     */
    public static ContactList.Contact pendingContact = null;
    public static ConnectionManager.Connection2 pendingEntry = null;

    public final int getContentType() {
        return 20;
    }

    /**
     * Clears all three vectors and refills them: svec gets online connections whose network
     * supports adding contacts, dvec a label for each, svec2 each network name. Connections are
     * placed by insertion, ordered by the position of their network in the supported-medium list,
     * then by lower-cased display name. For example, with network X ranked before Y and svec
     * holding X/alice and Y/bob, adding Y/amy gives cmp -1 against X/alice, then cmp 0 against
     * Y/bob, where bob sorts after amy, so it goes in at index 1.
     */
    public static void fillServiceLists(Vector<ConnectionManager.Connection2> svec, Vector<String> dvec, Vector<String> svec2) {
        int ix;
        svec.removeAllElements();
        dvec.removeAllElements();
        svec2.removeAllElements();
        String supportedMediums[] = TrillianAPI.GetInstance().GetSupportedMediumsWithAstra();
        for (ix = 0; ix < ConnectionManager.getInstance().getConnectionCount(); ix++) {
            ConnectionManager.Connection2 ent = ConnectionManager.getInstance().getConnectionAt(ix);
            if (TrillianAPI.GetInstance().IsAddContactSupportedMedium(ent.network)
            && ent.isOnline()) {
                boolean inserted = false;
                for (int jx = 0; !inserted && jx < svec.size(); jx++) {
                    ConnectionManager.Connection2 aent = svec.elementAt(jx);
                    int sox = StringUtils.findIndex(supportedMediums, aent.network);
                    int cmp = sox - StringUtils.findIndex(supportedMediums, ent.network);
                    // A positive cmp means the entry at jx has a later-ranked network, so the new
                    // connection goes before it.
                    if (cmp > 0) {
                        svec.insertElementAt(ent, jx);
                        inserted = true;
                    } else if (cmp == 0) {
                        for (; jx < svec.size(); jx++) {
                            aent = svec.elementAt(jx);
                            if (!StringUtils.sameString(aent.network, ent.network)) {
                                break;
                            }
                            if (StringUtils.compareStrings(aent.displayName.toLowerCase(Locale.US),
                                    ent.displayName.toLowerCase(Locale.US)) > 0) {
                                svec.insertElementAt(ent, jx);
                                inserted = true;
                                break;
                            }
                        }
                        // No larger name in the run, so insert at the first index after it,
                        // keeping each network's connections together.
                        if (!inserted) {
                            svec.insertElementAt(ent, jx);
                            inserted = true;
                        }
                    }
                }
                // The new connection ranks after everything already present.
                if (!inserted) {
                    svec.addElement(ent);
                }
            }
        }
        // Labels and network names are added in svec's order, so row i of dvec and svec2 refers to
        // svec element i.
        for (ix = 0; ix < svec.size(); ix++) {
            ConnectionManager.Connection2 entry = svec.elementAt(ix);
            String msg = DisplayUtils.getInstance().getString(R.string.contacts_add_contact_via);
            String item = DisplayUtils.getInstance().localizeNetworkLabel(entry.network);
            dvec.addElement(entry.displayName + " " + msg + " " + item);
            svec2.addElement(entry.network);
        }
        AstraAccountsStorage.AstraAccount astraAccount = TrillianAPI.GetInstance().GetCurrentAstraAccount();
        // The phone row is appended only to dvec and svec2, making them one longer than svec; its
        // index equals svec.size(), which the rest of the class treats as phone mode.
        if (astraAccount != null && astraAccount.phoneContactsEnabled) {
            dvec.add(DisplayUtils.getInstance().getString(R.string.contacts_add_contact_astra_by_phone));
            svec2.addElement("ASTRA_BY_PHONE");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_contact_screen, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews();

        ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.contacts_add_contact_title);
        }

        // Find views
        usernameEdit   = view.findViewById(R.id.AddContactScreen_Edit_Username);
        usernameLayout = view.findViewById(R.id.AddContactScreen_UsernameLayout);

        nicknameEdit   = view.findViewById(R.id.AddContactScreen_Edit_Nickname);

        serviceSpinner = view.findViewById(R.id.AddContactScreen_Spinner_Services);
        serviceLayout  = view.findViewById(R.id.AddContactScreen_ServiceLayout);

        groupView      = view.findViewById(R.id.AddContactScreen_Spinner_Group);

        countryCodeSpinner = view.findViewById(R.id.AddContactByPhoneScreen_Spinner_PhoneCountryCode);
        countryCodeLayout  = view.findViewById(R.id.AddContactScreen_PhoneCountryCodeLayout);

        nicknameLayout = view.findViewById(R.id.AddContactScreen_NicknameLayout);
        groupLabel     = view.findViewById(R.id.AddContactScreen_Label_Group);

        // Service spinner/autocomplete
        serviceSpinner.setOnItemClickListener((parent, v1, pos, id) -> {
            selectedIndex = pos;
            updateUiForMediumType();
            // The phone row has no connection, so the group list is repopulated only for rows that
            // index into entries.
            if (entries.size() > pos) {
                groupView.populate(entries.elementAt(pos).identity);
            }
        });

        // Country codes
        Context ctx = requireContext();
        CountryDialCodes.getCountries();
        countryAdapter = new ArrayAdapter<>(ctx, android.R.layout.simple_dropdown_item_1line, CountryDialCodes.getCountries());
        countryCodeSpinner.setAdapter(countryAdapter);
        selectedCountry = CountryDialCodes.getCountryIndex();
        // A negative index from getCountryIndex falls back to the first country in the list.
        if (selectedCountry <= 0) selectedCountry = 0;
        countryCodeSpinner.setText(countryAdapter.getItem(selectedCountry).toString(), false);

        countryCodeSpinner.setOnItemClickListener((parent, v1, pos, id) -> {
            selectedCountry = pos;
            updatePhoneFormatting();
        });

        // Add button
        addButton = view.findViewById(R.id.AddContactScreen_Button_Add);
        addButton.setBackgroundTintList(ColorStateList.valueOf(DisplayUtils.getInstance().getAccentColor()));

        addButton.setOnClickListener(v -> {
            // Phone flow: the selected row is the trailing phone row after all connections.
            if (entries.size() == selectedIndex) {
                // Phone flow
                String byPhone = PhoneInviteHelper.normalizePhone(null, null, usernameEdit.getText().toString());
                // normalizePhone is first called without a country only to reject empty input; the
                // stored username comes from the second call, which applies the selected dialing
                // code and ISO code.
                if (byPhone == null || byPhone.length() <= 0) {
                    ActivityNavigator.showAlert(DisplayUtils.getInstance().getString(R.string.contacts_add_contact_enter_phone), null, null);
                    return;
                }

                if (selectedCountry >= 0) {
                    CountryDialCodes.CountryCode country = countryAdapter.getItem(selectedCountry);
                    String countryCode = country.dialCode;
                    String countryId = country.isoCode;
                    String username = PhoneInviteHelper.normalizePhone(countryCode, countryId, usernameEdit.getText().toString());

                    AstraAccountsStorage.AstraAccount astraAccount = TrillianAPI.GetInstance().GetCurrentAstraAccount();
                    // For accounts with a custom domain the normalized number is qualified with
                    // the server name derived from the account name, giving number@server.
                    if (astraAccount != null && astraAccount.hasCustomDomain()) {
                        final String astraName = TrillianAPI.GetInstance().GetAstraAccountName();
                        String server = StringUtils.normalizeAstraName(astraName);
                        if (server != null) {
                            username += "@" + server;
                        }
                    }

                    // Phone contacts are added through the first ASTRA connection; if none exists
                    // the click does nothing and the screen stays open.
                    ConnectionManager.Connection2 accountInfo = ConnectionManager.getInstance().getFirstConnection("ASTRA");
                    if (accountInfo != null) {
                        TrillianAPI.GetInstance().AddContact(
                                accountInfo.network, accountInfo.displayName,
                                username, nicknameEdit.getText().toString(),
                                accountInfo.identity, null, false);

                        // Here the screen closes before the new contact is looked up and its chat
                        // shown; the username flow below opens the chat first and closes
                        // afterwards.
                        closeScreen();

                        // The lookup uses the same identity, network and username just passed to
                        // AddContact; a null result only skips opening a chat.
                        ContactList.Contact addedContact =
                                ContactList.getInstance().findContactEntry(accountInfo.identity, accountInfo.network, username, null);
                        if (addedContact != null) {
                            MessageWindows.getInstance().openSession(addedContact, true).show();
                        }
                    }
                }
            } else {
                // Username service flow
                String username = StringUtils.cleanUsername(usernameEdit.getText().toString());

                // The selected group supplies the group name and whether it is a multi-user chat,
                // both passed to AddContact.
                ContactList.Contact gci = groupView.getSelectedEntry();
                String groupName = null;
                boolean group = false;
                if (gci != null) {
                    groupName = gci.getLabelText();
                    group = gci.isMultiChat();
                }

                if (username == null || username.length() <= 0) {
                    ActivityNavigator.showAlert(DisplayUtils.getInstance().getString(R.string.server_username_required_error), null, null);
                    return;
                }

                if (selectedIndex >= 0) {
                    ConnectionManager.Connection2 entry = entries.elementAt(selectedIndex);

                    // When the form was opened for a pending group chat on this same connection,
                    // compared by reference, and the username is unchanged, the nickname field is
                    // sent to that chat window through GroupChatAdd instead of adding a contact.
                    if (pendingContact != null && pendingContact.isGroupChat()
                            && pendingEntry == entry
                            && StringUtils.sameString(pendingContact.name, username)) {
                        MessageWindows.MessageWindow session = MessageWindows.getInstance().findWindowFor(pendingContact);
                        if (session != null) {
                            TrillianAPI.GetInstance().GroupChatAdd(session.windowId, nicknameEdit.getText().toString());
                        }
                    } else {
                        TrillianAPI.GetInstance().AddContact(
                                entry.network, entry.displayName,
                                username, nicknameEdit.getText().toString(),
                                entry.identity, groupName, group);

                        ContactList.Contact addedContact =
                                ContactList.getInstance().findContactEntry(entry.identity, entry.network, username, null);
                        if (addedContact != null) {
                            MessageWindows.getInstance().openSession(addedContact, true).show();
                        }
                    }

                    // Closes the screen in both branches, whether a contact was added or the
                    // group-chat add was attempted.
                    closeScreen();
                }
            }
        });

        // Build service list
        mediums = null;
        Vector<String> displayEntries = new Vector<>();
        Vector<String> supportedMediumVec = new Vector<>();
        fillServiceLists(entries, displayEntries, supportedMediumVec);

        String[] displayEntriesArray;
        if (displayEntries.size() > 0) {
            // supportedMediumVec and displayEntries always have equal sizes, since
            // fillServiceLists adds to both together.
            mediums = new String[supportedMediumVec.size()];
            supportedMediumVec.copyInto(mediums);
            displayEntriesArray = new String[displayEntries.size()];
            displayEntries.copyInto(displayEntriesArray);
        } else {
            // With no rows both arrays are empty; updateUiForMediumType then fails the mediums
            // lookup at index 0, logs it, and shows phone mode because entries.size() and
            // selectedIndex are both 0.
            mediums = new String[0];
            displayEntriesArray = new String[0];
        }

        // Service list adapter, with the first entry preselected
        ArrayAdapter<String> serviceAdapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_dropdown_item_1line, displayEntriesArray);
        serviceSpinner.setAdapter(serviceAdapter);
        if (displayEntriesArray.length > 0) {
            serviceSpinner.setText(displayEntriesArray[0], false);
            selectedIndex = 0;
        }

        // The dropdown is hidden when the only choice is a single ASTRA connection, leaving
        // nothing to pick.
        if (mediums.length == 1 && StringUtils.sameString(mediums[0], "ASTRA")) {
            serviceLayout.setVisibility(View.GONE);
        }

        // Prefill from the static pending fields: the username field takes the contact name and
        // the matching connection row is selected by reference equality with pendingEntry.
        if (pendingContact != null) {
            usernameEdit.setText(pendingContact.name);
            groupView.populate(pendingContact.getService());
            if (pendingEntry != null) {
                for (int i = 0; i < entries.size(); i++) {
                    if (entries.elementAt(i) == pendingEntry) {
                        selectedIndex = i;
                        ArrayAdapter<?> adapter = (ArrayAdapter<?>) serviceSpinner.getAdapter();
                        if (adapter != null && i < adapter.getCount()) {
                            // Passing false shows the row label without triggering filtering of
                            // the dropdown.
                            serviceSpinner.setText(adapter.getItem(i).toString(), false);
                        }
                        break;
                    }
                }
            }
        }

        // Runs last so the hint, country field and group list match whichever row ended up
        // selected.
        updateUiForMediumType();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Applies the app's styling to the four text-input layouts, skipping any that have not
        // been found.
        if (serviceLayout != null)     InterfaceXmlProcessor.styleLayout(serviceLayout);
        if (countryCodeLayout != null) InterfaceXmlProcessor.styleLayout(countryCodeLayout);
        if (usernameLayout != null)    InterfaceXmlProcessor.styleLayout(usernameLayout);
        if (nicknameLayout != null)    InterfaceXmlProcessor.styleLayout(nicknameLayout);

        // Focus the username field and show the keyboard
        if (usernameEdit != null) {
            usernameEdit.requestFocus();
            // The keyboard request runs 300 ms after focus; the fragment may have detached by
            // then, so a null context ends the callback.
            usernameEdit.postDelayed(() -> {
                Context context = getContext();
                if (context == null) return;
                InputMethodManager imm = (InputMethodManager)
                        context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(usernameEdit, InputMethodManager.SHOW_IMPLICIT);
            }, 300);
        }

    }

    /**
     * Opens this screen with no prefill: both pending fields are cleared before navigating to the
     * add-contact destination. When AnimationFlags.enabled is false each animation id is -1, which
     * NavOptions treats as no animation. Navigation failures are logged, not thrown.
     */
    public static void showAsSheet(androidx.fragment.app.FragmentActivity activity) {
        pendingContact = null;
        pendingEntry = null;
        try {
            NavController nav = Navigation.findNavController(activity, R.id.nav_host_fragment);
            nav.navigate(
                    R.id.addContactFragment, // DestinationID
                    null, // Bundle arguments
                    new NavOptions(
                            false, false, -1, false, false,
                            AnimationFlags.enabled ? R.anim.m3_shared_axis_x_enter : -1,
                            AnimationFlags.enabled ? R.anim.m3_shared_axis_x_exit : -1,
                            AnimationFlags.enabled ? R.anim.m3_shared_axis_x_pop_enter : -1,
                            AnimationFlags.enabled ? R.anim.m3_shared_axis_x_pop_exit : -1
                    )
            );
        } catch (Throwable t) {
            ErrorLogger.logException(t, new StringBuilder("::DisplayAsSheet: nav exception: "), "Trillian/UI");
        }
    }

    /**
     * Sets the username hint for the selected row's network and toggles between phone mode, with
     * the country field and phone formatting, and username mode, with the group picker and no
     * formatter attached. An out-of-range selectedIndex in the hint lookup is caught and logged so
     * the visibility switch still runs.
     */
    public final void updateUiForMediumType() {
        try {
            usernameLayout.setHint(StringUtils.resolveHint(mediums[selectedIndex]));
        } catch (Throwable t) {
            ErrorLogger.logException(t, new StringBuilder("::UpdateUIDueToMediumType: exception: "), "Trillian/UI");
        }

        if (entries.size() == selectedIndex) {
            // Phone by number
            countryCodeLayout.setVisibility(View.VISIBLE);
            groupLabel.setVisibility(View.GONE);
            groupView.setVisibility(View.GONE);
            updatePhoneFormatting();
        } else {
            countryCodeLayout.setVisibility(View.GONE);
            groupLabel.setVisibility(View.VISIBLE);
            groupView.setVisibility(View.VISIBLE);
            if (phoneWatcher != null) {
                usernameEdit.removeTextChangedListener(phoneWatcher);
                phoneWatcher = null;
            }
        }
    }

    /**
     * Hides the keyboard and pops this destination; when the back stack has nothing to pop, the
     * hosting activity finishes instead. Any exception is logged.
     */
    public final void closeScreen() {
        try {
            EditText ctl = usernameEdit;
            if (ctl != null) StringUtils.setSoftInputShown(ctl, false);

            NavController nav = Navigation.findNavController(requireView());
            if (!nav.popBackStack()) {
                requireActivity().finish();
            }
        } catch (Throwable t) {
            ErrorLogger.logException(t, new StringBuilder("::closeScreen: exception: "), "Trillian/UI");
        }
    }



    /**
     * Replaces the phone formatter with one for the selected country, defaulting to US when
     * selectedCountry is outside the adapter's range. The old watcher is removed first so only one
     * formatter edits the text.
     */
    public final void updatePhoneFormatting() {
        if(phoneWatcher != null)
            usernameEdit.removeTextChangedListener(phoneWatcher);

        String countryId = "US";
        if(selectedCountry >= 0 && selectedCountry < countryAdapter.getCount())
        {
            CountryDialCodes.CountryCode entry = countryAdapter.getItem(selectedCountry);
            // PhoneNumberFormattingTextWatcher takes an upper-case two-letter region code.
            countryId = entry.isoCode.toUpperCase();
        }
        phoneWatcher = new PhoneNumberFormattingTextWatcher(countryId);
        usernameEdit.addTextChangedListener(phoneWatcher);

        // Setting the text again runs it through the new formatter; the cursor is then moved to
        // the end because setText resets the selection.
        if(usernameEdit.getText().length() > 0)
        {
            // Re-apply the text so the new formatter processes it.
            String username = usernameEdit.getText().toString();

            usernameEdit.setText(username);
            usernameEdit.setSelection(usernameEdit.getText().length());
        }

    }

}
