/*
 * Stand-in for the access-management server's API (not the server itself): 
 * the server's home folder. It is the one place that knows where the configuration store lies; every other
 * stand-in asks it.
 */
package org.braledex.openam.homedirectory;

import java.nio.file.Path;

public final class AMHomeDirectoryService {

    private static volatile Path homeDirectory;

    private AMHomeDirectoryService() {
    }

    public static void setHomeDirectory(Path directory) {
        homeDirectory = directory;
    }

    public static Path getHomeDirectory() {
        if (homeDirectory == null) {
            throw new IllegalStateException("The home folder has not been set");
        }
        return homeDirectory;
    }
}
