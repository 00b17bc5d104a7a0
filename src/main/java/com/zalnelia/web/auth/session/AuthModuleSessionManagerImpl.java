/*
 * Keeps a concurrent map from session id to HttpSession so callers can look up live sessions by
 * id. Once Spring hands over the application context, the bean registers itself with the servlet
 * context as a listener. Container events then add sessions when they are created, drop them when
 * they are destroyed, and re-key them when an id changes. putSession lets callers add a session
 * the listener has not recorded.
 */
package com.zalnelia.web.auth.session;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.PostConstruct;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionIdListener;
import javax.servlet.http.HttpSessionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;

@Component
public class AuthModuleSessionManagerImpl implements IAuthModuleSessionManager, HttpSessionListener, HttpSessionIdListener, ApplicationContextAware {
    private Logger logger = LoggerFactory.getLogger(AuthModuleSessionManagerImpl.class);

    private final ConcurrentMap<String, HttpSession> sessionMap = new ConcurrentHashMap<>();

    @Override
    public HttpSession findSessionById(String sessionId) {
        // Unknown or already destroyed ids yield null.
        return sessionMap.getOrDefault(sessionId, null);
    }

    @Override
    public void putSession(HttpSession session) {
        // Keeps whichever session was first stored under this id rather than replacing it.
        sessionMap.putIfAbsent(session.getId(), session);
    }

    @Override
    public void sessionCreated(HttpSessionEvent se) {
        sessionMap.put(se.getSession().getId(), se.getSession());
        logger.info("session created " + se.getSession().getId());
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent se) {
        sessionMap.remove(se.getSession().getId());
        logger.info("session destroyed " + se.getSession().getId());
    }

    @Override
    public void sessionIdChanged(HttpSessionEvent se, String oldSessionId) {
        // The old id is removed first so it no longer resolves to the session.
        sessionMap.remove(oldSessionId);
        sessionMap.put(se.getSession().getId(), se.getSession());
    }

    @PostConstruct
    private void postConstruct() {
        logger.info("Create session manager");
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Assumes a web application context; any other context type fails this cast.
        ServletContext servletContext = ((WebApplicationContext)applicationContext).getServletContext();
        servletContext.addListener(this);
    }
}
