/*
 * Result codes that EldManager's calls return; each constant carries a fixed int code, from 0 for
 * SUCCESS up to 8.
 */
package com.sollaria.eldblelib;

public enum EldBleError
{
    SUCCESS(0),
    BLUETOOTH_NOT_ENABLED(1),
    ELD_CONNECTED(2),
    ELD_NOT_CONNECTED(3),
    BLE_WRITE_ERROR(4),
    RECORD_OUT_OF_RANGE(5),
    INVALID_VALUE(6),
    INVALID_LENGTH(7),
    OTHER_ERROR(8);

    private final int code;

    EldBleError(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}
