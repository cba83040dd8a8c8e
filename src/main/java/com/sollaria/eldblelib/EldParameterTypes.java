package com.sollaria.eldblelib;

/** The value is the number sent in "ENABLE,n" and "DISABLE,n"; 0 to 2 are fuel data, DTC data and WiFi. */
public enum EldParameterTypes
{
    DIAGNOSTIC_PARAMETERS(3),
    FUEL_PARAMETERS(4);

    private final int value;

    EldParameterTypes(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
