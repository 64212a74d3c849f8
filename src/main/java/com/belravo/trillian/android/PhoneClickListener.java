/*
 * Opens the system dialer with the stored phone number as a tel: URI. The user still has to place
 * the call.
 */
package com.belravo.trillian.android;

import android.content.Intent;
import android.net.Uri;

import androidx.preference.Preference;

/** Handles tap of a contact's phone number: opens the dialer with it. */
final class PhoneClickListener implements Preference.OnPreferenceClickListener {

    final ContactUserInfoDetailsFragment fragment;
    final String phone;

    PhoneClickListener(ContactUserInfoDetailsFragment fragment, String phone) {
        this.fragment = fragment;
        this.phone = phone;
    }

    @Override
    public boolean onPreferenceClick(Preference p) {
        try {
            // Any failure to start the dialer is swallowed, for example when no app handles
            // ACTION_DIAL.
            fragment.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)));
        } catch (Throwable ignored) {
        }
        // Returns true so the click counts as handled whether or not the dialer opened.
        return true;
    }
}
