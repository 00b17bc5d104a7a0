package com.zalnelia.web.auth.api;

/**
 * A module API registered on the sign-in server: its path and its base URLs, separated by ";"
 */
public class ApiModel {

    private String path;
    private String domain;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
