/*
 * Starts a mailto compose intent for one address when its preference is tapped.
 */
package com.belravo.trillian.android;

import android.content.Intent;
import android.net.Uri;

import androidx.preference.Preference;

/** Handles tap of a contact's e-mail address: opens a new message to it. */
final class EmailClickListener implements Preference.OnPreferenceClickListener {

    final ContactUserInfoDetailsFragment fragment;
    final String email;

    EmailClickListener(ContactUserInfoDetailsFragment fragment, String email) {
        this.fragment = fragment;
        this.email = email;
    }

    @Override
    public boolean onPreferenceClick(Preference p) {
        // Any failure to start the intent, such as no app handling mailto, is swallowed, and the
        // tap still counts as handled.
        try {
            fragment.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null)));
        } catch (Throwable ignored) {
        }
        return true;
    }
}
