/*
 * Shared keys for reading and writing HttpSession attributes.
 */
package com.zalnelia.web.auth.session;

/**
 * Names of session attributes
 */
public class SessionKey {
    public static final String USER_INFO = "USER_INFO";
    public static final String DEFAULT_PAGE = "DEFAULT_PAGE";
    /**
     * Unlike the other keys, this value differs from the constant's own name.
     */
    public static final String LOGIN_TOKEN = "LTK";
    public static final String SIDE_BAR_RECORDS = "SIDE_BAR_RECORDS";
    public static final String ACL = "ACL";
}
