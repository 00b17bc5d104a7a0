/*
 * Put on a configuration class to import ApiAdapter, which scans for StpmApi interfaces, registers
 * their proxies and installs the reload filter.
 */
package com.zalnelia.web.auth.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Configuration
@Import({ApiAdapter.class})
public @interface EnableApiCaller {
}
