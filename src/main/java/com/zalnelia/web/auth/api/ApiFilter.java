/*
 * Servlet filter that calls the request helper's reloadApi once when the filter starts, and again
 * whenever a request path begins with the configured notify path. Such requests are answered with
 * status 200 and never reach the rest of the chain; all other requests pass straight through.
 */
package com.zalnelia.web.auth.api;

import com.zalnelia.web.auth.helper.request.IStpmApiRequestHelper;

import java.io.IOException;
import java.net.URL;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class ApiFilter implements Filter {
    private final Logger logger = LoggerFactory.getLogger(ApiFilter.class);
    @Autowired
    private IStpmApiRequestHelper stpmApiRequestHelper;
    /**
     * Defaults to /stpm/notify/api when the property is absent.
     */
    @Value("${auth.url.domain.api.noty:#{'/stpm/notify/api'}}")
    private String reloadApiPath;
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        logger.info("Start api calling filter");
        stpmApiRequestHelper.reloadApi();
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest )request;
        URL url = new URL(req.getRequestURL().toString());
        String requestPath = url.getPath();
        // Prefix match: /stpm/notify/api/x also triggers a reload, while /app/stpm/notify/api does
        // not.
        if(requestPath.indexOf(reloadApiPath)==0){
            HttpServletResponse httpResponse = ((HttpServletResponse) response);
            stpmApiRequestHelper.reloadApi();
            // No body is written; the caller only gets the status.
            httpResponse.setStatus(HttpServletResponse.SC_OK);
        }else{
            chain.doFilter(request, response);
        }
    }

    @Override
    public void destroy() {

    }
}
