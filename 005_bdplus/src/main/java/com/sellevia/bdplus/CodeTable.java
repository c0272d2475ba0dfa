/*
 * Flat table read in pairs by JarLoader.resolvePaths: entry 2k gives the jar number and entry 2k+1
 * the entry number.
 */
package com.sellevia.bdplus;

class CodeTable {
    static final int[] PAIRS = { 0x12CD2, 0, 0x12CCD, 0,
                                 0x12CD1, 0, 0x12CCE, 0,
                                 0x12CD0, 0, 0x12CD0, 1,
                                 0x12CCD, 1 };
} // CodeTable
