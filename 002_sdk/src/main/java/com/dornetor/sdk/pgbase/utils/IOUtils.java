package com.dornetor.sdk.pgbase.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {

	private static final int BUFFER_SIZE = 4096;

	/**
	 * Copies the input to the output until the input ends. Neither stream is closed.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int n;
		// read gives -1 only at the end of the stream. A short read writes just the n bytes read.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	/**
	 * Closes the closeable, ignoring null and any IOException.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			// Only IOException is dropped; other exceptions from close still propagate.
			closeable.close();
		} catch (IOException e) {
		}
	}
}
