package apngchunks;

/** The IHDR size: the canvas every APNG frame is drawn on. */
public class CanvasSize {
    public int width;
    public int height;

    public CanvasSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
