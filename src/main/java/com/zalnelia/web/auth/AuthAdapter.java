/*
 * Spring configuration that sets up the auth module: it component-scans the listed packages,
 * registers AuthFilter on every URL and creates the helper beans. At startup it scans the package
 * named by auth.package.features for methods carrying @Feature. Each such method becomes a
 * FeatureLocal holding its annotation, its required and optional dependencies and an identity
 * string, and the list is exposed as the "features" bean. The "featureMap" bean is built from that
 * list, so it needs features() to run first. It lets the filter resolve a dependency's identity
 * string to its feature.
 */
package com.zalnelia.web.auth;

import com.zalnelia.web.auth.feature.Dependency;
import com.zalnelia.web.auth.feature.Feature;
import com.zalnelia.web.auth.feature.FeatureLocal;
import com.zalnelia.web.auth.feature.FeatureLocalList;
import com.zalnelia.web.auth.feature.FeatureMap;
import com.zalnelia.web.auth.feature.UsingFeatures;
import com.zalnelia.web.auth.helper.crypt.AuthSimpleEncrypt;
import com.zalnelia.web.auth.helper.crypt.IAuthSimpleEncrypt;
import com.zalnelia.web.auth.helper.json.AuthJsonHelper;
import com.zalnelia.web.auth.helper.json.IAuthJsonHelper;
import com.zalnelia.web.auth.helper.request.AuthAPIRequestHelper;
import com.zalnelia.web.auth.helper.request.IAuthAPIRequestHelper;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.reflections.Reflections;
import org.reflections.scanners.MethodAnnotationsScanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(basePackages = {
        // Session manager
        "com.zalnelia.web.auth.session",
        // Logging
        "com.zalnelia.web.auth.log",
        // Dependency and features
        "com.zalnelia.web.auth.feature",
        "com.zalnelia.web.auth.controller"
})
public class AuthAdapter {
    private Logger logger = LoggerFactory.getLogger(AuthAdapter.class);

    // Package prefix handed to Reflections; the placeholder has no default, so the property must
    // be set for the bean to be created.
    @Value("${auth.package.features}")
    private String scanPackages;
    @Bean(name = "authFilterRegistrationBean")
    public FilterRegistrationBean filterRegistrationBean(@Qualifier("authFilterBean") AuthFilter authFilter) {
        FilterRegistrationBean registrationBean = new FilterRegistrationBean();
        registrationBean.setFilter(authFilter);
        registrationBean.addUrlPatterns("/*");
        return registrationBean;
    }

    @Bean(name = "authSimpleEncrypt")
    public IAuthSimpleEncrypt simpleEncrypt() {
        return new AuthSimpleEncrypt();
    }

    @Bean(name = "authJsonHelper")
    public IAuthJsonHelper jsonHelper() {
        return new AuthJsonHelper();
    }

    @Bean(name = "authAPIRequestHelper")
    public IAuthAPIRequestHelper apiRequestHelper() {
        return new AuthAPIRequestHelper();
    }
    // Created as a plain object, but because it is a bean its @Value and @Autowired fields are
    // filled by Spring after construction.
    @Bean(name = "authFilterBean")
    public AuthFilter authFilter() {
        return new AuthFilter();
    }
    @Bean(name = "featureMap")
    public FeatureMap featureMap(@Qualifier("features") FeatureLocalList features) {
        // Groups features by identity string; two entries share an identity only when they are
        // same-named methods in the same class, that is, overloads.
        Map<String, List<FeatureLocal>> featureMap = features.stream().collect(
                Collectors.groupingBy(
                        FeatureLocal::getIdentityInfo,
                        Collectors.toList()
                )
        );
        FeatureMap map = new FeatureMap();
        // Keeps one feature per identity, the first in its group in list order. E.g. save(String)
        // and save(Long) in one class both map to "save:<class name>" and only the first survives.
        featureMap.forEach((identityInfo, f) -> {
            map.put(identityInfo, f.get(0));
        });
        return map;
    }

    @Bean(name = "features")
    public FeatureLocalList features() {
        FeatureLocalList featureModels = new FeatureLocalList();
        // Scans only the configured package, and only for method annotations.
        Reflections reflections = new Reflections(scanPackages, new MethodAnnotationsScanner());
        Set<Method> methods = reflections.getMethodsAnnotatedWith(Feature.class);
        methods.forEach(method -> {
            Feature feature = method.getAnnotation(Feature.class);
            UsingFeatures usings = method.getAnnotation(UsingFeatures.class);
            String methodName = method.getName();
            String controllerName = method.getDeclaringClass().getName();
            // Identity is "methodName:fullyQualifiedClassName", e.g. method list in
            // com.example.PageController gives "list:com.example.PageController"; the filter
            // compares session ACL entries against this string.
            String identityInfo = MessageFormat.format("{0}:{1}", methodName, controllerName);
            List<Dependency> dependency;
            List<Dependency> useOnly;
            // Without @UsingFeatures the feature gets empty lists rather than null, so later loops
            // over dependencies need no null check.
            if (usings != null) {
                // Declared dependencies are split by isRequired: required ones become
                // dependencies, which the ACL endpoint reports, and the rest become useOnly.
                dependency = Arrays.stream(usings.value()).filter(Dependency::isRequired).collect(Collectors.toList());
                useOnly = Arrays.stream(usings.value()).filter(d -> !d.isRequired()).collect(Collectors.toList());
            } else {
                dependency = new ArrayList<>();
                useOnly = new ArrayList<>();
            }

            FeatureLocal model = new FeatureLocal(
                    dependency,
                    useOnly,
                    feature,
                    identityInfo,
                    method
            );
            featureModels.add(model);
        });
        return featureModels;
    }
}
