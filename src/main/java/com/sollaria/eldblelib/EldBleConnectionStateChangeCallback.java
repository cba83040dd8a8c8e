package com.sollaria.eldblelib;

/** newState is one of BluetoothGatt's STATE_* values. */
public interface EldBleConnectionStateChangeCallback
{
    void onConnectionStateChange(int newState);
}
