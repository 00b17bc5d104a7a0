/*
 * Copies sidebar records, user info and the default page from the session into a view model,
 * grouping sidebar records by group name.
 */
package com.zalnelia.web.auth;

import com.zalnelia.web.auth.session.SessionKey;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpSession;

public class SessionUtils {
    public static void fillMasterPageInfo(Map<String, Object> model, HttpSession session, String defaultPage) {
        // A null session leaves the model unchanged.
        if (session != null) {
            List<SidebarRecord> sidebarRecords = (List<SidebarRecord>) session.getAttribute(SessionKey.SIDE_BAR_RECORDS);
            UserInfo userInfo = (UserInfo) session.getAttribute(SessionKey.USER_INFO);
            String defaultPageSess = (String) session.getAttribute(SessionKey.DEFAULT_PAGE);
            model.put("sideBarRecords", groupRecordByGroupName(sidebarRecords));
            model.put("userInfo", userInfo);
            // A non-null defaultPage argument takes precedence over the one stored in the session.
            if (defaultPage != null) {
                model.put("defaultPage", defaultPage);
            } else {
                model.put("defaultPage", defaultPageSess);
            }
        }
    }

    public static Map<String, List<SidebarRecord>> groupRecordByGroupName(List<SidebarRecord> records) {
        // Null records give an empty, immutable map; a record whose group is null makes groupingBy
        // throw.
        if (records == null) {
            return Collections.emptyMap();
        }
        return records.stream().collect(Collectors.groupingBy(SidebarRecord::getGroup));
    }
}
