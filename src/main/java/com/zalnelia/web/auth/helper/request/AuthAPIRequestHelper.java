/*
 * Client for the authentication server. Every call builds its URL from the base
 * auth.url.domain.default plus a configured path, and sends the client id either as a form field
 * or as a header. The user-info and refresh calls post a form with the token, redirect URI and
 * client credentials, then Base64-decode the body and split it into line-based UserInfo fields.
 * The ACL call posts a form and reads the Data array of a JSON object as a set of strings. The
 * sidebar call sends a GET with header credentials and parses a JSON list. Every public method
 * logs any exception or non-2xx status and returns null.
 */
package com.zalnelia.web.auth.helper.request;

import com.zalnelia.web.auth.SidebarRecord;
import com.zalnelia.web.auth.UserInfo;
import com.zalnelia.web.auth.helper.crypt.IAuthSimpleEncrypt;
import com.zalnelia.web.auth.helper.json.IAuthJsonHelper;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import java.net.URI;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class AuthAPIRequestHelper implements IAuthAPIRequestHelper {
    private Logger logger = LoggerFactory.getLogger(AuthAPIRequestHelper.class);

    /**
     * These names serve as form field names and, in requestSideBar, as header names.
     */
    private static final String CLIENTID_PARAM_KEY = "clientId";
    private static final String CLIENT_SECRET_PARAM_KEY = "clientSecret";
    private static final String LTOKEN_PARAM_KEY = "l_Token";
    private static final String UTOKEN_PARAM_KEY = "u_Token";

    /**
     * The SpEL fallback after the colon supplies the path when the property is absent, here
     * /token.
     */
    @Value("${auth.url.domain.user:#{'/token'}}")
    private String authUserTokenPath;

    @Value("${auth.url.domain.token.refresh:#{'/refresh-token'}}")
    private String authRefreshTokenPath;

    @Value("${auth.url.domain.sidebar:#{'/api/sidebar'}}")
    private String userSidebarPath;

    /**
     * This property, like the client id and secret, has no fallback, so a missing property makes
     * bean creation fail.
     */
    @Value("${auth.url.domain.default}")
    private String authDefault;

    @Value("${auth.url.domain.acl:#{'/api/Authorize'}}")
    private String aclPath;

    @Value("${auth.url.redirect.path:#{'/signin-stpm'}}")
    private String redirectPath;

    @Value("${auth.client.id}")
    private String clientId;

    @Value("${auth.client.secret}")
    private String clientSecret;
    @Autowired
    private IAuthJsonHelper jsonHelper;

    @Autowired
    private IAuthSimpleEncrypt simpleEncrypt;

    /**
     * One RestTemplate with default settings is shared by all calls on this instance.
     */
    private RestTemplate restTemplate = new RestTemplate();
    /**
     * A run of CR and LF characters counts as one separator, so CRLF endings and blank lines
     * between fields leave no empty entries in the middle.
     */
    private static final String USERINFO_SPLIT_REGEX = "[\r\n]+";

    @Override
    public UserInfo requestUserInfo(String lToken, String redirectUrl) {
        try {
            HttpEntity<MultiValueMap<String, String>> request = getUserInfoRequest(lToken, redirectUrl);
            // path() appends to the base URI's path: a base path /sso with /token gives
            // /sso/token.
            URI authUri = new URI(authDefault);
            UriComponentsBuilder authDomainBuilder = UriComponentsBuilder.newInstance().uri(authUri);
            authDomainBuilder.path(authUserTokenPath);
            ResponseEntity<String> response = restTemplate.postForEntity(authDomainBuilder.build().toString(), request,
                    String.class);
            if (response.getStatusCode().is2xxSuccessful()) {
                String encodeBody = response.getBody();
                // The decoded string is turned back into bytes with the platform default charset
                // and then read again as UTF-8.
                String userInfoString = new String(simpleEncrypt.decode(encodeBody).getBytes(), "utf-8");
                return buildUserInfoFromString(userInfoString);
            } else {
                logger.warn("[RequestUserInfo] return unexpected code: " + response.getStatusCode().name() + "("
                        + response.getStatusCodeValue() + ")");
            }
        } catch (Exception e) {
            // Only the message is logged, and the caller gets null for any failure, including a
            // malformed response.
            logger.error(e.getMessage());
        }
        return null;
    }

    private HttpEntity<MultiValueMap<String, String>> getUserInfoRequest(String lToken, String redirectUrl) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        MultiValueMap<String, String> map = getUserInfoRequestBody(lToken, redirectUrl);
        return new HttpEntity<>(map, headers);
    }

    @Override
    public UserInfo refreshToken(String cookiesToken, String redirectUrl) {
        try {
            HttpEntity<MultiValueMap<String, String>> request = getUserInfoRequest(cookiesToken, redirectUrl);
            URI authUri = new URI(authDefault);
            UriComponentsBuilder authDomainBuilder = UriComponentsBuilder.newInstance().uri(authUri);
            authDomainBuilder.path(authRefreshTokenPath);
            ResponseEntity<String> response = restTemplate.postForEntity(authDomainBuilder.build().toString(), request,
                    String.class);
            if (response.getStatusCode().is2xxSuccessful()) {
                String encodeBody = response.getBody();
                String userInfoString = new String(simpleEncrypt.decode(encodeBody).getBytes(), "utf-8");
                return buildUserInfoFromString(userInfoString);
            } else {
                logger.warn("[RequestUserInfo] return unexpected code: " + response.getStatusCode().name() + "("
                        + response.getStatusCodeValue() + ")");
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        return null;
    }

    /**
     * LinkedMultiValueMap keeps insertion order, so the form body lists token, redirectUri,
     * clientId and clientSecret in that order.
     */
    private MultiValueMap<String, String> getUserInfoRequestBody(String cookiesToken, String redirectUrl) {
        MultiValueMap<String, String> map = new LinkedMultiValueMap<>();
        map.add("token", cookiesToken);
        map.add("redirectUri", redirectUrl);
        map.add(CLIENTID_PARAM_KEY, this.clientId);
        map.add(CLIENT_SECRET_PARAM_KEY, clientSecret);
        return map;
    }

    /**
     * Build user info from string separated by line breaks
     */
    private UserInfo buildUserInfoFromString(String userInfoString) {
        UserInfo userInfo = new UserInfo();

        // Fields are positional: token, code, email, full name, then one role per remaining line.
        String[] params = userInfoString.split(USERINFO_SPLIT_REGEX);
        // More than four entries are required, so at least one role line must be present. Five
        // lines give one role, while four lines throw IllegalArgumentException, which the public
        // callers catch and turn into null.
        if (params.length > 4) {
            userInfo.setUserToken(params[0].trim());
            userInfo.setCode(params[1].trim());
            userInfo.setEmail(params[2].trim());
            userInfo.setFullName(params[3].trim());
            for (int i = 4; i < params.length; i++) {
                String role = params[i].trim();
                // Lines that are blank after trimming are not added as roles. This relies on
                // getRoles() returning a collection that accepts additions.
                if (role.length() > 0) {
                    userInfo.getRoles().add(role);
                }
            }

            return userInfo;
        } else {
            throw new IllegalArgumentException("Invalid user info response");
        }
    }

    @Override
    public Set<String> requestACL(String uToken) {
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

            // Unlike the sidebar call, the credentials here travel as form fields, and the client
            // secret is included.
            MultiValueMap<String, String> map = new LinkedMultiValueMap<>();
            map.add("token", uToken);
            map.add(CLIENTID_PARAM_KEY, this.clientId);
            map.add(CLIENT_SECRET_PARAM_KEY, this.clientSecret);

            HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(map, headers);
            URI authUri = new URI(authDefault);
            UriComponentsBuilder authDomainBuilder = UriComponentsBuilder.newInstance().uri(authUri);
            authDomainBuilder.path(aclPath);

            ResponseEntity<String> response = restTemplate.postForEntity(authDomainBuilder.build().toString(), request,
                    String.class);
            if (response.getStatusCode().is2xxSuccessful()) {
                String aclData = response.getBody();
                // The body must be a JSON object whose Data field is an array. Its elements become
                // a Set, so duplicates collapse and an empty array yields an empty set.
                JsonArray aclString = jsonHelper.extractArrayValueFromAFieldGson("Data", aclData);
                Set<String> records = jsonHelper.getGson().fromJson(aclString, new TypeToken<Set<String>>() {
                }.getType());
                return records;
            } else {
                logger.warn("[RequestACL] return unexpected code: " + response.getStatusCode().name() + "("
                        + response.getStatusCodeValue() + ")");
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        return null;
    }

    @Override
    public List<SidebarRecord> requestSideBar(String uToken, String domain) {
        try {
            HttpHeaders headers = new HttpHeaders();
            // The credentials and the domain go in request headers, and the client secret is not
            // sent on this call.
            headers.add(CLIENTID_PARAM_KEY, this.clientId);
            headers.add("domain", domain);
            headers.add("token", uToken);

            HttpEntity<?> request = new HttpEntity<>(headers);
            URI authUri = new URI(authDefault);
            UriComponentsBuilder authDomainBuilder = UriComponentsBuilder.newInstance().uri(authUri);
            authDomainBuilder.path(userSidebarPath);

            ResponseEntity<String> response = restTemplate.exchange(authDomainBuilder.build().toString(), HttpMethod.GET,
                    request, String.class);
            if (response.getStatusCode().is2xxSuccessful()) {
                String sideBarJson = response.getBody();
                // The body must be a top-level JSON array of sidebar records.
                List<SidebarRecord> records = jsonHelper.getGson().fromJson(sideBarJson,
                        new TypeToken<List<SidebarRecord>>() {
                        }.getType());
                return records;
            } else {
                logger.warn("[RequestSideBar] return unexpected code: " + response.getStatusCode().name() + "("
                        + response.getStatusCodeValue() + ")");
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        return null;
    }

}
