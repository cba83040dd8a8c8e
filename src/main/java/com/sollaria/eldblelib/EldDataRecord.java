package com.sollaria.eldblelib;

public class EldDataRecord extends EldBroadcast
{
    private final String firmwareVersion;

    EldDataRecord(String broadcastString, String firmwareVersion)
    {
        super(broadcastString);
        this.firmwareVersion = firmwareVersion;
    }

    /** Digits with an optional trailing "B", e.g. "347B". */
    public String getFirmwareVersion()
    {
        return firmwareVersion;
    }
}
