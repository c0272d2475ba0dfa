/*
 * Turns bytes into classes. readZipEntry reads a single zip entry fully into memory.
 * defineClassFromBytes exposes a byte array through a URL with its own stream handler, so that a
 * fresh URLClassLoader can load the named class from it.
 */
package com.sellevia.bdplus;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.NetPermission;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class ClassLoaderHelper {
	static protected byte[] readZipEntry(final String fileName,
			final String classPath) throws IOException {
		InputStream is;
		ZipEntry ze;
		final String file = File.separator;
		final ZipFile zf = new ZipFile(fileName);
		try {
			ze = zf.getEntry(classPath);
			is = zf.getInputStream(ze);

			int offset = 0;

			// The buffer is sized from the entry's declared uncompressed size.
			final int length = (int) ze.getSize();
			final byte[] buf = new byte[length];

			while (offset < length) {
				offset += is.read(buf, offset, is.available());
			}
			return buf;
		} finally {
			// closes is as well
			zf.close();
		}
	}

	static protected Class defineClassFromBytes(final String klass,
			final byte[] payload) throws MalformedURLException,
			ClassNotFoundException, InstantiationException,
			IllegalAccessException, IOException {

		new NetPermission("specifyStreamHandler");

		final URL u = new URL(null, "mvsn://localhost/",
				new InputStreamUrlHandler(new ByteArrayInputStream(payload)));
		// Each call creates a new loader, so classes with the same name, such as MK, do not clash
		// between calls.
		final URLClassLoader loader = URLClassLoader.newInstance(new URL[] { u });
		final Class loadedClass = loader.loadClass(klass);
		return loadedClass;
	}
}
