package com.zalnelia.web.auth;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TestPropertySource(properties = "auth.client.debug=true")
class DebugModeTest extends HostTestBase {

    @Test
    void sidebarAndAclComeFromTheLocalFeatures() throws Exception {
        HttpClient client = signIn("bob");
        assertTrue(get(client, "/page").body().contains("Side=" + base() + "/side"));
        assertEquals("secret", get(client, "/secret").body());
        assertEquals("[{\"url\":\"/side\",\"scriptAlias\":\"side\",\"dependencyUrl\":\"/data\"}]",
                get(client, "/stpm-acl").body());
    }
}
