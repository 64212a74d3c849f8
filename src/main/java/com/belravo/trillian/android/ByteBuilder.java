package com.belravo.trillian.android;

import java.io.ByteArrayOutputStream;

/**
 * Growable byte buffer handed to GlobalPersistentStorage.StorageCallback.onWrite and used to
 * collect message bytes.
 */
public class ByteBuilder extends ByteArrayOutputStream {

	public ByteBuilder(int capacity) {
		super(capacity);
	}

	public void append(byte[] data, int offset, int length) {
		write(data, offset, length);
	}

	public int length() {
		return size();
	}

	public void appendByte(int b) {
		write(b);
	}

	/** The buffer itself (valid up to size()), without a copy. */
	public byte[] getData() {
		return buf;
	}

	/** Cuts the content back to its first size bytes. */
	public void setSize(int size) {
		count = size;
	}
}
