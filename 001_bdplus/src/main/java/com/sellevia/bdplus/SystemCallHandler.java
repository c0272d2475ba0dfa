/*
 * Answers numbered requests, each carried in a message byte array, with a byte array reply.
 * dispatch picks a handler by the unsigned call byte and swallows any Throwable. An unknown call,
 * an error or a null result all give an empty array, so callers never get null. Handlers read
 * player registers, properties or reflection data, and encode values through MVLib.writeInt and
 * writeLong.
 */
package com.sellevia.bdplus;

import java.lang.reflect.Field;
import java.util.LinkedList;

import javax.media.protocol.ContentDescriptor;

import org.bluray.system.RegisterAccess;
import org.dvb.user.GeneralPreference;
import org.dvb.user.UserPreferenceManager;

class SystemCallHandler {
  static byte[] dispatch(final byte call, final byte[] message) {
    byte[] ret = null;
    try {
      // The call byte is taken unsigned, so 0xC3 and 0x8C match.
      switch (call & 0xFF) {
        case 0x08:
          ret = getTimeMillis(message);
          break;
        case 0xC3:
          ret = getPsrValues(message);
          break;
        case 0x8C:
          ret = getGprValues(message);
          break;
        case 0x0A:
          ret = setGprValues(message);
          // Writes the registers and then replies with the current time, since setGprValues
          // returns an empty array.
          ret = getTimeMillis(message);
          break;
        default:
          break;
      }
    } catch (Throwable t) {

    }
    if (null == ret) ret = new byte[0];
    return ret;
  }


  /**
   * Maps each byte to the char with the same signed value, so ASCII passes unchanged and a
   * negative byte becomes a char near 0xFFFF.
   */
  private static String bytesToString(final byte[] encoded) {
    final StringBuffer result = new StringBuffer();
    for (int c = 0; c != encoded.length; ++c) {
      result.append((char) encoded[c]);
    }

    return result.toString();
  }

  /**
   * Writes val high byte first, so 0x0102030405060708 gives the bytes 01 to 08 in order.
   */
  private static void writeLong(final byte[] arr, final int offset, final long val) {
    arr[offset + 0] = (byte) ((val >> 56) & 0xFF);
    arr[offset + 1] = (byte) ((val >> 48) & 0xFF);
    arr[offset + 2] = (byte) ((val >> 40) & 0xFF);
    arr[offset + 3] = (byte) ((val >> 32) & 0xFF);
    arr[offset + 4] = (byte) ((val >> 24) & 0xFF);
    arr[offset + 5] = (byte) ((val >> 16) & 0xFF);
    arr[offset + 6] = (byte) ((val >>  8) & 0xFF);
    arr[offset + 7] = (byte) ((val >>  0) & 0xFF);
  }

  /**
   * Each message byte is one PSR number. A failed read records 0xDEADBEEF so that every request
   * keeps its 4-byte slot.
   */
  private static byte[] getPsrValues(final byte[] message) throws Throwable {
    final LinkedList values = new LinkedList();


    final RegisterAccess registerAccess = RegisterAccess.getInstance();

    for (int c = 0; c != message.length; ++c) {
      try {
        values.add(new Integer(registerAccess.getPSR(message[c])));
      } catch (Throwable t) {
        values.add(new Integer(0xDEADBEEF));
      }
    }

    // Four bytes per register, in request order.
    final byte[] result = new byte[values.size() * 4];

    for (int c = 0; c != values.size(); ++c) {
      MVLib.writeInt(result, 4 * c, ((Integer) values.get(c)).intValue());
    }

    return result;
  }

  /**
   * Returns the named property in the platform default encoding, and an unset property throws.
   */
  private static byte[] getSystemProperty(final byte[] message) throws Throwable {
    return System.getProperty(bytesToString(message)).getBytes();
  }

  private static byte[] getGprValues(final byte[] message) throws Throwable {
    final LinkedList values = new LinkedList();


    final RegisterAccess registerAccess = RegisterAccess.getInstance();

    // Takes two bytes per GPR number and ignores a trailing odd byte, so a 5-byte message yields
    // numbers from offsets 0 and 2.
    for (int c = 0; c < (message.length - 1); c += 2) {
      try {
        values.add(new Integer(registerAccess.getGPR(MVLib.readShort(message, c))));
      } catch (Throwable t) {
        values.add(new Integer(0xDEADBEEF));
      }
    }

    final byte[] result = new byte[values.size() * 4];

    for (int c = 0; c != values.size(); ++c) {
      MVLib.writeInt(result, 4 * c, ((Integer) values.get(c)).intValue());
    }

    return result;
  }

  private static byte[] setGprValues(final byte[] message) throws Throwable {
    final RegisterAccess registerAccess = RegisterAccess.getInstance();

    // Each record is a two-byte register number followed by a four-byte value. A partial record at
    // the end is skipped and single failures are ignored, so 13 bytes give records at offsets 0
    // and 6.
    for (int c = 0; c < (message.length - 5); c += 6) {
      try {
        registerAccess.setGPR(MVLib.readShort(message, c), MVLib.readInt(message, c + 2));
      } catch (Throwable t) {
      }
    }

    return new byte[0];
  }

  /**
   * Writes the hash code of the named Class object into four bytes, and an unknown name throws
   * from forName.
   */
  private static byte[] getClassHash(final byte[] message) throws Throwable {
    final String className = bytesToString(message);

    final byte[] result = new byte[4];

    MVLib.writeInt(result, 0, Class.forName(className).hashCode());

    try {
      throw new ClassNotFoundException(className);
    } catch (Throwable t) {
    }

    return result;
  }

  /**
   * Ignores the message and returns the clock in milliseconds as eight bytes.
   */
  private static byte[] getTimeMillis(final byte[] message) throws Throwable {
    final byte[] result = new byte[8];

    writeLong(result, 0, System.currentTimeMillis());

    return result;
  }

  /**
   * Builds the named Throwable through a no-argument constructor, then a String one, then an int
   * one, and throws it. No path through this method returns normally.
   */
  private static byte[] throwNamedException(final byte[] message) throws Throwable {
    final String className = bytesToString(message);

    final Class clazz = Class.forName(className);

    Throwable t = null;

    try {
      t = (Throwable) clazz.getConstructor().newInstance();
    } catch (Throwable t2) {
      try {
        t = (Throwable) clazz.getConstructor(Class.forName("java.lang.String")).newInstance("");
      } catch (Throwable t3) {
        t = (Throwable) clazz.getConstructor(Integer.TYPE).newInstance(new Integer(0));
      }
    }

    if (null != t) throw t;

    throw new ClassNotFoundException(className);
  }

  /**
   * Reads the user preference named by the message and returns its most favoured value.
   */
  private static byte[] getPreferredLanguage(final byte[] message) throws Throwable {
    final UserPreferenceManager manager = UserPreferenceManager.getInstance();
    final GeneralPreference preference = new GeneralPreference(bytesToString(message));

    manager.read(preference);

    return preference.getMostFavourite().getBytes();
  }

  /**
   * The message names a public static int field as class.field, split at the last dot, so
   * java.lang.Integer.MAX_VALUE gives java.lang.Integer and MAX_VALUE.
   */
  private static byte[] getStaticFieldValue(final byte[] message) throws Throwable {
    final String name = bytesToString(message);

    final int lastDot = name.lastIndexOf('.');

    final Class base = Class.forName(name.substring(0, lastDot));
    final Field field = base.getField(name.substring(lastDot + 1));

    final byte[] result = new byte[4];

    // For a static field, getInt does not use the target argument.
    MVLib.writeInt(result, 0, field.getInt(base));

    return result;
  }

  /**
   * Converts the MIME type in the message to its package-name form through ContentDescriptor.
   */
  private static byte[] getMimePackage(final byte[] message) throws Throwable {
    return ContentDescriptor.mimeTypeToPackageName(bytesToString(message)).getBytes();
  }
}
