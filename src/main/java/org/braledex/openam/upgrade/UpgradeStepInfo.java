package org.braledex.openam.upgrade;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an upgrade step for the framework to find. The step runs after the steps named (fully qualified class
 * names) in {@link #dependsOn()}; a name that is not one of the found steps is ignored.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UpgradeStepInfo {
    String[] dependsOn() default {};
}
