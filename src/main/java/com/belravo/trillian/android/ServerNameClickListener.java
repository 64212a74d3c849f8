/*
 * Shows a dialog for renaming a group's server-side name. It builds a padded vertical layout
 * holding a filled text field prefilled with the contact's alias, styled with the accent colour
 * and the theme's field background. Rename hands the field, the original alias and the contact to
 * ContactListTreeHelper.RenameClickListener, and Cancel only dismisses. The contact is read from
 * the details fragment's static currentContact at tap time.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.text.InputType;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/** Edit server name dialog for "ServerName" action item. */
public final class ServerNameClickListener implements Preference.OnPreferenceClickListener {

    public final Activity activity;

    public ServerNameClickListener(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference p) {
        ContactList.Contact contact = ContactUserInfoDetailsFragment.currentContact;
        // Without an activity or a contact, nothing is shown but the click is still consumed.
        if (activity != null && contact != null) {
            try {
                // --- Programmatic Layout ---
                LinearLayout container = new LinearLayout(activity);
                container.setOrientation(LinearLayout.VERTICAL);
                float density = activity.getResources().getDisplayMetrics().density;
                // Example: at density 3.0 the sides get 72 px, the top 48 px and the bottom 0.
                int sidePadding = (int) (24 * density);
                int verticalPadding = (int) (16 * density);
                container.setPadding(sidePadding, verticalPadding, sidePadding, 0);

                int accentColor = com.belravo.trillian.android.DisplayUtils.getInstance().getAccentColor();
                TypedValue tv = new TypedValue();
                activity.getTheme().resolveAttribute(com.belravo.trillian.android.R.attr.GroupedField_backgroundColor, tv, true);
                // The resolved attribute's raw value is used directly as the fill colour.
                int fieldBg = tv.data;

                float cornerRadius = 4 * density;

                // Server name input
                TextInputLayout til = new TextInputLayout(activity, null, com.belravo.trillian.android.R.attr.textInputFilledStyle);
                til.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_FILLED);
                til.setBoxBackgroundColor(fieldBg);
                til.setBoxStrokeColor(accentColor);
                til.setHintTextColor(ColorStateList.valueOf(accentColor));
                til.setBoxCornerRadii(cornerRadius, cornerRadius, cornerRadius, cornerRadius);
                til.setHint(com.belravo.trillian.android.R.string.TEXT__ContactUserInfoDetailsScreen__Item__ServerName__Title);
                til.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);

                final TextInputEditText et = new TextInputEditText(til.getContext(), null);
                et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                // A null alias shows as empty text, but RenameClickListener receives the original
                // value, which can be null.
                String currentDisplayName = contact.getAlias();
                et.setText(currentDisplayName != null ? currentDisplayName : "");
                til.addView(et);
                container.addView(til);

                // Build styled dialog
                Dialog dialog = new MaterialAlertDialogBuilder(activity, 0)
                        .setTitle(com.belravo.trillian.android.DisplayUtils.getInstance().getStringRes(com.belravo.trillian.android.R.string.TEXT__ContactUserInfoDetailsScreen__Item__ServerName__Title))
                        .setView(container)
                        .setPositiveButton(com.belravo.trillian.android.R.string.TEXT__Button__Rename, new ContactListTreeHelper.RenameClickListener(et, currentDisplayName, contact))
                        .setNegativeButton(com.belravo.trillian.android.R.string.TEXT__Button__Cancel, null)
                        .create();

                // Forces the keyboard up. EditNameShowListener runs once the dialog is shown, and
                // any failure is logged.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                dialog.setOnShowListener(new EditNameShowListener(et));
                dialog.show();
            } catch (Throwable t) {
                com.belravo.trillian.android.ErrorLogger.log(t,
                        new StringBuilder("::ShowServerDisplaynameDialog: exception: "), "Trillian/UI");
            }
        }
        return true;
    }
}
