/*
 * Stand-in for the access-management server's API (not the server itself): 
 * the server's home folder. It is the one place that knows where the configuration store (and its secrets
 * folder) lies; every other stand-in asks it.
 */
package org.braledex.openam.homedirectory;

import java.nio.file.Path;

public final class AMHomeDirectoryService {

    private static volatile Path homeDirectory;

    private AMHomeDirectoryService() {
    }

    public static void setHomeDirectory(Path directory) {
        homeDirectory = directory.toAbsolutePath().normalize();
    }

    public static HomeDirectory getHomeDirectory() {
        if (homeDirectory == null) {
            throw new IllegalStateException("The home folder has not been set");
        }
        return new HomeDirectory(homeDirectory);
    }

    /**
     * The home folder: the store's files lie below it, the secret stores and key stores in its secrets folder.
     */
    public static final class HomeDirectory {

        private final Path path;

        private HomeDirectory(Path path) {
            this.path = path;
        }

        public Path resolve(String other) {
            return path.resolve(other);
        }

        public String getSecretsDir() {
            return path.resolve("secrets").toString();
        }
    }
}
