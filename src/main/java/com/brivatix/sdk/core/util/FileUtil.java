package com.brivatix.sdk.core.util;

import java.io.File;

public class FileUtil {
    /**
     * The SDK's cache folder, under java.io.tmpdir, which Android sets to the app's cache folder.
     */
    public static final String CACHE_DOWNLOAD_DIR =
            System.getProperty("java.io.tmpdir") + File.separator + "brivatix";
}
