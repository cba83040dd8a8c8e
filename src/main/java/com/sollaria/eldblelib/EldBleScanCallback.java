package com.sollaria.eldblelib;

import java.util.ArrayList;

/**
 * ScanForElds answers the list form (null when none was found), ScanForEld the single form (the
 * nearest ELD, or null). A caller overrides the form it uses.
 */
public abstract class EldBleScanCallback
{
    public void onScanResult(ArrayList<EldScanObject> scanList)
    {
    }

    public void onScanResult(EldScanObject scanObject)
    {
    }
}
