package com.jalvivik.mscore.util;

import java.io.File;

public class FileUtil {

    /**
     * Suffix of the file name with its leading dot ("a/b.jpg" gives ".jpg"), or "" when the name
     * has none.
     */
    public static String getSuffix(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    /**
     * The path without the given prefix; a path that does not start with it is returned as is.
     */
    public static String removePrefix(String path, String prefix) {
        if (path != null && prefix != null && path.startsWith(prefix)) {
            return path.substring(prefix.length());
        }
        return path;
    }

    /**
     * Deletes the file; true only when it existed and is gone.
     */
    public static boolean delFile(String path) {
        File file = new File(path);
        return file.isFile() && file.delete();
    }
}
