/*
 * Servlet filter in front of every request that routes by URL path. It answers three configurable
 * paths itself and never passes them on. The sign-in callback reads an encoded state and a login
 * token from the query and redirects back to the page recorded in that state. Two JSON endpoints
 * list the page and sidebar features, or their dependency links, allowed by the ACL stored in the
 * HTTP session. Any other request goes down the chain with its response wrapped in
 * StpmTemporaryResponse. Both JSON endpoints read the features list and the featureMap built at
 * startup.
 */
package com.zalnelia.web.auth;

import com.zalnelia.web.auth.feature.AcLocal;
import com.zalnelia.web.auth.feature.ComponentLocal;
import com.zalnelia.web.auth.feature.FeatureLocal;
import com.zalnelia.web.auth.feature.FeatureLocalList;
import com.zalnelia.web.auth.feature.FeatureMap;
import com.zalnelia.web.auth.feature.FeatureType;
import com.zalnelia.web.auth.helper.StpmTemporaryResponse;
import com.zalnelia.web.auth.helper.crypt.IAuthSimpleEncrypt;
import com.zalnelia.web.auth.helper.json.IAuthJsonHelper;
import com.zalnelia.web.auth.session.IAuthModuleSessionManager;
import com.zalnelia.web.auth.session.SessionKey;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class AuthFilter implements Filter {
    private final Logger logger = LoggerFactory.getLogger(AuthFilter.class);
    /**
     * Query parameter names read by the callback: "state" carries the encoded StateJson and
     * "token" the login token.
     */
    private final String TOKEN_PARAM_KEY = "state";
    private final String LOGIN_TOKEN_PARAM_KEY = "token";

    /**
     * The path defaults apply only when the property is absent; defaultDomain has no default and
     * must be configured.
     */
    @Value("${auth.url.redirect.path:#{'/signin-stpm'}}")
    private String redirectPath;
    @Value("${auth.url.components.path:#{'/stpm-component'}}")
    private String componentsPath;
    @Value("${auth.url.acl.path:#{'/stpm-acl'}}")
    private String aclPath;
    @Value("${auth.url.domain.default}")
    private String defaultDomain;

    @Autowired
    private IAuthJsonHelper jsonHelper;

    @Autowired
    private FeatureLocalList features;

    @Autowired
    private FeatureMap featureMap;

    @Autowired
    private IAuthSimpleEncrypt simpleEncrypt;

    @Autowired
    private IAuthModuleSessionManager sessionManager;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        logger.info("Start auth module filter");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        URL url = new URL(req.getRequestURL().toString());
        String requestPath = url.getPath();
        String queryString = req.getQueryString();
        // Matching uses contains, so a path such as /app/signin-stpm/x also routes here. The
        // checks run in this order, so a path containing both the redirect path and another path
        // goes to the redirect handler.
        if (requestPath.contains(redirectPath)) {
            processRedirectRequest(url, req, queryString, httpResponse);
        } else if (requestPath.contains(componentsPath)) {
            processComponentsRequest(req, httpResponse);
        } else if(requestPath.contains(aclPath)) {
            processAclRequest(req, httpResponse);
        } else {
            // Only requests outside the three paths reach the rest of the chain, and they receive
            // the wrapper instead of the raw response.
            StpmTemporaryResponse temporaryResponse = new StpmTemporaryResponse(httpResponse, requestPath, defaultDomain);
            chain.doFilter(request, temporaryResponse);
        }
    }

    private void processAclRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
        logger.info("Request acl " + httpRequest.getRequestURL());
        // getSession(true) creates a session if none exists; when the session holds no ACL, the
        // method writes nothing and returns.
        HttpSession session = httpRequest.getSession(true);
        // The ACL is a set of feature identity strings (methodName:className), compared to
        // getIdentityInfo below.
        Set<String> acl = (Set<String>) session.getAttribute(SessionKey.ACL);
        if (acl != null) {
            List<FeatureLocal> components = features.stream().filter(f -> acl.contains(f.getIdentityInfo()) && (f.getSetting().featureType() == FeatureType.PAGE || f.getSetting().featureType() == FeatureType.SIDEBAR)).collect(Collectors.toList());
            List<AcLocal> accessControlList = new ArrayList<>();
            components.forEach(c -> {
                // Adds one entry per required dependency of each allowed feature: the feature's
                // url, the dependency's script alias and the url of the feature that alias
                // resolves to in featureMap. E.g. a page with two required dependencies adds two
                // entries, a page with none adds nothing, and useOnly dependencies never appear.
                c.getDependencies().forEach(d -> {
                    FeatureLocal dFeature = featureMap.get(d.getIdentityInfo());
                    accessControlList.add(new AcLocal(c.getSetting().url(), d.getScriptAlias(), dFeature.getSetting().url()));
                });
            });
            // Create json
            Gson gson = new Gson();
            String aclJson = gson.toJson(accessControlList);
            byte[] compByte = aclJson.getBytes(StandardCharsets.UTF_8);
            httpResponse.setStatus(HttpServletResponse.SC_OK);
            httpResponse.setContentType("application/json");
            // Writing, flushing and closing commits the response here; the chain is never called
            // for this path.
            httpResponse.getOutputStream().write(compByte);
            httpResponse.getOutputStream().flush();
            httpResponse.getOutputStream().close();
        }
    }

    private void processComponentsRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
        logger.info("Request components " + httpRequest.getRequestURL());
        HttpSession session = httpRequest.getSession(true);
        Set<String> acl = (Set<String>) session.getAttribute(SessionKey.ACL);
        if (acl != null) {
            // Each allowed PAGE or SIDEBAR feature becomes a ComponentLocal with component name,
            // url, name, short name and a type label, "Page" or "Sidebar".
            List<ComponentLocal> components = features.stream()
                    .filter(f -> acl.contains(f.getIdentityInfo()) && (f.getSetting().featureType() == FeatureType.PAGE || f.getSetting().featureType() == FeatureType.SIDEBAR))
                    .map(f -> new ComponentLocal(f.getSetting().componentName(),
                            f.getSetting().url(),
                            f.getSetting().name(),
                            f.getSetting().shortName(),
                            f.getSetting().featureType() == FeatureType.PAGE ? "Page" : "Sidebar"))
                    .collect(Collectors.toList());
            // Create json
            Gson gson = new Gson();
            String compJson = gson.toJson(components);
            byte[] compByte = compJson.getBytes("UTF-8");
            httpResponse.setStatus(HttpServletResponse.SC_OK);
            httpResponse.setContentType("application/json");
            httpResponse.getOutputStream().write(compByte);
            httpResponse.getOutputStream().flush();
            httpResponse.getOutputStream().close();
        }

    }

    private void processRedirectRequest(URL url, HttpServletRequest req, String queryString, HttpServletResponse httpResponse) throws IOException {
        try {
            logger.info("3rd party request call back: " + url.toString());
            // Rebuilds the URI from the path plus the raw query string so the parameters can be
            // read as a multi-value map; only the first value of each is used.
            UriComponents uriComponents =
                    UriComponentsBuilder.fromUriString(req.getRequestURI())
                            .query(queryString).build();
            MultiValueMap<String, String> queryMap = uriComponents.getQueryParams();
            // A missing parameter makes get return null, so get(0) throws and the catch turns it
            // into 400.
            String encodeJson = queryMap.get(TOKEN_PARAM_KEY).get(0);
            // The state is decoded by simpleEncrypt and parsed as StateJson, which supplies the
            // session id and the URL to return to.
            String json = simpleEncrypt.decode(encodeJson);
            StateJson stateJson = jsonHelper.getGson().fromJson(json, StateJson.class);
            // The token goes to the session named in the state, not to the session of the callback
            // request itself.
            HttpSession session = sessionManager.findSessionById(stateJson.getSessionId());
            if (session != null) {
                String loginToken = queryMap.get(LOGIN_TOKEN_PARAM_KEY).get(0);
                // The token is stored before redirecting, so the page loaded after the redirect
                // can already read it from that session.
                session.setAttribute(SessionKey.LOGIN_TOKEN, loginToken);
                String pageDomain = stateJson.getRequestURL();
                logger.info("Process call back success, redirect to: " + pageDomain);
                httpResponse.sendRedirect(pageDomain);
            } else {
                logger.error("UNAUTHORIZED call back request");
                // An unknown session id gives 401.
                httpResponse.sendError(HttpStatus.UNAUTHORIZED.value());
            }

        } catch (Exception e) {
            // Any failure in decoding, parsing or lookup ends as 400, and only the exception
            // message is logged.
            logger.error(e.getMessage());
            httpResponse.sendError(HttpStatus.BAD_REQUEST.value());
        }
    }

    @Override
    public void destroy() {
        logger.info("Stop auth module filter");
    }
}
