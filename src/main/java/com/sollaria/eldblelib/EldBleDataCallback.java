/*
 * Receives each parsed record the caller subscribed to, together with its type.
 */
package com.sollaria.eldblelib;

public interface EldBleDataCallback
{
    void OnDataRecord(EldBroadcast dataRec, EldBroadcastTypes recordType);
}
