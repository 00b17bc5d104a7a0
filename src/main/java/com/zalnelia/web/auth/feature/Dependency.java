package com.zalnelia.web.auth.feature;

import com.zalnelia.web.auth.Constants;

public @interface Dependency {
    Class controller() default Constants.class; //If default value of this fill auto get controller of feature

    /**
     * Combined with the controller class name into the "method:class" key used for ACL matching.
     */
    String methodName();

    String scriptAlias() default Constants.DEFAULT_DEPENDENCY_ALIAS; //If default value of this fill auto get script of feature

    boolean isRequired() default false;
}
