/*
 * A fuel broadcast with its whole-percent level parsed from its single field, e.g. 42 from
 * "FUEL,42".
 */
package com.sollaria.eldblelib;

public class EldFuelRecord extends EldBroadcast
{
    private final int fuelLevelPercent;

    EldFuelRecord(String broadcastString, int fuelLevelPercent)
    {
        super(broadcastString);
        this.fuelLevelPercent = fuelLevelPercent;
    }

    public int getFuelLevelPercent()
    {
        return fuelLevelPercent;
    }
}
