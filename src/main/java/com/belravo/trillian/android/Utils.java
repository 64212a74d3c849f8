package com.belravo.trillian.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The PascalCase twin of StringUtils: the same helpers under the older names. Everything that
 * StringUtils also offers forwards there, so the binary record format, URL and XML escaping and
 * the file rules (a relative name lives in the files directory) are one and the same.
 */
public final class Utils {

    private Utils() {
    }

    // ------------------------------------------------------------------------------------------
    // Strings

    public static boolean strEqual(String a, String b) { return StringUtils.safeEquals(a, b); }
    public static boolean strEqualIgnoreCase(String a, String b) { return StringUtils.safeEqualsIgnoreCase(a, b); }
    public static boolean sameText(String a, String b) { return StringUtils.safeEquals(a, b); }
    public static boolean isEqual(String a, String b) { return StringUtils.safeEquals(a, b); }
    public static boolean equalStrings(String a, String b) { return StringUtils.safeEquals(a, b); }
    public static boolean equalsSafe(String a, String b) { return StringUtils.safeEquals(a, b); }
    public static boolean isSame(String a, String b) { return StringUtils.safeEquals(a, b); }

    /** Account names compare ignoring case. */
    public static boolean equalNames(String a, String b) { return StringUtils.safeEqualsIgnoreCase(a, b); }

    public static int compareToIgnoreCase(String a, String b) { return StringUtils.compareNames(a, b); }

    public static boolean strContains(String s, String part) {
        return s != null && part != null && s.contains(part);
    }

    public static boolean IsNullOrEmpty(String s) { return StringUtils.isEmpty(s); }
    public static boolean isNullOrEmpty(String s) { return StringUtils.isEmpty(s); }
    public static boolean isEmpty(String s) { return StringUtils.isEmpty(s); }

    /** null for null or "". */
    public static String NullForEmptyString(String s) { return StringUtils.nonEmptyOrNull(s); }
    public static String nullIfEmpty(String s) { return StringUtils.nonEmptyOrNull(s); }

    /** "" for null. */
    public static String NotNullForEmptyString(String s) { return StringUtils.orEmpty(s); }

    /** Trimmed text; null stays null. */
    public static String trimValue(String s) { return s == null ? null : s.trim(); }

    public static String normalizeValue(String s) { return StringUtils.normalizeStatus(s); }

    /** Removes leading and trailing whitespace and collapses inner runs to one space. */
    public static String RemoveBoundedSpaces(String s) {
        return s == null ? null : s.trim().replaceAll("\\s+", " ");
    }

    /** Index of value in values, or notFound when absent. */
    public static int indexOf(String[] values, String value, int notFound) {
        int i = StringUtils.indexOfValue(values, value);
        return i >= 0 ? i : notFound;
    }

    public static int GetStringIndex(String[] values, String value, int notFound) { return indexOf(values, value, notFound); }

    public static String escapeName(String s) { return StringUtils.escape(s); }
    public static String unescapeName(String s) { return StringUtils.unescape(s); }
    public static String unescape(String s) { return StringUtils.unescape(s); }

    public static String GetHumanReadableSizeString(long bytes) { return StringUtils.formatSize(bytes); }

    /** "1,2,3" to {1,2,3}; null or empty gives an empty array, a bad number throws. */
    public static int[] ParseIntArray(String s) {
        if (s == null || s.trim().length() == 0)
            return new int[0];
        String[] parts = s.split(",");
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++)
            out[i] = Integer.parseInt(parts[i].trim());
        return out;
    }

    /** {1,2,3} to "1,2,3". */
    public static String IntArrayToString(int[] values) {
        StringBuilder sb = new StringBuilder();
        if (values != null)
            for (int i = 0; i < values.length; i++) {
                if (i > 0)
                    sb.append(',');
                sb.append(values[i]);
            }
        return sb.toString();
    }

    /** "user@host" to "host"; null when there is no host part. */
    public static String GetHostPartFromEmailName(String name) { return StringUtils.getDomainPart(name); }

    /** "user@host" to "user". */
    public static String GetUsernamePartFromEmailName(String name) { return StringUtils.getUserLocalPart(name); }

    /** Both names carry the same (case-insensitive) host part. */
    public static boolean IsDomainUsersWithTheSameDomain(String a, String b) {
        String da = GetHostPartFromEmailName(a);
        return da != null && da.equalsIgnoreCase(GetHostPartFromEmailName(b));
    }

    /**
     * Drops the leftmost label of a host (keeping any ":port") when it has at least minLabels
     * labels: ("a.b.c.d:80", 3) gives "b.c.d:80".
     */
    public static String RemoveLeftSubdomainIfSubdomainsCountGreaterOrEqualThan(String host, int minLabels) {
        if (host == null)
            return null;
        int colon = host.indexOf(':');
        String name = colon >= 0 ? host.substring(0, colon) : host;
        String port = colon >= 0 ? host.substring(colon) : "";
        if (name.split("\\.").length >= minLabels)
            name = name.substring(name.indexOf('.') + 1);
        return name + port;
    }

    /** The URL without its ":port". */
    public static String RemoveUrlPort(String url) {
        if (url == null)
            return null;
        int scheme = url.indexOf("://");
        int hostStart = scheme >= 0 ? scheme + 3 : 0;
        int hostEnd = url.length();
        for (int i = hostStart; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                hostEnd = i;
                break;
            }
        }
        int colon = url.lastIndexOf(':', hostEnd - 1);
        if (colon < hostStart)
            return url;
        return url.substring(0, colon) + url.substring(hostEnd);
    }

    // ------------------------------------------------------------------------------------------
    // Encodings

    public static String ConvertToURLEncoding(String s) { return StringUtils.urlEncode(s); }
    /** As urlDecode, but null stays null (a value stored empty reads back as none). */
    public static String ConvertFromURLEncoding(String s) { return s == null ? null : StringUtils.urlDecode(s); }
    public static String ConvertToXML(String s) { return StringUtils.xmlEscape(s); }
    public static String ConvertFromXML(String s) { return StringUtils.unescapeXml(s); }

    public static String ConvertFromXML(String s, int start, int end) {
        return s == null ? null : StringUtils.unescapeXml(s, start, end);
    }

    public static String decodeXml(String s) { return StringUtils.unescapeXml(s); }

    /** The text of an HTML fragment, tags removed and entities resolved. */
    public static String ConvertFromHtmlToText(String html) {
        if (html == null)
            return null;
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }

    public static byte[] GetBytesOfString(String s, String charset) { return StringUtils.getBytes(s, charset); }
    public static byte[] getBytes(String s, String charset) { return StringUtils.getBytes(s, charset); }

    public static String ConvertToString(byte[] data, int offset, int length, String charset) {
        return StringUtils.newString(data, offset, length, charset);
    }

    public static String ConvertToString(byte[] data, String charset) { return StringUtils.decodeString(data, charset); }

    public static String newString(byte[] data, String charset) { return StringUtils.decodeString(data, charset); }

    public static byte[] CloneByteArray(byte[] data, int offset, int length) { return StringUtils.copyBytes(data, offset, length); }

    /** Base64 of the text's UTF-8 bytes, without line breaks. */
    public static String EncodeBase64(String s) {
        return StringUtils.toBase64(StringUtils.getBytes(StringUtils.orEmpty(s), "UTF-8"));
    }

    /** The UTF-8 text in base64 data; null for null or malformed input. */
    public static String DecodeBase64(String s) {
        byte[] data = StringUtils.decodeBase64(s);
        return data == null ? null : StringUtils.decodeString(data, "UTF-8");
    }

    /** Base64 without line breaks, URL-encoded for a form field (as ConnectionState.HashedBase64Body streams a file). */
    public static String EncodeBase64UrlEncoded(byte[] data) {
        return ConvertToURLEncoding(Base64.encodeToString(data, Base64.NO_WRAP));
    }

    private static final String BASE58_ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";

    /** The UTF-8 text in Base58 data (Bitcoin alphabet); null when a char is not in it. */
    public static String DecodeBase58(String s) {
        if (s == null)
            return null;
        s = s.trim();
        BigInteger value = BigInteger.ZERO;
        BigInteger base = BigInteger.valueOf(58);
        int leadingZeros = 0;
        boolean leading = true;
        for (int i = 0; i < s.length(); i++) {
            int digit = BASE58_ALPHABET.indexOf(s.charAt(i));
            if (digit < 0)
                return null;
            if (leading && digit == 0)
                leadingZeros++;
            else
                leading = false;
            value = value.multiply(base).add(BigInteger.valueOf(digit));
        }
        byte[] bytes = value.toByteArray();
        int strip = bytes.length > 1 && bytes[0] == 0 ? 1 : 0;
        if (value.signum() == 0)
            strip = bytes.length;
        byte[] out = new byte[leadingZeros + bytes.length - strip];
        System.arraycopy(bytes, strip, out, leadingZeros, bytes.length - strip);
        return StringUtils.decodeString(out, "UTF-8");
    }

    /** Lowercase hex. */
    public static String ConvertToHex(byte[] data) { return StringUtils.encodeBytes(data, data.length); }

    public static byte[] GetRandomBytes(int count) {
        byte[] b = new byte[count];
        new SecureRandom().nextBytes(b);
        return b;
    }

    /** SHA-1 as 40 lowercase hex digits. */
    public static String SHA1Hash(byte[] data) { return StringUtils.hashBytes(data); }
    public static String SHA1Hash(byte[] data, int offset, int length) { return StringUtils.hashBytes(data, offset, length); }

    /** A checksum of the bytes (CRC-32 as hex). */
    public static String encodeBytes(byte[] data) { return StringUtils.computeChecksum(data); }

    /** A file name that is a SHA-1 hash: 40 hex digits, optionally followed by an extension. */
    public static boolean IsSHA1HashFileName(String name) {
        if (name == null)
            return false;
        String base = StringUtils.getFileNameWithoutExtension(name);
        return base != null && base.matches("[0-9a-fA-F]{40}");
    }

    /** "key=value&..." with URL-encoded keys; the values are written as they are given. */
    public static String ConvertFromHashtable(Map<String, String> table) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : table.entrySet()) {
            if (sb.length() > 0)
                sb.append('&');
            sb.append(StringUtils.urlEncode(e.getKey())).append('=').append(StringUtils.orEmpty(e.getValue()));
        }
        return sb.toString();
    }

    /** Reads what ConvertFromHashtable wrote; values come back as they were written. */
    public static Hashtable<String, String> ConvertToHashtable(String s) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        if (s == null || s.length() == 0)
            return table;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0)
                table.put(StringUtils.urlDecode(pair), "");
            else
                table.put(StringUtils.urlDecode(pair.substring(0, eq)), pair.substring(eq + 1));
        }
        return table;
    }

    /** Index of the ASCII text in data at or after from, -1 when absent. */
    public static int AnsiFindSubString(byte[] data, String text, int from) { return StringUtils.indexOf(data, text, from); }

    /** Index of the last occurrence of text starting at or before from (and below end), -1 when absent. */
    public static int AnsiFindSubStringReverse(byte[] data, String text, int from, int end) {
        int start = Math.min(from, Math.min(end, data.length) - text.length());
        for (int i = start; i >= 0; i--)
            if (StringUtils.regionMatches(data, text, i, false))
                return i;
        return -1;
    }

    public static boolean AnsiMatchString(byte[] data, String text, int offset, boolean ignoreCase) {
        return StringUtils.regionMatches(data, text, offset, ignoreCase);
    }

    // ------------------------------------------------------------------------------------------
    // Binary record format (StringUtils' class comment describes it)

    public static void BinaryWriteInt32(StringBuilder sb, int value) { StringUtils.writeInt(sb, value); }
    public static int BinaryReadInt32(String data, int[] pos) { return StringUtils.readInt(data, pos); }
    public static void BinaryWriteLong(StringBuilder sb, long value) { StringUtils.writeLong(sb, value); }
    public static long BinaryReadLong(String data, int[] pos) { return StringUtils.readLong(data, pos); }
    public static void BinaryWriteBoolean(StringBuilder sb, boolean value) { StringUtils.writeBoolean(sb, value); }
    public static boolean BinaryReadBoolean(String data, int[] pos) { return StringUtils.readBoolean(data, pos); }
    public static void BinaryWriteSmallString(StringBuilder sb, String value) { StringUtils.writeString(sb, value); }
    public static String BinaryReadSmallStringOrNull(String data, int[] pos) { return StringUtils.readNullableString(data, pos); }
    public static void BinaryWriteBigString(StringBuilder sb, String value) { StringUtils.writeLongString(sb, value); }
    public static String BinaryReadBigStringOrNull(String data, int[] pos) { return StringUtils.readLongString(data, pos); }

    public static String BinaryReadBigStringNotNullable(String data, int[] pos) {
        return StringUtils.orEmpty(StringUtils.readLongString(data, pos));
    }

    public static void writeInt(StringBuilder sb, int value) { StringUtils.writeInt(sb, value); }
    public static int readInt(String data, int[] pos) { return StringUtils.readInt(data, pos); }
    public static void writeLong(StringBuilder sb, long value) { StringUtils.writeLong(sb, value); }
    public static long readLong(String data, int[] pos) { return StringUtils.readLong(data, pos); }
    public static void writeBoolean(StringBuilder sb, boolean value) { StringUtils.writeBoolean(sb, value); }
    public static boolean readBoolean(String data, int[] pos) { return StringUtils.readBoolean(data, pos); }
    public static void writeString(StringBuilder sb, String value) { StringUtils.writeString(sb, value); }
    public static String readString(String data, int[] pos) { return StringUtils.readString(data, pos); }
    public static void writeNullableString(StringBuilder sb, String value) { StringUtils.writeString(sb, value); }
    public static void writeOptionalString(StringBuilder sb, String value) { StringUtils.writeString(sb, value); }
    public static String readNullableString(String data, int[] pos) { return StringUtils.readNullableString(data, pos); }

    // ------------------------------------------------------------------------------------------
    // Files

    public static boolean IsFileExist(String name) { return StringUtils.fileExists(name); }
    public static boolean RemoveFile(String name) { return StringUtils.deleteFile(name); }
    public static void RemoveDir(String name) { StringUtils.deleteDirectory(name); }
    public static void MakeDir(String name) throws IOException { StringUtils.createDirectory(name); }
    public static void RenameFile(String from, String to) throws IOException { StringUtils.renameFile(from, to); }
    public static long GetFileSize(String name) { return StringUtils.getFileSize(name); }
    /** The whole file, or null when there is no such file (callers test for null). */
    public static byte[] FileContentRead(String name) throws IOException {
        return StringUtils.fileExists(name) ? StringUtils.readFile(name) : null;
    }

    /** The first maxBytes bytes (fewer when the file is shorter) of a path or file/content URI. */
    public static byte[] FileContentRead(String name, int maxBytes) throws IOException {
        return StringUtils.loadImageFile(maxBytes, name);
    }

    public static byte[] FileContentRead(Uri uri, int maxBytes) throws IOException {
        return StringUtils.loadImageFile(maxBytes, uri.toString());
    }

    public static void FileContentWrite(String name, byte[] data, boolean append) throws IOException {
        StringUtils.writeFile(name, data, append);
    }

    public static void FileContentWrite(String name, byte[] data, int offset, int length, int position, boolean append) throws IOException {
        StringUtils.writeFile(name, data, offset, length, position, append);
    }

    /** Writes the text as UTF-8. */
    public static void FileContentWrite(String name, String text, boolean append) throws IOException {
        StringUtils.writeFile(name, StringUtils.getBytes(StringUtils.orEmpty(text), "UTF-8"), append);
    }

    public static void FileStreamWrite(InputStream in, OutputStream out) throws IOException { StringUtils.copyStream(in, out); }
    public static byte[] ReadInputStream(InputStream in, int maxBytes) throws IOException { return StringUtils.readStream(in, maxBytes); }
    /** A file path, or a content:// or file:// URI (the app passes picked files' URIs). */
    public static InputStream OpenFileInputStream(String name) throws IOException { return StringUtils.openInputStream(name); }
    public static File OpenFile(String name) { return StringUtils.getFile(name); }
    public static OutputStream OpenFileOutputStream(String name) throws IOException { return StringUtils.openFileOutputStream(name); }
    public static String GetFileName(String path) { return StringUtils.getFileName(path); }
    public static String GetFileNameWithoutExtension(String path) { return StringUtils.getFileNameWithoutExtension(path); }
    public static String GetFileExtension(String path) { return StringUtils.getFileExtension(path); }
    public static String FixFileName(String name) { return StringUtils.makeFileNameSafe(name); }
    public static String GetMimeType(String name) { return StringUtils.getMimeType(name); }
    public static long GetMediaFileDuration(String path) { return StringUtils.getMediaDuration(path); }

    /** Same path, ignoring a trailing '/'. */
    public static boolean ComparePathes(String a, String b) {
        if (a == null || b == null)
            return a == b;
        return stripSlash(a).equals(stripSlash(b));
    }

    private static String stripSlash(String p) {
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    /** Called for each entry of a directory walked by DirIterate. */
    public interface DirIterator {
        void OnEntry(String fullPath, String name, File file) throws IOException;
    }

    /** Walks the directory (a relative name is inside the files directory), descending when recursive. */
    public static void DirIterate(String dir, boolean recursive, final DirIterator iterator) throws IOException {
        StringUtils.enumerateFiles(dir, recursive, new StringUtils.FileVisitor() {
            public void onFile(String filePath, String fileName, File file) throws IOException {
                iterator.OnEntry(filePath, fileName, file);
            }
        });
    }

    /** Asks the media scanner to index the shared pictures and downloads folders again. */
    public static void ForceMediaScannerRescanExternalStorage() {
        Context ctx = StringUtils.appContext();
        if (ctx == null)
            return;
        MediaScannerConnection.scanFile(ctx, new String[] {
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath(),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()}, null, null);
    }

    // ------------------------------------------------------------------------------------------
    // Bitmaps

    public static final int IMAGE_FORMAT_JPEG = StringUtils.FORMAT_JPEG;
    public static final int IMAGE_FORMAT_PNG = StringUtils.FORMAT_PNG;

    public static Paint GetImageTransformBestPaint() { return StringUtils.getDefaultPaint(); }
    public static Paint getBitmapPaint() { return StringUtils.getDefaultPaint(); }

    public static Bitmap CreateBitmapOptimal(int width, int height, Bitmap.Config config) {
        return StringUtils.createBitmap(width, height, config);
    }

    public static Bitmap CreateResizedBitmap(byte[] data, int maxWidth, int maxHeight) {
        return StringUtils.decodeBitmap(data, maxWidth, maxHeight);
    }

    public static Bitmap CreateResizedBitmap(byte[] data, int maxWidth, int maxHeight, boolean exact, String path) {
        return StringUtils.decodeScaledBitmap(data, maxWidth, maxHeight, exact, path);
    }

    public static Bitmap CreateResizedBitmap(byte[] data, int offset, int length, int maxWidth, int maxHeight, boolean exact) {
        return StringUtils.decodeBytesScaled(data, offset, length, maxWidth, maxHeight, exact);
    }

    /** Like the six-argument form; path, when given, supplies the EXIF orientation. */
    public static Bitmap CreateResizedBitmap(byte[] data, int offset, int length, int maxWidth, int maxHeight, boolean exact, String path) {
        return StringUtils.decodeBytesScaled(data, offset, length, maxWidth, maxHeight, exact, path);
    }

    public static Bitmap CreateResizedBitmap(Bitmap bitmap, int maxWidth, int maxHeight, boolean exact, String path) {
        return StringUtils.scaleBitmap(bitmap, maxWidth, maxHeight, exact, path);
    }

    /** Reads an image file, scales it (see StringUtils.scaleBitmap) and encodes it within the byte limits. */
    public static byte[] CreateResizedEncodedImage(String path, int maxWidth, int maxHeight, boolean exact, long preferredBytes, long maxBytes, int format) throws IOException {
        byte[] data = StringUtils.readFile(path);
        Bitmap b = StringUtils.decodeScaledBitmap(data, maxWidth, maxHeight, exact, path);
        if (b == null)
            throw new IOException("not an image: " + path);
        try {
            return StringUtils.encodeWithLimits(b, format, preferredBytes, maxBytes);
        } finally {
            b.recycle();
        }
    }

    /**
     * An image as a message carries it: decoded and encoded again as PNG at its own size
     * (StringUtils.encodeImage). The contact the message goes to does not change the result.
     */
    public static byte[] CreateResizedEncodedImageWithDefaultScale(byte[] data, Object contact) {
        return StringUtils.encodeImage(data, null);
    }

    /** The same for an image file, with its EXIF orientation applied. */
    public static byte[] CreateResizedEncodedImageWithDefaultScale(String path, Object contact) throws IOException {
        return StringUtils.encodeImage(StringUtils.readFile(path), path);
    }

    public static byte[] loadAttachmentBytes(String path, Object contact) throws IOException {
        return CreateResizedEncodedImageWithDefaultScale(path, contact);
    }

    /**
     * Encodes the bitmap within the byte limits (see StringUtils.encodeWithLimits) and also
     * writes the result to filePath when one is given.
     */
    public static byte[] CompressBitmapToBinaryEncodedFile(Bitmap bitmap, String filePath, int format, Bitmap.CompressFormat compressFormat,
            String sourcePath, long preferredBytes, long maxBytes) throws IOException {
        byte[] data = StringUtils.encodeWithLimits(bitmap, format, preferredBytes, maxBytes);
        if (filePath != null)
            StringUtils.writeFile(filePath, data, false);
        return data;
    }

    public static byte[] EncodeBitmap(Bitmap bitmap, int format) { return StringUtils.encodeBitmap(bitmap, format); }

    /** The image's width and height into bounds. */
    public static void GetImageSize(String path, Rect bounds) { StringUtils.getImageSize(path, bounds); }

    public static void GetImageSize(byte[] data, Rect bounds) { StringUtils.decodeBounds(data, bounds); }

    /** The extension ("png", "jpg", "gif", "webp", "bmp") for image data; "" when unknown. */
    public static String GetBestExtensionForImageBinaryData(byte[] data) {
        String f = StringUtils.detectFormat(data);
        return f != null ? f : "";
    }

    private static Bitmap emptyBitmap;

    /** A 1x1 white bitmap. */
    public static Bitmap GetEmptyBitmap() {
        if (emptyBitmap == null || emptyBitmap.isRecycled()) {
            emptyBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            emptyBitmap.eraseColor(0xffffffff);
        }
        return emptyBitmap;
    }

    /** A frame of the video at timeUs, scaled to fit maxSize on its longer side; null when none. */
    public static Bitmap GetVideoFrame(String path, long timeUs, int maxSize) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(StringUtils.getFile(path).getAbsolutePath());
            Bitmap frame = r.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            return frame == null ? null : StringUtils.scaleBitmap(frame, maxSize, maxSize, false, null);
        } catch (Throwable t) {
            return null;
        } finally {
            try {
                r.release();
            } catch (Throwable ignored) {
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Screen, keyboard, activities

    public static int GetDisplayWidth() { return StringUtils.getScreenWidth(); }
    public static int GetDisplayHeight() { return StringUtils.getScreenHeight(); }

    public static boolean IsPortraitMode(Context context) {
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public static Activity GetActivityFromContext(Context context) { return StringUtils.findActivity(context); }

    public static boolean IsMainThread() { return StringUtils.isMainThread(); }

    public static void Wait(long ms) { StringUtils.sleep(ms); }

    public static void HideVirtualKeyboard(View field) { StringUtils.setKeyboardVisible(false, field); }

    /** Shows or hides the soft keyboard, on the UI thread. */
    public static void ShowHideVirtualKeyboardForUiThread(final boolean show, final View field) {
        if (StringUtils.isMainThread())
            StringUtils.setKeyboardVisible(show, field);
        else
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    StringUtils.setKeyboardVisible(show, field);
                }
            });
    }

    /** A hardware keyboard is attached (and not hidden). */
    public static boolean IsHardwareKeyboardConnected() {
        Context ctx = StringUtils.appContext();
        if (ctx == null)
            return false;
        Configuration c = ctx.getResources().getConfiguration();
        return c.keyboard != Configuration.KEYBOARD_NOKEYS && c.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES;
    }

    /** Clears the focus of the edit box, or of the edit box focused inside a group. */
    public static void ClearFocusForChildEditBox(View view) {
        if (view instanceof ViewGroup) {
            View focused = ((ViewGroup) view).getFocusedChild();
            if (focused != null)
                ClearFocusForChildEditBox(focused);
        }
        if (view != null)
            view.clearFocus();
    }

    private static int lastKeyboardHeight;

    /** The last soft keyboard height measured, or a third of the screen before any was. */
    public static int GetVirtualKeyboardHeight() {
        return lastKeyboardHeight > 0 ? lastKeyboardHeight : StringUtils.getScreenHeight() / 3;
    }

    /** The part of the root's height hidden under the window's visible frame (the soft keyboard). */
    private static int hiddenHeight(View root) {
        Rect r = new Rect();
        root.getWindowVisibleDisplayFrame(r);
        int total = root.getRootView().getHeight();
        return total - r.bottom;
    }

    /** While laying out: more than a quarter of the root view is covered, so the keyboard is up. */
    public static boolean IsVirtualKeyboardDisplayedInOnLayoutCall(View root) {
        int hidden = hiddenHeight(root);
        boolean shown = hidden > root.getRootView().getHeight() / 4;
        if (shown)
            lastKeyboardHeight = hidden;
        return shown;
    }

    public interface WatchForVirtualKeyboardHeightListener {
        void OnSoftKeyboardShowChanged(boolean nowShown);
    }

    /** Tells the listener each time the soft keyboard over root is shown or hidden. */
    public static void WatchForVirtualKeyboardHeight(Activity activity, final View root, final WatchForVirtualKeyboardHeightListener listener) {
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean shown;

            public void onGlobalLayout() {
                boolean now = IsVirtualKeyboardDisplayedInOnLayoutCall(root);
                if (now != shown) {
                    shown = now;
                    listener.OnSoftKeyboardShowChanged(now);
                }
            }
        });
    }

    /**
     * Converts emoji to the app's emoticon text for systems that cannot draw emoji. The only
     * caller asks for it below API 21 without EmojiCompat; the app's minimum SDK is 23, where
     * emoji are drawn as they are, so the text is returned unchanged.
     */
    public static String ReplaceEmojiWithTrillianEmoticonsText(String text) {
        return text;
    }

    /** Opens a web address in the browser. */
    public static void BrowserOpen(String url) { StringUtils.openUrl(url); }

    public static void StartInstalledAppDetailsActivity(Context context) { StringUtils.openAppSettings(context); }

    /** Shows an image in the system viewer. */
    public static void OpenViewImageUI(Activity activity, Uri uri) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(uri, "image/*");
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(i);
    }

    public static void OpenViewImageUI(Activity activity, String path) {
        String cacheDir = MediaFileCache.getInstance().resolveFilePath("");
        OpenViewImageUI(activity, path.startsWith("content:") || path.startsWith("file:") ? Uri.parse(path)
                : path.startsWith(cacheDir) ? Uri.parse(MediaFileCache.getInstance().toCacheUri(path.substring(cacheDir.length()))) : Uri.fromFile(StringUtils.getFile(path)));
    }

    /** The icon of the app that opens this kind of file, or null. */
    public static Drawable GetSystemAppIconForFile(String path) {
        Context ctx = StringUtils.appContext();
        if (ctx == null)
            return null;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.fromFile(new File(path)), GetMimeType(path));
        PackageManager pm = ctx.getPackageManager();
        List<ResolveInfo> apps = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        return apps == null || apps.isEmpty() ? null : apps.get(0).loadIcon(pm);
    }


    // ------------------------------------------------------------------------------------------
    // Servers found through DNS SRV records

    /**
     * A request held back until the media server it goes to has its token. The handler is the
     * caller's connection handler, kept as Object so that this class needs none of the
     * connection classes.
     */
    public static final class PendingMediaObjectRequest {
        public final Object connHandlerOrig;
        public final String urlOrig;
        public final String httpRequestTypeOrig;
        public final Object dataOrig;
        public final boolean returnPureInputStream;
        public final Hashtable<String, String> requestHeaders;

        public PendingMediaObjectRequest(Object connHandlerOrig, String urlOrig, String httpRequestTypeOrig,
                Object dataOrig, boolean returnPureInputStream, Hashtable<String, String> requestHeaders) {
            this.connHandlerOrig = connHandlerOrig;
            this.urlOrig = urlOrig;
            this.httpRequestTypeOrig = httpRequestTypeOrig;
            this.dataOrig = dataOrig;
            this.returnPureInputStream = returnPureInputStream;
            this.requestHeaders = requestHeaders;
        }
    }

    /**
     * A server: host and port, as an SRV record named it or as given ("host[:port]"), with what
     * the app learns about it (its domain, whether it serves media, its access token).
     */
    public static class DNSSRVRecord {
        public String host;
        public int port = -1;
        public String protocol;
        /** The domain the record was looked up for. */
        public String domain;
        public String domainUsedForDNSLookup;
        /** The host with any ":port" as it names the server in URLs. */
        public String domainHostPart;
        public boolean receivedFromDNSRequest;
        /** A media server the session named for this account (ConnectionState), not one found from a URL. */
        public boolean isOurMediaServer;
        public boolean directAccess;
        public boolean failed;
        public boolean isRequestingRightNow;
        /** The session server called the media token invalid; a new one is to be asked for. */
        public boolean tokenInvalid;
        /** Set when asking for a media token (protocol 12) failed; no new request is made then. */
        public boolean protocol12_failedToGetAuthToken;
        /** The media server's access token and when it stops being valid (ms). */
        public String authToken;
        public long authTokenTimestampValidTill;
        public final Vector<PendingMediaObjectRequest> pendingMediaObjectRequests = new Vector<PendingMediaObjectRequest>();

        public DNSSRVRecord() {
        }

        /** From "host", "host:port" or a URL "scheme://host[:port]/...". */
        public DNSSRVRecord(String address) {
            if (address == null)
                return;
            String s = address.trim();
            int scheme = s.indexOf("://");
            if (scheme >= 0) {
                protocol = s.substring(0, scheme);
                s = s.substring(scheme + 3);
            }
            int slash = s.indexOf('/');
            if (slash >= 0)
                s = s.substring(0, slash);
            int colon = s.lastIndexOf(':');
            if (colon > 0 && s.indexOf(':') == colon) {
                try {
                    port = Integer.parseInt(s.substring(colon + 1));
                    s = s.substring(0, colon);
                } catch (NumberFormatException e) {
                    port = -1;
                }
            }
            host = s;
            domainHostPart = port > 0 ? host + ":" + port : host;
        }

        public DNSSRVRecord(String host, int port) {
            this.host = host;
            this.port = port;
            this.domainHostPart = port > 0 ? host + ":" + port : host;
        }

        /** "host:port", or "host" when no port is known. */
        @Override
        public String toString() {
            return port > 0 ? host + ":" + port : String.valueOf(host);
        }

        /** One line of comma separated, URL-escaped fields (no ';' in it); deserialize reads it. */
        public String serialize() {
            String[] f = {host, String.valueOf(port), protocol, domain, domainUsedForDNSLookup, domainHostPart,
                    flag(receivedFromDNSRequest), flag(isOurMediaServer), flag(directAccess),
                    flag(failed), flag(tokenInvalid), authToken, String.valueOf(authTokenTimestampValidTill)};
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < f.length; i++) {
                if (i > 0)
                    sb.append(',');
                if (f[i] != null)
                    sb.append(StringUtils.encodeParam(f[i]));
                else
                    sb.append('-');
            }
            return sb.toString();
        }

        public void deserialize(String s) {
            String[] f = s == null ? new String[0] : s.split(",", -1);
            host = field(f, 0);
            port = (int) number(field(f, 1));
            protocol = field(f, 2);
            domain = field(f, 3);
            domainUsedForDNSLookup = field(f, 4);
            domainHostPart = field(f, 5);
            receivedFromDNSRequest = "1".equals(field(f, 6));
            isOurMediaServer = "1".equals(field(f, 7));
            directAccess = "1".equals(field(f, 8));
            failed = "1".equals(field(f, 9));
            tokenInvalid = "1".equals(field(f, 10));
            authToken = field(f, 11);
            authTokenTimestampValidTill = number(field(f, 12));
        }

        private static String flag(boolean b) {
            return b ? "1" : "0";
        }

        private static String field(String[] f, int i) {
            return i < f.length && !f[i].equals("-") ? StringUtils.urlDecode(f[i]) : null;
        }

        private static long number(String s) {
            try {
                return s == null ? -1 : Long.parseLong(s);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }

    /**
     * Looks up an SRV record ("_service._tcp.domain") and returns its best target (lowest
     * priority, then highest weight), or null when there is none or no lookup is possible.
     */
    public static DNSSRVRecord DNSResolveSRV(String name) {
        if (name == null || Build.VERSION.SDK_INT < 29)
            return null;
        final byte[][] answer = new byte[1][];
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        try {
            android.net.DnsResolver.getInstance().rawQuery(null, name, android.net.DnsResolver.CLASS_IN, 33,
                    android.net.DnsResolver.FLAG_EMPTY, new java.util.concurrent.Executor() {
                        public void execute(Runnable r) {
                            r.run();
                        }
                    }, null, new android.net.DnsResolver.Callback<byte[]>() {
                        public void onAnswer(byte[] a, int rcode) {
                            answer[0] = rcode == 0 ? a : null;
                            done.countDown();
                        }

                        public void onError(android.net.DnsResolver.DnsException e) {
                            done.countDown();
                        }
                    });
            if (!done.await(10, java.util.concurrent.TimeUnit.SECONDS) || answer[0] == null)
                return null;
        } catch (Throwable t) {
            return null;
        }
        DNSSRVRecord best = parseSrvAnswer(answer[0]);
        if (best != null) {
            best.receivedFromDNSRequest = true;
            int dot = name.indexOf("._tcp.");
            best.domainUsedForDNSLookup = dot >= 0 ? name.substring(dot + 6) : name;
            best.domain = best.domainUsedForDNSLookup;
        }
        return best;
    }

    /** The best SRV target of a raw DNS answer message, or null. */
    static DNSSRVRecord parseSrvAnswer(byte[] msg) {
        int qd = u16(msg, 4), an = u16(msg, 6);
        int p = 12;
        for (int i = 0; i < qd; i++)
            p = skipName(msg, p) + 4;
        DNSSRVRecord best = null;
        int bestPriority = Integer.MAX_VALUE, bestWeight = -1;
        for (int i = 0; i < an; i++) {
            p = skipName(msg, p);
            int type = u16(msg, p);
            int rdlen = u16(msg, p + 8);
            int rd = p + 10;
            if (type == 33) {
                int priority = u16(msg, rd), weight = u16(msg, rd + 2), port = u16(msg, rd + 4);
                String target = readName(msg, rd + 6);
                if (priority < bestPriority || priority == bestPriority && weight > bestWeight) {
                    bestPriority = priority;
                    bestWeight = weight;
                    best = new DNSSRVRecord(target, port);
                }
            }
            p = rd + rdlen;
        }
        return best;
    }

    private static int u16(byte[] m, int p) {
        return ((m[p] & 0xff) << 8) | (m[p + 1] & 0xff);
    }

    private static int skipName(byte[] m, int p) {
        while (true) {
            int len = m[p] & 0xff;
            if (len == 0)
                return p + 1;
            if ((len & 0xc0) == 0xc0)
                return p + 2;
            p += len + 1;
        }
    }

    private static String readName(byte[] m, int p) {
        StringBuilder sb = new StringBuilder();
        for (int guard = 0; guard < 128; guard++) {
            int len = m[p] & 0xff;
            if (len == 0)
                break;
            if ((len & 0xc0) == 0xc0) {
                p = ((len & 0x3f) << 8) | (m[p + 1] & 0xff);
                continue;
            }
            if (sb.length() > 0)
                sb.append('.');
            sb.append(new String(m, p + 1, len, java.nio.charset.StandardCharsets.US_ASCII));
            p += len + 1;
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------------------------------
    // Sorted insertion

    /** Sorted insertion for lists: AddInAscent keeps the comparator's order, AddInDescent the reverse. */
    public static final class SortUtils {
        private SortUtils() {
        }

        @SuppressWarnings("rawtypes")
        public static int AddInAscent(List list, Comparator comparator, Object item) {
            return StringUtils.insertSorted(list, comparator, item);
        }

        /** Index of key in a list sorted by comparator, or a negative number when absent. */
        @SuppressWarnings("rawtypes")
        public static int IndexOfInAscent(List list, Comparator comparator, Object key) {
            return StringUtils.binarySearch(list, key, comparator);
        }

        @SuppressWarnings({"rawtypes", "unchecked"})
        public static int AddInDescent(List list, final Comparator comparator, Object item) {
            return StringUtils.insertSorted(list, new Comparator() {
                public int compare(Object a, Object b) {
                    return comparator.compare(b, a);
                }
            }, item);
        }
    }
}
