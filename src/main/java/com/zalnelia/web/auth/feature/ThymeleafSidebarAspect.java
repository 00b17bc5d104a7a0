/*
 * Around advice for methods annotated ThymeleafSidebar. It scans the call's arguments for a map
 * model and an HttpSession. When both are present, it copies the session's sidebar records
 * (grouped through SessionUtils) and the user info into the model before the method runs. The map
 * is changed in place, so the advised method and its view see the added entries.
 */
package com.zalnelia.web.auth.feature;

import com.zalnelia.web.auth.SessionUtils;
import com.zalnelia.web.auth.SidebarRecord;
import com.zalnelia.web.auth.UserInfo;
import com.zalnelia.web.auth.session.SessionKey;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class ThymeleafSidebarAspect {

    @Around("@annotation(ThymeleafSidebar)")
    @SuppressWarnings("unchecked")
    public Object appendSidebar(ProceedingJoinPoint joinPoint) throws Throwable {
        Method method = MethodSignature.class.cast(joinPoint.getSignature()).getMethod();

        Object[] args = joinPoint.getArgs();
        boolean modelFlg = false;
        Map<String, Object> model = new HashMap<>();
        HttpSession session = null;
        for(int i = 0; i < method.getParameterCount(); i++) {
            Object arg = args[i];
            // model starts as a HashMap, so only arguments that are HashMap instances or
            // subclasses match. The flag keeps the first such argument.
            if(!modelFlg && model.getClass().isInstance(arg)) {
                model = (Map<String, Object>) arg;
                modelFlg = true;
            } else if(arg instanceof HttpSession) {
                session = (HttpSession) arg;
            }
        }

        if(modelFlg && session != null) {
            List<SidebarRecord> sidebarRecords = (List<SidebarRecord>) session.getAttribute(SessionKey.SIDE_BAR_RECORDS);
            UserInfo userInfo = (UserInfo) session.getAttribute(SessionKey.USER_INFO);
            model.put("sideBarRecords", SessionUtils.groupRecordByGroupName(sidebarRecords));
            model.put("userInfo", userInfo);
        }

        // proceed() with no arguments reuses the original ones, which already hold the changed
        // model.
        return joinPoint.proceed();
    }

}
