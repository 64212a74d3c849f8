/*
 * Holds static JNI entry points into a native SQLite library. The library loads once, when the
 * class is initialized. A database handle h from nativeOpen feeds nativePrepare, whose statement
 * handle s is used for binding, stepping and column reads. nativeFinalize and nativeClose release
 * those handles.
 */
package com.belravo.trillian.android;

/**
 * JNI bindings to the bundled native SQLite library.
 */
public final class TrillianSQLite {
    static {
        // A load failure is logged and not rethrown, so class initialization still succeeds.
        try { System.loadLibrary("trillian-sqlite"); }
        catch (Throwable t) { ErrorLogger.logError(t, new StringBuilder("TrillianSQLite: loadLibrary failed: "), "Trillian/App"); }
    }

    public static native long nativeOpen(String path, int flags);
    public static native void nativeClose(long h);
    public static native void nativeKeyRaw(long h, byte[] key);
    public static native void nativeExec(long h, String sql);
    /**
     * Returns a statement handle s tied to database handle h.
     */
    public static native long nativePrepare(long h, String sql);
    public static native void nativeBindNull(long s, int idx);
    public static native void nativeBindLong(long s, int idx, long v);
    public static native void nativeBindDouble(long s, int idx, double v);
    public static native void nativeBindString(long s, int idx, String v);
    public static native void nativeBindBlob(long s, int idx, byte[] v);
    /**
     * Advances statement s by one step and returns the step result.
     */
    public static native int nativeStep(long s);
    public static native void nativeReset(long s);
    public static native void nativeFinalize(long s);
    public static native int nativeColumnCount(long s);
    public static native String nativeColumnName(long s, int idx);
    public static native long nativeColumnLong(long s, int idx);
    public static native int nativeColumnInt(long s, int idx);
    public static native String nativeColumnString(long s, int idx);
    public static native byte[] nativeColumnBlob(long s, int idx);
    public static native boolean nativeColumnIsNull(long s, int idx);
    public static native long nativeLastInsertRowid(long h);
    public static native int nativeChanges(long h);
    public static native String nativeLibVersion();
    public static native boolean nativeHasCodec();
}
