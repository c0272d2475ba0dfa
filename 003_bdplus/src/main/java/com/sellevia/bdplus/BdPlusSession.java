/*
 * Runs one side of a message handshake over a MessageRouter and keeps its results in Blu-ray
 * player general-purpose registers. parseMessage moves the session from idle to armed on an 'A'
 * message and from armed to active on a 'D' message; only the 'D' step calls saveState. saveState
 * writes the session fields and payload into masked registers, and restoreState reads them back
 * and registers one AuthSession handler per payload byte. Every received message and every
 * challenge is mixed into rngState, so the later output of nextRandomByte depends on what was
 * mixed in and in what order. Static helpers find and start other applications of the current
 * service by name, and prepare the binding-unit storage directory.
 */
package com.sellevia.bdplus;

import org.bluray.system.RegisterAccess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Enumeration;

import javax.tv.xlet.XletContext;
import javax.tv.xlet.XletStateChangeException;

import org.dvb.application.AppAttributes;
import org.dvb.application.AppID;
import org.dvb.application.AppProxy;
import org.dvb.application.AppStateChangeEvent;
import org.dvb.application.AppStateChangeEventListener;
import org.dvb.application.AppsDatabase;
import org.dvb.application.CurrentServiceFilter;
import org.dvb.io.persistent.FileAccessPermissions;
import org.dvb.io.persistent.FileAttributes;

class BdPlusSession implements AuthInstance
{
  public static FileOutputStream mv_out;

  /**
   * Starts the application named "MVSupport" only when slot 65 holds the value saveState writes
   * for a non-empty payload, and then blocks until it reports state 0. If the name is not found or
   * cannot be started, the exception is swallowed.
   */
  protected static void launchMvSupport()
  {
    if (BdPlusSession.readGprScrambled(65) == 323568091)
    {
      try
      {
        AppID appid = BdPlusSession.findAppIdByName("MVSupport");
        BdPlusSession.startAppIfInactive(appid);
        BdPlusSession.waitForAppStarted(appid);
      }
      catch (XletStateChangeException e)
      {
        // application could not be found or started
      }
    }
  }
  
  /**
   * The listener is added before the loop, so a state change that arrives between the check and
   * wait() still wakes the thread. Each event wakes it, and the loop then checks getState() again.
   */
  protected static void waitForAppStarted(AppID appid)
  {
    AppsDatabase db = AppsDatabase.getAppsDatabase();
    AppProxy proxy = db.getAppProxy(appid);
    AppStateWaiter waiter = new AppStateWaiter();
    proxy.addAppStateChangeEventListener(waiter);
    synchronized (waiter.monitor)
    {
      while (proxy.getState() != 0)
      {
        try
        {
          waiter.monitor.wait();
        }
        catch (InterruptedException ignore) { }
      }
    }
    proxy.removeAppStateChangeEventListener(waiter);
  }
  
  protected static void launchAppByName(String id_str) 
    throws XletStateChangeException
  {
    BdPlusSession.startAppIfInactive(
        BdPlusSession.findAppIdByName(id_str));
  }

  /**
   * Returns the identifier of the first application in the current service whose name equals
   * id_str exactly, or null if there is none. It throws only when the database is empty.
   */
  private static AppID  findAppIdByName(String id_str)  
    throws XletStateChangeException
  {
    AppsDatabase db = AppsDatabase.getAppsDatabase();
    if (db.size() < 1)
    {
      throw new XletStateChangeException();
    }
    AppID appid = null;
    Enumeration xlets = db.getAppAttributes(new CurrentServiceFilter());
    boolean found = false;
    while (xlets.hasMoreElements())
    {
      org.bluray.application.AppAttributes attr =
          (org.bluray.application.AppAttributes) xlets.nextElement();
      if (attr.getName().equals(id_str))
      {
        found = true;
        appid = attr.getIdentifier();
        break;
      }
    }
    if (!found)
    {
      appid = null;
    }
    return appid;
  }
  
  /**
   * Returns true without acting if the application is in any state other than NOT_LOADED or
   * PAUSED. Otherwise it calls start() and returns false, so false means a start was requested.
   */
  protected static boolean startAppIfInactive(AppID appid) 
    throws XletStateChangeException
  {
    AppsDatabase db = AppsDatabase.getAppsDatabase();
    if (db.size() < 1)
    {
      throw new XletStateChangeException();
    }
    AppProxy proxy = db.getAppProxy(appid);
    if (proxy == null)
    {
      throw new XletStateChangeException();
    }
    int state = proxy.getState();
    if ((state != AppProxy.NOT_LOADED) && (state != AppProxy.PAUSED))
    {
      return true;
    }
    proxy.start();
    return false;
  }


  protected static AppAttributes getAppAttributes2(XletContext ctx)
  {
    AppID xlet_id;
    AppAttributes appattr;
    try
    {
      // Both ids are read as hexadecimal strings. A missing property or bad hex ends in the catch
      // block and makes the method return null.
      String org_str = (String) ctx.getXletProperty("dvb.org.id");
      String app_str = (String) ctx.getXletProperty("dvb.app.id");
      int org_id = Integer.parseInt(org_str, 16);
      int app_id= Integer.parseInt(app_str, 16);
      xlet_id = new AppID(org_id, app_id);
      AppsDatabase db = AppsDatabase.getAppsDatabase();
      appattr = db.getAppAttributes(xlet_id);
    }
    catch (Exception e)
    {
      appattr = null;
    }
    return appattr;
  }

  protected void initContext(XletContext ctx)
  {
  }

  /**
   * Builds the path root/orgid/ with the organisation id in lowercase, creates it if needed, and
   * sets read and write rights for the organisation and the application but not for everyone.
   * Errors are printed, not thrown. The path is still returned if it was built before the failure.
   */
  protected static String setupBindingDir(XletContext ctx)
  {
    String path = null;
    try
    {
      String orgId = (String) ctx.getXletProperty("dvb.org.id");
      orgId = orgId.toLowerCase();
      String bindingUnitRoot =
          System.getProperty("bluray.bindingunit.root");
      path = bindingUnitRoot + File.separator + orgId +
        File.separator;
      File dir = new File(path);
      if (!dir.exists())
      {
        dir.mkdirs();
      }
      FileAttributes perms = FileAttributes.getFileAttributes(dir);
      FileAccessPermissions p = new FileAccessPermissions(false,
        false, true, true, true, true);
      perms.setPermissions(p);
      FileAttributes.setFileAttributes(perms, dir);
    }
    catch (Throwable err)
    {
      if (System.out != null)
      {
        System.out.println("69" + err);
      }
    }
    return path;
  }


  protected BdPlusSession(XletContext ctx, MessageRouter msgRtr)
  {
    try
    {
      // If SHA1PRNG cannot be created, random stays null, and generateChallenge needs it.
      random = SecureRandom.getInstance("SHA1PRNG");
      random.setSeed(random.generateSeed(20));
    } 
    catch (Exception e) {
      ;
    }
    xletContext = ctx;
    messageRouter = msgRtr;
  }
  
  public void destroy()
  {
    // Each payload byte is used as a handler key on the router. Matching handlers are destroyed
    // and unregistered, and then all references are dropped, so the object cannot be used
    // afterwards.
    for (int i = 0; i < payload.length; i++)
    {
      byte session = payload[i];
      AuthInstance sess = messageRouter.getHandler(session);
      if (sess != null) {
        sess.destroy();
        messageRouter.unregisterHandler(session);
      }
    }
    xletContext = null;
    messageRouter = null;
    random = null;
    payload = null;
  }

  // Seeds both generators and derives four bytes; the first int becomes the key index.
  byte[] generateChallenge(int seedIndex, int seed)
  {
    // SecureRandom.setSeed adds to the existing seed rather than replacing it, so the same two
    // arguments do not give the same challenge twice.
    this.seedIndex = seedIndex;
    random.setSeed(seedIndex);
    random.setSeed(seed);
    mixInt(seedIndex);
    mixInt(seed);
    byte[] challenge = new byte[4];
    random.nextBytes(challenge);
    for (int idx = 0; idx < challenge.length; idx++)
    {
      challenge[idx] ^= nextRandomByte();
    }
    keyIndex = readInt(challenge, 0);
    mixBytes(challenge);
    return challenge;
  }

  public void recvMsg(Packet msgType, byte[] msgData)
  {
    parseMessage(msgType, msgData);
  }

  protected Object[] parseMessage(Packet msgType, byte[] msgData)
  {
    Object[] result = null;
    int idx = 0;
    // The first byte picks the message kind. Any other kind, or a kind that arrives in the wrong
    // phase, returns null but is still mixed into rngState at the end.
    char msg_id = (char) msgData[idx++];
    switch (msg_id) 
    {
      case 'A':
        if (phase != PHASE_IDLE)
        {
          ;
        }
        else
        {
          // 'A' is accepted only while idle. Layout: id byte, 2-byte big-endian sessionId, profile
          // byte, version byte, 4-byte token, then the payload as the rest. Under 9 bytes throws
          // before the phase is armed. Profile and version are sign-extended bytes.
          sessionId = readShort(msgData, idx);
          idx += 2;
          profile = msgData[idx++];
          version = msgData[idx++];
          token = readInt(msgData, idx);
          idx += 4;
          payload = new byte[msgData.length - idx];
          System.arraycopy(msgData, idx, payload, 0, payload.length);
          idx += payload.length;
          phase = PHASE_ARMED;
          if (payload.length != 0)
          {
            new AuthSession(xletContext, payload);
          }
          byte[] payload_copy = new byte[payload.length];
          System.arraycopy(payload, 0, payload_copy, 0, payload.length);
          ready = true;
          result = new Object[] {
            new Integer(msg_id),
            new Integer(sessionId),
            new Integer(profile),
            new Integer(version),
            new Integer(token),
            payload_copy
          };
        }
        break;

      case 'D':
        if (phase != PHASE_ARMED)
        {
          ;
        }
        else
        {
          phase = PHASE_ACTIVE;
          // The byte after the id is read as unsigned, from 0 to 255. Everything after it is
          // decoded as UTF-8 text.
          int startup = msgData[idx++] & 0xFF;
          String message;
          try
          {
            message = new String(msgData, idx, msgData.length - idx, "UTF-8");
            idx += msgData.length;
          }
          catch (UnsupportedEncodingException e)
          {
            message = "";
          }
          result = new Object[] {
            new Integer(msg_id),
            new Integer(startup),
            message
          };
          // Only the low byte of token and keyIndex is passed. For example, a token of 0x12345678
          // passes 0x78.
          messageRouter.skipOutgoing(token & 0xFF);
          messageRouter.skipIncoming(keyIndex & 0xFF);
          // The registers are written only after the phase has become active and the router calls
          // are done. If the payload is too long, the exception leaves the phase active and
          // returns no result.
          saveState();
        }
        break;

      default:
    }
    // Runs for every message, including ignored ones, so the message order shapes the later random
    // bytes.
    mixBytes(msgData);
    return(result);
  }

  public void sendMsg(Packet msgType, byte[] msgData)
  {
    messageRouter.sendMsg(msgType, msgData);
  }

  public void sendMsg(Packet msgType, byte[] msgData, boolean sync)
  {
    messageRouter.sendMsg(msgType, msgData, sync);
  }
  
  protected int getXletAddress()
  {
    return messageRouter.getXletAddr();
  }

  /**
   * Returns null until an 'A' message has been handled. restoreState does not set ready.
   */
  protected int[] getStateValues()
  {
    if (!ready)
    {
      return null;
    }
    int[] values = new int[] { sessionId, profile, version };
    return values;
  }

  // GPRs from 2002 on hold values masked with a constant rotated by the slot index
  protected static int readGprScrambled(int idx)
  {
    // Valid slots are 0 to 799, which map to GPRs 2002 to 2801. The mask is the constant shifted
    // left by idx and ORed with it shifted right by idx. Java uses only idx mod 32 as the shift
    // distance, so slots 32 apart share a mask, and slot 0 uses the constant unchanged. Because
    // XOR undoes itself, reading a slot returns the value that writeGprScrambled stored there.
    if ((idx < 0) || (idx >= 800))
    {
      throw new ArrayIndexOutOfBoundsException();
    }
    int i = 1348983768;
    int i2 = i << idx | i >>> idx;
    return registers.getGPR(idx + 2002) ^ i2;
  }
  
  protected static void writeGprScrambled(int idx, int val)
  {
    if ((idx < 0) || (idx >= 800))
    {
      throw new ArrayIndexOutOfBoundsException();
    }
    int i = 1348983768;
    int i2 = i << idx | i >>> idx;
    registers.setGPR(idx + 2002, val ^ i2);
    return;
  }

  private static int readGpr(int idx)
  {
    return registers.getGPR(idx);
  }

  private static void writeGpr(int idx, int val)
  {
    registers.setGPR(idx, val);
    return;
  }
  
  protected static int readPsr(int idx)
  {
    return registers.getPSR(idx);
  }
  
  /** Destroys the saved session: without its markers nothing is restored from it. */
  protected static void clear()
  {
    writeGprScrambled(0, 0);
    writeGprScrambled(799, 0);
  }

  /**
   * True unless slot 65 holds the value saveState writes for an empty payload, so both a non-empty
   * saved payload and unwritten registers count as needing init.
   */
  protected static boolean needsInit()
  {
    return (BdPlusSession.readGprScrambled(65) != -1797219955);
  }

  protected void restoreState()
  {
    // Both marker slots must hold exactly the values saveState writes, otherwise nothing is read.
    if (  (readGprScrambled(0) != 669804960) 
        || (readGprScrambled(799) != 1580337870) 
      )
    {
      throw new IllegalStateException();
    }
    sessionId = readGprScrambled(204);
    profile = readGprScrambled(49);
    version = readGprScrambled(254);
    keyIndex = readGprScrambled(62);
    token = readGprScrambled(158);
    seedIndex = readGprScrambled(181);
    // Slot 500 holds the payload length, and slots from 501 hold the payload packed four bytes per
    // slot, big-endian.
    int idx = 500;
    int len = readGprScrambled(idx++);
    payload = new byte[len];
    if (payload.length == 0)
    {
      return;
    }
    int i = payload.length / 4;
    // Mirrors the limit in saveState: at most 14 full words, so the payload can be at most 59
    // bytes long.
    if (i + 2 > 0x10) 
    {
      throw new ArrayIndexOutOfBoundsException();
    }
    for (i = 0; i < payload.length / 4; i++)
    {
      writeInt(payload, i * 4, readGprScrambled(idx++));
    }
    // A tail of 1 to 3 bytes is stored left-aligned in one more slot. For a 5-byte payload, byte 4
    // is the top byte of slot 502.
    if ((payload.length % 4) != 0)
    {
      byte[] word = new byte[4];
      int num = readGprScrambled(idx++);
      writeInt(word, 0, num);
      System.arraycopy(word, 0, payload, i * 4, payload.length % 4);
    }
    // Needs messageRouter, so it works only between construction and destroy.
    for (i = 0; i < payload.length; i++)
    {
      byte session = payload[i];
      messageRouter.registerHandler(session, 
                new AuthSession(xletContext, this, session, seedIndex));
    }
    return;
  }

  private void saveState()
  {
    // A payload too long for the registers is refused before anything is written.
    byte[] parm = payload;
    // For a 60-byte payload, 60/4 = 15 and 15 + 2 > 16 throws, while 59 bytes gives 14 and passes.
    int i = parm.length / 4;
    if (i + 2 > 0x10) 
    {
      throw new ArrayIndexOutOfBoundsException();
    }
    writeGprScrambled(  0, 669804960);
    writeGprScrambled(799, 1580337870);
    writeGprScrambled(204, sessionId);
    writeGprScrambled(49, profile);
    writeGprScrambled(254, version);
    writeGprScrambled(62, keyIndex);
    writeGprScrambled(158, token);
    writeGprScrambled(181, seedIndex);
    int idx = 500; 
    writeGprScrambled(idx++, parm.length);
    for (i = 0; i < parm.length / 4; i++)
    {
      writeGprScrambled(idx++, readInt(parm, i * 4));
    }
    if ((parm.length % 4) != 0)
    {
      byte[] x = new byte[4];
      System.arraycopy(parm, i * 4, x, 0, parm.length % 4);
      int num = BdPlusSession.readInt(x, 0);
      writeGprScrambled(idx++, num);
    }
    // Slot 65 records whether the saved payload was empty. launchMvSupport and needsInit each test
    // it against one of these two values.
    if (parm.length != 0)
    {
      writeGprScrambled(65, 323568091); 
    }
    else
    {
      writeGprScrambled(65, -1797219955); 
    }

    return;
  }

  synchronized void mixBytes(byte[] bytes)
  {
    for (int idx = 0; idx < bytes.length; idx++)
    {
      mixInt(bytes[idx]);
    }
  }

  synchronized void mixInts(int[] int_array)
  {
    for (int i = 0; i < int_array.length; i++)
    {
      mixInt(int_array[i]);
    }
  }

  /**
   * XORs in the value and a constant, then rotates right by one. From 0 with value 0: 0x3210ccbf
   * becomes 0x9908665F.
   */
  synchronized void mixInt(int value)
  {
      rngState ^= value ^ 0x3210ccbf ;
      rngState = (rngState << 31) | (rngState >>> 1);
  }

  // Galois LFSR: shifts out eight bits, the first one ending up as the most significant
  synchronized byte nextRandomByte()
  {
    // -(rngState & 1) is either all ones or zero, so POLYNOMIAL is XORed in only when the bit
    // shifted out was 1. The shift is signed, so the top bit is copied down as it shifts.
    int result = 0;
    for (int bit = 0; bit < 8; bit++)
    {
      result = (result << 1) | (rngState & 1);
      rngState = (rngState >> 1) ^ (-(rngState & 1) & POLYNOMIAL);
    }
    return (byte) result;
  }

  synchronized void fillRandom(byte[] buf)
  {
    for (int idx = 0; idx < buf.length; idx++)
    {
      buf[idx] = nextRandomByte();
    }
  }

  /**
   * Four generator bytes are put together big-endian, with the first one generated as the most
   * significant.
   */
  synchronized int nextRandomInt()
  {
    int byte0 = (nextRandomByte() & 0xFF) << 24;
    int byte1 = (nextRandomByte() & 0xFF) << 16;
    int byte2 = (nextRandomByte() & 0xFF) << 8;
    int byte3 = (nextRandomByte() & 0xFF) << 0;
    return (byte0 | byte1 | byte2 | byte3);
  }


  protected static void writeInt(byte[] bytes, int idx, int num)
  {
    bytes[idx+0] = (byte) ((num >> 24) & 0xFF);
    bytes[idx+1] = (byte) ((num >> 16) & 0xFF);
    bytes[idx+2] = (byte) ((num >>  8) & 0xFF);
    bytes[idx+3] = (byte) ((num >>  0) & 0xFF);
    return;
  }

  /**
   * For bytes 01 02 03 04 the result is 0x01020304. The idx+3 byte must exist.
   */
  protected static int readInt(byte[] bytes, int idx)
  {
    int byte0 = (bytes[idx+0] & 0xFF) << 24;
    int byte1 = (bytes[idx+1] & 0xFF) << 16;
    int byte2 = (bytes[idx+2] & 0xFF) <<  8;
    int byte3 = (bytes[idx+3] & 0xFF) <<  0;
    return (byte0 | byte1 | byte2 | byte3); 
  }

  protected static void writeShort(byte[] bytes, int idx, int num)
  {
    bytes[idx+0] = (byte) ((num >>  8) & 0xFF);
    bytes[idx+1] = (byte) ((num >>  0) & 0xFF);
    return;
  }

  /**
   * Unsigned, giving 0 to 65535. For example, bytes FF 01 read as 65281.
   */
  protected static int readShort(byte[] bytes, int idx)
  {
    int byte0 = (bytes[idx+0] & 0xFF) <<  8;
    int byte1 = (bytes[idx+1] & 0xFF) <<  0;
    return (byte0 | byte1); 
  }


  private XletContext xletContext;
  private MessageRouter messageRouter;
  private int rngState;
  /**
   * Holds one of PHASE_IDLE, PHASE_ARMED or PHASE_ACTIVE, and only moves forward through
   * parseMessage.
   */
  private int phase;
  private int sessionId;
  private boolean ready;
  private int profile;
  private int version;
  private int keyIndex;
  private int token;
  private int seedIndex;
  /**
   * Each byte is a handler key on messageRouter. saveState and restoreState accept at most 59
   * bytes.
   */
  private byte[] payload;
  private SecureRandom random;
  private static final int PHASE_IDLE = 0;
  private static final int PHASE_ARMED = 1;
  private static final int PHASE_ACTIVE = 2;
  private static final RegisterAccess registers = RegisterAccess.getInstance();

  private static final Object lock = new Object();
  private static final int POLYNOMIAL = 0x80000acd;

  {
    // Every instance starts from this same state, so the output of nextRandomByte depends only on
    // what has been mixed in since.
    rngState = -1673462800; // 0x9c40fbf0
    random = null;
    phase = PHASE_IDLE;
    payload = new byte[0];
  }


  private static class AppStateWaiter 
    implements AppStateChangeEventListener
  {
    /**
     * Wakes every waiter on each event, failed or not. The waiting loop decides whether to keep
     * waiting by checking the state again.
     */
    public void stateChange(AppStateChangeEvent event)
    {
      synchronized (monitor)
      {
        if (!event.hasFailed())
        {
          event.getAppID();
        }
        monitor.notifyAll();
      }
    }
    final Object monitor = new Object();
  }

}
