/*
 * Contract for looking up and registering HTTP sessions by their id.
 */
package com.zalnelia.web.auth.session;

import javax.servlet.http.HttpSession;

public interface IAuthModuleSessionManager {
    HttpSession findSessionById(String sessionId);

    void putSession(HttpSession session);
}
