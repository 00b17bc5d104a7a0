package com.zalnelia.web.auth;

import com.sun.net.httpserver.HttpServer;
import com.zalnelia.web.auth.testhost.HostApp;
import com.zalnelia.web.auth.testhost.HostController;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import stpm.StpmServer;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The test host app on a random port, signed in through the STPM stand-in of stubs/
 */
@SpringBootTest(classes = HostApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "auth.package.features=com.zalnelia.web.auth.testhost",
        "auth.package.api.caller=com.zalnelia.web.auth.testhost",
        "auth.client.id=test-client",
        "auth.client.secret=test-secret"})
abstract class HostTestBase {
    static final String HOST = ":" + HostController.class.getName();
    static final String DATA = """
            client.id=test-client
            client.secret=test-secret
            user.ann.email=ann@test
            user.ann.name=Ann Admin
            user.ann.roles=ADMIN,USER
            user.ann.features=page@,side@
            user.bob.email=bob@test
            user.bob.name=Bob Viewer
            user.bob.roles=VIEWER
            user.bob.features=page@
            user.norole.email=norole@test
            user.norole.name=No Role
            user.norole.features=page@
            """.replace("@", HOST);
    static Path data;
    static String stpm;

    @LocalServerPort
    int port;

    @DynamicPropertySource
    static void startStpm(DynamicPropertyRegistry registry) throws IOException {
        if (stpm == null) {
            data = Files.createTempFile("stpm", ".properties");
            Files.writeString(data, DATA);
            HttpServer server = StpmServer.start(0, data.toString());
            stpm = "http://localhost:" + server.getAddress().getPort();
        }
        registry.add("auth.url.domain.default", () -> stpm);
    }

    String base() {
        return "http://localhost:" + port;
    }

    static HttpClient client() {
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    HttpResponse<String> get(HttpClient client, String url) throws Exception {
        URI uri = URI.create(url.startsWith("http") ? url : base() + url);
        return client.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString());
    }

    static String location(HttpResponse<String> response) {
        return response.headers().firstValue("Location").orElse(null);
    }

    /**
     * Opens /page, signs in at the stand-in and follows the callback back to /page
     */
    HttpClient signIn(String user) throws Exception {
        HttpClient client = client();
        String login = location(get(client, "/page"));
        HttpResponse<String> callback = get(client, location(get(client, login + "&user=" + user)));
        assertEquals(302, callback.statusCode());
        assertEquals(base() + "/page", location(callback));
        return client;
    }
}
