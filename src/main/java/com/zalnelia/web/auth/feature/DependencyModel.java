/*
 * Holds the resolved form of a Dependency annotation: controller class, method name, script alias
 * and required flag. It also holds an identity string built once as methodName:class name, the
 * same form appendDependence uses to match dependencies against registered features.
 */
package com.zalnelia.web.auth.feature;

import java.io.Serializable;
import java.text.MessageFormat;

public class DependencyModel implements Serializable {

    private Class controller;
    private String methodName;
    private String scriptAlias;
    private boolean isRequired;
    private String identityInfo;

    public DependencyModel(Class controller, String methodName, String scriptAlias, boolean isRequired) {
        this.controller = controller;
        this.methodName = methodName;
        this.scriptAlias = scriptAlias;
        this.isRequired = isRequired;
        // Fixed at construction, so the setters below do not update it. controller must be
        // non-null here. Example: method detail on app.UserCtl gives detail:app.UserCtl.
        this.identityInfo = MessageFormat.format("{0}:{1}", methodName, controller.getName());
    }

    public Class getController() {
        return controller;
    }

    public void setController(Class controller) {
        this.controller = controller;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getScriptAlias() {
        return scriptAlias;
    }

    public void setScriptAlias(String scriptAlias) {
        this.scriptAlias = scriptAlias;
    }

    public boolean isRequired() {
        return isRequired;
    }

    public void setRequired(boolean required) {
        isRequired = required;
    }

    public String getIdentityInfo() {
        return identityInfo;
    }
}
