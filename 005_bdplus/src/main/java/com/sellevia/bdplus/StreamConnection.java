package com.sellevia.bdplus;

import java.io.InputStream;
import java.net.URL;

class StreamConnection extends java.net.URLConnection {

	private final InputStream stream;

	protected StreamConnection(URL url, InputStream strm)
			throws java.net.MalformedURLException {
		super(url);
		stream = strm;
	}

	public void connect() {
		connected = true;
	}

	public InputStream getInputStream() {
		return stream;
	}

	public java.security.Permission getPermission() {
		return null;
	}
}
