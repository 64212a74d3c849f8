/*
 * Opens the contact details screen for the current conversation when the title area is tapped.
 * Taps are ignored while the message window has no session, and any failure is logged under
 * Trillian/UI instead of propagating.
 */
package com.belravo.trillian.android;

import android.view.View;

public final class TitleClickListener implements View.OnClickListener {
    public final TitleUpdater updater;

    public TitleClickListener(TitleUpdater titleUpdater) {
        this.updater = titleUpdater;
    }

    @Override
    public final void onClick(View view) {
        TitleUpdater titleUpdater = this.updater;
        try {
            MessageWindowActivity messageWindow = titleUpdater.fragment;
            if (messageWindow.messageWindow != null) {
                ContactUserInfoDetailsFragment.showContactInfo(messageWindow.getActivity(), titleUpdater.fragment.messageWindow);
            }
        } catch (Throwable error) {
            ErrorLogger.log(error, new StringBuilder("::titleTap: "), "Trillian/UI");
        }
    }
}
