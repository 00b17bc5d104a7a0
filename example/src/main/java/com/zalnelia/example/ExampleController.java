/*
 * Serves example pages and APIs, each declared as a feature through @Feature with its protection,
 * type, name, group and URL. It also has a set of endpoints that exercise the API caller. notes()
 * calls the injected NoteApi, and the /module/notes endpoints answer as the remote module. They
 * echo back what arrives, so the round trip shows in the result.
 */
package com.zalnelia.example;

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

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ExampleController {

    /**
     * Injected implementation of NoteApi; only notes() uses it.
     */
    @Autowired
    private NoteApi noteApi;

    /**
     * Returns the home view with only a title; unlike reports() it does not call
     * SessionUtils.fillMasterPageInfo.
     */
    @Feature(protectType = ProtectType.AUTHORIZATION, featureType = FeatureType.PAGE,
            name = "Home", group = "Main", url = "/home")
    @ThymeleafSidebar
    @LogAccess
    @GetMapping("/home")
    public String home(Map<String, Object> model, HttpSession session) {
        model.put("title", "Home");
        return "home";
    }

    @Feature(protectType = ProtectType.AUTHORIZATION, featureType = FeatureType.SIDEBAR,
            name = "Reports", group = "Reports", url = "/reports")
    @UsingFeatures({@Dependency(methodName = "reportData", scriptAlias = "loadReport", isRequired = true)})
    @GetMapping("/reports")
    public String reports(Map<String, Object> model, HttpSession session) {
        // Called before the title is put, so if it writes a "title" entry, "Reports" replaces it.
        SessionUtils.fillMasterPageInfo(model, session, null);
        model.put("title", "Reports");
        return "home";
    }

    @Feature(protectType = ProtectType.AUTHORIZATION, featureType = FeatureType.API,
            name = "Report data", group = "Reports", url = "/api/reports")
    @GetMapping("/api/reports")
    public ResponseEntity<List<String>> reportData() {
        return ResponseEntity.ok(List.of("January", "February"));
    }

    @Feature(protectType = ProtectType.AUTHEN_ONLY, featureType = FeatureType.API,
            name = "Me", group = "Account", url = "/api/me")
    @LogExecutionTime
    @GetMapping("/api/me")
    public ResponseEntity<UserInfo> me(HttpSession session) {
        // Returns the USER_INFO session attribute as it is: with none set, the body is null with
        // status 200, and an object of another type fails the cast.
        return ResponseEntity.ok((UserInfo) session.getAttribute("USER_INFO"));
    }

    @Feature(protectType = ProtectType.AUTHORIZATION, featureType = FeatureType.API,
            name = "Server time", group = "Admin", url = "/api/time")
    @LogAccess
    @LogExecutionTime
    @GetMapping("/api/time")
    public Callable<ResponseEntity<String>> time() {
        // Returned as a Callable, so the time is read when Spring MVC runs it, and
        // @LogExecutionTime times only the return of the Callable, not the work inside it.
        return () -> ResponseEntity.ok(String.valueOf(System.currentTimeMillis()));
    }

    /**
     * No protectType is given, so the annotation's default applies.
     */
    @Feature(featureType = FeatureType.API, name = "Ping", group = "Public", url = "/api/ping")
    @GetMapping("/api/ping")
    public ResponseEntity<String> ping() {
        return ResponseEntity.ok("pong");
    }

    /**
     * Calls the note module through the @StpmApi proxy and returns what came back
     */
    @GetMapping("/notes/{id}")
    @ResponseBody
    public Map<String, Object> notes(@PathVariable String id) {
        Map<String, Object> note = new HashMap<>();
        note.put("text", "Note " + id);
        Map<String, Object> result = new HashMap<>();
        // For id 42 this sends lang "en" and trace "trace-42"; get runs before add.
        result.put("get", noteApi.get(id, "en", "trace-" + id));
        result.put("add", noteApi.add(note));
        return result;
    }

    /**
     * The note module itself, served here so that the API caller has a remote end to reach
     */
    @GetMapping("/module/notes/{id}")
    @ResponseBody
    public Map<String, Object> moduleGet(@PathVariable String id, @RequestParam String lang,
                                         @RequestHeader("X-Trace") String trace) {
        // Map.of rejects null values, but all three parameters are required by default, so a
        // request missing one is refused before this runs.
        return Map.of("id", id, "lang", lang, "trace", trace);
    }

    @PostMapping("/module/notes")
    @ResponseBody
    public Map<String, Object> moduleAdd(@RequestBody Map<String, Object> note, HttpServletRequest request) {
        // Copies the body so the added "source" key leaves the parsed map untouched; with no
        // X-Source header the value is null, which HashMap accepts.
        Map<String, Object> saved = new HashMap<>(note);
        saved.put("source", request.getHeader("X-Source"));
        return saved;
    }
}
