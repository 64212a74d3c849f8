/*
 * Shows the final cached drawable on the UI thread at full opacity and marks the holder, so a
 * still-pending dimmed preview from BitmapReadyRunnable returns without replacing it.
 */
package com.belravo.trillian.android;

class DrawableReadyRunnable implements Runnable {

    final ImageRenderTask task;
    final AvatarImageHolder.CachedDrawable drawable;

    DrawableReadyRunnable(final ImageRenderTask imageRenderTask, final AvatarImageHolder.CachedDrawable drawable) {
        this.task = imageRenderTask;
        this.drawable = drawable;
    }

    @Override
    public final void run() {
        this.task.view.setAlpha(255);
        this.task.view.setImageDrawable(this.drawable);
        this.task.viewHolder.fullImageShown = true;
    }

}
