/*
 * Click listener that opens the account deletion web page through StringUtils.openUrl.
 */
package com.belravo.trillian.android;

import android.view.View;

public final class DeleteAccountClickListener
        implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        StringUtils.openUrl("https://www.service.example/account/delete/");
    }
}
