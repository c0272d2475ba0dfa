package com.sellevia.bdplus;

/** The disc's MK class could not be read, decrypted or loaded. */
public class BDClassLoaderException extends Exception {
    public BDClassLoaderException(String message) {
        super(message);
    }
}
