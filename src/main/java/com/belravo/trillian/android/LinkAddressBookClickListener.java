/*
 * Handles a tap by calling linkAddressBook with false for the details fragment's current contact.
 * The details screen calls it with true when deciding whether to show this row at all.
 */
package com.belravo.trillian.android;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;


/** Handles tap of "Link Address Book" action item. */
public final class LinkAddressBookClickListener implements Preference.OnPreferenceClickListener {

    public final Activity activity;

    public LinkAddressBookClickListener(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference p) {
        ContactList.Contact contact = ContactUserInfoDetailsFragment.currentContact;
        ContactListTreeHelper.linkAddressBook(activity, contact, false);
        return true;
    }
}
