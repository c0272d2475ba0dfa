/*
 * Wraps a JMF Player so that its use is reported over a BdPlusSession. Each instance takes a
 * handle from a static SlotPool, announces it with a 'c' message and listens to the player. Most
 * Player methods are passed to the wrapped player and then reported as an 'M' message with a fixed
 * one-byte code, and controller events become 'r', 'z' or 'y' messages. close sends 'z' and
 * returns the handle to the pool; every message goes to the wrapper's PackedCode address.
 */
package com.sellevia.bdplus;

import java.awt.Component;
import java.io.IOException;
import java.net.URL;

import javax.media.ClockStoppedException;
import javax.media.Control;
import javax.media.Controller;
import javax.media.ControllerClosedEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.GainChangeEvent;
import javax.media.GainChangeListener;
import javax.media.GainControl;
import javax.media.IncompatibleSourceException;
import javax.media.IncompatibleTimeBaseException;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.NoPlayerException;
import javax.media.Player;
import javax.media.PrefetchCompleteEvent;
import javax.media.RateChangeEvent;
import javax.media.RealizeCompleteEvent;
import javax.media.RestartingEvent;
import javax.media.StartEvent;
import javax.media.StopEvent;
import javax.media.Time;
import javax.media.TimeBase;
import javax.media.TransitionEvent;
import javax.media.protocol.DataSource;
import javax.tv.media.AWTVideoSizeControl;
import javax.tv.media.MediaSelectControl;
import javax.tv.media.MediaSelectEvent;
import javax.tv.media.MediaSelectListener;

import org.bluray.media.AngleChangeEvent;
import org.bluray.media.AngleChangeListener;
import org.bluray.media.AngleControl;
import org.bluray.media.AsynchronousPiPControl;
import org.bluray.media.AudioControl;
import org.bluray.media.PiPControl;
import org.bluray.media.PiPStatusEvent;
import org.bluray.media.PiPStatusListener;
import org.bluray.media.PlayListChangeControl;
import org.bluray.media.PlaybackControl;
import org.bluray.media.PlaybackListener;
import org.bluray.media.PlaybackMarkEvent;
import org.bluray.media.PlaybackPlayItemEvent;
import org.bluray.media.PrimaryGainControl;
import org.bluray.media.SecondaryAudioControl;
import org.bluray.media.SecondaryGainControl;
import org.bluray.media.SubtitlingControl;
import org.dvb.media.SubtitleListener;

class PlayerWrapper implements ControllerListener, GainChangeListener, Player, MediaSelectListener,
    AngleChangeListener, PiPStatusListener, PlaybackListener, SubtitleListener {
  /**
   * Addresses messages to group bridge.getXletAddr() with value 31 and group 0 with value 30; the
   * public constructors then create the player through Manager, whose exceptions propagate before
   * any handle is taken.
   */
  private PlayerWrapper( BdPlusSession channel ) {
    this.bridge = channel;
    this.address = new PackedCode( this.bridge.getXletAddr(), 31, 0, 30 );
  }

  protected PlayerWrapper( BdPlusSession channel, DataSource source ) throws IOException,
      NoPlayerException {
    this( channel );
    this.player = Manager.createPlayer( source );
    this.register();
  } // PlayerWrapper()

  protected PlayerWrapper( BdPlusSession channel, MediaLocator locator ) throws IOException,
      NoPlayerException {
    this( channel );
    this.player = Manager.createPlayer( locator );
    this.register();
  } // PlayerWrapper()

  protected PlayerWrapper( BdPlusSession channel, URL source ) throws IOException,
      NoPlayerException {
    this( channel );
    this.player = Manager.createPlayer( source );
    this.register();
  } // PlayerWrapper()

  /**
   * Wraps an existing player under a caller-chosen address instead of the default one.
   */
  protected PlayerWrapper( BdPlusSession channel, PackedCode address, Player player ) {
    this.bridge = channel;
    this.address = address;
    this.player = player;
    this.register();
  } // PlayerWrapper()

  /**
   * The handle is taken before the 'c' message so the message can carry it, and the listener is
   * added last. allocate returns the existing handle for a player already registered and -1 when
   * all slots are taken, which goes out as byte 0xFF.
   */
  private void register() {
    this.handle = slotPool.allocate( this.player );
    ByteWriter writer = new ByteWriter();
    writer.writeByte( 'c' );
    writer.writeByte( (byte)this.handle );

    byte[] bytes = writer.toByteArray();
    this.bridge.sendMsg( address, bytes );

    this.player.addControllerListener( this );
  } // register()

  private void unregister() {
    this.player.removeControllerListener( this );
  } // unregister()
  
  /**
   * Drops a code equal to the last one sent if it comes within 1000 ms of that send, only counting
   * it; lastTime moves only on a send, so a code repeated every 400 ms goes out at 0, 1200 and
   * 2400 ms. The message is 'M', handle, code.
   */
  private synchronized void sendStateCode( int functionCode ) {
    long whenMillis = System.currentTimeMillis();
    if (functionCode == this.lastCode && whenMillis <= (this.lastTime + 1000)) {
      this.repeatCount++;
      return;
    }

// Repeated state codes within a second are only counted above.
    ByteWriter writer = new ByteWriter();

    writer.writeByte( 'M' );
    writer.writeByte( (byte)this.handle );
    writer.writeByte( functionCode );

    byte[] bytes = writer.toByteArray();
    this.bridge.sendMsg( this.address, bytes );
    this.lastCode = functionCode;
    this.repeatCount = 1;
    this.lastTime = whenMillis;
  } // sendStateCode()
  
  /**
   * Each forwarding method calls the player first, so a call that throws is not reported; the code
   * is fixed per method.
   */
  public void start() {
    this.player.start();
    sendStateCode( 0xF3 );
  }

  public void syncStart( Time t ) {
    this.player.syncStart( t );
    sendStateCode( 0x95 );
  }

  public void stop() {
    this.player.stop();
    sendStateCode( 0x80 );
  }

  public void prefetch() {
    this.player.prefetch();
    sendStateCode( 0xEB );
  }

  public void realize() {
    this.player.realize();
    sendStateCode( 0x4E );
  }

  /**
   * Synchronized on the shared pool with the closed flag, so listener removal, the 'z' message and
   * the release happen only on the first call, while player.close and the state code run on every
   * call. The state code and 'z' carry the handle before it is reset to -1.
   */
  public void close() {
    synchronized (slotPool) {

      if (!this.closed)
        this.unregister();
      this.player.close();

      sendStateCode( 0xE1 );
      if (!this.closed) {
        ByteWriter writer = new ByteWriter();
        writer.writeByte( 'z' );
        writer.writeByte( (byte)this.handle );

        byte[] bytes = writer.toByteArray();
        this.bridge.sendMsg( this.address, bytes );

        slotPool.release( this.handle );
        this.handle = -1;
        this.closed = true;
      }
    }
  } // close()

  public void deallocate() {
    this.player.deallocate();
    sendStateCode( 0xD9 );
  }

  public void addController( Controller c ) throws IncompatibleTimeBaseException {
    this.player.addController( c );
    sendStateCode( 0x07 );
  }

  public void removeController( Controller c ) {
    this.player.removeController( c );
    sendStateCode( 0xFA );
  }

  public Control getControl( String name ) {
    Control control = this.player.getControl( name );
    sendStateCode( 0x45 );
    return control;
  }

  public Control[] getControls() {
    Control[] controlArray = this.player.getControls();
    sendStateCode( 0x37 );
    return controlArray;
  }

  public java.awt.Component getControlPanelComponent() {
    Component component = this.player.getControlPanelComponent();
    sendStateCode( 0x13 );
    return component;
  }


  public java.awt.Component getVisualComponent() {
    Component component = this.player.getVisualComponent();
    sendStateCode( 0xB6 );
    return component;
  }

  public GainControl getGainControl() {
    GainControl control = this.player.getGainControl();
    sendStateCode( 0xCF );
    return control;
  }

  public void setSource( DataSource source ) throws IOException, IncompatibleSourceException {
    this.player.setSource( source );
    sendStateCode( 0x96 );
  }

  public int getState() {
    int state = this.player.getState();
    sendStateCode( 0x7D );
    return state;
  }

  public int getTargetState() {
    int state = this.player.getTargetState();
    sendStateCode( 0x25 );
    return state;
  }

  public Time getStartLatency() {
    Time time = this.player.getStartLatency();
    sendStateCode( 0x2D );
    return time;
  }

  public void addControllerListener( ControllerListener l ) {
    this.player.addControllerListener( l );
    sendStateCode( 0x7B );
  }

  public void removeControllerListener( ControllerListener l ) {
    this.player.removeControllerListener( l );
    sendStateCode( 0x12 );
  }

  public float getRate() {
    float rate = this.player.getRate();
    sendStateCode( 0x08 );
    return rate;
  }

  public float setRate( float factor ) {
    float rate = this.player.setRate( factor );
    sendStateCode( 0x2B );
    return rate;
  }

  public Time getMediaTime() {
    Time time = this.player.getMediaTime();
    sendStateCode( 0xA6 );
    return time;
  }

  public void setMediaTime( Time t ) {
    this.player.setMediaTime( t );
    sendStateCode( 0x2A );
  }

  public Time getStopTime() {
    Time time = this.player.getStopTime();
    sendStateCode( 0xF4 );
    return time;
  }

  public void setStopTime( Time t ) {
    this.player.setStopTime( t );
    sendStateCode( 0xAD );
  }

  public Time getSyncTime() {
    Time time = this.player.getSyncTime();
    sendStateCode( 0xC9 );
    return time;
  }

  public TimeBase getTimeBase() {
    TimeBase base = this.player.getTimeBase();
    sendStateCode( 0x9A );
    return base;
  }

  public void setTimeBase( TimeBase tb ) throws IncompatibleTimeBaseException {
    this.player.setTimeBase( tb );
    sendStateCode( 0x82 );
  }

  public Time mapToTimeBase( Time t ) throws ClockStoppedException {
    Time time = this.player.mapToTimeBase( t );
    sendStateCode( 0x48 );
    return time;
  }
  
  public long getMediaNanoseconds() {
    return this.player.getMediaNanoseconds(); // Not reported as a state code.
  }

  public Time getDuration() {
    Time time = this.player.getDuration();
    sendStateCode( 0x56 );
    return time;
  }

  /**
   * Maps the six JMF states to 1 to 6 and anything else to 0, so each result fits in four bits of
   * a 'y' message.
   */
  private int mapStateCode( int state ) {
    return (state == Controller.Unrealized  )? 1 :
      (state == Controller.Realizing   )? 2 :
      (state == Controller.Realized    )? 3 :
      (state == Controller.Prefetching )? 4 :
      (state == Controller.Prefetched  )? 5 :
      (state == Controller.Started ) ? 6 : 0;
  } // mapStateCode()
  
  /**
   * Every event's text is mixed into the session even when no message is built; events other than
   * rate changes, closing and transitions leave the writer empty and send nothing.
   */
  public void controllerUpdate( ControllerEvent event ) {
    ByteWriter writer = new ByteWriter();

    if (event instanceof RateChangeEvent)
      sendRate( ((RateChangeEvent)event).getRate(), writer );
    else if (event instanceof ControllerClosedEvent) {
      writer.writeByte( 'z' );
      writer.writeByte( (byte)this.handle );
    }
    else if (event instanceof TransitionEvent) {
      TransitionEvent transition = (TransitionEvent)event;
      String eventName = "";
      int eventCode;
      // Subclasses are tested before their parent: RestartingEvent before the plain StopEvent, and
      // any other TransitionEvent gets 0x0F.
      if (event instanceof RealizeCompleteEvent) {
        eventCode = 0x0E;
      }
      else if (event instanceof PrefetchCompleteEvent) {
        eventCode = 0x0D;
      }
      else if (event instanceof StartEvent) {
        eventCode = 0x0C;
      }
      else if (event instanceof StopEvent) {
        eventCode = ((event instanceof RestartingEvent))? 0x0A : 0x0B;
      }
      else { // TransitionEvent
        eventCode = 0x0F;
      }
      // Layout is 'y', handle, event code in the high nibble with the current state low, then
      // previous state high and target state low; e.g. a StartEvent from Prefetched to Started
      // with target Started gives 0xC6 then 0x56.
      writer.writeByte( 'y' );
      writer.writeByte( (byte)this.handle );
      writer.writeByte( (eventCode << 4) | (mapStateCode( transition.getCurrentState() ) << 0) );
      writer.writeByte( (mapStateCode( transition.getPreviousState() ) << 4) | (mapStateCode( transition.getTargetState() ) << 0) );
    }

    byte[] bytes = writer.toByteArray();
    if (bytes.length > 0)
      this.bridge.sendMsg( this.address, bytes );
    this.bridge.mixBytes( event.toString().getBytes() );
  } // controllerUpdate()
  
  private void sendRate( float rate, ByteWriter writer ) {
    writer.writeByte( 'r' );
    writer.writeByte( (byte)this.handle );

    // Doubles the rate and truncates toward zero: 1.0 gives 2 and 3.0 gives 6, while a nonzero
    // rate under 0.5 in size becomes 1 or -1 below so its sign is kept, and 0 stays 0. From 64
    // upward the doubled value no longer fits a byte and wraps, e.g. 64 gives -128.
    byte inc_dec = (byte)(rate * 2);
    
    if (inc_dec == 0) {
      if (rate > 0)
        inc_dec = 1;
      else if (rate < 0)
        inc_dec = -1;
    }
    
    writer.writeByte( inc_dec );
  } // sendRate()

  public void selectionComplete( MediaSelectEvent mediaSelectEvent ) {
    ;  // Nothing to do here.
  }

  public void markReached( PlaybackMarkEvent markEvent ) {
    ;  // Nothing to do here.
  }

  public void playItemReached( PlaybackPlayItemEvent playItemEvent ) {
    ;  // Nothing to do here.
  }

  public void angleChange( AngleChangeEvent angleChangeEvent ) {
    ;  // Nothing to do here.
  }
  
  public void gainChange( GainChangeEvent gainChangeEvent ) {
    ;  // Nothing to do here.
  }
  
  public void piPStatusChange( PiPStatusEvent piPStatusEvent ) {
    ;  // Nothing to do here.
  }

  public void subtitleStatusChanged( java.util.EventObject event ) {
    ;  // Nothing to do here.
  }

  /**
   * Set by the first close so later closes skip the 'z' message and the release.
   */
  private boolean closed = false;
  /**
   * Slot number from slotPool, -1 after close.
   */
  private int handle;
  private PackedCode address;
  private AngleControl              angleControl;
  private AudioControl              audioControl;
  private AsynchronousPiPControl    asyncPiPControl;
  private AWTVideoSizeControl       videoSizeControl;
  private MediaSelectControl        mediaSelectControl;
  private PiPControl                pipControl;
  private PlaybackControl           playbackControl;
  private PlayListChangeControl     playListControl;
  private PrimaryGainControl        primaryGainControl;
  private SecondaryAudioControl     secondaryAudioControl;
  private SecondaryGainControl      secondaryGainControl;
  private SubtitlingControl         subtitlingControl;
  private Player player;
  private BdPlusSession bridge;
  /**
   * lastCode and lastTime describe the last state code actually sent; sendStateCode compares
   * against them to drop repeats.
   */
  private int lastCode;
  private int repeatCount;
  private long lastTime;

  /**
   * The pool is built with busyMask 1, reserving slot 0, so at most seven players hold a handle at
   * once, numbered 1 to 7; the first allocation sees free mask 0xFE and returns 1.
   */
  private static final int CAPACITY = 8; // Allow this number of concurrent media objects.
  private static SlotPool slotPool = new SlotPool( CAPACITY, 1 );

} // PlayerWrapper
