/*
 * Posted to the pager's UI thread to put a bitmap decoded on a worker thread into the task's view,
 * at whatever alpha the view already has.
 */
package com.belravo.trillian.android;

import android.graphics.Bitmap;

class BitmapShowRunnable implements Runnable {

    final ImageRenderTask task;
    final Bitmap bitmap;

    BitmapShowRunnable(final ImageRenderTask imageRenderTask, final Bitmap bitmap) {
        this.task = imageRenderTask;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        this.task.view.setImageBitmap(this.bitmap);
    }
}
