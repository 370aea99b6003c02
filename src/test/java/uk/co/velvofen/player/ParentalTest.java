package uk.co.velvofen.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ParentalTest extends AppDriver {
    /** Fills the latest dialog's PIN fields in order and presses its positive button. */
    private void enter(String... pins) {
        List<EditText> fields = new ArrayList<>();
        for (View v : all(dialog().getWindow().getDecorView())) if (v instanceof EditText) fields.add((EditText) v);
        for (int i = 0; i < pins.length; i++) fields.get(i).setText(pins[i]);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle();
    }
    /** Sets PIN 1234 from the dashboard, locking Films / Drama. */
    private void setUp1234() throws Exception {
        signIn(); click("Parental controls");
        enter("1234", "4321"); assertEquals("Set parental PIN", title());
        enter("123", "123"); assertEquals("Set parental PIN", title());
        enter("1234", "1234"); waitForDialog("Lock categories");
        choose("Films / Drama"); dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle();
    }

    @Test public void lockedTitlesOpenOnlyWithThePin() throws Exception {
        setUp1234(); click("▣  Film night"); waitForText("3 titles");
        assertEquals("🔒 Locked title", rowTitles().get(0)); assertEquals("Laugh Track", rowTitles().get(2));
        clickRow("Locked title"); enter("1234");
        assertEquals("Paper Boats", title());
        // The adult-named channel category is locked without being chosen.
        click("Live TV"); waitForText("25 titles");
        assertEquals("🔒 Locked title", rowTitles().get(3));
        // Its guide is never fetched.
        click("EPG · Now & Next"); waitForText("Morning Headlines");
        assertNotNull(find("🔒 Locked channel")); assertEquals(0, requests("/player_api.php?username=viewer&password=tea%20time&action=get_simple_data_table&stream_id=104"));
    }

    @Test public void adultLabelsAreWholeWordsInAnyCase() {
        for (String label : new String[]{"Adult", "ADULTS only", "Late xxx", "18+ Films", "Porn"}) assertTrue(label, ParentalGate.adultLabel(label));
        for (String label : new String[]{"", "Adultery", "Family", "118+"}) assertFalse(label, ParentalGate.adultLabel(label));
    }

    @Test public void fiveWrongPinsLockEntryForThirtySeconds() throws Exception {
        setUp1234(); click("Parental controls");
        for (int i = 0; i < 5; i++) enter("0000");
        assertEquals("Too many attempts. Wait 30 seconds.", ShadowToast.getTextOfLatestToast());
        AlertDialog closed = dialog(); assertTrue(!closed.isShowing());
        click("Parental controls");
        assertEquals("Too many attempts. Try again in 30 seconds.", ShadowToast.getTextOfLatestToast()); assertEquals(closed, dialog());
        // The lockout is stored: a new gate over the same prefs holds it until 30 s pass on its clock.
        ParentalGate gate = new ParentalGate(activity.getSharedPreferences("device", 0));
        long now = System.currentTimeMillis(), left = gate.waitMillis(now);
        assertTrue(left > 25_000 && left <= 30_000);
        assertFalse(gate.verify("1234", now + left - 1)); assertTrue(gate.verify("1234", now + left));
        // Only five wrong PINs in a row count: a right one starts the count again.
        for (int i = 0; i < 4; i++) gate.verify("0000", now + left);
        gate.verify("1234", now + left); gate.verify("0000", now + left);
        assertEquals(0, gate.waitMillis(now + left));
    }

    @Test public void disablingNeedsThePinAndUnlocksAll() throws Exception {
        setUp1234(); click("Parental controls"); enter("1234");
        choose("Disable parental controls");
        click("▣  Film night"); waitForText("3 titles");
        assertEquals("Paper Boats", rowTitles().get(0)); assertNull(find("Locked title"));
        click("Home"); click("Parental controls");
        assertEquals("Set parental PIN", title());
    }
}
