package com.belravo.trillian.android;

import androidx.preference.Preference;

/** Handles tap of "Add" in a contact's details: accepts the contact's request to be added. */
final class AddContactClickListener implements Preference.OnPreferenceClickListener {

    final ContactUserInfoDetailsFragment fragment;

    AddContactClickListener(ContactUserInfoDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference p) {
        answer("accept");
        return true;
    }

    /**
     * Answers the shown contact's authorization request on its account, the Astra account when
     * the contact names none, and closes the request's chat window.
     */
    static void answer(String answer) {
        ContactList.Contact contact = ContactUserInfoDetailsFragment.currentContact;
        if (contact == null) {
            return;
        }
        TrillianAPI.GetInstance().ContactlistAuthorize(accountOf(contact), contact.getName(), answer);
        MessageWindows.MessageWindow window = MessageWindows.getInstance().getWindow(contact);
        if (window != null) {
            window.setPinned(false);
            MessageWindows.getInstance().closeWindow(window);
        }
    }

    static String accountOf(ContactList.Contact contact) {
        return contact.getAccountName() != null ? contact.getAccountName() : TrillianAPI.GetInstance().GetAstraAccountName();
    }
}
