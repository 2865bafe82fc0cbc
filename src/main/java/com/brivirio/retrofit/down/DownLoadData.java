package com.brivirio.retrofit.down;

/** One file to download: where from, and the folder and name it is saved under. */
public class DownLoadData {
    public String strUrl;
    public String strSavePath;
    /**
     * FileDownLoad saves the file under the MD5 of this name, not under the name itself.
     */
    public String strSaveFileName;
}
