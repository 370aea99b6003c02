package uk.co.velvofen.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.CheckBox;

import java.util.Map;

import org.junit.Test;

public class VaultTest extends AppDriver {
    private SharedPreferences device() { return activity.getSharedPreferences("device", 0); }
    private void rememberedSignIn() throws Exception { find(CheckBox.class).setChecked(true); signIn(); }

    @Test public void rememberedLoginFillsTheFormEncrypted() throws Exception {
        rememberedSignIn(); launch();
        assertEquals(server.url(), field("Server URL").getText().toString()); assertEquals("viewer", field("Username").getText().toString()); assertEquals("tea time", field("Password").getText().toString());
        assertTrue(find(CheckBox.class).isChecked());
        assertFalse(device().getAll().toString().contains("tea time"));
    }

    @Test public void untickingOrForgettingClearsTheLogin() throws Exception {
        rememberedSignIn(); launch();
        find(CheckBox.class).setChecked(false); launch();
        assertEquals("", field("Username").getText().toString());
        rememberedSignIn(); openSettings();
        choose("Forget saved login"); launch();
        assertEquals("", field("Username").getText().toString());
    }

    @Test public void corruptedLoginSaysSo() throws Exception {
        rememberedSignIn();
        SharedPreferences.Editor edit = device().edit();
        for (Map.Entry<String, ?> e : device().getAll().entrySet()) edit.putString(e.getKey(), "AAAA" + String.valueOf(e.getValue()).substring(4));
        edit.commit(); launch();
        assertNotNull(find("Saved login could not be opened"));
    }
}
