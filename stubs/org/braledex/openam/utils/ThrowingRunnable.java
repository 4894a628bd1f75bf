/*
 * Stand-in for the access-management server's API (not the server itself): 
 * a task that may throw a checked exception.
 */
package org.braledex.openam.utils;

@FunctionalInterface
public interface ThrowingRunnable<E extends Exception> {

    void run() throws E;
}
