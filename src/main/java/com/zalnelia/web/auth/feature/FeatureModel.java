/*
 * Holds a feature's seven values, set only by the constructor; the class has no getters or
 * setters.
 */
package com.zalnelia.web.auth.feature;

/**
 * A feature as /stpm/loadFeatures lists it
 */
public class FeatureModel {

    private String name;
    private String shortName;
    private String group;
    private String code;
    private int featureType;
    private String url;
    private String identityInfo;

    public FeatureModel(String name, String shortName, String group, String code, int featureType, String url,
                        String identityInfo) {
        this.name = name;
        this.shortName = shortName;
        this.group = group;
        this.code = code;
        this.featureType = featureType;
        this.url = url;
        this.identityInfo = identityInfo;
    }
}
