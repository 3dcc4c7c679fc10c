package com.ixderex.statistics.storage;

import java.io.File;

/**
 * Checks a directory path given by the app before it is used for storage.
 */
public class PathUtil {

    /**
     * Throws IllegalArgumentException unless path is absolute and names a directory or nothing
     * yet (so it can be created). An existing file of that name is refused.
     */
    public static void check(String path) {
        File file = new File(path);
        if (!file.isAbsolute()) {
            throw new IllegalArgumentException("not an absolute path: " + path);
        }
        if (file.exists() && !file.isDirectory()) {
            throw new IllegalArgumentException("not a directory: " + path);
        }
    }
}
