package apng;

import java.util.List;
import java.util.Vector;

import apngchunks.CanvasSize;
import apngchunks.FrameControl;

/**
 * A decoded (A)PNG: the canvas size, the acTL playback info and the frames, each with its fcTL
 * control and its own ARGB pixels.
 */
public class ApngImage {

    public CanvasSize canvasSize;
    public final List<ApngFrame> frames = new Vector<ApngFrame>();
    public final PlaybackInfo playbackInfo = new PlaybackInfo();

    /** True when the stream had an acTL chunk. */
    public boolean animated;

    public boolean isAnimated() {
        return animated;
    }

    public List<ApngFrame> getFrames() {
        return frames;
    }

    public PlaybackInfo getPlaybackInfo() {
        return playbackInfo;
    }

    /** acTL: number of frames and of plays (0 = forever). */
    public static class PlaybackInfo {
        public int frameCount;
        public int loopCount;
    }

    public static class ApngFrame {
        public FrameControl control;
        public Pixels pixels;
    }

    /** ARGB pixels of one frame, row by row. */
    public static class Pixels {
        private final int width;
        private final int height;
        private final int[] data;

        public Pixels(int width, int height, int[] data) {
            this.width = width;
            this.height = height;
            this.data = data;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int[] getPixels() {
            return data;
        }
    }
}
