package com.sellevia.bdplus;

/** The security module's first reply was neither of the expected codes. */
public class LibHandshakeException extends Exception {
    public LibHandshakeException() {
    }
}
