/*
 * Holds, in one eagerly created singleton, the most recent record of each broadcast kind.
 * ProcessEldData writes into it through store after parsing a line, and callers read it back
 * through the getters. Each field is volatile, so a record stored on one thread is seen by the
 * next read on another. There is no lock across fields, though, so reading two getters one after
 * the other can return records from different moments.
 */
package com.sollaria.eldblelib;

/** The latest record of each kind received from the ELD; a kind not received yet is null. */
public class EldLatestRecords
{
    /**
     * Created when the class loads, so getInstance needs no synchronization and always returns
     * this one object.
     */
    private static final EldLatestRecords instance = new EldLatestRecords();

    private volatile EldBufferRecord lastBufferRecord;
    private volatile EldDataRecord lastDataRecord;
    private volatile EldBroadcast lastCachedDataRec;
    private volatile EldFuelRecord latestFuelDataRec;
    private volatile EldBroadcast latestRawDiagnosticRecord;
    private volatile EldBroadcast latestDriverBehaviorRec;
    private volatile EldBroadcast latestEngineParametersRec;
    private volatile EldBroadcast latestTransmissionParametersRec;
    private volatile EldBroadcast latestEmissionsParametersRec;

    private EldLatestRecords()
    {
    }

    public static EldLatestRecords getInstance()
    {
        return instance;
    }

    /** Keeps the record as the latest of its type. */
    void store(EldBroadcastTypes type, EldBroadcast record)
    {
        // The casts need the record subclass that matches the type; ProcessEldData builds
        // EldBufferRecord, EldDataRecord and EldFuelRecord for those three types. A type with no
        // case here, such as ELD_UNKNOWN_RECORD, stores nothing.
        switch(type)
        {
            case ELD_BUFFER_RECORD:
                lastBufferRecord = (EldBufferRecord) record;
                break;
            case ELD_DATA_RECORD:
                lastDataRecord = (EldDataRecord) record;
                break;
            case ELD_CACHED_RECORD:
                lastCachedDataRec = record;
                break;
            case ELD_FUEL_RECORD:
                latestFuelDataRec = (EldFuelRecord) record;
                break;
            case ELD_DIAGNOSTIC_RECORD:
                latestRawDiagnosticRecord = record;
                break;
            case ELD_DRIVER_BEHAVIOR_RECORD:
                latestDriverBehaviorRec = record;
                break;
            case ELD_ENGINE_PARAMETERS_RECORD:
                latestEngineParametersRec = record;
                break;
            case ELD_TRANSMISSION_PARAMETERS_RECORD:
                latestTransmissionParametersRec = record;
                break;
            case ELD_EMISSIONS_PARAMETERS_RECORD:
                latestEmissionsParametersRec = record;
                break;
            default:
                break;
        }
    }

    public EldBufferRecord getLastBufferRecord()
    {
        return lastBufferRecord;
    }

    public EldDataRecord getLastDataRecord()
    {
        return lastDataRecord;
    }

    public EldBroadcast getLastCachedDataRec()
    {
        return lastCachedDataRec;
    }

    public EldFuelRecord getLatestFuelDataRec()
    {
        return latestFuelDataRec;
    }

    public EldBroadcast getLatestRawDiagnosticRecord()
    {
        return latestRawDiagnosticRecord;
    }

    public EldBroadcast getLatestDriverBehaviorRec()
    {
        return latestDriverBehaviorRec;
    }

    public EldBroadcast getLatestEngineParametersRec()
    {
        return latestEngineParametersRec;
    }

    public EldBroadcast getLatestTransmissionParametersRec()
    {
        return latestTransmissionParametersRec;
    }

    public EldBroadcast getLatestEmissionsParametersRec()
    {
        return latestEmissionsParametersRec;
    }
}
