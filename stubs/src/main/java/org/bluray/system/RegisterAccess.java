/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.bluray.system;
/** The player's PSR and GPR values, kept in memory. */
public class RegisterAccess {
    private static final RegisterAccess INSTANCE = new RegisterAccess();
    private final int[] psr = new int[128];
    private final int[] gpr = new int[4096];
    public static RegisterAccess getInstance() { return INSTANCE; }
    public synchronized int getPSR(int num) { return psr[num]; }
    public synchronized void setPSR(int num, int value) { psr[num] = value; }
    public synchronized int getGPR(int num) { return gpr[num]; }
    public synchronized void setGPR(int num, int value) { gpr[num] = value; }
}
