package com.garbelix.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a field for the SDK's documentation.
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.FIELD)
public @interface FiledDocItem {
    /**
     * With SOURCE retention this text is gone after compiling; nothing reads it at run time.
     */
    String description();
}
