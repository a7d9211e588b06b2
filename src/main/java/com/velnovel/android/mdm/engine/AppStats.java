package com.velnovel.android.mdm.engine;

import android.net.TrafficStats;

import com.velnovel.android.mdm.general.PersistentLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *         Helper methods for accessing per-app data use
 */
public final class AppStats
{

    /**
     * Checks for the existence of /proc/uid_stat, and if it exists,
     * it reads rx and tx byte counts, associated with each uid on the device.
     * If that gives no result (or only uid 0), it falls back to TrafficStats
     * for the uids listed in qtaguid.
     * 
     * @param adjustMobileBytes
     *            Only written to the log when falling back to TrafficStats.
     * @param adjustWifiBytes
     *            Only written to the log when falling back to TrafficStats.
     * @return HashMap<Integer  /# uid #/, NetStats>
     *         The resulting HashMap of uids to NetStats objects, which includes an item for all of the uids found by this function
     */
    public static HashMap<Integer, NetStats> getAppStats(
        int adjustMobileBytes, 
        int adjustWifiBytes
    ) {
        // On Android the separator is "/", so this builds "/proc/uid_stat/".
        String rootDir = System.getProperty("file.separator");
        String uidStatsDirPathName = rootDir+
                                     "proc"+
                                     rootDir+
                                     "uid_stat"+
                                     rootDir;

        HashMap<Integer, NetStats> dict = new HashMap<Integer, NetStats>();
        File uidStatsDir = new File(uidStatsDirPathName);

        if (uidStatsDir.exists()) {
            try {
                // Each entry is named by a uid. list() returns null when the directory cannot be
                // read, which leaves the map empty and triggers the fallback below.
                String[] uidStrings = uidStatsDir.list();

                if (uidStrings != null) {
                    // Once one negative count has been logged, later read failures in this scan
                    // stay silent. This gives one log line per scan instead of one per uid.
                    boolean okToLog = true;
                    for (int i = 0; i < uidStrings.length; ++i) {
                        String uidName = uidStrings[i];
                        // A name that is not a number throws NumberFormatException. The catch
                        // below then ends the scan, and entries already put are kept.
                        int uid = Integer.parseInt(uidName);

                        File uidDir = new File(uidStatsDir, uidName);
                        File rcvFile = new File(uidDir, "tcp_rcv");
                        File sndFile = new File(uidDir, "tcp_snd");

                        long rxBytes = readByteCount(rcvFile, okToLog);
                        long txBytes = readByteCount(sndFile, okToLog);
                        if ((rxBytes < 0 || txBytes < 0) && okToLog) {
                            PersistentLog.logDebug("AppStatsUtil",
                                String.format(
                                    "Unexpected negative values in app stats: rx [%d], tx [%d]",
                                    rxBytes, txBytes));
                            okToLog = false;
                        }

                        // A uid whose counts are both zero or both failed gets no entry. A single
                        // failed side stays negative, so rx -1 and tx 500 store (-1, 500).
                        if (rxBytes > 0 || txBytes > 0) {
                            NetStats curStats = new NetStats(
                                rxBytes,
                                txBytes
                            );
                            dict.put(uid, curStats);
                        }
                    }
                }
            } catch (Exception e) {
                PersistentLog.logDebug("AppStatsUtil", String.format(
                    "Exception reading /proc/uid_stat [%s]",
                    e.getMessage())
                );
            }
        } else {
            PersistentLog.logDebug("AppStatsUtil", String.format("/proc/uid_stat doesn't exist!"));
        }

        // If we were unable to produce a valid set of results (or an empty set of data),
        // use a second method for collecting the data (using TrafficStats.getUidRxBytes).
        if (dict.size() == 0 || (dict.size() == 1 && dict.containsKey(0))) {
            fillFromTrafficStats(dict, adjustMobileBytes, adjustWifiBytes);
        }

        return dict;
    }

    /**
     * Returns the value of the last line in the file, or 0 for an empty file. Returns -1 on an I/O
     * error and -2 when a line is not a number. okToLog only controls logging.
     */
    private static long readByteCount(File byteCountFile, boolean okToLog) {
        long retVal = 0;
        try {
            BufferedReader br = new BufferedReader(new FileReader(
                byteCountFile));
            String line = null;
            while ((line = br.readLine()) != null) {
                retVal = Long.parseLong(line);
            }
            br.close();
        } catch (IOException ioe) {
            retVal = -1;
            if (okToLog) {
                PersistentLog.logDebug("AppStatsUtil", String.format(
                        "readBytesFromFile caught IOException [%s]",
                        ioe.getMessage()));
            }
        } catch (NumberFormatException nfe) {
            retVal = -2;
            if (okToLog) {
                PersistentLog
                        .logDebug("AppStatsUtil", String.format(
                                "readBytesFromFile caught NumberFormatException [%s]", nfe
                                        .getMessage()));
            }
        }

        return retVal;
    }

    private static void fillFromTrafficStats(
        HashMap<Integer, NetStats> dict, 
        int adjustMobileBytes,
        int adjustWifiBytes
    ) {
        // The map is always cleared, so the result holds TrafficStats counts only and never a mix
        // with the uid_stat scan.
        if (dict.size() >= 0) {
            PersistentLog.logDebug("AppStatsUtil", String.format("Clearing partial result set [%d]",
                    dict.size()));
            dict.clear();
        }
        PersistentLog.logInfo("AppStatsUtil", String.format(
                "getDataStatsFromTrafficStats(%d - %d", adjustMobileBytes, adjustWifiBytes));

        // read all uids currently with mobile/wifi data, use
        // TrafficStats.getUidRxBytes
        List<Integer> uids = readUidsFromQtaguid();
        // The list already excludes uid 0 and duplicates.
        for (int currentUid : uids) {
            long rxBytes = TrafficStats.getUidRxBytes(currentUid);
            long txBytes = TrafficStats.getUidTxBytes(currentUid);

            // A uid is kept only if at least one count is positive. A negative count, such as
            // TrafficStats.UNSUPPORTED, is clamped to 0.
            if (!(rxBytes <= 0 && txBytes <= 0)) {
                // Do not create a data stats instance with a negative
                // byte count; negative byte counts are bogus.
                NetStats stats = new NetStats(Math.max(0, rxBytes), Math
                        .max(0, txBytes));

                dict.put(currentUid, stats);
            }
        }
    }

    /**
     * Returns distinct non-zero uids in file order. On any read or parse error it returns the uids
     * gathered so far, which is an empty list if the file is missing.
     */
    private static List<Integer> readUidsFromQtaguid() {
        // file lines look as follows
        /*
         * idx iface acct_tag_hex uid_tag_int cnt_set rx_bytes rx_packets tx_bytes tx_packets rx_tcp_bytes rx_tcp_packets rx_udp_bytes rx_udp_packets rx_other_bytes rx_other_packets tx_tcp_bytes tx_tcp_packets tx_udp_bytes
         * tx_udp_packets tx_other_bytes tx_other_packets
         */

        StatsFileReader in = null;
        File proc = new File("/proc/");
        File uidStatsFile = new File(proc, "net/xt_qtaguid/stats");
        List<Integer> rtn = new ArrayList<Integer>();

        try {
            in = new StatsFileReader(new FileInputStream(uidStatsFile));

            in.skipLine(); // skip header

            while (in.hasMore()) {
                // skip idx, iface and acct tag
                in.readInt();
                in.skipToken();
                in.skipHexToken();
                // Per the header layout, the fourth column is uid_tag_int.
                Integer uid = in.readInt();

                // contains() is a linear scan, so deduplication cost grows with the number of
                // distinct uids.
                if (uid != 0 && !rtn.contains(uid)) {
                    rtn.add(uid);
                }

                // The rest of the line is skipped so the next iteration starts at the idx column.
                in.skipLine(); // rest of the line
            }

        } catch (Exception e) {
            PersistentLog.logDebug("AppStatsUtil", String.format(
                    "Error reading /proc/net/xt_qtaguid/stats [%s]", e.getMessage()));
        } finally {
            if (in != null) {
                in.close();
            }
        }

        return rtn;
    }
}
