/*
 * Holds received and transmitted byte counts for one network interface and assigns a uid from its
 * name: "usb0" gives 20000, "wl0.1" gives 20001, and any other name gives -1. name must be
 * non-null, because equals is called on it.
 */
package com.velnovel.android.mdm.engine.record;

/**
 * A TetherRecord represents usage for a particular interface.
 */
public class TetherRecord {
    public String ifName;
    public int uid;
    public long rxBytes;
    public long txBytes;
    public TetherRecord(String name, long rx, long tx) {
        ifName = name;
        rxBytes = rx;
        txBytes = tx;

        if (ifName.equals("usb0")) {
            uid = 20000;
        } else if (ifName.equals("wl0.1")) {
            uid = 20001;
        } else if (ifName.equals("wl0.1")) {
            uid = 20002;
        } else if (ifName.equals("wl0.1")) {
            uid = 20003;
        } else if (ifName.equals("wl0.1")) {
            uid = 20004;
        } else {
            uid = -1;
        }
    }
}
