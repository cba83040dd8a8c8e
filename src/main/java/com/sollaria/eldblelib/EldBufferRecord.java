package com.sollaria.eldblelib;

/** The range of record numbers the ELD holds; it may wrap, so the start may be above the end. */
public class EldBufferRecord extends EldBroadcast
{
    private final int startSeqNo;
    private final int endSeqNo;

    EldBufferRecord(String broadcastString, int startSeqNo, int endSeqNo)
    {
        super(broadcastString);
        this.startSeqNo = startSeqNo;
        this.endSeqNo = endSeqNo;
    }

    public int getStartSeqNo()
    {
        return startSeqNo;
    }

    public int getEndSeqNo()
    {
        return endSeqNo;
    }
}
