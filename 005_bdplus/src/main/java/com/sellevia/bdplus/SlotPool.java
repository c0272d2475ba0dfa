package com.sellevia.bdplus;

import java.util.HashMap;

/**
 * Hands out up to 32 numbered slots, tracked as a bit mask; slots named in busyMask are reserved.
 */
class SlotPool {
  SlotPool() {
    this( CAPACITY, 0 );
  }

  SlotPool( int capacity, int busyMask ) {
    if (capacity > CAPACITY)
      throw new ArrayIndexOutOfBoundsException();
    this.slots = new Object[capacity];
    this.index = new HashMap( (capacity < 8)? capacity : 8 );
    // 1 << 32 is 1 in Java, so a full 32-slot pool needs the all-ones mask instead.
    if (capacity < CAPACITY)
      this.freeMask = (1 << capacity) - 1;
    else
      this.freeMask = ~0;
    this.reservedMask = busyMask;
    this.freeMask &= ~busyMask; // Reserved slots are never handed out.
  } // SlotPool()

  /**
   * The same object, by equals and hashCode, always gets its existing slot; returns -1 when no
   * slot is free.
   */
  synchronized int allocate( Object object ) {
    Integer id = (Integer)this.index.get( object );
    if (id != null)
      return id.intValue(); // Object is already registered.
  
    // Isolates the lowest free bit: a mask of 0b1100 gives 0b0100.
    int number = this.freeMask & -this.freeMask;
    if (number == 0) { // All slots are currently in use; reject
      return -1;
    }
  
    this.freeMask &= ~number;

    // What follows is a bit confusing: it's counting the trailing
    // zeroes in the number returned above, using a divide and conquer approach. It assumes 2's complement.
    number |= number >> 16;
    // Example: 0b0100 spreads to 0b0111, which counts 3 set bits, so the slot is 2. Bit 31 spreads
    // to all ones and counts 32, giving 31.
    number |= number >> 8;
    number |= number >> 4;
    number |= number >> 2;
    number |= number >> 1;
    number -= (number >> 1) & 0x55555555;
    number = (number & 0x33333333) + ((number >> 2) & 0x33333333);
    number = (number + (number >> 4)) & 0x0F0F0F0F;
    number += number >> 8;
    number += number >> 16;
    number = (number & 0x0000003F) -1; // Always positive; no need to mask sign-extend.

    this.slots[number] = object;
    this.index.put( object, new Integer( number ) );
    return number;
  } // allocate()

  synchronized Object getSlot( int number ) {
    // Numbers below 32 but past the capacity, and negative numbers, give null rather than
    // throwing.
    if (number >= CAPACITY)
      throw new ArrayIndexOutOfBoundsException();
    Object object = null;
    try {
      object = this.slots[number];
    }
    catch( ArrayIndexOutOfBoundsException ex ) {
    }
    return object; // null if the slot is out of range or empty.
  } // getSlot()

  synchronized void release( int number ) {
    // Reserved slots can never be released.
    if (number < 0 || number >= CAPACITY || (this.reservedMask & (1 << number)) != 0)
      throw new ArrayIndexOutOfBoundsException();

    this.freeMask |= (1 << number);
    // The index entry is removed before the slot is cleared, because the lookup needs the stored
    // object.
    this.index.remove( this.slots[number] );
    this.slots[number] = null;
  } // release()

  private static final int CAPACITY = 32;

  private int freeMask;
  private int reservedMask;
  private Object[] slots;
  private HashMap index;
} // SlotPool
