/*
 * Receives the status text and the JSON answer of a DTC lookup.
 */
package com.sollaria.eldblelib;

public interface EldDtcCallback
{
    void onDtcDetected(String status, String json);
}
