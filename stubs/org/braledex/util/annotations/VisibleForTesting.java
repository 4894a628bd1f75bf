/*
 * Stand-in for the access-management server's API (not the server itself): marks a member that is wider than it
 * needs to be so that tests can reach it.
 */
package org.braledex.util.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface VisibleForTesting {
}
