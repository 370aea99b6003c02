package uk.co.velvofen.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Map;

import org.junit.Test;

public class VaultTest extends AppDriver {
    private SharedPreferences device() { return activity.getSharedPreferences("device", 0); }
    private String field(String hint) {
        for (android.view.View v : all(activity.getWindow().getDecorView()))
            if (v instanceof EditText && ((EditText) v).getHint().toString().startsWith(hint)) return ((EditText) v).getText().toString();
        return null;
    }
    private void rememberedSignIn() throws Exception { find(CheckBox.class).setChecked(true); signIn(); }

    @Test public void rememberedLoginFillsTheFormEncrypted() throws Exception {
        rememberedSignIn(); launch();
        assertEquals(server.url(), field("Server URL")); assertEquals("viewer", field("Username")); assertEquals("tea time", field("Password"));
        assertTrue(find(CheckBox.class).isChecked());
        assertFalse(device().getAll().toString().contains("tea time"));
    }

    @Test public void untickingOrForgettingClearsTheLogin() throws Exception {
        rememberedSignIn(); launch();
        find(CheckBox.class).setChecked(false); launch();
        assertEquals("", field("Username"));
        rememberedSignIn(); click("Account"); dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); idle();
        choose("Forget saved login"); launch();
        assertEquals("", field("Username"));
    }

    @Test public void corruptedLoginSaysSo() throws Exception {
        rememberedSignIn();
        SharedPreferences.Editor edit = device().edit();
        for (Map.Entry<String, ?> e : device().getAll().entrySet()) edit.putString(e.getKey(), "AAAA" + String.valueOf(e.getValue()).substring(4));
        edit.commit(); launch();
        assertNotNull(find("Saved login could not be opened"));
    }
}
