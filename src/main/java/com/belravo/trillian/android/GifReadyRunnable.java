/*
 * Sets an animated GIF drawable, built off the UI thread by ImageRenderTask, into the task's view
 * once posted to the pager's UI thread.
 */
package com.belravo.trillian.android;

import pl.droidsonroids.gif.GifDrawable;

class GifReadyRunnable implements Runnable {

    final ImageRenderTask task;
    final GifDrawable drawable;

    GifReadyRunnable(final ImageRenderTask imageRenderTask, final GifDrawable drawable) {
        this.task = imageRenderTask;
        this.drawable = drawable;
    }

    @Override
    public final void run() {
        this.task.view.setImageDrawable(this.drawable);
    }

}
