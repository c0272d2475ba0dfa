/*
 * Static helpers over the player's registers and application database. readRegister and
 * writeRegister expose 800 slots starting at GPR 2003, each stored XOR-masked with a key rotated
 * by the slot index. Writes to slots in guardRegisters fold the change into a XOR checksum at GPR
 * 2806. setStateFlag writes a pair of marker words and recomputes the checksum, and checkStateFlag
 * requires both markers and a matching checksum. The application helpers find an Xlet by name in
 * the current service, start or stop it, and poll its state; the rest are big-endian byte codecs,
 * a hex dumper and logging.
 */
package com.sellevia.bdplus;

import java.io.File;
import java.io.PrintStream;
import java.security.InvalidParameterException;
import java.text.DecimalFormat;
import java.util.Enumeration;

import javax.tv.xlet.XletContext;
import javax.tv.xlet.XletStateChangeException;

import org.bluray.system.RegisterAccess;
import org.dvb.application.AppAttributes;
import org.dvb.application.AppID;
import org.dvb.application.AppProxy;
import org.dvb.application.AppStateChangeEvent;
import org.dvb.application.AppStateChangeEventListener;
import org.dvb.application.AppsDatabase;
import org.dvb.application.CurrentServiceFilter;
import org.dvb.io.persistent.FileAccessPermissions;
import org.dvb.io.persistent.FileAttributes;

public class MVLib {
    private static final DecimalFormat codeFormat4;
    private static final DecimalFormat codeFormat3;
    public static PrintStream c_log;
    private static long counter;
    private static RegisterAccess registerAccess;
    private static final Object stateLock;
    private static final int FLAG_MASK = -2147480883;
    /**
     * Slot indexes covered by the checksum at GPR 2806; writes to any other slot leave it
     * unchanged.
     */
    protected static final int[] guardRegisters;
    
    private MVLib() {
        super();
    }
    
    /**
     * Builds the binding unit root plus the lowercased org id, with a trailing separator. It
     * creates the directory if missing and grants read and write to the organisation and owner but
     * not to others. Any Throwable is printed, and the result is then null or the path as far as
     * it was built.
     */
    static String prepareBindingDir(final XletContext xletContext) {
        String string = null;
        try {
            final String lowerCase = ((String)xletContext.getXletProperty("dvb.org.id")).toLowerCase();
            final String property = System.getProperty("bluray.bindingunit.root");
            string = property + File.separator + lowerCase;
            final File file = new File(string);
            string += File.separator;
            if (!file.exists()) {
                file.mkdirs();
            }
            final FileAttributes fileAttributes = FileAttributes.getFileAttributes(file);
            fileAttributes.setPermissions(new FileAccessPermissions(false, false, true, true, true, true));
            FileAttributes.setFileAttributes(fileAttributes, file);
        }
        catch (Throwable t) {
            if (System.out != null) {
                System.out.println("MVLib:95:" + t);
            }
            t.printStackTrace(System.out);
        }
        return string;
    }
    
    /**
     * Returns the identifier of the first application in the current service whose name matches
     * exactly, or null when none does.
     */
    public static AppID lookupXlet(final String s) throws XletStateChangeException {
        final AppsDatabase appsDatabase = AppsDatabase.getAppsDatabase();
        if (appsDatabase.size() < 1) {}
        final Enumeration appAttributes = appsDatabase.getAppAttributes(new CurrentServiceFilter());
        AppID identifier = null;
        boolean found = false;
        while (appAttributes.hasMoreElements()) {
            final org.bluray.application.AppAttributes attributes = (org.bluray.application.AppAttributes) appAttributes.nextElement();
            if (attributes.getName().equals(s)) {
                identifier = attributes.getIdentifier();
                found = true;
                break;
            }
        }
        if (!found) {
            identifier = null;
        }
        return identifier;
    }
    
    /**
     * For proxy states 2 and 3 it calls start and returns false; for any other state it does
     * nothing and returns true.
     */
    protected static boolean startIfStopped(final AppID appID) throws XletStateChangeException {
        final AppsDatabase appsDatabase = AppsDatabase.getAppsDatabase();
        if (appsDatabase.size() < 1) {}
        final AppProxy appProxy = appsDatabase.getAppProxy(appID);
        switch (appProxy.getState()) {
            case 2:
            case 3: {
                appProxy.start();
                return false;
            }
            default: {
                return true;
            }
        }
    }
    
    protected static void startXletByName(final String s) throws XletStateChangeException {
        // A failed lookup passes null on to getAppProxy.
        startIfStopped(lookupXlet(s));
    }
    
    /**
     * Returns false for a missing proxy and for states 1 and 8. Otherwise it forces a stop and
     * returns true.
     */
    protected static boolean stopApp(final AppID appID) throws XletStateChangeException {
        final AppsDatabase appsDatabase = AppsDatabase.getAppsDatabase();
        if (appsDatabase.size() < 1) {}
        final AppProxy appProxy = appsDatabase.getAppProxy(appID);
        if (appProxy == null) {
            return false;
        }
        switch (appProxy.getState()) {
            case 1:
            case 8: {
                return false;
            }
            default: {
                appProxy.stop(true);
                return true;
            }
        }
    }
    
    protected static void stopXletByName(final String s) throws XletStateChangeException {
        stopApp(lookupXlet(s));
    }
    
    // Blocks until the application's state bit is contained in the mask.
    private static void waitForState(final AppID appID, final int stateMask) {
        final AppsDatabase appsDatabase = AppsDatabase.getAppsDatabase();
        final AppProxy appProxy = appsDatabase.getAppProxy(appID);
        if (appProxy == null) {
            throw new InvalidParameterException("");
        }
        final StateWaiter appStateChangeEventListener = new StateWaiter();
        appProxy.addAppStateChangeEventListener(appStateChangeEventListener);
        synchronized (appStateChangeEventListener.lock) {
            // Tests the bit for the current state against the mask. Mask 1 matches only state 0,
            // and mask 262 (256+4+2) matches states 1, 2 and 8. It polls every 100 ms or when the
            // listener notifies, and has no overall timeout.
            while ((1 << appProxy.getState() & stateMask) == 0x0) {
                try {
                    appStateChangeEventListener.lock.wait(100L);
                }
                catch (InterruptedException ex) {}
            }
        }
        appProxy.removeAppStateChangeEventListener(appStateChangeEventListener);
    }
    
    /**
     * Acts only when register 82 holds the value doAuth writes just before calling it. It returns
     * true only after the support application reaches state 0.
     */
    protected static boolean ensureSupportRunning() {
        if (readRegister(82) != 700626463) {
            return false;
        }
        try {
            final AppID supportId = lookupXlet("MVSupport");
            startIfStopped(supportId);
            waitForState(supportId, 1);
            return true;
        }
        catch (XletStateChangeException ex) {
            return false;
        }
    }
    
    /**
     * Acts only when register 82 holds the value startAuth checks for. It then blocks until the
     * support application reaches state 1, 2 or 8.
     */
    protected static void stopSupport() {
        if (readRegister(82) != 74034606) {
            return;
        }
        try {
            final AppID supportId = lookupXlet("MVSupport");
            stopApp(supportId);
            waitForState(supportId, 262);
        }
        catch (XletStateChangeException ex) {}
    }
    
    /**
     * Both the org id and the app id are parsed as hexadecimal; any failure, including a missing
     * property, yields null.
     */
    protected static AppAttributes getXletAttributes(final XletContext xletContext) {
        try {
            final int orgId = Integer.parseInt((String)xletContext.getXletProperty("dvb.org.id"), 16);
            final String appIdText = (String)xletContext.getXletProperty("dvb.app.id");
            final AppID appID = new AppID(orgId, Integer.parseInt(appIdText, 16));
            return AppsDatabase.getAppsDatabase().getAppAttributes(appID);
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    // Registers are stored XOR-masked with a rotated key at GPR offset 2003.
    protected static int readRegister(final int n) {
        // Valid slots 0–799 map to GPRs 2003–2802. The rotation uses n & 31, so slot 33 uses the
        // key rotated by 1, the same as slot 1.
        if (n < 0 || n >= 800) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return getGpr(n + 2003) ^ (0x41AE0A5B << (n & 0x1F) | 0x41AE0A5B >>> (n & 0x1F));
    }
    
    protected static void writeRegister(final int n, int value) {
        if (n < 0 || n >= 800) {
            throw new ArrayIndexOutOfBoundsException();
        }
        // XOR is its own inverse, so readRegister(n) after writeRegister(n, v) returns v.
        value ^= (0x41AE0A5B << (n & 0x1F) | 0x41AE0A5B >>> (n & 0x1F));
        final int previous = getGpr(n + 2003);
        setGpr(n + 2003, value);
        for (int i = 0; i < MVLib.guardRegisters.length; ++i) {
            if (n == MVLib.guardRegisters[i]) {
                // Removes the old stored word and adds the new one, so GPR 2806 stays the XOR of
                // all guarded stored words as long as it was before.
                setGpr(2806, getGpr(2806) ^ previous ^ value);
                break;
            }
        }
    }
    
    /**
     * Recomputes the XOR over the stored, still-masked words of every guarded slot and compares it
     * with GPR 2806.
     */
    private static boolean verifyChecksum() {
        int n = 0;
        for (int i = 0; i != MVLib.guardRegisters.length; ++i) {
            n ^= getGpr(2003 + MVLib.guardRegisters[i]);
        }
        return n == getGpr(2806);
    }
    
    private static void updateChecksum() {
        int n = 0;
        for (int i = 0; i != MVLib.guardRegisters.length; ++i) {
            n ^= getGpr(2003 + MVLib.guardRegisters[i]);
        }
        setGpr(2806, n);
    }
    
    /**
     * b selects one of two independent marker pairs, GPRs 2001/2804 or 2002/2805. Both words must
     * match and the checksum must verify.
     */
    protected static boolean checkStateFlag(final boolean b) {
        int n;
        if (b) {
            n = ((getGpr(2001) == -1077648307 && getGpr(2804) == 259384582) ? 1 : 0);
        }
        else {
            n = ((getGpr(2002) == -966647784 && getGpr(2805) == -148995004) ? 1 : 0);
        }
        return n != 0 && verifyChecksum();
    }
    
    /**
     * Recomputes the checksum from scratch, so it becomes valid even if guarded slots were changed
     * without going through writeRegister.
     */
    protected static void setStateFlag(final boolean b) {
        if (b) {
            setGpr(2001, -1077648307);
            setGpr(2804, 259384582);
        }
        else {
            setGpr(2002, -966647784);
            setGpr(2805, -148995004);
        }
        updateChecksum();
    }
    
    /**
     * The three accessors fetch the RegisterAccess instance lazily on first use and reuse it
     * afterwards.
     */
    private static int getGpr(final int n) {
        if (MVLib.registerAccess == null) {
            MVLib.registerAccess = RegisterAccess.getInstance();
        }
        return MVLib.registerAccess.getGPR(n);
    }
    
    private static void setGpr(final int n, final int value) {
        if (MVLib.registerAccess == null) {
            MVLib.registerAccess = RegisterAccess.getInstance();
        }
        MVLib.registerAccess.setGPR(n, value);
    }
    
    protected static int getPsr(final int n) {
        if (MVLib.registerAccess == null) {
            MVLib.registerAccess = RegisterAccess.getInstance();
        }
        return MVLib.registerAccess.getPSR(n);
    }
    
    /**
     * Returns true unless register 82 holds the value written for status type 15.
     */
    protected static boolean isNotReady() {
        return readRegister(82) != 1790660947;
    }
    
    /**
     * Writes four bytes big-endian starting at n; the caller must make sure n+3 is in bounds.
     */
    protected static void writeInt(final byte[] array, final int n, final int value) {
        array[n + 0] = (byte)(value >> 24 & 0xFF);
        array[n + 1] = (byte)(value >> 16 & 0xFF);
        array[n + 2] = (byte)(value >> 8 & 0xFF);
        array[n + 3] = (byte)(value & 0xFF);
    }
    
    protected static int readInt(final byte[] array, final int n) {
        return (array[n + 0] & 0xFF) << 24 | (array[n + 1] & 0xFF) << 16 | (array[n + 2] & 0xFF) << 8 | (array[n + 3] & 0xFF);
    }
    
    protected static void writeShort(final byte[] array, final int n, final int value) {
        array[n + 0] = (byte)(value >> 8 & 0xFF);
        array[n + 1] = (byte)(value & 0xFF);
    }
    
    /**
     * The result is unsigned, from 0 to 65535.
     */
    protected static int readShort(final byte[] array, final int n) {
        return (array[n + 0] & 0xFF) << 8 | (array[n + 1] & 0xFF);
    }
    
    public static void log(final String s) {
    }
    
    /**
     * Prints to c_log when it is set, and also to System.out unless c_log is System.out, so no
     * stream gets the trace twice.
     */
    public static void log(final Throwable t) {
        final PrintStream c_log = MVLib.c_log;
        if (c_log != null) {
            t.printStackTrace(c_log);
        }
        if (c_log != System.out) {
            t.printStackTrace(System.out);
        }
    }
    
    public static void createLog(final XletContext xletContext) {
    }
    
    /**
     * Writes two lowercase hex digits per byte, each followed by a space; {0x0A, -1} gives "0a ff
     * ". A null array gives an empty string.
     */
    public static String arrayToString(final byte[] array) {
        final StringBuffer sb = new StringBuffer();
        if (array != null) {
            for (int i = 0; i < array.length; ++i) {
                if ((array[i] & 0xF0) == 0x0) {
                    sb.append('0');
                }
                sb.append(Integer.toHexString(array[i] & 0xFF));
                sb.append(' ');
            }
        }
        return sb.toString();
    }
    
    public static void closeLog() {
    }
    
    static {
        codeFormat4 = new DecimalFormat("0000");
        codeFormat3 = new DecimalFormat("000");
        MVLib.c_log = null;
        MVLib.counter = 0L;
        MVLib.registerAccess = null;
        stateLock = new Object();
        guardRegisters = new int[] { 82, 132, 128, 75, 221, 182, 43, 163, 90, 227, 36, 161, 146, 42, 167 };
    }
    
    /**
     * Listener whose only job is to wake waitForState early so it rechecks the state.
     */
    private static class StateWaiter implements AppStateChangeEventListener
    {
        final Object lock;
        
        private StateWaiter() {
            this.lock = new Object();
        }
        
        @Override
        public void stateChange(final AppStateChangeEvent appStateChangeEvent) {
            synchronized (this.lock) {
                if (!appStateChangeEvent.hasFailed()) {
                    appStateChangeEvent.getAppID();
                }
                this.lock.notifyAll();
            }
        }
    }
}
