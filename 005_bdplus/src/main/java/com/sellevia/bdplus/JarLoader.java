/*
 * Extracts numbered data files from disc jars into a per-organisation temporary directory, then,
 * on request, turns one of them into a class and asks an instance of it for key material. The
 * constructor taking file ids extracts at once, while the other waits for messages through
 * recvMsg. An 'S' message moves the loader from idle to active and loads the handler class from
 * its dat file, re-extracting the file once if reading fails. A later 'V' message feeds two words
 * to deriveKey and answers with a 16-byte 'v' reply on the swapped address. destroy stops the
 * handler through reflection and clears the fields.
 */
package com.sellevia.bdplus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.text.DecimalFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.tv.xlet.XletContext;

import org.dvb.io.persistent.FileAccessPermissions;
import org.dvb.io.persistent.FileAttributes;

class JarLoader implements MessageListener {
  /**
   * delay is in seconds and becomes the millisecond offset deriveKey subtracts from the current
   * time, e.g. 5 gives 5000; zero is rejected with IllegalArgumentException.
   */
  JarLoader( XletContext context, BdPlusSession channel, int datIndex, int delay ) {
    this.datIndex = datIndex;
    this.xletContext = context;
    this.channel = channel;
    this.fileIds = null;
    if (delay == 0)
      throw new IllegalArgumentException();
    this.timeOffset = delay*1000L;
  } // JarLoader()

  /**
   * Builds a loader that only extracts: the ids are copied into a new array and extractFiles runs
   * before the constructor returns, while channel stays null, timeOffset stays 0 and datIndex is
   * -1.
   */
  JarLoader( XletContext context, byte[] fileIds ) {
    this.datIndex = -1;
    this.xletContext = context;
    this.fileIds = new byte[fileIds.length];
    System.arraycopy( fileIds, 0, this.fileIds, 0, fileIds.length );
    extractFiles();
  } // JarLoader()

  public void destroy() {
    if (handler != null)
      try {
        // getMethod with null means no parameter types, so this looks for a public no-argument
        // stop; any failure, including a handler without one, is ignored so the fields below are
        // still cleared.
        handler.getClass().getMethod( "stop", null ).invoke( handler, null );
      }
      catch( Exception ex ) {
      }
    this.xletContext = null;
    this.bindingUnitRoot = null;
    this.vfsRoot = null;
    this.orgId = null;
    this.datIndex = -1;
    this.fileIds = null;
    this.keyBytes = null;
    this.handler = null;
    this.channel = null;
  } // destroy()

  /**
   * Fills paths[0] with the jar path under the virtual file system root and paths[1] with the
   * entry name, from the pair at PAIRS[2*keyFileIndex]; with seven pairs keyFileIndex must be 0 to
   * 6, e.g. 1 reads PAIRS[2] and PAIRS[3], and paths needs at least two slots.
   */
  void resolvePaths( int keyFileIndex, String paths[] ) {
    DecimalFormat format;
    String jar;
    String dat;
    int index = (keyFileIndex << 1);
    
    format = new DecimalFormat();
    // Pads to five digits, so 7 formats as 00007.
    format.setMinimumIntegerDigits( 5 );
    format.setGroupingSize( 10 ); // avoid grouping; we don't want comma delimited strings.

    // Reread on each call and kept in vfsRoot; a missing property is concatenated as the text
    // null.
    this.vfsRoot = System.getProperty( "bluray.vfs.root" );
    jar = this.vfsRoot + File.separator + "BDMV" + File.separator + "JAR" + File.separator + format.format(CodeTable.PAIRS[index]) + ".jar";
    dat = format.format( CodeTable.PAIRS[index+1] ) + ".dat";

    paths[0] = jar;
    paths[1] = dat;
  } // resolvePaths()

  /**
   * Builds binding-unit root / lower-cased organisation id / support_tmp and caches both parts in
   * fields; a missing dvb.org.id property makes toLowerCase throw NullPointerException.
   */
  String getTempDir() {
    String tempDir;
    this.orgId = (String)this.xletContext.getXletProperty( "dvb.org.id" );
    this.orgId = this.orgId.toLowerCase();

    this.bindingUnitRoot = System.getProperty( "bluray.bindingunit.root" );
    tempDir = this.bindingUnitRoot + File.separator + this.orgId + File.separator + "support_tmp";
    return tempDir;
  } // getTempDir()

  /**
   * Names the extracted copy after the id itself, not after its PAIRS entry, e.g. 3 gives
   * 00003.dat; extractFiles and loadHandler both rely on this name.
   */
  String formatDatName( int fileId ) {
    DecimalFormat format;
    String dat;

    format = new DecimalFormat();
    format.setMinimumIntegerDigits( 5 );
    format.setGroupingSize( 10 ); // avoid grouping; we don't want comma delimited strings.
    
    dat = format.format( fileId ) + ".dat";
    return dat;
  } // formatDatName()

  private void extractFiles() {
    String[] paths;
    String datName;
    ZipFile jarFile;
    ZipEntry entry;
    InputStream in;
    OutputStream out;
    byte[] buffer;
    int length;

    String tempDir = getTempDir();
    File directory = new File( tempDir );
    if (!directory.exists())
      directory.mkdirs();

// Deny world access to the directory; organisation and application keep access.
    try {
      FileAttributes attr = FileAttributes.getFileAttributes( directory );
      attr.setPermissions( new FileAccessPermissions( false, false, true, true, true, true ) );
      FileAttributes.setFileAttributes( attr, directory );
    }
    catch( Exception ex ) {
    }

    buffer = new byte[4096];

    // Each id replaces any earlier copy of its file, and the 4 KB buffer is reused for every id.
    for (int i = 0; i < fileIds.length; i++) {
      datName = new String( formatDatName( this.fileIds[i] ) );
      File dat = new File( tempDir, datName );
      if (dat.exists())
        dat.delete();
      
      try {
        out = new FileOutputStream( dat );
      }
      catch( FileNotFoundException ex ) {
        // An output file that cannot be opened ends the method, so the remaining ids are not
        // extracted.
        return;
      }
      
      in = null;
      jarFile = null;
      paths = new String[2];
      resolvePaths( this.fileIds[i], paths );

      try {
        jarFile = new ZipFile( paths[0] );
        entry = jarFile.getEntry( paths[1] );
        in = jarFile.getInputStream( entry );
      }
      catch( IOException ex ) {
      }

      try {
        // a jar that cannot be opened leaves its file empty
        while (in != null && (length = in.read( buffer )) > 0)
          out.write( buffer, 0, length );
      }
      catch( IOException ex ) {
        // A read or write error ends the method after the finally block has closed both files, so
        // later ids are skipped and the partial copy stays on disk.
        return;
      }
      finally {
        try {
          if (jarFile != null)
            jarFile.close(); // closes in as well
        }
        catch( IOException ex ) {
        }
        try {
          out.close();
        }
        catch( IOException ex ) {
        }

        try {
	  // Marks each copy for removal when the virtual machine exits, whether or not the copy
	  // succeeded.
	  dat.deleteOnExit();
        }
	catch( Exception ex ) {
	}
      }
    }
  } // extractFiles()
  
  /**
   * The first byte selects the command and pos then indexes the payload; an empty body throws
   * ArrayIndexOutOfBoundsException.
   */
  public void recvMsg( PackedCode address, byte[] body ) {
    int pos = 0;
    byte[] reply;
    
    switch ((char)body[pos++])
      {
      case 'S':
        if (this.state == STATE_IDLE) {
          // State turns active before loading, so if loadHandler throws ClassFormatError the
          // loader stays active with no handler: later 'S' messages are ignored and 'V' messages
          // get no reply.
          this.state = STATE_ACTIVE;
          loadHandler( body, pos );
        }
        break;
      case 'V':
        if (this.state == STATE_ACTIVE) {
          int keyIndex = body[pos++] & 0xFF;
          if (this.handler != null) {
            // For 'V' the body holds the key index at offset 1 and a big-endian word at offsets 2
            // to 5; word1 is the fixed high byte 0xF1 OR'ed with what BdPlusSession.readPsr(4)
            // returns.
            int word1 = 0xf1000000;
            word1 |= BdPlusSession.readPsr( 4 );
          
            int word2 = BdPlusSession.readIntBE( body, pos );
            pos += 4;

            byte[] key = deriveKey( word1, word2 );
            // no reply when the handler failed to give its values
            if (key == null)
              break;

            // Reply layout is 'v', the echoed key index, then the 16 key bytes, 18 bytes in all,
            // sent back on the address with its halves swapped.
            ByteWriter writer = new ByteWriter();
            writer.writeByte( 'v' );
            writer.writeByte( keyIndex );
            writer.writeBytes( key, 0, key.length );
            reply = writer.toByteArray();
          
            this.channel.sendMsg( address.swap(), reply, true );
            break;
          }
        }
      // A 'V' received while idle or without a handler falls through to here and gets no reply.
      default:
        break;
      }
  } // recvMsg()

  /**
   * Reads the whole dat file for datIndex, transforms it in place with keyBytes through
   * CipherHelper.encryptBlocks, checks the result and loads com.sellevia.bdplus.MK from it.
   * keyBytes takes bytes 1 to 12 of the 'S' body at offsets 4 to 15, leaving 0 to 3 zero; a body
   * shorter than 13 bytes makes arraycopy throw.
   */
  private Object loadHandler( byte[] body, int pos ) throws ClassFormatError {
    this.keyBytes = new byte[16];
    System.arraycopy( body, pos, this.keyBytes, 4, 12 );

    File dat = new File( getTempDir(), formatDatName( this.datIndex ) );

    // A missing file reports length 0, but opening it throws FileNotFoundException, an
    // IOException, which takes the retry path below.
    int length = (int)dat.length();
    byte buffer[] = new byte[length];

    FileInputStream din = null;
    int numRead = 0;
    
    try {
      din = new FileInputStream( dat );
      while (numRead < length)
        numRead += din.read( buffer, numRead, length - numRead );
    }
    catch( IOException ex ) {
      // One retry after re-extracting, at the file's new length; a second failure becomes a
      // ClassFormatError. A loader made for one index extracts its own file.
      if (this.fileIds == null)
        this.fileIds = new byte[] { (byte)this.datIndex };
      extractFiles(); // Silently retry.
      numRead = 0;
      try {
        if (din != null)
          din.close();
        length = (int)dat.length();
        buffer = new byte[length];
        din = new FileInputStream( dat );
        while (numRead < length)
          numRead += din.read( buffer, numRead, length - numRead );
      }
      catch( IOException ex2 ) {
        throw new ClassFormatError( "" );
      }
    }
    finally {
      try {
        if (din != null)
          din.close();
      }
      catch( IOException ex3 ) {
      }
    }
        
    Class handlerClass = null;
    try {
      CipherHelper.encryptBlocks( buffer, buffer, this.keyBytes, buffer.length );
      // Expects the Java class-file magic in bytes 0 to 3 and a fixed value in bytes 6 and 7.
      // ClassFormatError is an Error, so this throw escapes the catch below, while the index
      // exception from a buffer shorter than 8 bytes is caught there and also ends as
      // ClassFormatError.
      if ((buffer[0] & 0xFF) != 0xCA ||
          (buffer[1] & 0xFF) != 0xFE ||
          (buffer[2] & 0xFF) != 0xBA ||
          (buffer[3] & 0xFF) != 0xBE ||
          (buffer[6] & 0xFF) != 0x00 || (buffer[7] & 0xFF) != 0x2F) {
	throw new ClassFormatError();
      }
        
      handlerClass = ZipClassLoader.loadClassFromBytes( "com.sellevia.bdplus.MK", buffer );
    }
    catch( Exception ex ) {
    }
    if (handlerClass == null)
      throw new ClassFormatError();

    try {
      // newInstance needs an accessible no-argument constructor; the instance becomes the handler
      // used by deriveKey and destroy.
      this.handler = handlerClass.newInstance();
    }
    catch( Exception ex1 ) {
      throw new ClassFormatError( "" );
    }
    return this.handler;
  } // loadHandler()

  /**
   * Called with word1 and word2 from recvMsg. Fills value[0..4] for the handler's
   * getValue(XletContext, int[]), which is expected to write value[5..7] and may change value[1];
   * the key is value[1] XOR the offset clock, then value[5], value[6] and value[7], each
   * big-endian. Any exception from the lookup or the call returns null.
   */
  private byte[] deriveKey( int keyIndex, int random ) {
    // Milliseconds since the epoch minus delay*1000, truncated to 32 bits, so the first key word
    // depends on when the request is handled.
    int time = (int)(System.currentTimeMillis() - this.timeOffset);
    int value[] = new int[8];
    value[0] = keyIndex;
    value[1] = random;
    value[2] = BdPlusSession.readIntBE( this.keyBytes ,  4 );
    value[3] = BdPlusSession.readIntBE( this.keyBytes ,  8 );
    value[4] = BdPlusSession.readIntBE( this.keyBytes , 12 );
    
    try {
      Class argClass = Array.newInstance( int.class, 0 ).getClass();
      // The XletContext class is looked up once and cached in the static xletClass; classForName
      // turns a missing class into NoClassDefFoundError, an Error that escapes both the catch
      // below and recvMsg.
      Class userSuppliedClass = (xletClass != null)? xletClass : (xletClass = classForName( "javax.tv.xlet.XletContext" ));
      handler.getClass().getMethod( "getValue", userSuppliedClass, argClass ).invoke( handler, this.xletContext, value );
    }
    catch( Exception ex ) {
      return null;
    }

    byte[] key = new byte[16];
    BdPlusSession.writeIntBE( key, 0, value[1] ^ time );   
    BdPlusSession.writeIntBE( key, 4, value[5] );
    BdPlusSession.writeIntBE( key, 8, value[6] );
    BdPlusSession.writeIntBE( key, 12,  value[7] );
    return key;
  } // deriveKey()

  static Class classForName( String name ) {
    try {
      return Class.forName( name );
    }
    catch( ClassNotFoundException ex ) {
      throw new NoClassDefFoundError( ex.getMessage() );
    }
  } // classForName()

  /**
   * recvMsg moves state from idle to active once, and nothing sets it back.
   */
  private static final int STATE_IDLE   = 0;
  private static final int STATE_ACTIVE = 1;

  private int state = STATE_IDLE;
  private XletContext xletContext;
  private String bindingUnitRoot;
  private String vfsRoot;
  private String orgId;
  /**
   * Id of the dat file the handler is loaded from; -1 for the extracting loader and after destroy.
   */
  private int    datIndex;
  private long   timeOffset;
  private byte[] fileIds;
  private byte[] keyBytes;
  private Object handler;
  private BdPlusSession channel;
  static         Class xletClass; // Cached XletContext class.
} // JarLoader
