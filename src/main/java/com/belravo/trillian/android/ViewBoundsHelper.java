/*
 * Computes a view's bounds in an ancestor's coordinates. computeBounds seeds the rect with the
 * view's own size at the origin, then dispatchBounds passes it to the single default handler,
 * which maps it through ViewOffsetHelper.getDescendantRect.
 */
package com.belravo.trillian.android;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

abstract class ViewBoundsHelper {
    private interface BoundsHandler {
        public void handle(ViewGroup parent, View v, Rect in);
    }

    private static class DefaultBoundsHandler implements BoundsHandler {
        @Override
        public void handle(ViewGroup parent, View v, Rect in) {
            ViewOffsetHelper.getDescendantRect(parent, v, in);
        }
    }

    private static final BoundsHandler defaultHandler;

    static {
        defaultHandler = new DefaultBoundsHandler();
    }

    static void computeBounds(ViewGroup parent, View v, Rect in) {
        // The rect is reset first because the handler transforms whatever rect it is given in
        // place.
        in.set(0, 0, v.getWidth(), v.getHeight());
        dispatchBounds(parent, v, in);
    }

    static void dispatchBounds(ViewGroup parent, View v, Rect in) {
        defaultHandler.handle(parent, v, in);
    }
}
