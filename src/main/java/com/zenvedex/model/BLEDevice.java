/*
 * Serializable holder of one scan hit's name, MAC, RSSI and raw advertising bytes; only the first
 * three have getters, and the bytes appear only as hex in toString.
 */
package com.zenvedex.model;

import com.ixreno.api.DataUtil;

import java.io.Serializable;

/**
 * A device seen by the scan: its advertised name, MAC, signal strength and advertising data.
 */
public class BLEDevice implements Serializable {
    private String name;
    private String address;
    private int rssi;
    private byte[] scanRecord;

    public BLEDevice(String name, String address, int rssi, byte[] scanRecord) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        // The array is stored, not copied; a null record prints as [null].
        this.scanRecord = scanRecord;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public String toString() {
        return "BLEDevice{name='" + name + "', address='" + address + "', rssi=" + rssi
                + ", scanRecord=[" + DataUtil.byteArrayToHex(scanRecord) + "]}";
    }
}
