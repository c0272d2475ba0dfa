package com.sellevia.bdplus;

/** A read or write on the channel to the security module did not complete. */
public class BDPlusSocketException extends Exception {
    public BDPlusSocketException() {
    }
}
