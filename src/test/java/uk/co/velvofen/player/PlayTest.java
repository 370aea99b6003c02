package uk.co.velvofen.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PlayTest extends AppDriver {
    private Player player() { PlayerView view = find(PlayerView.class); return view == null ? null : view.getPlayer(); }

    @Test public void filmResumesWhereLeftAndForgetsAtTheEnd() throws Exception {
        signIn(); click("▣  Film night"); clickRow("Paper Boats"); choose("Play");
        waitFor(() -> requests("/movie/viewer/tea%20time/301.wav") == 1);
        // The user drags the time bar to 11 s and goes back: leaving saves the point.
        player().pause(); player().seekTo(11_000); idle(); activity.onBackPressed();
        clickRow("Paper Boats"); choose("Play");
        assertTrue(player().getCurrentPosition() >= 11_000);
        activity.onBackPressed(); clickRow("Paper Boats"); choose("Play from beginning");
        assertTrue(player().getCurrentPosition() < 1_000);
        // Played to the end, the title forgets its resume point.
        player().seekTo(11_000); waitForText("Playback finished");
        activity.onBackPressed(); clickRow("Paper Boats");
        assertEquals(Arrays.asList("Play"), items());
    }

    @Test public void titleWithEmptyExtensionShowsAnErrorInsteadOfPlaying() throws Exception {
        signIn(); click("▣  Film night"); clickRow("Laugh Track"); choose("Play");
        assertNull(player()); assertEquals("This title has no playable stream address.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void liveChannelFetchesPlaylistAndSegment() throws Exception {
        signIn(); click("▶  Live TV"); clickRow("Harbour News"); choose("Play");
        waitFor(() -> requests("/live/viewer/tea%20time/101.aac") == 1);
        assertEquals(1, requests("/live/viewer/tea%20time/101.m3u8"));
    }

    @Test public void seriesListsSeasonsInOrderAndPlaysAnEpisode() throws Exception {
        signIn(); click("▤  Series"); clickRow("Lantern Street"); waitForDialog("Lantern Street");
        assertEquals(Arrays.asList("S1 · E1  The Lamplighter", "S1 · E2  Cold Tea", "S2 · E1  Fog Bank", "S10 · E1  Last Light"), items());
        choose("S2");
        waitFor(() -> requests("/series/viewer/tea%20time/5021.wav") == 1);
    }

    /** Back leaves fullscreen, then the player, then browse, then shows the account dialog. */
    @Test public void backKeyStepsOutInOrder() throws Exception {
        signIn(); click("▣  Film night"); clickRow("Paper Boats"); choose("Play");
        find(PlayerView.class).findViewById(androidx.media3.ui.R.id.exo_fullscreen).performClick();
        assertNull(find("‹ Back to browse"));
        activity.onBackPressed();
        assertNotNull(find("‹ Back to browse")); assertNotNull(player());
        activity.onBackPressed();
        assertNull(player()); clickRow("Paper Boats"); dialog().dismiss();
        activity.onBackPressed();
        assertNotNull(find("Recently opened"));
        activity.onBackPressed();
        assertEquals("Your VelvoFen account", title());
    }
}
