package com.sellevia.bdplus;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The message router as other Xlets reach it over IXC: the router at the
 * host address hands out Xlet addresses, and every router takes messages.
 */
public interface MVControl extends Remote {

    int getXletAddress(int orgId, int appId) throws RemoteException;

    void freeXletAddress(int address) throws RemoteException;

    void sendMsg(int packedHeader, byte[] data) throws RemoteException;
}
