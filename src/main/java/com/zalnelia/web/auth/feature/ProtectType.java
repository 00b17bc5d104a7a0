/*
 * String protect levels that FeatureAspect switches on. Any other string yields
 * ProtectTypeNotFound.
 */
package com.zalnelia.web.auth.feature;

public class ProtectType {

    public static final String AUTHEN_ONLY = "AUTHEN_ONLY";
    public static final String AUTHORIZATION = "AUTHORIZATION";
    public static final String NOT_PROTECTED = "NOT_PROTECTED";
}
