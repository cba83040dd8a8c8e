package com.sollaria.eldblelib;

/**
 * Parses the lines the ELD sends. A line is a tag naming its type, then comma-separated fields,
 * ending in "\r\n":
 * <pre>
 * BUF,start,end     buffer record: the range of record numbers the ELD holds (it may wrap: start above end)
 * DATA,firmware,... data record: the firmware version (digits with an optional trailing "B", e.g. 347B),
 *                   then the ELD's readings
 * CACHE,...         a stored data record, sent in answer to "REQUEST,n"
 * FUEL,percent      fuel level, a whole percent
 * DTC,...           diagnostic trouble codes
 * DRIVER,...        driver behaviour parameters
 * ENGINE,...        engine parameters
 * TRANS,...         transmission parameters
 * EMISSIONS,...     emissions parameters
 * </pre>
 * Any other line, or one whose fields do not fit its tag, is no broadcast (ELD_UNKNOWN_RECORD).
 * EldManager takes lines holding "Flash", and "DEBUG:" lines in debug mode, before they reach
 * this class.
 */
public class ProcessEldData
{
    private ProcessEldData()
    {
    }

    /** Stores the record the line holds in EldLatestRecords and returns its type. */
    public static EldBroadcastTypes IdentifyBroadcastType(String line)
    {
        String text = line.trim();
        String[] fields = text.split(",");
        EldBroadcastTypes type;
        EldBroadcast record = new EldBroadcast(text);
        try
        {
            switch(fields[0])
            {
                case "BUF":
                    type = EldBroadcastTypes.ELD_BUFFER_RECORD;
                    record = new EldBufferRecord(text, Integer.parseInt(fields[1]), Integer.parseInt(fields[2]));
                    break;
                case "DATA":
                    if(!fields[1].matches("\\d+B?"))
                    {
                        return EldBroadcastTypes.ELD_UNKNOWN_RECORD;
                    }
                    type = EldBroadcastTypes.ELD_DATA_RECORD;
                    record = new EldDataRecord(text, fields[1]);
                    break;
                case "CACHE":
                    type = EldBroadcastTypes.ELD_CACHED_RECORD;
                    break;
                case "FUEL":
                    type = EldBroadcastTypes.ELD_FUEL_RECORD;
                    record = new EldFuelRecord(text, Integer.parseInt(fields[1]));
                    break;
                case "DTC":
                    type = EldBroadcastTypes.ELD_DIAGNOSTIC_RECORD;
                    break;
                case "DRIVER":
                    type = EldBroadcastTypes.ELD_DRIVER_BEHAVIOR_RECORD;
                    break;
                case "ENGINE":
                    type = EldBroadcastTypes.ELD_ENGINE_PARAMETERS_RECORD;
                    break;
                case "TRANS":
                    type = EldBroadcastTypes.ELD_TRANSMISSION_PARAMETERS_RECORD;
                    break;
                case "EMISSIONS":
                    type = EldBroadcastTypes.ELD_EMISSIONS_PARAMETERS_RECORD;
                    break;
                default:
                    return EldBroadcastTypes.ELD_UNKNOWN_RECORD;
            }
        }
        catch(NumberFormatException | ArrayIndexOutOfBoundsException e)
        {
            return EldBroadcastTypes.ELD_UNKNOWN_RECORD;
        }
        EldLatestRecords.getInstance().store(type, record);
        return type;
    }
}
