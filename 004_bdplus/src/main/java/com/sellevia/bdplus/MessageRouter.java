package com.sellevia.bdplus;

import java.net.SocketException;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.tv.xlet.XletContext;

import org.dvb.io.ixc.IxcRegistry;

/**
 * Message router bound as MVControl over IXC, with mail-slot addressing
 * between xlets.
 *
 */
class MessageRouter implements MVControl, Runnable {
  
  /** Lock guarding the slot table */
  private static final Object lookupLock = new Object();
  /** xlet context this mbox is associated with */
  private XletContext context;
  /** organization identifier of this endpoint */
  private int orgId;
  /** application identifier of this endpoint */
  private int appId;
  /** address of this endpoint */
  private int localAddr;
  /** registered local handlers by type */
  private final Map handlers = Collections.synchronizedMap(new HashMap());
  /** real communcation channel to remote host */
  private SlotManager channel;
  /** bit set of free slots */
  private byte freeSlots;
  /** Table used for registration of slots on this host's mailbox addressable space */
  private int[][] addressTable;
  /** cheap implementaion of a work queue to perform calls to the dispatch asynchronously */
  private List queue;
  /** This is the worker thread that performs the calls to the dispatch asynchronously */
  private Thread worker;

  /**
   * Constructor, private, use <code>open</code>.
   */
  private MessageRouter() {}

  /**
   * This begins opening up communication channels.
   * @param ctx Context this Handshake is running within (Xlet).
   * @return An open messagebox resource for use.
   * @throws ArrayIndexOutOfBoundsException If no address could be obtained.
   */
  protected static MessageRouter open(XletContext ctx) {
    // initialize the object
    MessageRouter mbox = new MessageRouter();
    // set the context
    mbox.context = ctx;
    String sorgid = (String) ctx.getXletProperty(DVB_ORG_ID_LOW);
    String sappid = (String) ctx.getXletProperty(DVB_APP_ID_LOW);
    // turn everything to lowercase
    sorgid = sorgid.toLowerCase();
    sappid = sappid.toLowerCase();
    // The ids are parsed as hex. Example: "7ffd" gives 32765. A non-hex value throws
    // NumberFormatException to the caller.
    mbox.orgId = Integer.parseInt(sorgid, 16);
    mbox.appId = Integer.parseInt(sappid, 16);
    // attempt to bind to the ixc context
    try {
      // An existing binding is kept when the name is already bound.
      IxcRegistry.bind(ctx, "MVControl", mbox);
    } catch (AlreadyBoundException ae) {
    }

    // The two relay app ids own the channel themselves; every other app asks the client app's
    // MVControl for an address.
    if (mbox.appId == BD_PLUS_SERVER_APP || mbox.appId == BD_PLUS_CLIENT_APP) {
      mbox.setupRelay();
    } else {
      try {
        MVControl c = mbox.lookupControl();
        if (c != null) {
          // get a unique address for this endpoint
          mbox.localAddr = c.getXletAddress(mbox.orgId, mbox.appId);
        }
      } catch (RemoteException re) {
      }
      // A -1 from getXletAddress, a failed lookup or a RemoteException (which leaves localAddr at
      // its default 0, the channel's address) all end here.
      if (mbox.localAddr <= 0) {
        // we could not get an address
        try {
          IxcRegistry.unbind(ctx, "MVControl");
        } catch (NotBoundException e) {
        }
        throw new ArrayIndexOutOfBoundsException();
      }
    }
    // setup the queue
    mbox.queue = Collections.synchronizedList(new LinkedList());
    // start the worker thread for the queue
    mbox.worker = new Thread(mbox);
    // The queue exists before the worker starts, because run() waits on it right away.
    mbox.worker.start();
    return mbox;
  }

  /**
   * This sets up the resources for relaying messages from the other
   * endpoint.
   */
  private void setupRelay() {
    // set the address of this endpoint
    if (appId == BD_PLUS_SERVER_APP) {
      // Relay endpoints take addresses 1 and 2. freeSlots starts as (byte)0xff - (byte)0x07 = -8,
      // bit pattern 0xF8, so slots 3 to 7 are free.
      localAddr = 0x1;
    } else {
      localAddr = 0x2;
    }
    // restore stored counters if the stored values are valid
    int sout = 0, sin = 0;
    // Saved counters are used only when both marker values match; otherwise both counters start at
    // 0. Indexes 50 and 132 are the ones close() writes.
    if (BdPlusSession.readGprScrambled(0) == 669804960
      && BdPlusSession.readGprScrambled(799) == 1580337870) {
      sin = BdPlusSession.readGprScrambled(50);
      sout = BdPlusSession.readGprScrambled(132);
    }
    // the channel calls our "sendMsg" method for received messages
    try {
      // If creation fails, channel stays null. getXletAddress then returns -1, and address-0
      // messages go out through lookupControl.
      this.channel = SlotManager.create(this, "sendMsg", sin, sout);
    } catch (SocketException e) {
    } catch (NoSuchMethodException e) {
    }
    // cheap trick for a bit list, slots 3-7 are free
    freeSlots = (byte) 0xff - (byte) 0x07;
    // initialize the table with nothing
    addressTable = new int[8][2];
  }

  /**
   * Lookup the MVControl of the relay endpoint.
   * @return MVControl interface, or null if not found.
   */
  private MVControl lookupControl() {
    MVControl c = null;
    try {
      // Always looks up the client app id within this endpoint's own organization.
      c = (MVControl) (IxcRegistry.lookup(context, "/" + Integer.toHexString(orgId) + "/"
        + Integer.toHexString(BD_PLUS_CLIENT_APP) + "/" + "MVControl"));
    } catch (NotBoundException e) {
    } catch (RemoteException e) {
    }
    return c;
  }

  /**
   * Moves the channel's stream of outgoing messages on.
   * @param count bytes to skip
   */
  protected void skipOutgoing(int count) {
    channel.skipOutgoing(count);
  }

  /**
   * Moves the channel's stream of incoming messages on.
   * @param count bytes to skip
   */
  protected void skipIncoming(int count) {
    channel.skipIncoming(count);
  }

  /**
   * Close the resources and leave.
   */
  protected void close() {
    try {
      IxcRegistry.unbind(context, "MVControl");
    } catch (NotBoundException e) {
    }
    // shutdown the worker thread
    if (worker != null) {
      Thread t = worker;
      // worker is nulled and a null sentinel is queued under the queue lock. run() returns on the
      // sentinel, and join then waits for it.
      synchronized (queue) {
        worker = null;
        queue.add(null);
        queue.notify();
      }

      try {
        t.join();
      } catch (Throwable e) {
      }
    }
    if (appId == BD_PLUS_SERVER_APP || appId == BD_PLUS_CLIENT_APP) {
      try {
        // store the channel counters once the release has sent the frames still pending
        if (channel != null) {
          try {
            channel.release();
          } finally {
            // The incoming count goes to 50 and the outgoing one to 132, matching sin and sout in
            // setupRelay.
            BdPlusSession.writeGprScrambled(50, channel.incomingCount());
            BdPlusSession.writeGprScrambled(132, channel.outgoingCount());
          }
        }
      } catch (SocketException e) {
        // ignore
      }
    } else {
      // free our address
      if (localAddr != -1) {
        // Non-relay endpoints return their address to the client app that granted it.
        try {
          MVControl c = lookupControl();
          if (c != null) {
            c.freeXletAddress(localAddr);
          }
        } catch (RemoteException e) {
        }
      }
    }
  }

  /**
   * Acquire a free slot to use within the mailbox, must be freed by client.
   * @param oid Organization id (client id)
   * @param aid Application id
   * @return Value between 3 and 7, returned as the slot to use, or <code>-1</code>
   *         if nothing could be found.
   */
  public int getXletAddress(int oid, int aid) throws RemoteException {
    // Only an endpoint holding a channel hands out addresses.
    if (channel == null) {
      return -1;
    }
    synchronized (lookupLock) {
      for (int i = 3; i < addressTable.length; ++i) {
        // A repeated request from the same org and app ids gets its existing slot back.
        if (addressTable[i][0] == oid && addressTable[i][1] == aid) {
          // already registered, return this
          return i;
        }
      }
      // lowest free slot bit
      int lowest = freeSlots & -freeSlots;
      // freeSlots & -freeSlots keeps the lowest set bit. Example: freeSlots 0xF8 (int -8) gives
      // lowest 8, that is bit 3.
      if (lowest == 0) {
        return -1;
      }
      freeSlots &= ~lowest;
      // fill the bits below, then count them to get the bit index
      int mask = lowest | (lowest >> 1);
      mask |= (mask >> 2);
      mask |= (mask >> 4);
      int bits = mask - ((mask >> 1) & 0x55);
      bits = ((bits >> 2) & 0x33) + (bits & 0x33);
      int slot = ((bits >> 4) + bits) & 0xf;
      // decrement the count back to the slot index
      --slot;
      addressTable[slot][0] = oid;
      addressTable[slot][1] = aid;
      return slot;
    }
  }

  /**
   * Free a slot within the mailbox, must be matched to a valid return value of <code>getXletAddress</code>.
   * @param addr Address ranging from 3..7
   */
  public void freeXletAddress(int addr) throws RemoteException {
    synchronized (lookupLock) {
      // addr must be a slot from 3 to 7 handed out by getXletAddress. The bit is set again and the
      // table entry zeroed.
      freeSlots |= (1 << addr);
      addressTable[addr][0] = 0;
      addressTable[addr][1] = 0;
    }
  }

  /**
   * Receive an encoded packet header and xor'ed payload and queue it.
   * @param addr Encoded packet header.
   * @param val xor'ed payload.
   * @throws RemoteException declared for the remote interface.
   */
  public void sendMsg(int addr, byte[] val) throws RemoteException {
    // The header arrives encoded as a short, and the payload is XORed back before it is queued.
    Packet pkt = new Packet((short) addr);
    sendMsg(pkt, xorBackKey(val));
  }

  /**
   * Queue a message for the given packet.
   * @param pkt Packet detailing the address of the message.
   * @param val Payload bytes.
   */
  public void sendMsg(Packet pkt, byte[] val) {
    sendMsg(pkt, val, false);
  }

  /**
   * Queue a message for the given packet.
   * @param pkt Packet detailing the address of the message.
   * @param val Payload bytes.
   * @param sync If true, the message is put ahead of the other queued messages.
   */
  public void sendMsg(Packet pkt, byte[] val, boolean sync) {
    // The payload is cloned, so the caller may reuse its array after this returns.
    QueuedMessage msg = new QueuedMessage(pkt, val, sync);
    synchronized (queue) {
      if (sync) {
        // put this at the 'top' of the queue
        queue.add(0, msg);
      } else {
        queue.add(msg);
      }
      queue.notify();  
      if (worker == null) {
      }
    }
  }

  /**
   * Just wait and check the queue.
   */
  public void run() {
    // loop until shutdown is notified by a null packet
    QueuedMessage msg = null;
    while (true) {
      if (msg == null) {
        synchronized (queue) {
          // wait until the queue is no longer empty
          while (queue.isEmpty()) {
            try {
              // An interrupt ends the worker without draining the queue.
              queue.wait();
            } catch (InterruptedException e) {
              // worker has been shut down
              return;
            }
          }
          // take the element
          msg = (QueuedMessage) (queue.remove(0));
          if (msg == null) { // we're being asked to shut down
            return;
          }
        }
      }
      // dispatch the messsage, errors are ignored
      try {
        // Every Throwable is swallowed, so one failing handler never stops the worker.
        dispatch(msg.msg, msg.payload, msg.immediate);
      } catch (Throwable t) {
      }
      msg = null;
    }
  }

  /**
   * Dispatch a message from this endpoint to its destination.
   * @param pkt Packet to send to the other endpoint.
   * @param val Byte array containing the actual payload for this message.
   * @param sync passed on to the channel.
   */
  private void dispatch(Packet pkt, byte[] val, boolean sync) {
    // Address 0 goes to the channel, or is forwarded to the client app. The local address goes to
    // the handler for pkt.type. Any other address is relayed only by a channel owner.
    if (pkt.address == 0x0) {
      if (channel != null) {
        try {
          channel.dispatch(pkt, val, sync);
        } catch (SocketException e) {
        }
      } else {
        // forward to the relay endpoint
        byte[] scrambled = xorForwardKey(val);
        try {
          MVControl c = lookupControl();
          if (c != null) {
            c.sendMsg(pkt.encode(), scrambled);
          }
        } catch (RemoteException e) {
        }
      }
    } else if (pkt.address == localAddr) {
      // this is a local address call
      AuthInstance h = getHandler(pkt.type);
      if (h == null) {
        return;
      }
      h.recvMsg(pkt, val);
    } else if (channel != null) {
      // relay a message to another registered endpoint
      MVControl addressControl = null;
      // pkt.address indexes the 8-entry slot table, so it must be 0 to 7.
      int oids[] = addressTable[pkt.address];
      try {
        addressControl = (MVControl) (IxcRegistry.lookup(context, "/" + Integer.toHexString(oids[0]) + "/"
          + Integer.toHexString(oids[1]) + "/" + "MVControl"));
      } catch (NotBoundException e) {
        e.printStackTrace();
      } catch (RemoteException re) {
        re.printStackTrace();
      }
      if (addressControl == null) {
        return;
      }
      byte[] scrambled = xorForwardKey(val);
      try {
        addressControl.sendMsg(pkt.encode(), scrambled);
      } catch (RemoteException e) {
      }
    }
  }

  /**
   * XOR the given bytes with a fixed 64-bit key stream before sending.
   * @param input Data to transform.
   * @return A new byte[] with the transformed content.
   */
  private byte[] xorForwardKey(byte[] input) {
    long key = -5960078907450223280L;
    byte[] rtn = new byte[input.length];
    for (int i = 0; i < input.length; ++i) {
      // Byte i is XORed with key byte i % 8, low byte first, repeating every 8 bytes. Example: i =
      // 9 uses shift 8. Both XOR methods apply the same transform, so one undoes the other.
      rtn[i] = (byte) (input[i] ^ (key >> ((i * 8) & 0x3f)));
    }
    return rtn;
  }

  /**
   * XOR the given received bytes with a fixed 64-bit key stream.
   * @param input Data to transform.
   * @return A new byte[] with the transformed content.
   */
  private byte[] xorBackKey(byte[] input) {
    long key = -5960078907450223280L;
    byte[] rtn = new byte[input.length];
    for (int i = 0; i < input.length; ++i) {
      rtn[i] = (byte) (input[i] ^ (key >> ((i * 8) & 0x3f)));
    }
    return rtn;
  }

  /**
   * Register a local handler of the specified type.
   * @param type Handler type
   * @param handler AuthInstance handler
   */
  protected void registerHandler(int type, AuthInstance handler) {
    // Registering a type again replaces the earlier handler.
    handlers.put(new Integer(type), handler);
  }

  /**
   * Remove a locally handled dispatcher for the specified type.
   * @param type Handler id to clear
   */
  protected void unregisterHandler(int type) {
    // A null entry reads back like a type never registered, so dispatch drops its messages.
    handlers.put(new Integer(type), null);
  }

  /**
   * Retrieve the local handler for the specified type.
   * @param type Type of Handler for this dispatch.
   * @return null if this id has no handler registered, or a specific authInstance.
   */
  protected AuthInstance getHandler(int type) {
    Integer t = new Integer(type);
    return (AuthInstance) handlers.get(t);
  }

  public int getXletAddr() {
    return localAddr;
  }

  /**
   * Storage class for queued messages.
   *
   */
  class QueuedMessage {
    /** attached packet */
    Packet msg;
    /** Payload to send to communciation partner */
    byte[] payload;
    /** passed on to the dispatch */
    boolean immediate;
    /**
     * constructor, copies the payload.
     */
    QueuedMessage(Packet msg, byte[] payload, boolean immediate) {
      // shallow copy the packet
      this.msg = msg;
      // deep copy the payload
      this.payload = (byte[]) payload.clone();
      this.immediate = immediate;
    }
  }

  /** Application id of the endpoint that hands out addresses to the others. */
  private final static int BD_PLUS_CLIENT_APP = 0x7ffd;
  /** Application id of the other relay endpoint. */
  private final static int BD_PLUS_SERVER_APP = 0x7ffc;

  /** xlet property holding the application id */
  private final static String DVB_APP_ID_LOW = "dvb.app.id";
  /** xlet property holding the organization id */
  private final static String DVB_ORG_ID_LOW = "dvb.org.id";

}
