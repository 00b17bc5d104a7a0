/*
 * Fixed string error codes, AUTH_001 through AUTH_006, for authorization, session and
 * authentication failures.
 */
package com.zalnelia.web.auth;

public class AuthErrorCodes {
    public static final String Unauthorize = "AUTH_001";
    public static final String SessionTimeout = "AUTH_002";
    public static final String RequiredLogin = "AUTH_003";
    public static final String ProtectTypeNotFound = "AUTH_004";
    public static final String AuthenticationFail_Sidebar = "AUTH_005";
    public static final String AuthenticationFail_UserInfo = "AUTH_006";
}
