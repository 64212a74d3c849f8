/*
 * Unchecked exception that carries only a message.
 */
package com.belravo.trillian.android;

public class TrillianSQLiteException extends RuntimeException {
    public TrillianSQLiteException(String msg) { super(msg); }
}
