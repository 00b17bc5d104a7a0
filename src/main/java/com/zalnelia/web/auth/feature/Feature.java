/*
 * Runtime method annotation that FeatureAspect reads on each call to choose protection and
 * response style. name, group and url are required.
 */
package com.zalnelia.web.auth.feature;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Feature {

    public String protectType() default ProtectType.NOT_PROTECTED;

    /**
     * A bit mask of FeatureType flags, so several flags can be combined with |.
     */
    public int featureType() default FeatureType.PAGE;

    public String name();

    public String shortName() default "";

    public String componentName() default "";

    public String group();

    public String code() default "";

    public String url();
}
