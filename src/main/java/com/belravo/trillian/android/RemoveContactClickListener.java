package com.belravo.trillian.android;

import androidx.preference.Preference;

/** Handles tap of "Remove" in a contact's details: denies the contact's request to be added. */
final class RemoveContactClickListener implements Preference.OnPreferenceClickListener {

    final ContactUserInfoDetailsFragment fragment;

    RemoveContactClickListener(ContactUserInfoDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference p) {
        AddContactClickListener.answer("deny");
        return true;
    }
}
