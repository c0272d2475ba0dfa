/*
 * Lets a URL read from an existing stream: every openConnection wraps the stream given at
 * construction in a StreamUrlConnection.
 */
package com.sellevia.bdplus;

class InputStreamUrlHandler extends java.net.URLStreamHandler {

  private final java.io.InputStream stream;

  protected InputStreamUrlHandler(final java.io.InputStream stream) {
    this.stream = stream;
  }

  protected java.net.URLConnection openConnection(final java.net.URL url)
    throws java.net.MalformedURLException {
    return new StreamUrlConnection(url, stream);
  }
}
