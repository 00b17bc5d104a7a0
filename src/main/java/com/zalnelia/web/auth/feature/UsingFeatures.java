package com.zalnelia.web.auth.feature;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation indicates a method using features (models, roles, etc)
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface UsingFeatures {
    /**
     * An empty array by default, so the annotation alone lists no Dependency.
     */
    Dependency[] value() default {};
}
