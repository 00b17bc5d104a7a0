/*
 * Carries the signed-in user's token, code, email, full name and roles as a mutable, Serializable
 * bean; ExampleController.me returns the instance stored under the USER_INFO session attribute.
 */
package com.zalnelia.web.auth;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user, kept in the session
 */
public class UserInfo implements Serializable {

    private String userToken;
    private String code;
    private String email;
    private String fullName;
    /**
     * Starts empty so getRoles never returns null; with no setter, roles are added through the
     * list that getRoles returns, which is this field itself.
     */
    private List<String> roles = new ArrayList<>();

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public List<String> getRoles() {
        return roles;
    }
}
