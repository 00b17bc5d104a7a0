package com.zalnelia.web.auth.feature;

/**
 * A dependency of a page or sidebar component, as /stpm-acl lists it
 */
public class AcLocal {

    private String url;
    private String scriptAlias;
    private String dependencyUrl;

    public AcLocal(String url, String scriptAlias, String dependencyUrl) {
        this.url = url;
        this.scriptAlias = scriptAlias;
        this.dependencyUrl = dependencyUrl;
    }
}
