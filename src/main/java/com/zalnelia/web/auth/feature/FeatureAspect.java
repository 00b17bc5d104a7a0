/*
 * Intercepts every method annotated with Feature and decides, per request, whether to run it, send
 * the user to the external auth login, or answer with an error. proceedController reads the
 * annotation and tries a cookie-based token refresh, then branches on protectType. Unprotected
 * calls proceed at once. AUTHEN_ONLY needs user info and a sidebar in the session. AUTHORIZATION
 * also checks the method's identity against an ACL cached in the session. Login takes two
 * requests: the first redirects to the auth domain, and a later one that finds LOGIN_TOKEN in the
 * session completes it by fetching user info and the sidebar. buildReturnType shapes every result
 * that does not proceed so it fits the controller kind and a Callable return type.
 */
package com.zalnelia.web.auth.feature;

import com.zalnelia.web.auth.AuthErrorCodes;
import com.zalnelia.web.auth.SidebarRecord;
import com.zalnelia.web.auth.StateJson;
import com.zalnelia.web.auth.UserInfo;
import com.zalnelia.web.auth.helper.GeneralRestResponse;
import com.zalnelia.web.auth.helper.crypt.IAuthSimpleEncrypt;
import com.zalnelia.web.auth.helper.json.IAuthJsonHelper;
import com.zalnelia.web.auth.helper.request.IAuthAPIRequestHelper;
import com.zalnelia.web.auth.session.IAuthModuleSessionManager;
import com.zalnelia.web.auth.session.SessionKey;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.util.UriComponentsBuilder;

@Aspect
@Component
public class FeatureAspect {
    private final Logger logger = LoggerFactory.getLogger(FeatureAspect.class);
    /**
     * Query parameter names used by buildAuthURI for the login URI and for its return URL.
     */
    private final String RETURN_URL_PARAM_KEY = "ReturnUrl";
    private final String CLIENTID_URL_PARAM_KEY = "clientId";
    private final String TOKEN_PARAM_KEY = "state";
    private final String LOGIN_TOKEN_PARAM_KEY = "token";

    @Value("${auth.url.domain.login:#{'/login-stpm'}}")
    private String authLoginPath;

    @Value("${auth.url.redirect.path:#{'/signin-stpm'}}")
    private String redirectPath;

    @Value("${auth.client.id}")
    private String clientId;

    /**
     * Compared against the string "true". When it matches, the ACL and the sidebar are built from
     * the local feature list instead of being requested from the auth API.
     */
    @Value("${auth.client.debug:#{false}}")
    private String isDebug;

    @Value("${auth.url.domain.default}")
    private String authDefault;

    @Autowired
    private IAuthModuleSessionManager sessionManager;

    @Autowired
    private IAuthJsonHelper jsonHelper;

    @Autowired
    private IAuthSimpleEncrypt simpleEncrypt;

    @Autowired
    private IAuthAPIRequestHelper apiRequestHelper;

    @Autowired
    private FeatureLocalList features;

    /**
     * Sentinel that continuesLoginProgress returns when login completed without running the
     * controller. checkAuthorization compares against it by identity to know it should go on to
     * the ACL check.
     */
    private Object nullObject = new Object();

    @Around("@annotation(Feature)")
    public Object proceedController(ProceedingJoinPoint joinPoint) throws Throwable {

        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        Method method = signature.getMethod();
        String methodName = method.getName();
        String controllerName = method.getDeclaringClass().getName();

        Feature feature = method.getAnnotation(Feature.class);
        // True only when the declared return type is exactly Callable. Early results are then
        // wrapped in a Callable so they match the method's signature.
        boolean isCallable = method.getReturnType().equals(Callable.class);

        String protectType = feature.protectType();
        int featureType = feature.featureType();
        int controllerType = 0;

        // controllerType 1 means the result is a ResponseEntity (the API or business-logic bit is
        // set), and 0 means it is a view name. Example: PAGE gives 0, while API|PAGE gives 1.
        if (FeatureType.isApi(featureType) || FeatureType.isBusinessLogic(featureType)) {
            controllerType = 1;
        }

        // The key looked up in the ACL, in the form methodName:fully qualified class name.
        String identityInfo = MessageFormat.format("{0}:{1}", methodName, controllerName);

        ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        HttpServletRequest request = requestAttributes.getRequest();
        HttpServletResponse response = requestAttributes.getResponse();
        Cookie[] cookies = request.getCookies();
        // The value of the first LTK cookie. It is null when the request has no cookies or no LTK
        // cookie.
        String cookiesToken = cookies == null ? null : Arrays.stream(cookies)
                .filter(s -> s.getName().equals("LTK"))
                .map(Cookie::getValue).findFirst().orElse(null);
        String requestURL = request.getRequestURL().toString();
        logger.info("[" + protectType + "][" + featureType + "] Request url: " + requestURL);

        URL url = new URL(requestURL);

        // Creates a session if none exists, so every intercepted call has one, even an unprotected
        // one.
        HttpSession session = request.getSession(true);
        //Fill Default page in session
        session.setAttribute(SessionKey.DEFAULT_PAGE, authDefault);

        // Runs before the switch, so user info restored from the LTK cookie is already in the
        // session when the protect checks read it.
        tryRefreshToken(session, cookiesToken, url);

        //Check if un authenticate
        switch (protectType) {
            case ProtectType.NOT_PROTECTED: {
                return joinPoint.proceed();
            }
            case ProtectType.AUTHEN_ONLY: {
                // Both user info and sidebar must be present. If either is missing, the login flow
                // runs even when user info was just refreshed.
                if (session.getAttribute(SessionKey.USER_INFO) == null
                        || session.getAttribute(SessionKey.SIDE_BAR_RECORDS) == null) {
                    return checkAuthenticationOnly(session, response, url, requestURL, featureType, controllerType, isCallable, joinPoint);
                } else {
                    return joinPoint.proceed();
                }
            }
            case ProtectType.AUTHORIZATION: {
                return checkAuthorization(session, response, url, requestURL, identityInfo, featureType, controllerType, isCallable, joinPoint);
            }
            default: {
                // An unknown protectType string gets the ProtectTypeNotFound error instead of
                // running the method.
                return buildReturnType(controllerType, HttpStatus.OK, null, true,
                        "error", isCallable, GeneralRestResponse.create(false, null, AuthErrorCodes.ProtectTypeNotFound)).get();
            }
        }
    }

    /**
     * Acts only when the session has no user info and an LTK cookie exists. It exchanges the
     * cookie token for user info and stores whatever comes back, so a null result leaves the
     * session without user info.
     */
    private void tryRefreshToken(HttpSession session, String cookiesToken, URL url) {
        //Refresh token
        if(session.getAttribute(SessionKey.USER_INFO) == null && cookiesToken != null) {
            String reqDomain = extractDomain(url);
            String redirectURL = reqDomain + redirectPath;
            UserInfo userInfo = apiRequestHelper.refreshToken(cookiesToken, redirectURL);
            session.setAttribute(SessionKey.USER_INFO, userInfo);
        }
    }

    private Object checkAuthorization(HttpSession session, HttpServletResponse response, URL url, String requestURL,
                                      String identityInfo, int featureType, int controllerType, boolean isCallable, ProceedingJoinPoint joinPoint) throws Throwable {
        //Check if need login process
        if(session.getAttribute(SessionKey.USER_INFO) == null
            || session.getAttribute(SessionKey.SIDE_BAR_RECORDS) == null) {
            // No login token means the user has not come back from the auth domain, so the
            // redirect starts. Otherwise the login is finished with continueProcess false, so the
            // ACL check still runs afterwards.
            if (session.getAttribute(SessionKey.LOGIN_TOKEN) == null) {
                //Step 1
                return startLoginProgress(session, requestURL, featureType, controllerType, isCallable, url);
            } else {
                //Step 2
                Object result = continuesLoginProgress(session, response, url, controllerType, isCallable, joinPoint, false);
                // Any result other than the sentinel is an error response from the login step and
                // is returned unchanged.
                if(result != nullObject) return result;
            }
        }
        //Step 3
        UserInfo userInfo = (UserInfo) session.getAttribute(SessionKey.USER_INFO);
        // The ACL is fetched once per session and then reused from the session attribute.
        if(session.getAttribute(SessionKey.ACL) == null) {
            String uToken = userInfo.getUserToken();
            Set<String> aclReq;
            if(isDebug != null && isDebug.equals("true")) {
                aclReq = features.stream().map(FeatureLocal::getIdentityInfo).collect(Collectors.toSet());
            } else {
                aclReq = apiRequestHelper.requestACL(uToken);
                appendDependence(aclReq);
            }

            // Storing a null ACL has the same effect as removing the attribute, so the next
            // request asks for it again.
            session.setAttribute(SessionKey.ACL, aclReq);
        }

        //Step 4
        Set<String> acl = (Set<String>) session.getAttribute(SessionKey.ACL);

        // A missing ACL, or an identity not in it, yields the Unauthorize error with HTTP 200 for
        // REST callers, or the "error" view for page callers.
        if(acl == null || !acl.contains(identityInfo)) {
            logger.warn("User [" + userInfo.getFullName() + "][" + userInfo.getCode() + "], with roles: ["
                    + userInfo.getRoles() + "] try to access: " + identityInfo);
            return buildReturnType(controllerType, HttpStatus.OK, null, true,
                    "error", isCallable, GeneralRestResponse.create(false, null, AuthErrorCodes.Unauthorize)).get();
        }

        return joinPoint.proceed();
    }

    /**
     * Called only when user info or sidebar is missing. It uses the same two-step login as
     * checkAuthorization but passes continueProcess true, so a successful login runs the
     * controller directly.
     */
    private Object checkAuthenticationOnly(HttpSession session, HttpServletResponse response, URL url, String requestURL,
                                           int featureType, int controllerType, boolean isCallable, ProceedingJoinPoint joinPoint) throws Throwable {
        //Check if need login process
        if (session.getAttribute(SessionKey.LOGIN_TOKEN) == null) {
            return startLoginProgress(session, requestURL, featureType, controllerType, isCallable, url);
        } else {
            return continuesLoginProgress(session, response, url, controllerType, isCallable, joinPoint, true);
        }
    }

    /**
     * Returns a redirect shaped for the controller. API and business-logic features get 303 See
     * Other with a Location header and no body. Page and sidebar features get the view name
     * "redirect:" plus the URI. A featureType with none of these four bits, such as 0, throws.
     */
    private Object startLoginProgress(HttpSession session, String requestURL, int featureType, int controllerType, boolean isCallable, URL url) throws Throwable {
        String reqDomain = extractDomain(url);
        String redirectURL = reqDomain + redirectPath;
        URI authURL = buildAuthURI(session.getId(), redirectURL, requestURL);

        if (FeatureType.isApi(featureType) || FeatureType.isBusinessLogic(featureType)) {
            HttpHeaders headers = new HttpHeaders();
            headers.setLocation(authURL);
            logger.info("Redirect rest controller to auth domain: " + authURL.toURL().toString());

            return buildReturnType(controllerType, HttpStatus.SEE_OTHER, headers, false, null, isCallable, null).get();

        } else if (FeatureType.isPage(featureType) || FeatureType.isSidebar(featureType)) {
            String redirectPrefix = "redirect:";
            String redirect = redirectPrefix + authURL.toURL().toString();
            logger.info("Redirect view controller to auth domain: " + authURL.toURL().toString());
            return buildReturnType(controllerType, null, null, false, redirect, isCallable, nullObject).get();

        } else {
            throw new Throwable("Unhandled feature type " + featureType);
        }
    }

    private Object continuesLoginProgress(HttpSession session, HttpServletResponse response, URL url, int controllerType,
                                          boolean isCallable, ProceedingJoinPoint joinPoint, boolean continueProcess) throws Throwable {
        String reqDomain = extractDomain(url);
        String redirectURL = reqDomain + redirectPath;

        // The token is read and cleared before use, so it works only once. After any failure, the
        // next request finds no token and starts a new redirect.
        String loginToken = (String) session.getAttribute(SessionKey.LOGIN_TOKEN);
        session.setAttribute(SessionKey.LOGIN_TOKEN, null);

        //Step 2.1
        UserInfo userInfo = (UserInfo) session.getAttribute(SessionKey.USER_INFO);
        // User info may already be in the session from tryRefreshToken. Only in that case is the
        // token exchange skipped.
        if (userInfo == null) {
            userInfo = apiRequestHelper.requestUserInfo(loginToken, redirectURL);
        }

        if (userInfo != null) {
            //Step 2.2
            Cookie tokenCookie = new Cookie("LTK", userInfo.getUserToken());
            tokenCookie.setHttpOnly(true);
            tokenCookie.setSecure("https".equalsIgnoreCase(url.getProtocol()));
            response.addCookie(tokenCookie);

            //Step 2.3
            List<SidebarRecord> sidebarRecords;

            // In debug mode the sidebar lists every local feature with the SIDEBAR bit, each built
            // against the request domain.
            if (isDebug != null && isDebug.equals("true")) {
                sidebarRecords = features.stream()
                        .filter(f -> FeatureType.isSidebar(f.getSetting().featureType()))
                        .map(f -> f.getSidebarRecord(reqDomain)).collect(Collectors.toList());
            } else {
                sidebarRecords = apiRequestHelper.requestSideBar(userInfo.getUserToken(), reqDomain);
            }

            if (sidebarRecords != null) {
                ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest().changeSessionId();
                session.setAttribute(SessionKey.USER_INFO, userInfo);
                session.setAttribute(SessionKey.SIDE_BAR_RECORDS, sidebarRecords);

                // checkAuthenticationOnly passes true and runs the controller here.
                // checkAuthorization passes false and gets the sentinel so it can still check the
                // ACL.
                if (continueProcess) {
                    return joinPoint.proceed();
                } else {
                    return nullObject;
                }
            } else {
                // A null sidebar aborts the login without storing user info, returning
                // AuthenticationFail_Sidebar.
                logger.error("Authen Fail: Can't get side bar");
                return buildReturnType(controllerType, HttpStatus.OK, null, true,
                        "error", isCallable, GeneralRestResponse.create(false, null, AuthErrorCodes.AuthenticationFail_Sidebar)).get();
            }
        } else {
            logger.error("Authen Fail: Can't get userinfo");
            return buildReturnType(controllerType, HttpStatus.OK, null, true,
                    "error", isCallable, GeneralRestResponse.create(false, null, AuthErrorCodes.AuthenticationFail_UserInfo)).get();
        }
    }

    /**
     * Adds to an ACL from the API the dependencies of the features it grants. Dependency strings
     * are built as methodName:class name, and only those that match a registered feature not
     * already granted are added. Example: an ACL holding list:app.UserCtl, whose feature depends
     * on detail with the default controller, gains detail:app.UserCtl if that feature is
     * registered. Only one level is added, because dependence is computed before anything is
     * added. The set is changed in place, and a null ACL is left as is.
     */
    private void appendDependence(Set<String> aclReq) {
        if(aclReq != null) {
            Set<String> dependence = features.stream()
                    .filter(f -> aclReq.contains(f.getIdentityInfo()))
                    .map(FeatureLocal::getDependencies)
                    .flatMap(Collection::stream)
                    .map(d -> MessageFormat.format("{0}:{1}", d.getMethodName(), d.getController().getName()))
                    .collect(Collectors.toSet());

            Set<String> managedFeatures = features.stream()
                    .filter(f -> dependence.contains(f.getIdentityInfo())
                        && !aclReq.contains(f.getIdentityInfo()))
                    .map(FeatureLocal::getIdentityInfo)
                    .collect(Collectors.toSet());

            aclReq.addAll(managedFeatures);
        }
    }

    /**
     * For controllerType 1 the result is a ResponseEntity with the given status, optional headers
     * and body. For 0 it is a view name, which is "error" whenever isError is set or page is null.
     * Either one is wrapped in a Callable when isCallable is set. Any other controllerType gives
     * an empty Optional, but proceedController only assigns 0 or 1.
     */
    private Optional<Object> buildReturnType(int controllerType, HttpStatus httpStatus, HttpHeaders headers,
                                             boolean isError, String page, boolean isCallable, Object body) {
        if(controllerType == 1) {
            ResponseEntity entity;
            if(headers != null) {
                entity = ResponseEntity.status(httpStatus)
                        .headers(headers)
                        .body(body);
            } else {
                entity = ResponseEntity.status(httpStatus)
                        .body(body);
            }
            if(isCallable) {
                Callable<ResponseEntity> callable = () -> {
                    return entity;
                };
                return Optional.of(callable);
            } else {
                return Optional.of(entity);
            }
        } else if(controllerType == 0) {
            String pageReturn = "error";
            if(!isError && page != null) {
                pageReturn = page;
            }
            if(isCallable) {
                // Copied to a new local because pageReturn is reassigned, and a lambda can capture
                // only effectively final variables.
                String callablePage = pageReturn;
                Callable<String> callable = () -> {
                    return callablePage;
                };
                return Optional.of(callable);
            } else {
                return Optional.of(pageReturn);
            }
        } else {
            return Optional.empty();
        }
    }

    /**
     * Builds <authDefault><login path>?clientId=<id>&ReturnUrl=<request domain><redirect
     * path>?state=<encoded JSON>. The state JSON holds the current session id and the original
     * request URL and is encoded with simpleEncrypt. path appends to any path already in
     * authDefault.
     */
    private URI buildAuthURI(String sessionId, String redirectUrl, String requestURL) throws Throwable {
        URI authUri = new URI(authDefault);
        UriComponentsBuilder authDomainBuilder = UriComponentsBuilder.newInstance().uri(authUri);
        authDomainBuilder.path(authLoginPath);
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<>();
        queryParams.add(CLIENTID_URL_PARAM_KEY, clientId);

        //Build state json
        StateJson stateJson = new StateJson();
        stateJson.setSessionId(sessionId);
        stateJson.setRequestURL(requestURL);
        String json = jsonHelper.toJson(stateJson);
        String encodeJson = simpleEncrypt.encode(json);

        //Build redirectUrl
        String fullRedirectUrl = UriComponentsBuilder.newInstance()
                .uri(new URI(redirectUrl))
                .queryParam(TOKEN_PARAM_KEY, encodeJson)
                .build()
                .toString();

        queryParams.add(RETURN_URL_PARAM_KEY, fullRedirectUrl);
        return authDomainBuilder.queryParams(queryParams)
                .build()
                .toUri();
    }

    private String extractDomain(URL url) {
        StringBuilder builder = new StringBuilder();
        builder.append(url.getProtocol() + "://");
        builder.append(url.getHost());
        if(url.getPort() > 0) {
            builder.append(":" + url.getPort());
        }

        logger.info("Extract domain: " + builder.toString());
        return builder.toString();
    }
}
