package uk.co.velvofen.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;

public class SignInTest extends AppDriver {
    @Test public void signInOpensDashboard() throws Exception {
        signIn();
        assertNotNull(find("▶  Live TV"));
        assertTrue(server.requests.get(0).startsWith("/player_api.php?username=viewer&password=tea%20time"));
    }

    @Test public void mistakesShowTheirMessage() throws Exception {
        type("Server URL", "example.com"); type("Username", "viewer"); click("Connect to VelvoFen");
        assertNotNull(find("Enter a complete http:// or https:// server URL"));
        type("Server URL", server.url()); click("Connect to VelvoFen");
        assertNotNull(find("Enter your username and password."));
        // Plain HTTP asks first, and nothing is sent before the user confirms.
        type("Password", "wrong"); click("Connect to VelvoFen");
        assertEquals("Unencrypted server", title());
        assertTrue(server.requests.isEmpty());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForText("Login rejected or account inactive");
        signIn("lapsed", "lapsed");
        waitFor(() -> server.requests.size() == 2);
        waitForText("Login rejected or account inactive"); assertNull(find("Recently opened"));
    }

    @Test public void demoShowsSamplesWithoutRequests() throws Exception {
        click("Explore demo"); click("▣  Film night"); clickRow("The Last Lighthouse · Demo");
        assertTrue(message().startsWith("This is a sample title."));
        activity.onBackPressed(); click("TV guide"); waitForText("Live from Luma · Demo");
        assertTrue(server.requests.isEmpty());
    }

    @Test public void accountShowsExpiryAndSignOutDropsLateReplies() throws Exception {
        signIn(); click("Account");
        assertTrue(message().startsWith("Username: viewer\nExpires: 01 Jan 2031"));
        dialog().dismiss();
        // The films request is under way when the user signs out, so its reply comes late.
        click("▣  Film night");
        for (int i = 0; i < 1000 && requests("/player_api.php?username=viewer&password=tea%20time&action=get_vod_streams") == 0; i++) Thread.sleep(5);
        find("Account").performClick(); dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        for (int i = 0; i < 50; i++) waitFor(() -> true);
        assertNotNull(find("Connect to VelvoFen")); assertNull(find("Paper Boats"));
    }
}
