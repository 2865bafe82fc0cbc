package com.brivirio.data;

/** A bookmark of the book: the chapter it opens. */
public class BookMarkData {
    /**
     * Filled from the bookmarks array resource by Util.getBookMarkData.
     */
    public String strChapterID = "";
}
