package com.brivirio.data;

/**
 * One page of a chapter, or one reply of a choice. Every text is "" when the script leaves it out.
 */
public class PageData {
    public String strBg = "";
    public String strBgm = "";
    public String strCter = "";
    public String strExtra = "";
    public String strEff = "";
    public String strSound = "";
    public String strName = "";
    public String strScript = "";

    /**
     * Positions and vibration are 0 when the script leaves them out.
     */
    public int nCterPos;
    public int nExtraPos;
    public int nVib;

    /**
     * readPage never sets this.
     */
    public boolean isBgFadeIn;

    /**
     * Null for a page without an event.
     */
    public EventData mEventData;
}
