package com.zalnelia.web.auth.helper;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The response that AuthFilter hands down the chain
 */
public class StpmTemporaryResponse extends HttpServletResponseWrapper {

    public StpmTemporaryResponse(HttpServletResponse response, String requestPath, String defaultDomain) {
        super(response);
    }
}
