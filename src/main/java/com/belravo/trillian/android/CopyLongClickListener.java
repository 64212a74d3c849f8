/*
 * Copies a fixed text to the clipboard as plain text when a view is long-pressed, labelled with
 * the preference's title.
 */
package com.belravo.trillian.android;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import androidx.preference.Preference;

/** Long press on a details row copies its text to the clipboard. */
final class CopyLongClickListener implements View.OnLongClickListener {

    final Preference preference;
    final CharSequence text;

    CopyLongClickListener(Preference preference, CharSequence text) {
        this.preference = preference;
        this.text = text;
    }

    @Override
    public boolean onLongClick(View v) {
        // With no text nothing is copied, and returning false leaves the long press unconsumed, so
        // the view's other long-press handling can still run.
        if (text == null) {
            return false;
        }
        ClipboardManager clipboard = (ClipboardManager) v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip's label is the preference title; only the text itself is copied.
        clipboard.setPrimaryClip(ClipData.newPlainText(preference.getTitle(), text));
        return true;
    }
}
