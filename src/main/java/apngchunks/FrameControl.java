package apngchunks;

/**
 * An APNG fcTL chunk: where a frame goes on the canvas, how long it shows and how it is disposed
 * of and blended (disposeOp 0 none, 1 background, 2 previous; blendOp 0 source, 1 over).
 */
public class FrameControl {
    public int sequenceNumber;
    public int width;
    public int height;
    public int xOffset;
    public int yOffset;
    public int delayNum;
    public int delayDen;
    public byte disposeOp;
    public byte blendOp;

    /** The APNG rule: a denominator of 0 means hundredths of a second. */
    public int getDelayMs() {
        int den = delayDen == 0 ? 100 : delayDen;
        return (int) ((delayNum * 1000L) / den);
    }
}
