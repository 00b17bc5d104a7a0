/*
 * Starts the example as a Spring Boot application, with @EnableAuthModule and @EnableApiCaller
 * applied and authmodule.properties from the classpath added as a property source.
 */
package com.zalnelia.example;

import com.zalnelia.web.auth.EnableAuthModule;
import com.zalnelia.web.auth.api.EnableApiCaller;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.PropertySource;

@SpringBootApplication
@EnableAuthModule
@EnableApiCaller
@PropertySource("classpath:authmodule.properties")
public class ExampleApplication {
    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
