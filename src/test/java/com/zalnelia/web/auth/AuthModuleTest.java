package com.zalnelia.web.auth;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalnelia.web.auth.feature.FeatureType;
import com.zalnelia.web.auth.testhost.EchoApi;

import java.io.NotActiveException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.mock.web.MockHttpSession;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@ExtendWith(OutputCaptureExtension.class)
class AuthModuleTest extends HostTestBase {
    static final String REFUSED = "{\"success\":false,\"data\":null,\"errorCode\":\"%s\"}";

    @Autowired
    private EchoApi echoApi;

    private final Gson gson = new Gson();

    static String cookie(HttpResponse<String> response, String name) {
        return response.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith(name + "="))
                .map(c -> c.substring(name.length() + 1).split(";")[0]).findFirst().orElse(null);
    }

    @Test
    void loadFeaturesListsTheHostFeaturesWithTheirIdentity() throws Exception {
        List<Map<String, Object>> features = gson.fromJson(get(client(), "/stpm/loadFeatures").body(),
                new TypeToken<List<Map<String, Object>>>() {
                }.getType());
        assertEquals(Stream.of("page", "side", "data", "other", "secret", "me", "open", "odd").map(m -> m + HOST)
                .collect(Collectors.toSet()), features.stream().map(f -> f.get("identityInfo")).collect(Collectors.toSet()));
        Map<String, Object> side = features.stream().filter(f -> f.get("url").equals("/side")).findFirst().get();
        assertEquals(List.of("Side", "Side", 1.0), List.of(side.get("name"), side.get("shortName"), side.get("featureType")));
    }

    @Test
    void notProtectedFeatureRunsWithoutSignIn() throws Exception {
        HttpResponse<String> response = get(client(), "/open");
        assertEquals(200, response.statusCode());
        assertEquals("open ", response.body());
    }

    @Test
    void protectedFeaturesWithoutSessionGoToTheLoginPage() throws Exception {
        HttpClient client = client();
        HttpResponse<String> page = get(client, "/page");
        String login = stpm + "/login-stpm?clientId=test-client&ReturnUrl=" + base() + "/signin-stpm?state=";
        assertEquals(302, page.statusCode());
        assertTrue(location(page).startsWith(login));
        StateJson state = gson.fromJson(new String(Base64.getDecoder().decode(location(page).substring(login.length()))),
                StateJson.class);
        assertEquals(cookie(page, "JSESSIONID"), state.getSessionId());
        assertEquals(base() + "/page", state.getRequestURL());

        HttpResponse<String> api = get(client, "/me");
        assertEquals(303, api.statusCode());
        assertTrue(location(api).startsWith(login));
    }

    @Test
    void signInCallbackChecksStateAndToken() throws Exception {
        signIn("ann");
        HttpClient client = client();
        String unknownSession = Base64.getEncoder().encodeToString("{\"sessionId\":\"nope\",\"requestURL\":\"/page\"}".getBytes());
        assertEquals(401, get(client, "/signin-stpm?state=" + unknownSession + "&token=t").statusCode());
        assertEquals(400, get(client, "/signin-stpm?state=not-base64!&token=t").statusCode());
        String login = location(get(client, "/page"));
        String callbackWithoutToken = login.substring(login.indexOf("ReturnUrl=") + "ReturnUrl=".length());
        assertEquals(400, get(client, callbackWithoutToken).statusCode());
    }

    @Test
    void signedInUserGetsThePageAndTheLtkCookie() throws Exception {
        HttpClient client = client();
        String callback = location(get(client, location(get(client, "/page")) + "&user=ann"));
        get(client, callback);
        HttpResponse<String> page = get(client, "/page");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("Ann Admin"));
        assertTrue(cookie(page, "LTK").matches("[-0-9a-f]{36}"));
        assertNotNull(cookie(page, "JSESSIONID"));
        assertEquals(401, get(client(), callback).statusCode());
        assertEquals("ann", get(client, "/me").body());
    }

    @Test
    void authorizationFollowsTheAclAndRequiredDependencies() throws Exception {
        HttpClient client = signIn("ann");
        assertEquals(200, get(client, "/page").statusCode());
        assertEquals("data", get(client, "/data").body());
        assertEquals(String.format(REFUSED, "AUTH_001"), get(client, "/secret").body());
        assertTrue(get(client, "/other").body().contains("denied"));
        assertEquals(String.format(REFUSED, "AUTH_004"), get(client(), "/odd").body());
    }

    @Test
    void userInfoWithoutRoleIsRefused() throws Exception {
        assertEquals(String.format(REFUSED, "AUTH_006"), get(signIn("norole"), "/me").body());
    }

    @Test
    void newSessionWithOnlyTheLtkCookieGetsItsUserFromRefreshToken() throws Exception {
        String ltk = cookie(get(signIn("ann"), "/page"), "LTK");
        HttpRequest request = HttpRequest.newBuilder(URI.create(base() + "/open")).header("Cookie", "LTK=" + ltk).build();
        assertEquals("open ann", HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    @Test
    void componentsAndAclListTheUsersPagesAndTheirDependencies() throws Exception {
        HttpClient client = signIn("ann");
        get(client, "/page");
        List<Map<String, String>> components = gson.fromJson(get(client, "/stpm-component").body(),
                new TypeToken<List<Map<String, String>>>() {
                }.getType());
        assertEquals(Set.of("/page=Page", "/side=Sidebar"),
                components.stream().map(c -> c.get("url") + "=" + c.get("type")).collect(Collectors.toSet()));
        assertEquals("[{\"url\":\"/side\",\"scriptAlias\":\"side\",\"dependencyUrl\":\"/data\"}]",
                get(client, "/stpm-acl").body());
    }

    @Test
    void logoutEndsTheSessionAndGoesToTheSignInServer() throws Exception {
        HttpClient client = signIn("ann");
        get(client, "/page");
        HttpResponse<String> logout = get(client, "/stpm/logout");
        assertEquals(302, logout.statusCode());
        assertEquals(stpm + "/logout", location(logout));
        assertEquals(302, get(client, "/page").statusCode());
    }

    @Test
    void sidebarAndUserReachTheModel() throws Exception {
        HttpClient client = signIn("ann");
        String sidebar = "Side=" + base() + "/side";
        assertTrue(get(client, "/page").body().contains(sidebar));
        String side = get(client, "/side").body();
        assertTrue(side.contains("Ann Admin") && side.contains(sidebar) && side.contains(stpm));
        Map<String, Object> model = new HashMap<>();
        SessionUtils.fillMasterPageInfo(model, new MockHttpSession(), null);
        assertEquals(Map.of(), model.get("sideBarRecords"));
    }

    @Test
    void apiCallerReachesTheRegisteredModuleAndFallsOver() throws Exception {
        Exception unknown = assertThrows(UndeclaredThrowableException.class, () -> echoApi.get("1", "q", "h"));
        assertTrue(unknown.getCause() instanceof NotActiveException);

        Files.writeString(data, DATA + "api.ECHO_GET.path=/module/echo/{id}\napi.ECHO_GET.domain=http://localhost:1;"
                + base() + "\napi.ECHO_POST.path=/module/echo/{id}\napi.ECHO_POST.domain=" + base() + "\n");
        assertEquals(200, get(client(), "/stpm/notify/api").statusCode());
        assertEquals(Map.of("id", "7", "q", "x", "h", "v", "body", "null"), echoApi.get("7", "x", "v"));
        assertEquals(Map.of("id", "8", "q", "null", "h", "fixed", "body", "{a=b}"), echoApi.post("8", Map.of("a", "b")));
    }

    @Test
    void logAnnotationsLogTheirLines(CapturedOutput output) throws Exception {
        get(signIn("ann"), "/me");
        assertTrue(output.getOut().contains("Access HostController.page(..) " + base() + "/page"));
        assertTrue(output.getOut().contains("HostController.me(..) executed in"));
    }

    @Test
    void featureTypeBitsCombine() {
        int type = FeatureType.PAGE | FeatureType.SIDEBAR | FeatureType.API;
        assertTrue(FeatureType.isPage(type) && FeatureType.isSidebar(type) && FeatureType.isApi(type));
        assertFalse(FeatureType.isBusinessLogic(type));
    }
}
