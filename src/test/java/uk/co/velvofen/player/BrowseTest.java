package uk.co.velvofen.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import java.util.Arrays;

import org.junit.Test;

public class BrowseTest extends AppDriver {
    private static final String films = "/player_api.php?username=viewer&password=tea%20time&action=get_vod_streams";

    @Test public void sectionsListTheirTitlesAndFiltersNarrowThem() throws Exception {
        signIn(); click("▶  Live TV"); waitForText("25 titles");
        click("Films"); waitForText("3 titles");
        assertEquals(Arrays.asList("Paper Boats", "The Quiet Orchard", "Laugh Track"), rowTitles());
        Spinner categories = find(Spinner.class);
        categories.getOnItemSelectedListener().onItemSelected(categories, null, 2, 2);
        assertEquals(Arrays.asList("Laugh Track"), rowTitles());
        categories.getOnItemSelectedListener().onItemSelected(categories, null, 0, 0);
        type("Search films", "QUIET");
        assertEquals(Arrays.asList("The Quiet Orchard"), rowTitles());
        click("Series"); waitForText("1 titles"); assertEquals(Arrays.asList("Lantern Street"), rowTitles());
    }

    @Test public void savedTitlesStayPerAccount() throws Exception {
        signIn(); click("▣  Film night"); waitForText("3 titles");
        for (View v : all(rows().get(0))) if (v instanceof android.widget.Button) v.performClick();
        click("☆ All"); waitForText("1 titles");
        assertEquals(Arrays.asList("Paper Boats"), rowTitles());
        launch(); signIn(); click("▣  Film night"); click("☆ All");
        waitForText("1 titles"); assertEquals(Arrays.asList("Paper Boats"), rowTitles());
    }

    @Test public void dashboardShowsRecentsNewestFirstAndTheFilmShelf() throws Exception {
        signIn(); assertNull(find("From your film library")); click("▣  Film night");
        clickRow("Paper Boats"); dialog().dismiss(); clickRow("Laugh Track"); dialog().dismiss();
        click("Home");
        assertNotNull(find("From your film library"));
        String recents = "";
        for (View v : all(activity.getWindow().getDecorView())) if (v instanceof android.widget.Button) recents += ((android.widget.Button) v).getText() + "|";
        assertTrue(recents, recents.contains("Parental controls|Laugh Track|Paper Boats|"));
    }

    @Test public void postersLoadOnceFromStreamIconOrCover() throws Exception {
        signIn(); click("▣  Film night"); waitForText("3 titles");
        waitFor(() -> { for (View row : rows()) for (View v : all(row)) if (v instanceof ImageView && ((ImageView) v).getDrawable() == null) return false; return true; });
        type("Search films", "a"); type("Search films", ""); rows();
        for (String art : new String[]{"/art/301.png", "/art/302.png", "/art/303.png"}) assertEquals(art, 1, requests(art));
    }

    @Test public void settingsRefreshAndLicences() throws Exception {
        signIn(); click("▣  Film night"); waitForText("3 titles");
        click("Home"); click("▣  Film night"); waitForText("3 titles");
        assertEquals(1, requests(films));
        openSettings();
        choose("Refresh catalogue and EPG"); click("▣  Film night"); waitForText("3 titles");
        assertEquals(2, requests(films));
        openSettings();
        choose("Open-source licences");
        assertTrue(message().contains("AndroidX Media3"));
    }
}
