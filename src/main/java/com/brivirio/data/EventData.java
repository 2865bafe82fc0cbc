/*
 * An event on a page: its type, index, select count and choices.
 */
package com.brivirio.data;

import java.util.ArrayList;
import java.util.List;

public class EventData {
    public int nType;
    public int nIndex;
    public int nSelectCount;
    public List<ChoiceData> mChoiceDataList = new ArrayList<ChoiceData>();
}
