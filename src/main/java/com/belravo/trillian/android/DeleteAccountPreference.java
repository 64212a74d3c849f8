/*
 * Preference whose bound layout holds a delete-account button, wired on each bind to open the
 * deletion page.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public final class DeleteAccountPreference extends Preference {
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        ((Button) holder.findViewById(R.id.TrillianScreen_Button_Delete_Account))
                .setOnClickListener(new DeleteAccountClickListener());
    }

    public DeleteAccountPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
