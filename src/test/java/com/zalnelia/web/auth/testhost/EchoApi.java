package com.zalnelia.web.auth.testhost;

import com.zalnelia.web.auth.api.Api;
import com.zalnelia.web.auth.api.ApiHeader;
import com.zalnelia.web.auth.api.ApiHeaderParam;
import com.zalnelia.web.auth.api.ApiParam;
import com.zalnelia.web.auth.api.ApiPathParam;
import com.zalnelia.web.auth.api.ApiRequestBody;
import com.zalnelia.web.auth.api.StpmApi;

import java.util.Map;

@StpmApi(name = "echoApi")
public interface EchoApi {
    @Api(code = "ECHO_GET", method = "get")
    Map<String, Object> get(@ApiPathParam("id") String id, @ApiParam("q") String q, @ApiHeaderParam("X-H") String h);

    @Api(code = "ECHO_POST")
    @ApiHeader(header = "X-H", headerValue = "fixed")
    Map<String, Object> post(@ApiPathParam("id") String id, @ApiRequestBody Map<String, Object> body);
}
