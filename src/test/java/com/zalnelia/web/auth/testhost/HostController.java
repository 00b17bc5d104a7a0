package com.zalnelia.web.auth.testhost;

import com.zalnelia.web.auth.SessionUtils;
import com.zalnelia.web.auth.UserInfo;
import com.zalnelia.web.auth.feature.Dependency;
import com.zalnelia.web.auth.feature.Feature;
import com.zalnelia.web.auth.feature.FeatureType;
import com.zalnelia.web.auth.feature.ProtectType;
import com.zalnelia.web.auth.feature.ThymeleafSidebar;
import com.zalnelia.web.auth.feature.UsingFeatures;
import com.zalnelia.web.auth.log.LogAccess;
import com.zalnelia.web.auth.log.LogExecutionTime;

import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpSession;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class HostController {

    @Feature(protectType = ProtectType.AUTHORIZATION, name = "Page", group = "Main", url = "/page")
    @ThymeleafSidebar
    @LogAccess
    @GetMapping("/page")
    public String page(Map<String, Object> model, HttpSession session) {
        return "page";
    }

    @Feature(protectType = ProtectType.AUTHORIZATION, featureType = FeatureType.SIDEBAR, name = "Side", group = "Side", url = "/side")
    @UsingFeatures({@Dependency(methodName = "data", isRequired = true)})
    @GetMapping("/side")
    public String side(Map<String, Object> model, HttpSession session) {
        SessionUtils.fillMasterPageInfo(model, session, null);
        return "page";
    }

    @Feature(protectType = ProtectType.AUTHORIZATION, featureType = FeatureType.API, name = "Data", group = "Side", url = "/data")
    @GetMapping("/data")
    public ResponseEntity<String> data() {
        return ResponseEntity.ok("data");
    }

    @Feature(protectType = ProtectType.AUTHORIZATION, name = "Other", group = "Main", url = "/other")
    @GetMapping("/other")
    public String other() {
        return "page";
    }

    @Feature(protectType = ProtectType.AUTHORIZATION, featureType = FeatureType.API, name = "Secret", group = "Main", url = "/secret")
    @GetMapping("/secret")
    public Callable<ResponseEntity<String>> secret() {
        return () -> ResponseEntity.ok("secret");
    }

    @Feature(protectType = ProtectType.AUTHEN_ONLY, featureType = FeatureType.API, name = "Me", group = "Main", url = "/me")
    @LogExecutionTime
    @GetMapping("/me")
    public ResponseEntity<String> me(HttpSession session) {
        return ResponseEntity.ok(((UserInfo) session.getAttribute("USER_INFO")).getCode());
    }

    @Feature(featureType = FeatureType.API, name = "Open", group = "Main", url = "/open")
    @GetMapping("/open")
    public ResponseEntity<String> open(HttpSession session) {
        UserInfo user = (UserInfo) session.getAttribute("USER_INFO");
        return ResponseEntity.ok("open " + (user == null ? "" : user.getCode()));
    }

    @Feature(protectType = "SOMETIMES", featureType = FeatureType.API, name = "Odd", group = "Main", url = "/odd")
    @GetMapping("/odd")
    public ResponseEntity<String> odd() {
        return ResponseEntity.ok("odd");
    }

    /**
     * The remote module that EchoApi reaches
     */
    @RequestMapping("/module/echo/{id}")
    @ResponseBody
    public Map<String, Object> echo(@PathVariable String id, @RequestParam(required = false) String q,
                                    @RequestHeader("X-H") String h, @RequestBody(required = false) Map<String, Object> body) {
        return Map.of("id", id, "q", String.valueOf(q), "h", h, "body", String.valueOf(body));
    }
}
