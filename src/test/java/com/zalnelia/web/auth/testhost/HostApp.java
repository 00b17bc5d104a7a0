package com.zalnelia.web.auth.testhost;

import com.zalnelia.web.auth.EnableAuthModule;
import com.zalnelia.web.auth.api.EnableApiCaller;

import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
@EnableAuthModule
@EnableApiCaller
public class HostApp {
}
