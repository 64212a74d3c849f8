/*
 * Builds one Matrix for the chain of views from a descendant up to an ancestor and maps a rect
 * through it. getDescendantRect resets a per-thread Matrix and has accumulateTransform fill it
 * recursively, starting from the top. It then writes the rounded result back into the caller's
 * Rect.
 */
package com.belravo.trillian.android;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Maps a rect of a descendant view into the coordinates of an ancestor view group,
 * walking up the view tree and applying scroll offsets, positions and view matrices.
 */
abstract class ViewOffsetHelper {

    /**
     * One scratch Matrix per thread, reused across calls.
     */
    private static final ThreadLocal tempMatrices;

    private static final ThreadLocal tempRects;

    private static final Matrix identityMatrix;

    static {
    	tempMatrices = new ThreadLocal();
    	tempRects = new ThreadLocal();
    	identityMatrix = new Matrix();
    }

    static void accumulateTransform(ViewParent viewparent, View view, Matrix matrix){
        ViewParent viewparent1 = view.getParent();
        // Recursion stops below the ancestor, so the ancestor's own offset and scroll are never
        // applied; each parent's scroll is subtracted after its transform.
        if(viewparent1 instanceof View && viewparent1 != viewparent){
            View view1 = (View)viewparent1;
            accumulateTransform(viewparent, view1, matrix);
            matrix.preTranslate(-view1.getScrollX(), -view1.getScrollY());
        }
        matrix.preTranslate(view.getLeft(), view.getTop());
        if(!view.getMatrix().isIdentity())
            matrix.preConcat(view.getMatrix());
    }
    
    public static void getDescendantRect(ViewGroup viewgroup, View view, Rect rect){
        Matrix matrix = (Matrix)tempMatrices.get();
        if(matrix == null){
            matrix = new Matrix();
            tempMatrices.set(matrix);
        } else{
            matrix.set(identityMatrix);
        }
        accumulateTransform(viewgroup, view, matrix);
        RectF rectf = (RectF)tempRects.get();
        if(rectf == null)
            rectf = new RectF();
        rectf.set(rect);
        matrix.mapRect(rectf);
        // Adding 0.5 before the cast rounds to the nearest integer for non-negative values, e.g.
        // 3.6 becomes 4, while -2.7 becomes -2.
        rect.set((int)(0.5F + rectf.left), (int)(0.5F + rectf.top), (int)(0.5F + rectf.right), (int)(0.5F + rectf.bottom));
    }    
}
