/*
 * Opens the name-edit dialog for whatever contact is in
 * ContactUserInfoDetailsFragment.currentContact at the moment the row is tapped, not when the
 * listener was created.
 */
package com.belravo.trillian.android;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;


/** Edit name dialog for "Name" action item. */
public final class EditNameClickListener implements Preference.OnPreferenceClickListener {

    public final Activity activity;

    public EditNameClickListener(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Always returns true so the click counts as handled.
     */
    @Override
    public boolean onPreferenceClick(Preference p) {
        ContactList.Contact contact = ContactUserInfoDetailsFragment.currentContact;
        ContactListTreeHelper.showEditNameDialog(activity, contact);
        return true;
    }
}
