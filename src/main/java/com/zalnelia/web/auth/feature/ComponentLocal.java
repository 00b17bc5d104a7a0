package com.zalnelia.web.auth.feature;

/**
 * A page or sidebar component of the user, as /stpm-component lists it
 */
public class ComponentLocal {

    private String componentName;
    private String url;
    private String name;
    private String shortName;
    private String type;

    public ComponentLocal(String componentName, String url, String name, String shortName, String type) {
        this.componentName = componentName;
        this.url = url;
        this.name = name;
        this.shortName = shortName;
        this.type = type;
    }
}
