package com.sellevia.bdplus;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.Permission;

/**
 * Serves one prebuilt stream. Every getInputStream call returns that same stream object, not a
 * fresh copy.
 */
final class StreamUrlConnection extends URLConnection {
   
   private final InputStream stream;

   /**
    * Create a new StreamUrlConnection  
    * 
    * @param url the url
    * @param stream the stream
    */
   public StreamUrlConnection(URL url,InputStream stream) {
      
      super(url);
      
      this.stream = stream;

   }

   /**
    * Connect
    */
   public final void connect() {

      this.connected = true;
      
   }
   
   /**
    * Get the input stream
    * 
    * @return the input stream
    */
   public final InputStream getInputStream() {

      return this.stream;

   }

   /**
    * Get the permission
    * 
    * @return the permission
    */
   public final Permission getPermission() {

      // Returning null means opening this connection needs no permission check.
      return null;

   }

}
