/*
 * Returns a new, empty picture-in-picture parameters builder for callers to configure and build.
 */
package com.belravo.trillian.android;

import android.app.PictureInPictureParams;

public abstract class PipParamsFactory
{
    public static PictureInPictureParams.Builder createPipParamsBuilder()
    {
        return new PictureInPictureParams.Builder();
    }
}
