/*
 * Contract for calls to the auth server: user info from a login token, token refresh, the
 * access-control list, and sidebar records for a user token.
 */
package com.zalnelia.web.auth.helper.request;

import com.zalnelia.web.auth.SidebarRecord;
import com.zalnelia.web.auth.UserInfo;

import java.util.List;
import java.util.Set;

public interface IAuthAPIRequestHelper {

    public UserInfo requestUserInfo(String lToken, String redirectUrl);

    public UserInfo refreshToken(String cookiesToken, String redirectUrl);

    public Set<String> requestACL(String uToken);

    public List<SidebarRecord> requestSideBar(String uToken, String domain);
}
