/*
 * Stand-in for the access-management server's API (not the server itself): reads the server's template files,
 * which ship on the classpath.
 */
package com.sun.identity.setup;

import java.io.IOException;

import org.braledex.openam.utils.IOUtils;

public final class AMSetupServlet {

    private AMSetupServlet() {
    }

    /**
     * The text of the classpath resource at that path.
     */
    public static String readFile(String path) throws IOException {
        return IOUtils.readStream(AMSetupServlet.class.getResourceAsStream(path));
    }
}
