package uk.co.velvofen.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Spinner;

import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;

public class GuideTest extends AppDriver {
    @Test public void guideShowsNowAndNextAndMoreChannels() throws Exception {
        signIn(); click("TV guide"); waitForText("Showing 20 of 25 channels");
        waitForText("Morning Headlines");
        assertTrue(find("Morning Headlines").getText().toString().startsWith("NOW · "));
        assertTrue(find("Tide Tables").getText().toString().startsWith("NEXT · "));
        waitForText("NOW · No current programme supplied");
        click("More channels"); waitForText("Showing 25 of 25 channels");
    }

    @Test public void scheduleListsProgrammesByDayAndOffersTheChannel() throws Exception {
        signIn(); click("TV guide"); clickRow("Harbour News"); waitForText("4 programmes");
        Spinner days = find(Spinner.class); int last = days.getAdapter().getCount() - 1;
        days.getOnItemSelectedListener().onItemSelected(days, null, last, last);
        assertNotNull(find("Breakfast Bulletin")); assertNull(find("Morning Headlines"));
        days.getOnItemSelectedListener().onItemSelected(days, null, 0, 0);
        clickRow("Morning Headlines");
        assertTrue(message().endsWith("The day's stories from the quay."));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle();
        assertTrue(items().contains("TV guide"));
    }

    @Test public void parseReadsTimestampsElseProviderTimeAndDecodesText() throws Exception {
        List<Epg.Programme> items = Epg.parse(new JSONObject("{\"epg_listings\":["
                + "{\"title\":\"TGF0ZQ==\",\"description\":\"\",\"start\":\"2026-12-15 20:00:00\",\"end\":\"2026-12-15 21:00:00\"},"
                + "{\"title\":\"RWFybHk=\",\"description\":\"U2hvcnQ=\",\"start\":\"ignored\",\"end\":\"ignored\",\"start_timestamp\":\"1781000000\",\"stop_timestamp\":\"1781001800\"}]}"),
                TimeZone.getTimeZone("America/New_York"));
        assertEquals("Early", items.get(0).title); assertEquals("Short", items.get(0).description);
        assertEquals(1_781_000_000_000L, items.get(0).start); assertEquals(1_781_001_800_000L, items.get(0).end);
        // 20:00 in New York in December is 01:00 UTC the next day.
        assertEquals("Late", items.get(1).title); assertEquals(1_797_382_800_000L, items.get(1).start);
    }

    @Test public void parseLeavesOutEntriesWithoutUsableTimes() throws Exception {
        assertTrue(Epg.parse(new JSONObject("{}"), TimeZone.getDefault()).isEmpty());
        List<Epg.Programme> items = Epg.parse(new JSONObject("{\"epg_listings\":["
                + "{\"title\":\"QQ==\",\"start\":\"soon\",\"end\":\"later\"},"
                + "{\"title\":\"Qg==\",\"start_timestamp\":\"200\",\"stop_timestamp\":\"100\"},"
                + "{\"title\":\"Qw==\",\"start_timestamp\":\"100\",\"stop_timestamp\":\"200\"}]}"), TimeZone.getDefault());
        assertEquals(1, items.size()); assertEquals("C", items.get(0).title);
    }
}
