/*
 * Stand-in for the access-management server's API (not the server itself): 
 * the registered services: those with a schema file services/<name>.xml in the home folder.
 */
package com.sun.identity.sm;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import org.braledex.openam.homedirectory.AMHomeDirectoryService;

public class ServiceManager {

    private final SSOToken token;

    public ServiceManager(SSOToken token) throws SSOException, SMSException {
        this.token = token;
    }

    public ServiceSchemaManager getSchemaManager(String serviceName, String version)
            throws SMSException, SSOException {
        return new ServiceSchemaManager(serviceName, token);
    }

    /**
     * The names of the services that have a schema.
     */
    public Set<String> getServiceNames() throws SMSException {
        Set<String> names = new TreeSet<>();
        Path folder = AMHomeDirectoryService.getHomeDirectory().resolve("services");
        if (Files.isDirectory(folder)) {
            try (Stream<Path> files = Files.list(folder)) {
                files.map(file -> file.getFileName().toString()).filter(name -> name.endsWith(".xml"))
                        .forEach(name -> names.add(name.substring(0, name.length() - ".xml".length())));
            } catch (IOException e) {
                throw new SMSException("Unable to list the services", e);
            }
        }
        return names;
    }
}
