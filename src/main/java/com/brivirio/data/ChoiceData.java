/*
 * One option of an event: its script, sound, heart points and reply pages.
 */
package com.brivirio.data;

import java.util.ArrayList;
import java.util.List;

public class ChoiceData {
    public String strScript = "";
    public String strSound = "";
    public int nHeartPoint;
    public List<PageData> mReplyDataList = new ArrayList<PageData>();
}
