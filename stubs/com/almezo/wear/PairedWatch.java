// Stand-in for the paired watch, a device: it keeps the last status sent to it, so that it can be read back.
package com.almezo.wear;

public class PairedWatch {

    private static String lastStatus;

    public static void sendStatus(boolean clockedIn, String jobNotes, String jobTime) {
        lastStatus = (clockedIn ? "clocked in" : "clocked out") + "|" + jobNotes + "|" + jobTime;
    }

    public static String getLastStatus() {
        return lastStatus;
    }
}
