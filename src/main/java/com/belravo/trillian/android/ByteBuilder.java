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
}
