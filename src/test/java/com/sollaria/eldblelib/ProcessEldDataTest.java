/*
 * Checks ProcessEldData.IdentifyBroadcastType on one line of each tag and on malformed lines,
 * reading the results back from the EldLatestRecords singleton. The singleton is shared by every
 * test and keeps its records between them. For that reason the malformed-line test first stores
 * known records and then checks that the very same objects are still there.
 */
package com.sollaria.eldblelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ProcessEldDataTest
{
    /**
     * The same instance ProcessEldData stores into; nothing resets it between tests.
     */
    private final EldLatestRecords latest = EldLatestRecords.getInstance();

    @Test
    public void eachTypeIsRecognisedStoredAndItsFieldsRead()
    {
        // BUF,250,12 has a start above its end, a wrapped range kept as sent; trimming drops the
        // \r\n from the stored string.
        assertEquals(EldBroadcastTypes.ELD_BUFFER_RECORD, ProcessEldData.IdentifyBroadcastType("BUF,250,12\r\n"));
        assertEquals(250, latest.getLastBufferRecord().getStartSeqNo());
        assertEquals(12, latest.getLastBufferRecord().getEndSeqNo());
        assertEquals("BUF,250,12", latest.getLastBufferRecord().getBroadcastString());

        // Only the first field after DATA is read as the firmware version; the rest stays in the
        // broadcast string.
        assertEquals(EldBroadcastTypes.ELD_DATA_RECORD, ProcessEldData.IdentifyBroadcastType("DATA,347B,1FTFW1ET5DFC10312,88\r\n"));
        assertEquals("347B", latest.getLastDataRecord().getFirmwareVersion());
        assertEquals("DATA,347B,1FTFW1ET5DFC10312,88", latest.getLastDataRecord().getBroadcastString());

        assertEquals(EldBroadcastTypes.ELD_FUEL_RECORD, ProcessEldData.IdentifyBroadcastType("FUEL,42\r\n"));
        assertEquals(42, latest.getLatestFuelDataRec().getFuelLevelPercent());

        // Tags whose fields are not parsed store the trimmed line as a plain EldBroadcast.
        assertEquals(EldBroadcastTypes.ELD_CACHED_RECORD, ProcessEldData.IdentifyBroadcastType("CACHE,7,55\r\n"));
        assertEquals("CACHE,7,55", latest.getLastCachedDataRec().getBroadcastString());
        assertEquals(EldBroadcastTypes.ELD_DIAGNOSTIC_RECORD, ProcessEldData.IdentifyBroadcastType("DTC,P0300\r\n"));
        assertEquals("DTC,P0300", latest.getLatestRawDiagnosticRecord().getBroadcastString());
        assertEquals(EldBroadcastTypes.ELD_DRIVER_BEHAVIOR_RECORD, ProcessEldData.IdentifyBroadcastType("DRIVER,2\r\n"));
        assertEquals("DRIVER,2", latest.getLatestDriverBehaviorRec().getBroadcastString());
        assertEquals(EldBroadcastTypes.ELD_ENGINE_PARAMETERS_RECORD, ProcessEldData.IdentifyBroadcastType("ENGINE,90\r\n"));
        assertEquals("ENGINE,90", latest.getLatestEngineParametersRec().getBroadcastString());
        assertEquals(EldBroadcastTypes.ELD_TRANSMISSION_PARAMETERS_RECORD, ProcessEldData.IdentifyBroadcastType("TRANS,4\r\n"));
        assertEquals("TRANS,4", latest.getLatestTransmissionParametersRec().getBroadcastString());
        assertEquals(EldBroadcastTypes.ELD_EMISSIONS_PARAMETERS_RECORD, ProcessEldData.IdentifyBroadcastType("EMISSIONS,1\r\n"));
        assertEquals("EMISSIONS,1", latest.getLatestEmissionsParametersRec().getBroadcastString());
    }

    @Test
    public void aLineThatIsNoBroadcastIsUnknownAndStoresNothing()
    {
        // Known records are stored first, so assertSame below can show that no unknown line
        // replaced them.
        ProcessEldData.IdentifyBroadcastType("BUF,1,5\r\n");
        ProcessEldData.IdentifyBroadcastType("DATA,347B\r\n");
        ProcessEldData.IdentifyBroadcastType("FUEL,30\r\n");
        EldBufferRecord buffer = latest.getLastBufferRecord();
        EldDataRecord data = latest.getLastDataRecord();
        EldFuelRecord fuel = latest.getLatestFuelDataRec();

        // OK is an unknown tag. The empty line trims to "", whose split gives one empty field and
        // so the default case. BUF,1 lacks fields[2]. BUF,a,b and FUEL,half fail parseInt. DATA,v2
        // fails the \d+B? match. DATA alone lacks fields[1].
        for(String line : new String[] {"OK\r\n", "\r\n", "BUF,1\r\n", "BUF,a,b\r\n", "DATA,v2\r\n", "DATA\r\n", "FUEL,half\r\n"})
        {
            // The line itself is the assertion message, so a failure names its case.
            assertEquals(line, EldBroadcastTypes.ELD_UNKNOWN_RECORD, ProcessEldData.IdentifyBroadcastType(line));
        }
        // Each of those lines returns before store is reached, so the stored records are the same
        // objects as before.
        assertSame(buffer, latest.getLastBufferRecord());
        assertSame(data, latest.getLastDataRecord());
        assertSame(fuel, latest.getLatestFuelDataRec());
    }
}
