package com.sellevia.bdplus;

import java.net.SocketException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.tv.xlet.Xlet;
import javax.tv.xlet.XletContext;
import javax.tv.xlet.XletStateChangeException;

/**
 * HandshakeBase class is the base class for the Handshake component for
 * Java TV development environment, this is an abstract class for extending
 * a vendor specific implementation. The final dispatching is done through
 * the HostInterface returned by the subclass.
 *
 */
abstract class HandshakeBase implements AuthInstance, Runnable, Xlet {

  /** reference to Java TV Xlet context for storage of instance */
  private XletContext context;
  /** marker retained to track state of the component */
  private volatile boolean destroyed;
  /** host specific implementation of the Service consumer interface */
  private HostCallbacks host;
  /** Thread that this component runs on, used to stop a Handshake if destroyed */
  private Thread worker;
  /** Lock used to access the Handshake for destruction */
  private Object lock;
  /** Debuging facility */
  protected boolean debug = false;
  /** title id to exit to at app close time */
  private int titleId = 0;
  /** override the exit mechanism with another Xlet for exit */
  private String xletArg = null;
  /** indicator of error in the string form */
  protected String errorMessage = null;
  /** Time in milliseconds to wait for the handshake result */
  private int responseTimeout = 10000;
  /** Handshake result not received yet */
  private static final int STATE_IDLE = 0;
  /** Handshake result received */
  private static final int STATE_DONE = 1;
  /** header of the handshake packets */
  private static final Packet handshakeHeader = new Packet(1, 30, 0, 30);
  /** The session instance for this Handshake */
  private BdPlusSession session;
  /** The slots used in this xlet */
  private int[] slots;
  /** Did the handshake go ok? */
  private volatile int handshakeDone = STATE_IDLE;
  /** The return code from the handshake */
  private int resultCode;
  /** base time used for handshake calculations, seconds */
  private int baseSeconds;
  /** base time used for handshake calculations, milliseconds portion */
  private int baseMillis;

  /**
   * Xlet specific call, initializes this Handshake. This is not part
   * of the constructor as the Xlet may be destroyed at some point and
   * does not use the previous valid reference.
   */
  public void initXlet(XletContext ctx) throws XletStateChangeException {
    // get the interface we want to use in a subclass
    host = getHI();
    // set the context, normal Xlet post-construction stuff
    context = ctx;
    // initialize a lock
    lock = new Object();
    // get the current time and set the base time calculation
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    // The current time in milliseconds is split into whole seconds and the leftover milliseconds.
    // Example: 1,000,000,456,789 ms gives baseSeconds 1,000,000,456 and baseMillis 789.
    Date time = new Date();
    c.setTime(time);
    long t = time.getTime();
    baseSeconds = (int) (t / 1000);
    baseMillis = (int) (t % 1000);
  }

  /**
   * Function call to obtain the HostInterface implementation of this Handshake,
   * must be implemented by subclass.
   * @return HostInterface implementation to use
   */
  protected abstract HostCallbacks getHI();

  /**
   * Called by Java TV to start this Xlet. Here, we load arguments and set some
   * parameters, then start this Handshake running.
   */
  public void startXlet() throws XletStateChangeException {
    // Arguments are reread on every start, so the timeout, exit target and debug flag are set
    // before the worker thread reads them.
    loadArgs(context);
    // clear the destroyed flag
    destroyed = false;
    // a new start waits for a new handshake result
    handshakeDone = STATE_IDLE;
    // Okay, now we can kick off this Xlet
    worker = new Thread(this);
    // destroyed is cleared before the thread starts, so a later pause or destroy runs the cleanup
    // again.
    worker.start();
  }

  /**
   * Implementation of Xlet's <code>pauseXlet()</code>, stops the handshake.
   */
  public void pauseXlet() {
    // Passing true means the container is not told the Xlet is destroyed.
    onThreadDestroy(true);
  }

  /**
   * Clean up any lingering resources if this method is call multiple times, do nothing.
   * @param unregisterXlet unused
   */
  public void destroyXlet(boolean unregisterXlet) throws XletStateChangeException {
    // clean up your resources (multiple calls to cleanup are resolved).
    onThreadDestroy(true);
    // release the reference
    host = null;
  }

  /**
   * Perform the handshake, wait for its result, and control error card results.
   */
  public void run() {
    MessageRouter mbox = null;

    try {
      /** proxy interface to dataclasses for further methods on this thread */
      class ProxyFunctions implements HandshakeCallbacks {
        /** enclosed by this class for package access on methods not implemented by HandshakeCallbacks interface */
        HandshakeBase target;
        ProxyFunctions(HandshakeBase target) {
          this.target = target;
        }
        public void handshakeFinished() {
          finishHandshake(target);
        }
        public void onThreadDestroy(boolean done) {
          target.onThreadDestroy(done);
        }
      }
      // Callbacks are registered before any messaging is opened, so the host can reach
      // handshakeFinished and onThreadDestroy for the whole run.
      host.registerFunctions(new ProxyFunctions(this));
      // Open messaging
      mbox = MessageRouter.open(context);
      // get a session
      session = new BdPlusSession(context, mbox);
      // register this instance as handler for the handshake packets
      mbox.registerHandler(handshakeHeader.service, this);
      // start authentication phase
      byte[] startHandshake = new byte[] {0x49};
      // The handler for the handshake service is registered before this first send, so its reply
      // always finds a handler.
      mbox.sendMsg(handshakeHeader, startHandshake);
      // build the handshake payload and send it
      MessageBuilder pw = new MessageBuilder();
      // write the command byte.
      byte cmd = 0x48;
      // Payload layout: command byte, 4-byte time offset, session bytes. Example: baseSeconds
      // 1,000,000,000 writes 53,315,200.
      pw.writeByte(cmd);
      // write the time stamp, seconds since 2000-01-01
      pw.writeInt((baseSeconds - 946684800));
      // Uses the same base time as the timestamp above.
      byte[] pbytes = session.generateChallenge(baseSeconds, baseMillis);
      // add the payload
      pw.writeBytes(pbytes, 0, pbytes.length);
      mbox.sendMsg(handshakeHeader, pw.build());
      // set the general handler after sending the handshake
      mbox.registerHandler(0x00, host.getAuthInstance(context, session, 0, baseSeconds));
      // attempt to wait for a successful response
      int count = 0;
      // Polls every 100 ms, responseTimeout / 100 times. The default 10000 gives 100 polls; a
      // value below 100 gives no polls and times out at once. An interrupt from onThreadDestroy
      // ends the wait and takes the timeout path.
      while ((handshakeDone == STATE_IDLE) && (count < (responseTimeout / 100))) {
        try {
          Thread.sleep(100);
          ++count;
        } catch (InterruptedException ie) {
          break;
        }
      }
      if (handshakeDone == STATE_IDLE) {
        // timeout exceeded
        throw new SocketException("Handshake timed out on BD+");
      }
      session.destroy();
      // Nulled after closing so the finally block does not destroy or close them a second time.
      session = null;
      // Close the mailbox
      mbox.close();
      mbox = null;

      // resultCode = 0x1a : we just exit normally
      // resultCode = 0x3f,0x5b,0x60,0xba : we show a card indicating some problem
      switch (resultCode) {
        // Only 0x1a leads to an exit. The four codes below show a card, and any other code does
        // nothing.
        case 0x1a : {
          handleExit();
        }
        break;
        case 0x3f :
        case 0x5b :
        case 0x60 :
        case 0xba :
          host.showCard(resultCode, errorMessage);
          break;
      }
    } catch (IllegalArgumentException e) {
      // IllegalArgumentException must stay ahead of RuntimeException, which it extends. It also
      // covers NumberFormatException from the id parsing in MessageRouter.open.
      errorMessage = "BD-J Error Code: 0003";
      host.showCard(0x60, errorMessage);
    } catch (ClassFormatError e) {
      errorMessage = "BD-J Error Code: 0008";
      host.showCard(0x60, errorMessage);
    } catch (SocketException e) {
      // no reply in time, report error 0001
      errorMessage = "BD-J Error Code: 0001";
      // SocketException must precede the final Exception clause, which would otherwise catch it.
      host.showCard(0x60, errorMessage);
    } catch (RuntimeException e) {
      errorMessage = "BD-J Error Code: 0009";
      // This also catches the ArrayIndexOutOfBoundsException that MessageRouter.open throws when
      // no address is granted.
      host.showCard(0x60, errorMessage);
    } catch (Exception e) {
      errorMessage = "BD-J Error Code: 0010";
      host.showCard(0x60, errorMessage);
    } finally {
      if (session != null) {  
        session.destroy();
      }
      // close the mailbox, don't need it anymore
      if (mbox != null) {
        mbox.close();
      }
    }
  }

  /**
   * Runs on the MessageRouter worker thread. results holds the type, the result code and the
   * message, in that order.
   */
  public void recvMsg(Packet pkt, byte[] msg) {
    // let the session process the message
    Object[] results = session.parseMessage(pkt, msg);
    int type = ((Integer) (results[0]))
      .intValue();
    // throw away packets that are not the handshake result
    if (type != 68) {
      // Only type 68 ends the wait; every other message is ignored here.
      return;
    }
    // resultCode and errorMessage are written before the volatile handshakeDone, so run() sees
    // both once it reads STATE_DONE.
    resultCode = ((Integer) (results[1]))
      .intValue();
    // the message may be an error card or other indicator
    errorMessage = ((String) (results[2]));
    // signal the waiting thread
    handshakeDone = STATE_DONE;
  }

  private int handleExit() {
    // Session storage is cleared before leaving. An Xlet argument takes precedence over the title
    // id.
    BdPlusSession.clear();  // destroy the session storage
    if (xletArg != null) {
      // exit to another Xlet
      host.exitToXlet(xletArg);
    } else {
      // exit here
      host.exitToTitle(titleId, context);
    }
    return STATE_IDLE;
  }

  /**
   * Implementation of <code>stop()</code>. This sleeps the calling thread
   * for the maximum allowed time.
   */
  public void stop() {
    try {
      // Blocks the caller for about Integer.MAX_VALUE milliseconds; any exception simply ends the
      // wait.
      Thread.sleep(Integer.MAX_VALUE);
    } catch (Exception e) {
    }
  }

  /**
   * Called on <code>destroy()</code>, does nothing.
   *
   */
  public void destroy() {}

  /**
   * Called to stop this Handshake from executing.
   * @param unregisterServices if false, the container is notified that the Xlet is destroyed
   */
  public void onThreadDestroy(boolean unregisterServices) {
    // get the destruction lock
    boolean isDestroyed;
    // Test-and-set under the lock, so host cleanup and the worker stop run once, whether reached
    // from pause, destroy or the callbacks.
    synchronized (lock) {
      // check the destruction flag
      isDestroyed = destroyed;
      // set the destruction flag, if it was set, we leave
      destroyed = true;
    }
    if (isDestroyed) {
      return;
    }
    // vendor-specific cleanup
    host.cleanup();
    // stop the worker thread if it is still running
    if (worker != null && worker.isAlive()) {
      // The interrupt breaks the worker's 100 ms polling sleep, and join waits for the worker to
      // end.
      worker.interrupt();
      try {
        worker.join();
      } catch (InterruptedException e) {
      }
    }
    // pauseXlet and destroyXlet pass true, so only a callback passing false notifies the
    // container.
    if (!unregisterServices) {
      // Need to notify the container that this is dead
      context.notifyDestroyed();
    }
  }

  /**
   * This loads the xlet arguments passed to this Xlet.<br><br>
   * <strong>Argument Arguments</strong><br>
   * <ul>
   *   <li>[-BD+TITLE:0]  Exit to title id (decimal)</li>
   *   <li>[-BD+XLET:XletName] the Xlet name to exit to, takes precedence over -BD+TITLE</li>
   *   <li>[-BD+DEBUG] sets the debug flag</li>
   *   <li>[-BD+RESPONSETO:MilliSeconds] time to wait for the handshake result code in MilliSeconds</li>
   * </ul>
   * @param ctx The Xlet's context
   * 
   */
  private void loadArgs(XletContext ctx) {
    // An exception such as NumberFormatException stops parsing at that argument; values parsed
    // earlier are kept. When an option repeats, the last one wins.
    try {
      if (ctx != null) {
        System.out.println("Getting parameters passed to xlet.");
        // Retrieve all the application parameters or arguments
        String[] args = (String[]) ctx.getXletProperty(XletContext.ARGS);
        // Loop through them all and parse them
        if (args != null) {
          for (int i = 0; i < args.length; i++) {
            // Skip null objects
            if (args[i] != null) {
              // get the argument for exit Xlet name
              if (args[i].startsWith(EXIT_TO_XLET_FLAG) && args[i].length() > EXIT_TO_XLET_FLAG.length()) {
                // The length check ignores a bare prefix with nothing after it.
                xletArg = args[i].substring(EXIT_TO_XLET_FLAG.length());
              }
              // get the argument for exit to title id, format [-BD+TITLE:0]
              else if (args[i].startsWith(EXIT_TO_TITLE_FLAG) && args[i].length() > EXIT_TO_TITLE_FLAG.length()) {
                // Parsed as decimal; a non-numeric value leaves titleId unchanged.
                titleId = Integer.parseInt(args[i].substring(EXIT_TO_TITLE_FLAG.length()));
              }
              // get the response timeout in milliseconds, format [-BD+RESPONSETO:10000]
              else if (args[i].startsWith(HANDSHAKE_TIMEOUT_FLAG)
                && args[i].length() > HANDSHAKE_TIMEOUT_FLAG.length()) {
                // Example: -BD+RESPONSETO:2500 gives 25 polls of 100 ms.
                responseTimeout = Integer.parseInt(args[i].substring(HANDSHAKE_TIMEOUT_FLAG.length()));
              }
              // get the debug flag, just turn on debug variables
              else if (args[i].startsWith(DEBUG_FLAG)) {
                // Prefix match, so any argument starting with -BD+DEBUG turns debug on.
                debug = true;
              }
            }
          }
        }
      }
      // exceptions here stop the argument parsing
    } catch (Exception e) {
    }
  }

  /** performs the exit steps after the handshake has finished */
  static int finishHandshake(HandshakeBase hs) {
    return hs.handleExit();
  }

  /** argument prefix for the title to exit to */
  private static final String EXIT_TO_TITLE_FLAG = "-BD+TITLE:";

  /** argument prefix for the Xlet to exit to */
  private static final String EXIT_TO_XLET_FLAG = "-BD+XLET:";

  /** argument that turns on the debug flag */
  final static String DEBUG_FLAG = "-BD+DEBUG";

  /** argument prefix for the response timeout */
  final static String HANDSHAKE_TIMEOUT_FLAG = "-BD+RESPONSETO:";

}
