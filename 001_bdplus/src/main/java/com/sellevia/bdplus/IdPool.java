package com.sellevia.bdplus;

import java.util.HashMap;

/**
 * An allocator of small integer ids for objects.
 */
class IdPool {
	/* Bit set of the free indices. */
	private int freeMask;
	private int reserved;
	private Object[] slots;
	private HashMap indexMap;

	private static final int DEFAULT_SIZE = 32;

	/**
	 * Creates an IdPool that supports up to 32 ids.
	 */
	IdPool() {
		this(DEFAULT_SIZE, 0);
	}

	/**
	 * @param size -
	 *            number of slots
	 */
	IdPool(final int size, final int fmask) {
		slots = new Object[size];
		indexMap = new HashMap(size < 8 ? size : 8);
		if (size < DEFAULT_SIZE) {
			freeMask = ((1 << size) - 1);
		} else {
			freeMask = -1;
		}
		reserved = fmask;
		freeMask &= ~fmask;
	}

	synchronized int acquireIndex(final Object obj) {
		final Integer indexObj = (Integer) indexMap.get(obj);

		if (indexObj != null) {
			return indexObj.intValue();
		}
		int slots = freeMask & (-freeMask);

		if (slots == 0) {
			return -1;
		}

		freeMask ^= slots;

		// index of the lowest free bit, counted via a population count
		int std = slots;
		std |= (std >> 1);
		std |= (std >> 2);
		std |= (std >> 4);
		std |= (std >> 8);
		std |= (std >> 16);
		std -= (std >> 1) & 0x55555555;
		std = ((std >> 2) & 0x33333333) + (std & 0x33333333);
		std = ((std >> 4) + std) & 0x0f0f0f0f;
		std += (std >> 8);
		std += (std >> 16);
		std = (std & 0x3f) - 1;
		slots = std;

		this.slots[slots] = obj;
		indexMap.put(obj, new Integer(slots));
		return slots;
	}

	synchronized Object valueAt(final int index) {
		Object rv = null;
		try {
			rv = slots[index];
		} catch (final ArrayIndexOutOfBoundsException aioobe) {
		}
		return rv;
	}

	/**
	 * @param index -
	 *            must be a valid, allocated index
	 */
	synchronized void release(final int index) {
		if (index >= 0 && index < DEFAULT_SIZE
				&& (reserved & (1 << index)) != 0) {
		}

		freeMask |= (1 << index);
		indexMap.remove(slots[index]);
		slots[index] = null;
	}
}
