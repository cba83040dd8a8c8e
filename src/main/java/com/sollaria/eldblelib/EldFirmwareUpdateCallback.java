/*
 * Receives each firmware-update status text, such as "Status: Update completed".
 */
package com.sollaria.eldblelib;

public interface EldFirmwareUpdateCallback
{
    void onUpdateNotification(String updateState);
}
