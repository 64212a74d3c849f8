/*
 * Carries a bitmap decoded by FullSizeDecodeRunnable back to the UI thread and sets it on the view
 * of that runnable's render task.
 */
package com.belravo.trillian.android;

import android.graphics.Bitmap;

class FullSizeBitmapPostRunnable implements Runnable {

    final FullSizeDecodeRunnable decodeRunnable;
    final Bitmap bitmap;

    FullSizeBitmapPostRunnable(final FullSizeDecodeRunnable decodeRunnable, final Bitmap bitmap) {
        this.decodeRunnable = decodeRunnable;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        this.decodeRunnable.task.view.setImageBitmap(this.bitmap);
    }

}
