package uk.co.velvofen.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SignInTest extends AppDriver {
    @Test public void signInOpensDashboard() throws Exception {
        signIn();
        assertNotNull(find("▶  Live TV"));
        assertTrue(server.requests.get(0).startsWith("/player_api.php?username=viewer&password=tea%20time"));
    }
}
