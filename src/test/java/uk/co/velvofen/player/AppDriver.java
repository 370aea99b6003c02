package uk.co.velvofen.player;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AndroidKeyStore;
import stubs.XtreamServer;

/** Drives MainActivity as a user would, against the provider stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {
    protected XtreamServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before public void start() throws Exception {
        AndroidKeyStore.install();
        server = new XtreamServer(0);
        launch();
    }
    @After public void stop() { controller.pause().stop().destroy(); server.close(); }

    /** A new activity over the same prefs, as after a restart. */
    protected void launch() {
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup(); activity = controller.get();
    }

    /** Lets the worker threads, the player and the UI thread run until the condition holds. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            Thread.sleep(5);
        }
        throw new AssertionError("Timed out waiting");
    }
    protected void waitForText(String text) throws InterruptedException { waitFor(() -> find(text) != null); }
    protected void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Types into the login form and connects, confirming the plain-HTTP warning. */
    protected void signIn(String username, String password) throws InterruptedException {
        type("Server URL", server.url()); type("Username", username); type("Password", password);
        click("Connect to VelvoFen");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle();
    }
    protected void signIn() throws InterruptedException { signIn("viewer", "tea time"); waitForText("Recently opened"); }

    protected List<View> all(View from) {
        List<View> out = new ArrayList<>(); out.add(from);
        if (from instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) from).getChildCount(); i++) out.addAll(all(((ViewGroup) from).getChildAt(i)));
        return out;
    }
    protected <T extends View> T find(Class<T> type) {
        for (View v : all(activity.getWindow().getDecorView())) if (type.isInstance(v) && v.isShown()) return type.cast(v);
        return null;
    }
    /** The first shown TextView or button whose text holds the given text, also in list rows. */
    protected TextView find(String text) {
        for (View v : all(activity.getWindow().getDecorView()))
            if (v instanceof TextView && v.isShown() && !(v instanceof EditText) && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        for (View row : rows()) for (View v : all(row))
            if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        return null;
    }
    /** Clicks the view with that text, or the nearest parent that takes clicks, as a tap would. */
    protected void click(String text) {
        View v = find(text); assertNotNull(text, v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick(); idle();
    }
    protected EditText field(String hint) {
        for (View v : all(activity.getWindow().getDecorView()))
            if (v instanceof EditText && v.isShown() && ((EditText) v).getHint().toString().startsWith(hint)) return (EditText) v;
        throw new AssertionError("No field " + hint);
    }
    protected void type(String hint, String value) { field(hint).setText(value); idle(); }
    /** The rows of the shown list, made by its adapter as the list would make them. */
    protected List<View> rows() {
        List<View> out = new ArrayList<>(); ListView list = find(ListView.class);
        if (list != null && list.getAdapter() != null) for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(list.getAdapter().getView(i, null, list));
        return out;
    }
    protected List<String> rowTitles() {
        List<String> out = new ArrayList<>();
        // The first text outside the poster frame.
        for (View row : rows()) for (View v : all(row)) if (v instanceof TextView && !(v.getParent() instanceof android.widget.FrameLayout)) { out.add(((TextView) v).getText().toString()); break; }
        return out;
    }
    /** Waits for the row, as its list loads, then taps it. */
    protected void clickRow(String text) throws InterruptedException {
        waitForText(text);
        for (View row : rows()) for (View v : all(row))
            if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) { row.performClick(); idle(); return; }
        throw new AssertionError("No row " + text);
    }
    protected AlertDialog dialog() { AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); assertNotNull(d); return d; }
    /** Picks the item of the latest list dialog whose label starts with the given text. */
    protected void choose(String item) {
        CharSequence[] items = shadowOf(dialog()).getItems();
        for (int i = 0; i < items.length; i++) if (items[i].toString().startsWith(item)) { shadowOf(dialog()).clickOnItem(i); idle(); return; }
        throw new AssertionError("No item " + item);
    }
    protected AlertDialog waitForDialog(String title) throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && title.equals(title()));
        return dialog();
    }
    protected String title() { return String.valueOf(shadowOf(dialog()).getTitle()); }
    /** Account › Settings, the settings list. */
    protected void openSettings() { click("Account"); dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); idle(); }
    protected List<String> items() { List<String> out = new ArrayList<>(); for (CharSequence c : shadowOf(dialog()).getItems()) out.add(c.toString()); return out; }
    protected String message() { return shadowOf(dialog()).getMessage().toString(); }
    protected long requests(String prefix) { return server.requests.stream().filter(r -> r.startsWith(prefix)).count(); }
}
