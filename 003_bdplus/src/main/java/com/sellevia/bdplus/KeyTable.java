package com.sellevia.bdplus;

class KeyTable {
  /**
   * Pairs per session id: the jar's number, then the entry's number.
   */
  static final int[] values = { 0x12CD2, 0, 0x12CCD, 0,
                                0x12CD1, 0, 0x12CCE, 0,
                                0x12CD0, 0, 0x12CD0, 1,
                                0x12CCD, 1 };
}
