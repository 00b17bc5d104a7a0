/*
 * Describes one Feature-annotated method: its annotation settings, its identity string, and its
 * Dependency annotations resolved into DependencyModel objects. FeatureAspect uses the identity
 * and dependencies to build ACLs. getModel and getSidebarRecord turn the settings into entries for
 * the JSON feature list and the debug sidebar.
 */
package com.zalnelia.web.auth.feature;

import com.zalnelia.web.auth.Constants;
import com.zalnelia.web.auth.SidebarRecord;

import java.lang.reflect.Method;
import java.util.List;
import java.util.stream.Collectors;

public class FeatureLocal {

    private final Method method;
    private List<DependencyModel> dependencies;
    private List<DependencyModel> usings;
    private Feature setting;
    private String identityInfo;
    private String actionName;
    private String controllerName;

    /**
     * Leaves method null and every other field unset.
     */
    public FeatureLocal() {
        this.method = null;
    }

    /**
     * Both annotation lists must be non-null. Each entry is resolved against method at
     * construction.
     */
    public FeatureLocal(List<Dependency> dependencies, List<Dependency> usings, Feature setting, String identityInfo,
                        Method method) {
        this.method = method;
        this.dependencies = dependencies.stream()
                .map(this::autoFillDependency)
                .collect(Collectors.toList());
        this.usings = usings.stream()
                .map(this::autoFillDependency)
                .collect(Collectors.toList());
        this.setting = setting;
        this.identityInfo = identityInfo;
        this.actionName = method.getName();
        this.controllerName = method.getDeclaringClass().getName();
    }

    /**
     * A controller left at the Constants.class default becomes this feature's own class. A
     * scriptAlias left at DEFAULT_DEPENDENCY_ALIAS becomes this feature method's name, not the
     * dependency's. Example: a dependency on detail declared by method list in app.UserCtl yields
     * controller app.UserCtl and alias list.
     */
    private DependencyModel autoFillDependency(Dependency dependency) {
        Class controller = this.method.getDeclaringClass();
        if(dependency.controller() != Constants.class) {
            controller = dependency.controller();
        }
        String scriptAlias = this.method.getName();
        if(!dependency.scriptAlias().equals(Constants.DEFAULT_DEPENDENCY_ALIAS)) {
            scriptAlias = dependency.scriptAlias();
        }

        return new DependencyModel(controller, dependency.methodName(), scriptAlias, dependency.isRequired());
    }

    public List<DependencyModel> getDependencies() {
        return dependencies;
    }

    public void setDependencies(List<DependencyModel> dependencies) {
        this.dependencies = dependencies;
    }

    public List<DependencyModel> getUsings() {
        return usings;
    }

    public void setUsings(List<DependencyModel> usings) {
        this.usings = usings;
    }

    public Feature getSetting() {
        return setting;
    }

    public void setSetting(Feature setting) {
        this.setting = setting;
    }

    public String getIdentityInfo() {
        return identityInfo;
    }

    public void setIdentityInfo(String identityInfo) {
        this.identityInfo = identityInfo;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getControllerName() {
        return controllerName;
    }

    public void setControllerName(String controllerName) {
        this.controllerName = controllerName;
    }

    /**
     * An empty shortName falls back to name, so name Users with no shortName gives Users for both.
     */
    public FeatureModel getModel() {
        String shortName = this.setting.shortName();
        if(shortName.isEmpty()) {
            shortName = this.setting.name();
        }
        FeatureModel model = new FeatureModel(this.setting.name(), shortName,
                this.setting.group(), this.setting.code(),
                this.setting.featureType(), this.setting.url(),
                this.identityInfo);

        return model;
    }

    /**
     * Uses the same shortName fallback as getModel and stores the given domain in the record.
     */
    public SidebarRecord getSidebarRecord(String domain) {
        String shortName = this.setting.shortName();
        if(shortName.isEmpty()) {
            shortName = this.setting.name();
        }

        return new SidebarRecord(this.setting.name(), shortName,
                this.setting.group(), this.setting.url(), domain);
    }
}
