/*
 * Holds one sidebar entry as five strings set once by the constructor and read through getters;
 * nothing changes them afterwards, and the class is Serializable.
 */
package com.zalnelia.web.auth;

import java.io.Serializable;

/**
 * One entry of the user's sidebar, as the sign-in server lists it
 */
public class SidebarRecord implements Serializable {

    private String name;
    private String shortName;
    private String group;
    private String url;
    private String domain;

    /**
     * Takes the values as given, with no checks, so any of them may be null.
     */
    public SidebarRecord(String name, String shortName, String group, String url, String domain) {
        this.name = name;
        this.shortName = shortName;
        this.group = group;
        this.url = url;
        this.domain = domain;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public String getGroup() {
        return group;
    }

    public String getUrl() {
        return url;
    }

    public String getDomain() {
        return domain;
    }
}
