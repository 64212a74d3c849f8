/*
 * Invites a single contact by one chosen phone number. setContact stores the entry statically and
 * then opens this screen, and onCreate finishes at once if no entry was set. Picking a number in
 * the spinner normalizes it, shows a searching status and starts a server search. The static
 * markMatches then reports whether the selected number was found. The send button calls
 * submitInvite, which sends one invite and closes the screen on success.
 */
package com.belravo.trillian.android;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Vector;

public class InviteContactByPhoneScreen extends BaseActivity {
    /**
     * Kept static so setContact can supply the contact before the activity instance exists; it
     * stays set after the screen closes.
     */
    private static ContactsSync.ContactEntry selectedContact;
    private EditText nameField;
    Spinner phoneSpinner;
    private TextView statusText;

    public static void setContact(ContactsSync.ContactEntry contact) {
        selectedContact = contact;
        ActivityQueue.showActivity(InviteContactByPhoneScreen.class);
    }

    // matches is a '&'-separated list of phone numbers found by the search
    public static void markMatches(final String matches) {
        // Acts only when this screen is the top activity. The status says found if any
        // '&'-separated match equals the normalized selected number, for example matches
        // "+1555&+1666" with a selection normalizing to "+1666". Otherwise, including a null or
        // empty result, it says not found.
        ActivityQueue.getInstance().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (ActivityQueue.getInstance().getTopActivity() instanceof InviteContactByPhoneScreen) {
                        InviteContactByPhoneScreen self = (InviteContactByPhoneScreen) ActivityQueue.getInstance().getTopActivity();
                        if (matches != null && matches.length() > 0) {
                            String phone = PhoneInviteHelper.normalizePhone(null,
                                    null, ((ContactsSync.PhoneNumber) self.phoneSpinner.getSelectedItem()).number);
                            String[] matchesArray = matches.split("&");
                            for (int i = 0; i < matchesArray.length; ++i) {
                                if (StringUtils.sameText(phone, matchesArray[i])) {
                                    self.statusText.setText(ResourceIds4.phoneNumberFound);
                                    return;
                                }
                            }
                            self.statusText.setText(ResourceIds4.phoneNumberNotFound);
                        } else {
                            self.statusText.setText(ResourceIds4.phoneNumberNotFound);
                        }
                    }
                } catch (Throwable e) {
                }
            }
        });
    }

    /**
     * Returns false when the spinner has no selection, for example for a contact with no numbers.
     * Returns true once the request is sent, which does not mean the invite succeeded. A typed
     * name overrides the contact's display name.
     */
    public boolean submitInvite() {
        if (phoneSpinner.getSelectedItemPosition() >= 0) {
            String phoneNumber = PhoneInviteHelper.normalizePhone(null,
                    null, ((ContactsSync.PhoneNumber) phoneSpinner.getSelectedItem()).number);
            String name = null;
            if (nameField.getText().toString() != null && nameField.getText().toString().length() > 0) {
                name = nameField.getText().toString();
            } else {
                name = selectedContact.contact.getDisplayText();
            }
            Vector phones = new Vector();
            phones.add(new PhoneInviteHelper.PhoneContact(phoneNumber, name));
            PhoneInviteHelper.sendInvite(phones, new Runnable() {
                @Override
                public void run() {
                    try {
                        finish();
                    } catch (Throwable e) {
                    }
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds3.inviteContactByPhone);
        ActivityBaseStuff.setupToolbar(this);
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        getActionBarCompat().setHomeAsUpIndicator(android.R.color.transparent);
        getActionBarCompat().setTitle(ResourceIds4.inviteContactByPhoneTitle);
        // Checked only after the toolbar is set up; a screen opened without setContact closes
        // immediately.
        if (selectedContact == null) {
            finish();
            return;
        }
        nameField = (EditText) findViewById(ResourceIds2.inviteNameEdit);
        phoneSpinner = (Spinner) findViewById(ResourceIds2.invitePhoneSpinner);
        statusText = (TextView) findViewById(ResourceIds2.inviteStatusText);
        findViewById(ResourceIds2.inviteSendButton).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitInvite();
                    }
                });
        // A search starts on every selection, including the automatic selection of the first
        // number once the adapter with items is attached.
        phoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position,
                    long id) {
                try {
                    String phone = PhoneInviteHelper.normalizePhone(null, null,
                            ((ContactsSync.PhoneNumber) phoneSpinner.getSelectedItem()).number);
                    if (phone != null && phone.length() > 0) {
                        statusText.setText(ResourceIds4.phoneNumberSearching);
                        TrillianAPI.GetInstance().UserSearchByPhone(phone);
                    }
                } catch (Throwable e) {
                }
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });
        // ArrayAdapter shows each phone number entry by its toString.
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, selectedContact.getPhoneNumbers());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        phoneSpinner.setAdapter(adapter);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        //Handle item selection
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}
