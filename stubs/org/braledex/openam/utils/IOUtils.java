/*
 * Stand-in for the access-management server's API (not the server itself): 
 * stream helpers.
 */
package org.braledex.openam.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class IOUtils {

    private IOUtils() {
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String readStream(InputStream stream) throws IOException {
        if (stream == null) {
            throw new IOException("No stream to read");
        }
        try (InputStream in = stream) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The text of the classpath resource, found relative to the class.
     */
    public static String getFileContentFromClassPath(Class<?> type, String path) throws IOException {
        return readStream(type.getResourceAsStream(path));
    }
}
