package com.sellevia.bdplus;

import java.io.InputStream;

class StreamURLHandler extends java.net.URLStreamHandler {

	private final InputStream stream;

	protected StreamURLHandler(InputStream inputStream) {
		stream = inputStream;
	}

	protected java.net.URLConnection openConnection(java.net.URL url)
			throws java.net.MalformedURLException {
		return new StreamConnection(url, stream);
	}

}
