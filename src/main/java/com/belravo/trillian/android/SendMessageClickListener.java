package com.belravo.trillian.android;

import androidx.preference.Preference;

/** Handles tap of "Send Message": opens the chat window of the contact shown. */
final class SendMessageClickListener implements Preference.OnPreferenceClickListener {

    @Override
    public boolean onPreferenceClick(Preference p) {
        ContactList.Contact contact = ContactUserInfoDetailsFragment.currentContact;
        if (contact != null) {
            MessageWindows.getInstance().showWindow(MessageWindows.getInstance().getOrOpenWindow(contact));
        }
        return true;
    }
}
