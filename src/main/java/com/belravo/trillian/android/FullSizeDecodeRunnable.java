/*
 * Decodes the holder's image at twice the viewport size, records it on the view holder so
 * destroyItem can release it later, and posts it to the UI thread through
 * FullSizeBitmapPostRunnable.
 */
package com.belravo.trillian.android;

import android.graphics.Bitmap;

class FullSizeDecodeRunnable implements Runnable {

    final AvatarImageHolder imageHolder;
    final ImageRenderTask task;

    FullSizeDecodeRunnable(final ImageRenderTask task, final AvatarImageHolder imageHolder) {
        this.task = task;
        this.imageHolder = imageHolder;
    }

    @Override
    public void run() {
        // Any failure drops the result silently, leaving whatever the view showed before.
        try {
            final Bitmap bitmap = this.imageHolder.getImage(StringUtils.getViewportWidth() * 2, StringUtils.getViewportHeight() * 2, 0, false);
            this.task.viewHolder.bitmap = bitmap;
            this.task.screen.viewPager.post(new FullSizeBitmapPostRunnable(this, bitmap));
        }
        catch (Throwable t) {}
    }
}
