/*
 * Runs on the UI thread after a delay to show a downsampled preview bitmap dimmed to 64 of 255
 * alpha, unless DrawableReadyRunnable has already put up the full drawable.
 */
package com.belravo.trillian.android;

import android.graphics.Bitmap;

class BitmapReadyRunnable implements Runnable {

    final ImageRenderTask task;
    final Bitmap bitmap;

    BitmapReadyRunnable(final ImageRenderTask imageRenderTask, final Bitmap bitmap) {
        this.task = imageRenderTask;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        final ImageRenderTask task = this.task;
        // The full image is already shown; skip the dimmed preview
        if (task.viewHolder.fullImageShown) {
            return;
        }
        // The alpha stays at 64 until DrawableReadyRunnable resets it to 255 when the full image
        // arrives.
        task.view.setAlpha(64);
        this.task.view.setImageBitmap(this.bitmap);
    }

}
