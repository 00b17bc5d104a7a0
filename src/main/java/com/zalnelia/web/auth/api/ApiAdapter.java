/*
 * Wires the api-calling module into Spring. After injection it scans the configured packages for
 * StpmApi interfaces and registers a JDK dynamic proxy for each. All the proxies share one
 * ApiProxyListener, which turns method calls into HTTP requests. It also provides the request
 * helper, the ApiModels map the listener reads, and an ApiFilter registered for every URL.
 */
package com.zalnelia.web.auth.api;

import com.zalnelia.web.auth.helper.request.IStpmApiRequestHelper;
import com.zalnelia.web.auth.helper.request.StpmApiRequestHelper;

import java.lang.reflect.Proxy;
import java.text.MessageFormat;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.el.PropertyNotFoundException;

import org.reflections.Reflections;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.scanners.TypeAnnotationsScanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(
        basePackages = {
                "com.zalnelia.web.auth.log",
                "com.zalnelia.web.auth.api"
        }
)
public class ApiAdapter {
    private Logger logger = LoggerFactory.getLogger(ApiAdapter.class);
    // Package prefix to scan; it is required, and constructApi stops startup when it is missing or
    // empty.
    @Value("${auth.package.api.caller}")
    private String scanPackages;
    @Autowired
    ApiProxyListener apiProxyListener;
    @Autowired
    private AutowireCapableBeanFactory autowireCapableBeanFactory;
    @Autowired
    private DefaultListableBeanFactory defaultListableBeanFactory;
    @Bean(name = "stpmApiRequestHelper")
    public IStpmApiRequestHelper stpmApiRequestHelper(){
        return new StpmApiRequestHelper();
    }

    @Bean(name = "apiFilterRegistrationBean")
    public FilterRegistrationBean filterRegistrationBean(@Qualifier("apiFilterBean") ApiFilter apiFilter
    ) {
        FilterRegistrationBean registrationBean = new FilterRegistrationBean();
        registrationBean.setFilter(apiFilter);
        registrationBean.addUrlPatterns("/*");
        return registrationBean;
    }

    @Bean(name = "apiFilterBean")
    public ApiFilter apiFilter(){
        return new ApiFilter();
    }
    // Being static, this map can be created without first building this configuration instance.
    @Bean(name = "apiModels")
    public static ApiModels apiModels(){
        return new ApiModels();
    }
    @PostConstruct
    public void constructApi(){
        if(scanPackages==null || scanPackages.isEmpty())
            throw new PropertyNotFoundException("Property \"auth.package.api.caller\" has been not found in your authmodule.properties");
        Reflections reflections = new Reflections(scanPackages,
                new SubTypesScanner(),
                new TypeAnnotationsScanner());

        Set<Class<?>> types = reflections.getTypesAnnotatedWith(StpmApi.class);
        logger.info(MessageFormat.format("Found {0} api caller",types.size()));
        for(Class<?> type : types){
            StpmApi config = type.getAnnotation(StpmApi.class);
            // Proxy.newProxyInstance accepts only interfaces, so a class annotated with StpmApi
            // makes it throw and startup fails.
            Object instance = Proxy.newProxyInstance(type.getClassLoader(),
                    new Class[]{type},
                    apiProxyListener);
            GenericBeanDefinition bd = new GenericBeanDefinition();
            bd.setBeanClass(type);
            // The definition records the interface as bean class, and the singleton supplies the
            // prebuilt proxy, both under the name given in StpmApi.
            defaultListableBeanFactory.registerBeanDefinition(config.name(), bd);
            defaultListableBeanFactory.registerSingleton(config.name(), instance);
        }
    }
}
