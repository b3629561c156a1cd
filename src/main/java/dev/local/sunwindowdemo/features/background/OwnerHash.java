/*
 * Folds uid, pid and session into one int, multiplying by 31 at each step.
 */
package dev.local.sunwindowdemo.features.background;

public final class OwnerHash {
    public static int hash(int uid, int pid, int session) { return (uid * 31 + pid) * 31 + session; }
    private OwnerHash() { }
}
