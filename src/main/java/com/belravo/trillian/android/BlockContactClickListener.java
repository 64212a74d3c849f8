package com.belravo.trillian.android;

import androidx.preference.Preference;

/**
 * Handles tap of "Block" in a contact's details: puts the contact on the account's block list,
 * then denies its request.
 */
final class BlockContactClickListener implements Preference.OnPreferenceClickListener {

    final ContactUserInfoDetailsFragment fragment;

    BlockContactClickListener(ContactUserInfoDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference p) {
        ContactList.Contact contact = ContactUserInfoDetailsFragment.currentContact;
        if (contact != null) {
            TrillianAPI.GetInstance().PrivacyListAdd(AddContactClickListener.accountOf(contact), "block", contact.getName());
        }
        AddContactClickListener.answer("deny");
        return true;
    }
}
