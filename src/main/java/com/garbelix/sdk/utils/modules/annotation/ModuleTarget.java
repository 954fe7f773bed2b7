/*
 * Runtime-retained, so the name can be read by reflection at run time; it applies only to type
 * declarations.
 */
package com.garbelix.sdk.utils.modules.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a module.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ModuleTarget {
    String value();
}
