/*
 * Annotation for a configuration class; it imports AuthAdapter, which brings in the module's
 * component scan, filter registration and beans. Runtime retention lets Spring read it.
 */
package com.zalnelia.web.auth;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Configuration
@Import({AuthAdapter.class})
public @interface EnableAuthModule {
}
