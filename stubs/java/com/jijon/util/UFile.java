/*
 * Stand-in for the outside com.jijon.util library (not served by any registry): the file helper
 * that the app calls.
 */
package com.jijon.util;

import java.io.File;

public class UFile {
    /** Deletes the file, or the folder with all it holds; true when nothing is left. */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists())
            return true;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                deleteFile(child);
        }
        return file.delete();
    }
}
