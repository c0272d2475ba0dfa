/*
 * Reads entries from zip files and loads classes from bytes held in memory; JarLoader uses
 * loadClassFromBytes for the handler class built from a dat file.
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

class ZipClassLoader {
  /**
   * Sizes the array from the entry's declared size and reads until it is full; a missing entry
   * ends in NullPointerException, and ZipEntry reports -1 for an unknown size, which makes the
   * allocation throw.
   */
  protected static byte[] readZipEntry( String zipFile, String entryName )
    throws IOException {
    ZipEntry entry;
    InputStream in;
    byte[] bytes;
    String myName = File.separator;

    ZipFile jarFile = new ZipFile( zipFile );
    try {
      entry = jarFile.getEntry( entryName );
      in = jarFile.getInputStream( entry );

      int length = (int)entry.getSize();
      bytes = new byte[length];
      for (int numRead = 0;
           numRead < bytes.length;
           numRead += in.read( bytes, numRead, in.available() ));

      return bytes;
    }
    finally {
      jarFile.close(); // closes in as well
    }
  }

  /**
   * Puts the bytes behind a single URL whose stream handler is a StreamURLHandler over them, and
   * resolves name through a URLClassLoader on that URL; as usual for that loader the parent is
   * asked first, so a same-named class already visible there is returned instead.
   */
  protected static Class loadClassFromBytes( String name, byte[] bytes )
    throws MalformedURLException, ClassNotFoundException,
           InstantiationException, IllegalAccessException, IOException {
    Class targetClass;

    NetPermission specifyHandlerPerm = new NetPermission( "specifyStreamHandler" );
    URL url = new URL( null, "mvsn://localhost/", new StreamURLHandler( new ByteArrayInputStream( bytes ) ) );
    ClassLoader classLoader = URLClassLoader.newInstance( new URL[] { url } );
    targetClass = classLoader.loadClass( name );
    return targetClass;
  }
} // ZipClassLoader
