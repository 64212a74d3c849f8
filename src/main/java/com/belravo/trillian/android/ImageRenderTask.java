/*
 * Loads one pager image on a RenderExecutor worker thread and hands each result to the UI thread
 * through viewPager.post, choosing a route by file suffix. GIFs become a GifDrawable; other
 * non-PNG paths go through an AvatarImageHolder with a FullSizeDecodeRunnable passed along; PNGs
 * get an optional dimmed preview followed by a CachedDrawable. Any Throwable ends the task with a
 * localized load-error message.
 */
package com.belravo.trillian.android;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;

import pl.droidsonroids.gif.GifDrawable;

class ImageRenderTask implements Runnable {

    final ImageRenderingScreen.ImageItem item;
    /**
     * Shared with the pager adapter: a bitmap stored here is what destroyItem later clears from
     * the page.
     */
    final ImageRenderingScreen.ViewHolder viewHolder;
    final ZoomableImageView view;
    final ImageRenderingScreen screen;

    ImageRenderTask(final ImageRenderingScreen screen, final ImageRenderingScreen.ImageItem item, final ZoomableImageView view, final ImageRenderingScreen.ViewHolder viewHolder) {
        this.screen = screen;
        this.item = item;
        this.view = view;
        this.viewHolder = viewHolder;
    }

    @Override
    public void run() {
        try {
            // A path shorter than four characters gives a negative offset below, which
            // regionMatches treats as no match.
            final String path = this.item.path;
            // The gif check ignores case; the png check is case-sensitive, so ".PNG" falls into
            // the bitmap branch below.
            if (path.regionMatches(true, path.length() - 4, ".gif", 0, 4)) {
                final GifDrawable gifDrawable = new GifDrawable(new BufferedInputStream(StringUtils.openFileStream(path)));
                this.screen.viewPager.post(new GifReadyRunnable(this, gifDrawable));
                return;
            }
            if (!path.endsWith(".png")) {
                AvatarImageHolder holder = this.item.holder;
                // Items without their own holder borrow the per-page holder from the view holder,
                // pointed at this path.
                if (holder == null) {
                    holder = this.viewHolder.imageHolder;
                    holder.setUrl(path, false, false);
                }
                FullSizeDecodeRunnable fullSizeDecodeRunnable = new FullSizeDecodeRunnable(this, holder);
                // The size bound is twice the viewport in each dimension; for example, a 1080x1920
                // viewport asks for at most 2160x3840.
                final Bitmap bitmap = holder.getImage(StringUtils.getViewportWidth() * 2, StringUtils.getViewportHeight() * 2, 0, false, false, fullSizeDecodeRunnable);
                this.viewHolder.bitmap = bitmap;
                this.screen.viewPager.post(new BitmapShowRunnable(this, bitmap));
                return;
            }
            Bitmap decodeSampledBitmap;
            // A preview is decoded only when the item has no holder; with a holder the drawable
            // below is built from that holder and its fallback bitmap is null.
            if (this.item.holder == null) {
                decodeSampledBitmap = StringUtils.decodeSampledBitmap(StringUtils.readFileBytes(path), StringUtils.getViewportWidth() * 2, StringUtils.getViewportHeight() * 2, false, path);
            }
            else {
                decodeSampledBitmap = null;
            }
            if (null != decodeSampledBitmap) {
                this.viewHolder.bitmap = decodeSampledBitmap;
                // Delayed 1000 ms; if DrawableReadyRunnable has run by then, BitmapReadyRunnable
                // sees fullImageShown and skips the dimmed preview.
                this.screen.viewPager.postDelayed(new BitmapReadyRunnable(this, decodeSampledBitmap), 1000L);
            }
            String cachePath = path;
            // Content-provider cache URIs are mapped to a file path through MediaFileCache before
            // the drawable is created from it.
            if (MediaCacheContentProvider.isCacheUri(cachePath)) {
                cachePath = MediaFileCache.getInstance().resolveFilePath(MediaCacheContentProvider.getCachePath(cachePath));
            }
            final AvatarImageHolder.CachedDrawable drawableResult = (this.item.holder != null) ? new AvatarImageHolder.CachedDrawable(this.item.holder) : new AvatarImageHolder.CachedDrawable(cachePath);
            // measure runs here on the worker thread, before the drawable reaches the UI thread.
            drawableResult.measure();
            drawableResult.setFallbackBitmap(decodeSampledBitmap);
            this.screen.viewPager.post(new DrawableReadyRunnable(this, drawableResult));
        }
        catch (Throwable t) {
            // A failure in any branch, including I/O and decoding, shows this same message, and
            // nothing further is posted for the page.
            ActivityQueue.showMessage(ThemeResources2.getInstance().getString2(StringIds.IMAGE_LOAD_ERROR));
        }
    }

}
