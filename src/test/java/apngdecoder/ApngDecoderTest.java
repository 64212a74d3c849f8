/*
 * Builds PNG byte streams in memory, chunk by chunk, and checks what ApngDecoder.decode makes of
 * them: an animated stream with two frames, a plain PNG, and a stream without the PNG signature.
 * The helpers at the end assemble the bytes. ints writes big-endian words, and chunk frames a
 * payload with its length, type and CRC. ihdr, fctl and pixels build the payloads. NATIVE graphics
 * mode lets the decoded frames' bitmaps hold and return real pixel values.
 */
package apngdecoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import apng.ApngImage;

/** Animated avatars and emoticons: the frames, their placement and timing come out of the stream. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApngDecoderTest {

    @Test
    public void animatedPngGivesEachFrameWithItsControl() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ihdr(4, 4));
        // Two frames and zero plays in acTL; the frameCount of 2 checked below comes from here.
        chunk(png, "acTL", ints(2, 0));
        // This fcTL comes before IDAT, so the IDAT image is itself frame 0. Its delay is 10/100 s,
        // read back as 100 ms.
        chunk(png, "fcTL", fctl(0, 4, 4, 0, 0, 10, 100, 0, 0));
        chunk(png, "IDAT", pixels(4, 4, 0xFF, 0, 0));
        // Sequence numbers run on across fcTL and fdAT chunks: this fcTL is 1 and the fdAT below
        // carries 2. Frame 1 is 2x2 at offset (1, 1) with dispose op 1.
        chunk(png, "fcTL", fctl(1, 2, 2, 1, 1, 5, 0, 1, 0));
        byte[] data = pixels(2, 2, 0, 0, 0xFF);
        // An fdAT payload is the 4-byte sequence number followed by the deflated data, hence the 4
        // extra bytes.
        byte[] fdat = new byte[data.length + 4];
        System.arraycopy(ints(2), 0, fdat, 0, 4);
        System.arraycopy(data, 0, fdat, 4, data.length);
        chunk(png, "fdAT", fdat);
        chunk(png, "IEND", new byte[0]);

        ApngImage image = ApngDecoder.decode(new ByteArrayInputStream(png.toByteArray()));

        assertTrue(image.isAnimated());
        assertEquals(4, image.canvasSize.width);
        assertEquals(2, image.getPlaybackInfo().frameCount);
        assertEquals(2, image.getFrames().size());
        ApngImage.ApngFrame first = image.getFrames().get(0);
        assertEquals(100, first.control.getDelayMs());
        // Every pixel was written as RGBA FF 00 00 FF, which reads back as the ARGB int
        // 0xFFFF0000.
        assertEquals(0xFFFF0000, first.pixels.getPixels()[0]);
        ApngImage.ApngFrame second = image.getFrames().get(1);
        assertEquals(2, second.pixels.getWidth());
        assertEquals(1, second.control.xOffset);
        assertEquals(1, second.control.disposeOp);
        // A zero denominator means hundredths of a second.
        assertEquals(50, second.control.getDelayMs());
        // Index 3 is the last pixel of the 2x2 frame (row 1, column 1), written as RGBA 00 00 FF
        // FF.
        assertEquals(0xFF0000FF, second.pixels.getPixels()[3]);
    }

    @Test
    public void plainPngIsOneStillFrame() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ihdr(3, 2));
        chunk(png, "IDAT", pixels(3, 2, 0, 0xFF, 0));
        chunk(png, "IEND", new byte[0]);

        ApngImage image = ApngDecoder.decode(new ByteArrayInputStream(png.toByteArray()));

        assertFalse(image.isAnimated());
        assertEquals(1, image.getPlaybackInfo().frameCount);
        assertEquals(3, image.getFrames().get(0).pixels.getWidth());
        assertEquals(0xFF00FF00, image.getFrames().get(0).pixels.getPixels()[5]);
    }

    @Test(expected = IOException.class)
    public void streamWithoutSignatureIsRefused() throws IOException {
        // These are eight bytes, as long as a signature, but not the PNG one, so decode must throw
        // IOException.
        ApngDecoder.decode(new ByteArrayInputStream("GIF89a..".getBytes("ISO-8859-1")));
    }

    /**
     * The 13-byte IHDR payload holds width and height as big-endian ints, then bit depth and
     * colour type. The compression, filter and interlace bytes stay 0.
     */
    private static byte[] ihdr(int w, int h) {
        byte[] b = new byte[13];
        System.arraycopy(ints(w, h), 0, b, 0, 8);
        b[8] = 8;  // bit depth
        b[9] = 6;  // RGBA
        return b;
    }

    /**
     * The 26-byte fcTL payload is five ints, then delay numerator and denominator as 2-byte
     * big-endian values, then the dispose and blend ops. For example, num 5 and den 0 give the
     * bytes 00 05 00 00.
     */
    private static byte[] fctl(int seq, int w, int h, int x, int y, int num, int den, int dispose, int blend) {
        byte[] b = new byte[26];
        System.arraycopy(ints(seq, w, h, x, y), 0, b, 0, 20);
        b[20] = (byte) (num >> 8); b[21] = (byte) num;
        b[22] = (byte) (den >> 8); b[23] = (byte) den;
        b[24] = (byte) dispose;
        b[25] = (byte) blend;
        return b;
    }

    private static byte[] pixels(int w, int h, int r, int g, int bl) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // Each scanline starts with filter byte 0, then 4 RGBA bytes per pixel; a 4x4 image gives
        // 4 * (1 + 16) = 68 raw bytes.
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write(r); raw.write(g); raw.write(bl); raw.write(0xFF);
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray());
        d.finish();
        // A single deflate call fills this 1024-byte buffer once, so an image must compress to at
        // most 1024 bytes; only the first n are kept.
        byte[] buf = new byte[1024];
        int n = d.deflate(buf);
        byte[] out = new byte[n];
        System.arraycopy(buf, 0, out, 0, n);
        return out;
    }

    private static byte[] ints(int... v) {
        byte[] b = new byte[v.length * 4];
        for (int i = 0; i < v.length; i++) {
            b[i * 4] = (byte) (v[i] >>> 24); b[i * 4 + 1] = (byte) (v[i] >>> 16);
            b[i * 4 + 2] = (byte) (v[i] >>> 8); b[i * 4 + 3] = (byte) v[i];
        }
        return b;
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        out.write(ints(data.length));
        byte[] t = type.getBytes("ISO-8859-1");
        out.write(t);
        out.write(data);
        // The CRC covers the type and the data but not the length, and its 32-bit value is written
        // through ints after the cast to int.
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ints((int) crc.getValue()));
    }
}
