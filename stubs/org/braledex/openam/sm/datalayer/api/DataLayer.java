/*
 * Stand-in for the access-management server's API (not the server itself): 
 * the binding annotation that names which data-layer connection is injected.
 */
package org.braledex.openam.sm.datalayer.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.google.inject.BindingAnnotation;

@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD, ElementType.METHOD})
public @interface DataLayer {
    ConnectionType value();
}
