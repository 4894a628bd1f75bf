/*
 * Stand-in for the access-management server's API (not the server itself): 
 * the configuration of a file-system secret store: a folder holding one file per secret id.
 */
package org.braledex.openam.secrets.config;

public interface FileSystemSecretStore {

    String id();

    String directory();

    PropertyFormat format();
}
