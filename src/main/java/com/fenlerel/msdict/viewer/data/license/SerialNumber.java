/*
 * Parses a dash-separated serial, keeping the whole string for toString and its first two parts as
 * integers.
 */
package com.fenlerel.msdict.viewer.data.license;

/**
 * A serial number as "appId-hr-key".
 */
public class SerialNumber {
    private final String serial;
    private final int appId;
    private final int hr;

    public SerialNumber(String serial) {
        // A serial with no dash throws ArrayIndexOutOfBoundsException, and a non-numeric first or
        // second part throws NumberFormatException; parts after the second are not read.
        String[] parts = serial.split("-");
        this.serial = serial;
        this.appId = Integer.parseInt(parts[0]);
        this.hr = Integer.parseInt(parts[1]);
    }

    public int getAppId() {
        return appId;
    }

    public int getHr() {
        return hr;
    }

    @Override
    public String toString() {
        return serial;
    }
}
