package com.zalnelia.web.auth;

/**
 * State sent to the sign-in server and read back by the sign-in callback
 */
public class StateJson {

    private String sessionId;
    private String requestURL;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getRequestURL() {
        return requestURL;
    }

    public void setRequestURL(String requestURL) {
        this.requestURL = requestURL;
    }
}
