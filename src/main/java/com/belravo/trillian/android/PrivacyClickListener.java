/*
 * Opens the privacy screen for the details fragment's current contact at tap time and always
 * reports the click as handled.
 */
package com.belravo.trillian.android;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

public final class PrivacyClickListener implements Preference.OnPreferenceClickListener {

  public final Activity activity;

  public PrivacyClickListener(FragmentActivity activity) {
    this.activity = activity;
  }

  @Override
  public boolean onPreferenceClick(Preference p) {
    com.belravo.trillian.android.PrivacyFragment.openPrivacyScreen(activity,
        ContactUserInfoDetailsFragment.currentContact);
    return true;
  }
}
