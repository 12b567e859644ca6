/*
 * Wraps a stream and counts the bytes consumed through single-byte reads, array reads and skips,
 * so a caller can see how far it has got.
 */
package com.telvarix.android.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that counts the bytes read through it.
 */
public class MeasuredInputStream extends FilterInputStream {

	private int mBytesRead = 0;

	public MeasuredInputStream(InputStream inStream) {
		super(inStream);
	}

	public int getBytesRead() {
		return mBytesRead;
	}

	@Override
	public int read() throws IOException {
		int result = super.read();
		if (result != -1) {
			mBytesRead++;
		}
		return result;
	}

	@Override
	public int read(byte[] inBuffer, int inOffset, int inLength) throws IOException {
		int count = super.read(inBuffer, inOffset, inLength);
		// FilterInputStream's read(byte[]) goes through this method, so whole-array reads are
		// counted too; -1 at end of stream is not added.
		if (count > 0) {
			mBytesRead += count;
		}
		return count;
	}

	@Override
	public long skip(long inCount) throws IOException {
		long skipped = super.skip(inCount);
		mBytesRead += skipped;
		return skipped;
	}
}
