/*
 * Swaps the message window toolbar's navigation icon for a BadgeDrawable wrapping it, then
 * refreshes the badge through MessageWindowActivity.updateBackButtonBadge. An icon that is already
 * a BadgeDrawable is reused instead of wrapped again, so repeated posts from TitleUpdater do not
 * nest badges. Without a toolbar or icon nothing happens, and any exception is swallowed.
 */
package com.belravo.trillian.android;

import android.graphics.drawable.Drawable;

public final class NavIconRunnable implements Runnable {
    public final TitleUpdater updater;

    public NavIconRunnable(TitleUpdater titleUpdater) {
        this.updater = titleUpdater;
    }

    @Override
    public final void run() {
        MessageWindowActivity messageWindow = this.updater.fragment;
        try {
            if (messageWindow.toolbar != null) {
                Drawable navigationIcon = messageWindow.toolbar.getNavigationIcon();
                if (navigationIcon != null) {
                    if (!(navigationIcon instanceof BadgeDrawable)) {
                        float density = messageWindow.activity.getResources().getDisplayMetrics().density;
                        // Badge sizes of 26, 18 and 4 dp are turned into pixels with the screen
                        // density, and the text gets 14 sp through scaledDensity.
                        BadgeDrawable badgeDrawable = new BadgeDrawable(navigationIcon, (int) (26.0f * density), (int) (18.0f * density), (int) (4.0f * density));
                        messageWindow.backButtonBadge = badgeDrawable;
                        badgeDrawable.textSize = messageWindow.activity.getResources().getDisplayMetrics().scaledDensity * 14.0f;
                        messageWindow.toolbar.setNavigationIcon(messageWindow.backButtonBadge);
                    } else {
                        messageWindow.backButtonBadge = (BadgeDrawable) navigationIcon;
                    }
                    MessageWindowActivity.updateBackButtonBadge(messageWindow);
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
