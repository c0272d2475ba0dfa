/*
 * URL handler whose every connection reads the single stream given at construction, wrapped in a
 * StreamUrlConnection.
 */
package com.sellevia.bdplus;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

final class StreamURLHandler extends URLStreamHandler {
	private final InputStream stream;

	public StreamURLHandler(InputStream stream) {
		this.stream = stream;
	}

	@Override
	public final URLConnection openConnection(URL url) {
		return new StreamUrlConnection(url, stream);
	}
}
