/*
 * Holds one animation: frames as int arrays with matching per-frame delays in milliseconds, total
 * duration, size and Unicode text; @Keep stops code shrinking from removing it.
 */
package com.belravo.trillian.android;

import androidx.annotation.Keep;

@Keep
class AnimatedImage {
    public int[][] frames;
    public long[] framesDelayMs;
    public String unicodeText;
    public int width;
    public int height;
    //Total duration
    public long durationMs;

    public AnimatedImage(String unicodeText, int[][] frames, long[] framesDelayMs, long durationMs, int width, int height) {
        this.unicodeText = unicodeText;
        this.frames = frames;
        this.framesDelayMs = framesDelayMs;
        this.durationMs = durationMs;
        this.width = width;
        this.height = height;
    }
}
