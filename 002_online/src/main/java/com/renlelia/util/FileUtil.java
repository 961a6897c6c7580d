package com.renlelia.util;

/**
 * File utilities.
 *
 */
public final class FileUtil {
    /**
     * Buffer size used when copying data.
     */
    public static final int BUFFER_SIZE = 8192;

    private FileUtil() {
    }
}
