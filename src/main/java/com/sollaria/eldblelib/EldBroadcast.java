package com.sollaria.eldblelib;

/** A record received from the ELD; see ProcessEldData for the line format. */
public class EldBroadcast
{
    private final String broadcastString;

    EldBroadcast(String broadcastString)
    {
        this.broadcastString = broadcastString;
    }

    /** The received line without its line end. */
    public String getBroadcastString()
    {
        return broadcastString;
    }
}
