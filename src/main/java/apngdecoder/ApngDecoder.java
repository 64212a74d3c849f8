/*
 * Walks the stream chunk by chunk, keeping the frame being collected in control and frameData and
 * the chunks that precede the first image data in shared. Each fcTL first hands the previous frame
 * to addFrame. addFrame wraps that frame's data in a fresh PNG with the frame's own size, the
 * canvas IHDR's other fields and the shared chunks, decodes it with BitmapFactory and appends the
 * pixels. The last frame is flushed after IEND or at end of stream. fdAT data is appended without
 * its sequence number, so frames are rebuilt from plain IDAT-style data.
 */
package apngdecoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

import apng.ApngImage;
import apngchunks.CanvasSize;
import apngchunks.FrameControl;

/**
 * Reads a PNG or APNG stream into an ApngImage. Each animation frame (fcTL followed by IDAT or
 * fdAT data) is rebuilt as a PNG of its own size with the image's shared chunks and decoded to
 * ARGB pixels. A PNG without acTL gives one full-canvas frame.
 */
public final class ApngDecoder {

    private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    private ApngDecoder() {
    }

    public static ApngImage decode(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] sig = new byte[8];
        in.readFully(sig);
        for (int i = 0; i < 8; i++) {
            if (sig[i] != SIGNATURE[i]) throw new IOException("not a PNG stream");
        }

        ApngImage image = new ApngImage();
        byte[] ihdr = null;
        ByteArrayOutputStream shared = new ByteArrayOutputStream(); // PLTE, tRNS, gAMA... before the data
        boolean animated = false;
        boolean seenData = false;
        FrameControl control = null;
        ByteArrayOutputStream frameData = null;

        while (true) {
            int length;
            try {
                // End of stream between chunks ends decoding as IEND would; an end inside a chunk
                // still throws.
                length = in.readInt();
            } catch (EOFException e) {
                break;
            }
            byte[] typeBytes = new byte[4];
            in.readFully(typeBytes);
            String type = new String(typeBytes, "ISO-8859-1");
            // readInt is signed, so a declared length of 2^31 or more shows up as negative.
            if (length < 0) throw new IOException("invalid chunk length");
            byte[] data = readData(in, length);
            in.readInt(); // crc

            if (type.equals("IHDR")) {
                ihdr = data;
                image.canvasSize = new CanvasSize(readInt(data, 0), readInt(data, 4));
            } else if (type.equals("acTL")) {
                animated = true;
                image.animated = true;
                image.playbackInfo.frameCount = readInt(data, 0);
                image.playbackInfo.loopCount = readInt(data, 4);
            } else if (type.equals("fcTL")) {
                // Flushes the frame collected so far; for the first fcTL control is null and
                // addFrame does nothing.
                addFrame(image, ihdr, shared.toByteArray(), control, frameData);
                control = new FrameControl();
                control.sequenceNumber = readInt(data, 0);
                control.width = readInt(data, 4);
                control.height = readInt(data, 8);
                control.xOffset = readInt(data, 12);
                control.yOffset = readInt(data, 16);
                // Delays are 2-byte big-endian fields; data must hold at least 26 bytes, through
                // the blend byte at index 25.
                control.delayNum = ((data[20] & 0xff) << 8) | (data[21] & 0xff);
                control.delayDen = ((data[22] & 0xff) << 8) | (data[23] & 0xff);
                control.disposeOp = data[24];
                control.blendOp = data[25];
                frameData = new ByteArrayOutputStream();
            } else if (type.equals("IDAT")) {
                seenData = true;
                if (!animated) {
                    // A plain PNG: the whole image is the one frame.
                    if (control == null) {
                        // Only the first IDAT creates the frame; later IDATs of the same image
                        // append to it.
                        control = new FrameControl();
                        control.width = image.canvasSize.width;
                        control.height = image.canvasSize.height;
                        frameData = new ByteArrayOutputStream();
                    }
                    frameData.write(data);
                } else if (frameData != null) {
                    // With acTL present, IDAT after an fcTL is the first frame's data.
                    frameData.write(data);
                }
                // An IDAT before any fcTL is the default image and not part of the animation.
            } else if (type.equals("fdAT")) {
                // fdAT starts with a 4-byte sequence number; the rest is appended as plain image
                // data.
                if (frameData != null) frameData.write(data, 4, data.length - 4);
            } else if (type.equals("IEND")) {
                break;
            } else if (!seenData && !type.equals("fcTL")) {
                writeChunk(shared, type, data);
            }
        }
        // Flushes the last frame, whose data has no following fcTL to trigger addFrame.
        addFrame(image, ihdr, shared.toByteArray(), control, frameData);
        if (!animated) {
            // For a plain PNG frameCount is the number of decoded frames, 0 or 1.
            image.playbackInfo.frameCount = image.frames.size();
        }
        return image;
    }

    private static void addFrame(ApngImage image, byte[] ihdr, byte[] shared, FrameControl control, ByteArrayOutputStream frameData) throws IOException {
        // Returns without a frame when there is no fcTL yet, the frame got no data, or IHDR never
        // came.
        if (control == null || frameData == null || frameData.size() == 0 || ihdr == null) return;
        ByteArrayOutputStream png = new ByteArrayOutputStream(frameData.size() + shared.length + 64);
        png.write(SIGNATURE);
        // A copy, so the canvas IHDR stays intact; only width and height change, keeping bit depth
        // and colour type.
        byte[] header = ihdr.clone();
        writeInt(header, 0, control.width);
        writeInt(header, 4, control.height);
        writeChunk(png, "IHDR", header);
        png.write(shared);
        writeChunk(png, "IDAT", frameData.toByteArray());
        writeChunk(png, "IEND", new byte[0]);
        byte[] bytes = png.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) throw new IOException("frame " + image.frames.size() + " cannot be decoded");
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // The bitmap is released once its pixels are copied into the array.
        bitmap.recycle();
        ApngImage.ApngFrame frame = new ApngImage.ApngFrame();
        frame.control = control;
        frame.pixels = new ApngImage.Pixels(w, h, pixels);
        image.frames.add(frame);
    }

    private static int readInt(byte[] b, int off) {
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    private static byte[] readData(DataInputStream in, int length) throws IOException {
        byte[] buf = new byte[8192];
        // The buffer grows only as bytes arrive, so a huge declared length cannot allocate up
        // front.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, buf.length));
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(buf, 0, Math.min(remaining, buf.length));
            if (n < 0) throw new EOFException();
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    private static void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] len = new byte[4];
        writeInt(len, 0, data.length);
        out.write(len);
        byte[] t = type.getBytes("ISO-8859-1");
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        byte[] c = new byte[4];
        // The CRC covers type and data but not the length, as PNG defines.
        writeInt(c, 0, (int) crc.getValue());
        out.write(c);
    }
}
