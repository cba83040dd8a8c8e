/*
 * One ELD found by a scan: its id, its signal strength and the BluetoothDevice used to connect to
 * it.
 */
package com.sollaria.eldblelib;

import android.bluetooth.BluetoothDevice;

/** An ELD found by a scan; ordered by signal strength. */
public class EldScanObject implements Comparable<EldScanObject>
{
    private final String deviceId;
    private final int rssi;
    private final BluetoothDevice device;

    public EldScanObject(String deviceId, int rssi, BluetoothDevice device)
    {
        this.deviceId = deviceId;
        this.rssi = rssi;
        this.device = device;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public int getRssi()
    {
        return rssi;
    }

    public BluetoothDevice getDevice()
    {
        return device;
    }

    @Override
    public int compareTo(EldScanObject other)
    {
        // Ascending by rssi: -80 sorts before -50, so a plain sort puts the weakest first and the
        // strongest is the maximum.
        return Integer.compare(rssi, other.rssi);
    }
}
