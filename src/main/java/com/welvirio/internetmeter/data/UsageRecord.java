/*
 * Holds one app's traffic entry for the app list: a byte count plus either a uid or a package
 * name. The kind field says which one to use; each constructor leaves the other at its default of
 * 0 or null.
 */
package com.welvirio.internetmeter.data;

public class UsageRecord {
    private long bytes;
    private int uid;
    private String packageName;
    private int kind;

    public int getKind() {
        return this.kind;
    }

    public int getUid() {
        return this.uid;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public long getBytes() {
        return this.bytes;
    }

    public UsageRecord(int uid, long bytes, int kind) {
        this.bytes = bytes;
        this.uid = uid;
        this.kind = kind;
    }

    public UsageRecord(String packageName, long bytes, int kind) {
        this.packageName = packageName;
        this.bytes = bytes;
        this.kind = kind;
    }
}
