package com.brivatix.sdk.live.base.util;

import java.io.File;

public class FileUtil {
    /**
     * Whether path names an existing file (not a folder); false for null or empty.
     */
    public static boolean isFileExist(String path) {
        return path != null && !path.isEmpty() && new File(path).isFile();
    }
}
