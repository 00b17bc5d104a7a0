/*
 * Exposes two GET endpoints: one returns the registered features as a JSON string, and the other
 * ends the user's session and redirects the browser to the auth domain's logout page. Neither
 * method carries Feature, so FeatureAspect does not intercept them.
 */
package com.zalnelia.web.auth.controller;

import com.zalnelia.web.auth.UserInfo;
import com.zalnelia.web.auth.feature.FeatureLocal;
import com.zalnelia.web.auth.feature.FeatureLocalList;
import com.zalnelia.web.auth.feature.FeatureModel;
import com.zalnelia.web.auth.helper.json.IAuthJsonHelper;
import com.zalnelia.web.auth.session.SessionKey;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

@RestController
public class FeatureController {

    private Logger logger = LoggerFactory.getLogger(FeatureController.class);

    @Value("${auth.url.domain.default}")
    private String authDefault;

    /**
     * Appended to authDefault as the logout path. It is /logout when the property is unset.
     */
    @Value("${auth.url.logout:#{'/logout'}}")
    private String logoutPath;

    @Autowired
    private IAuthJsonHelper jsonHelper;

    @Autowired
    private FeatureLocalList features;

    @RequestMapping(value = "/stpm/loadFeatures", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public Object getFeatureInfo() {
        logger.info("Request for features");
        // Each FeatureLocal becomes its FeatureModel. The list is serialized to one JSON string
        // and sent as the 200 body.
        List<FeatureModel> featureModels = features.stream()
                .map(FeatureLocal::getModel)
                .collect(Collectors.toList());
        String json = jsonHelper.toJson(featureModels);

        return ResponseEntity.status(HttpStatus.OK).body(json);
    }

    @RequestMapping(value = "/stpm/logout", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public Object logout(HttpServletRequest request) {
        // Passing false means no session is created just to log out. With no session there is
        // nothing to invalidate, but the redirect below still runs.
        HttpSession session = request.getSession(false);
        if(session != null) {
            UserInfo userInfo = (UserInfo) session.getAttribute(SessionKey.USER_INFO);
            // Only a session that holds user info is invalidated. An anonymous session is left in
            // place and only logged.
            if(userInfo != null) {
                session.invalidate();
                logger.info("Redirect to logout domain");
            } else {
                logger.warn("An unauthen user try to logout");
            }
        }
        try {
            URI authUri = new URI(authDefault);
            UriComponentsBuilder authDomainBuilder = UriComponentsBuilder.newInstance().uri(authUri);
            // path appends to any path already in authDefault, so a base path /sso gives
            // /sso/logout.
            authDomainBuilder.path(logoutPath);
            URI authURL = authDomainBuilder.build().toUri();

            HttpHeaders headers = new HttpHeaders();
            headers.setLocation(authURL);
            // A 302 with a Location header sends the browser on to the auth domain's logout.
            return new ResponseEntity(headers, HttpStatus.FOUND);
        } catch (URISyntaxException e) {
            // Reached when authDefault is not a valid URI or building the redirect fails. The
            // error is only logged and no redirect is sent.
            logger.error(e.getMessage());
        } catch (Exception e) {
            logger.error(e.getMessage());
        }

        return ResponseEntity.status(HttpStatus.BAD_REQUEST);
    }
}
