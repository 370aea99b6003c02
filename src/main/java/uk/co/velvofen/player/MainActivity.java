/*
 * Runs the whole player as one activity that rebuilds its view tree in code for each screen:
 * login, dashboard, browse, player, TV guide and channel schedule, with the current one named in
 * the screen field. Network reads go through api(), which builds a query from the captured session
 * and parses the JSON reply. They are started through async(), which runs work on a two-thread
 * pool and delivers the result on the UI thread only if the epoch counter has not moved. Every
 * screen change bumps epoch, so replies meant for a screen the user has left are dropped.
 * Per-account favourites, resume positions, recent titles and locked categories live in a profile
 * preferences file chosen in openProfile(). Both the sign-in and demo paths call it before
 * dashboard(), because later screens read prefs.
 */
package uk.co.velvofen.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity {
    /**
     * Theme colours shared by every screen: bg fills the root, panel backs buttons and list rows,
     * and lime marks headings, highlights and the active tab.
     */
    private final int bg = Color.rgb(16, 21, 24);
    private final int panel = Color.rgb(31, 39, 43);
    private final int lime = Color.rgb(155, 255, 115);
    /**
     * Two worker threads run every async() job, so catalogue, category and EPG fetches can
     * overlap; onDestroy shuts the pool down.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(2);
    /**
     * Device-wide preferences, opened once in onCreate and handed to both the credential vault and
     * the parental gate; prefs, by contrast, is reopened per account in openProfile().
     */
    private SharedPreferences local;
    private CredentialVault vault;
    private ParentalGate parental;
    /**
     * section is one of live, vod or series and picks which API actions, id field and labels are
     * used; query and category filter render(); expiry keeps the raw exp_date string for
     * account().
     */
    private String server = "", user = "", pass = "", section = "live", query = "", category = "", expiry = "";
    /**
     * demo replaces every network read with demoData(); onlyFav limits render() to favourites;
     * dead is set in onDestroy so queued async callbacks do nothing.
     */
    private boolean demo = false, onlyFav = false, dead = false;
    /**
     * Immutable host and credentials, so one api() call reads all three from the same sign-in even
     * if connection is replaced while the request runs.
     */
    private final static class Session {
        final String host, username, password;
        Session(String host, String username, String password) {
            this.host = host; this.username = username; this.password = password;
        }
    }
    /**
     * Written on the UI thread and read on pool threads in api(); volatile makes a new sign-in, or
     * null after sign-out, visible to the next request.
     */
    private volatile Session connection;
    /**
     * Generation counter for async(): each screen build and sign-in increments it, and a job whose
     * captured value no longer matches is skipped before it runs and again before its callback.
     */
    private volatile int epoch = 0;
    /**
     * catalogue holds the current section's items and groups its categories; both are replaced
     * when a home() load finishes, and openEpg() also sets groups to the live categories.
     */
    private JSONArray catalogue = new JSONArray(), groups = new JSONArray();
    /**
     * Favourite keys of the form section:id, such as live:42, written to prefs under favorites on
     * each toggle.
     */
    private final Set<String> favorites = new HashSet<>();
    /**
     * Raw API replies keyed by action name, such as get_vod_streams; filled only for real accounts
     * and cleared on sign-in, sign-out and refresh. It is a concurrent map because pool threads
     * read it.
     */
    private final Map<String, JSONArray> cache = new ConcurrentHashMap<>();
    /**
     * Maps spinner position to category_id; index 0 holds the empty id, which render() treats as
     * all categories.
     */
    private final List<String> categoryIds = new ArrayList<>();
    private SharedPreferences prefs;
    private ExoPlayer player;
    private LinearLayout root, rows;
    /**
     * Each screen reassigns status, so failure() and async callbacks write to the label that is
     * currently visible.
     */
    private TextView status; private EditText search; private Spinner categories; private ListView list;
    /**
     * Resume key and live flag of the item being played; release() and onStop() read them after
     * play() has returned to decide whether a position is stored.
     */
    private String playingKey = "";
    private boolean playingLive = false;
    private boolean fullscreen = false;
    /**
     * Root padding saved on entering fullscreen so exitFullscreen() can restore it; null until
     * fullscreen is first used.
     */
    private int[] normalPadding;
    private final ArtworkLoader artwork = new ArtworkLoader();
    /**
     * Time zone taken from server_info at sign-in and passed to Epg.parse; it stays the device
     * zone when the reply has no server_info.
     */
    private TimeZone providerZone = TimeZone.getDefault();
    /**
     * Name of the screen last built (login, dashboard, browse, player, epg or schedule); the guide
     * ticker, the guide search debounce, loadEpgPage and onBackPressed check it.
     */
    private String screen = "login";
    /**
     * Parsed schedules per stream_id, with the time each was stored in epgTimes; entries older
     * than 300000 ms (five minutes) are fetched again by loadEpgPage and channelSchedule.
     */
    private final Map<String, List<Epg.Programme>> epgCache = new ConcurrentHashMap<>();
    private final Map<String, Long> epgTimes = new ConcurrentHashMap<>();
    /**
     * Channels that match the guide filter and the zero-based page; a page shows the first
     * (guidePage + 1) * 20 of them.
     */
    private List<JSONObject> guideChannels = new ArrayList<>();
    private int guidePage = 0;
    private ListView guideList;
    private TextView guideStatus;
    private final Handler ticker = new Handler(Looper.getMainLooper());
    /**
     * Redraws the guide once a minute so Now and Next rows and progress bars advance; it reposts
     * itself every time, and onStart and onStop add and remove it.
     */
    private final Runnable guideTick = new Runnable() {
        @Override public void run() {
            if (screen.equals("epg") && guideList != null && guideList.getAdapter() != null) {
                ((BaseAdapter) guideList.getAdapter()).notifyDataSetChanged();
            }
            ticker.postDelayed(this, 60_000L);
        }
    };

    /**
     * Converts density-independent pixels to pixels by truncating, for example 12 at density 2.75
     * gives 33.
     */
    private int dp(int v) { return (int)(v * getResources().getDisplayMetrics().density); }
    /**
     * FLAG_SECURE keeps every screen out of screenshots and non-secure displays. The vault and
     * gate must exist before login(), which reads the saved login straight away.
     */
    @Override public void onCreate(Bundle b) { super.onCreate(b);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        local = getSharedPreferences("device", MODE_PRIVATE);
        vault = new CredentialVault(local);
        parental = new ParentalGate(local);
        login(); }

    @Override protected void onStart() {
        super.onStart();
        // Removing first keeps a stop and start from leaving two guide ticks queued.
        ticker.removeCallbacks(guideTick);
        ticker.postDelayed(guideTick, 60_000L);
    }
    /**
     * Job runs on a pool thread and returns one Object; Done receives it on the UI thread, and
     * each caller casts it back to the type its Job produced.
     */
    private interface Job { Object run() throws Exception; }
    private interface Done { void run(Object result) throws Exception; }

    private void async(Job work, Done done) {
        // The epoch at submission; comparing it later tells whether the user has moved to another
        // screen or account.
        final int token = epoch;
        pool.execute(() -> {
            try {
                // Skips work queued behind a stale request, such as a catalogue fetch for a tab
                // already left.
                if (dead || token != epoch) return;
                Object result = work.run();
                runOnUiThread(() -> {
                    // Checked again on the UI thread because the screen may have changed while the
                    // request ran.
                    if (dead || token != epoch) return;
                    // An exception thrown by the callback shows the generic failure text instead
                    // of reaching the main looper.
                    try { done.run(result); } catch (Exception e) { failure(); }
                });
            } catch (Exception e) {
                // Errors from a stale job are dropped silently, like stale results.
                runOnUiThread(() -> {
                    if (!dead && token == epoch) failure();
                });
            }
        });
    }
    /**
     * Writes into whichever status label the current screen last assigned; before any screen sets
     * one it does nothing.
     */
    private void failure() {
        if (status != null) status.setText("Unable to load. Check your server, connection and login details, then try again.");
    }
    /**
     * Every label in the app comes from here with the same 4 dp side and 8 dp vertical padding; sp
     * is the text size in scaled pixels.
     */
    private TextView text(String value, int sp, int color) {
        TextView t = new TextView(this); t.setText(value); t.setTextSize(sp); t.setTextColor(color);
        t.setPadding(dp(4), dp(8), dp(4), dp(8)); return t;
    }
    /**
     * Creates a fresh vertical root and makes it the content view, which discards the previous
     * screen's views. The insets listener replaces the initial top and bottom padding with 8 dp
     * plus the system bar heights.
     */
    private void base() {
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(16), dp(20), dp(8)); root.setBackgroundColor(bg);
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(dp(20), dp(8) + insets.getSystemWindowInsetTop(), dp(20), dp(8) + insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(root);
    }
    private Button button(String label, Runnable action) {
        Button b = new Button(this); b.setText(label); b.setAllCaps(false); b.setTextColor(Color.WHITE);
        b.setBackgroundTintList(android.content.res.ColorStateList.valueOf(panel)); b.setOnClickListener(v -> action.run()); return b;
    }
    /**
     * Autofill is turned off only on Android O and later, where the call exists; password fields
     * mask their text.
     */
    private EditText input(String hint, boolean password) {
        EditText e = new EditText(this); e.setSingleLine(true); e.setTextColor(Color.WHITE); e.setHintTextColor(0xffb1b9bd);
        e.setHint(hint); e.setInputType(password ? InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT);
        e.setPadding(dp(12), dp(12), dp(12), dp(12));
        e.setBackgroundTintList(android.content.res.ColorStateList.valueOf(lime));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            e.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        return e;
    }

    private void login() {
        screen = "login";
        // Bumped so that replies still in flight from a previous session are ignored.
        epoch++;
        base();
        // base() has already attached root as the content view; it is detached before going into
        // the ScrollView because a view can have only one parent and addView would otherwise
        // throw.
        ScrollView scroll = new ScrollView(this);
        ((ViewGroup) root.getParent()).removeView(root);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(bg);
        scroll.addView(root);
        setContentView(scroll);

        root.addView(text("LUMA / STREAM", 30, lime));
        root.addView(text("Your evening starts here.", 25, Color.WHITE));
        root.addView(text("Sign in with your Xtream Codes account", 15, 0xffb1b9bd));
        EditText host = input("Server URL — https://example.com:443", false);
        EditText name = input("Username", false);
        EditText password = input("Password", true);
        host.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);
        root.addView(host); root.addView(name); root.addView(password);
        CheckBox remember = new CheckBox(this);
        remember.setText("Remember login on this device");
        remember.setTextColor(Color.WHITE);
        root.addView(remember);
        String loginHint = "Optional saved login is encrypted on this device.";
        // If the saved record cannot be opened, the fields stay empty and the hint asks for a
        // fresh sign-in instead of the screen failing.
        try {
            JSONObject saved = vault.load();
            if (saved != null) {
                host.setText(saved.optString("server"));
                name.setText(saved.optString("username"));
                password.setText(saved.optString("password"));
                remember.setChecked(true);
            }
        } catch (Exception e) { loginHint = "Saved login could not be opened. Please sign in again."; }
        // Unticking forgets the saved login at once, even before any connect attempt.
        remember.setOnCheckedChangeListener((button, checked) -> { if (!checked) vault.clear(); });
        status = text(loginHint, 13, 0xffb1b9bd); root.addView(status);
        root.addView(button("Connect to VelvoFen", () -> {
            // Host and username are trimmed; the password is taken exactly as typed.
            String s = host.getText().toString().trim(), u = name.getText().toString().trim(), p = password.getText().toString();
            try {
                java.net.URI uri = new java.net.URI(s);
                if (!("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) || uri.getHost() == null || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null) throw new Exception();
                while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
            } catch (Exception e) {
                status.setText("Enter a complete http:// or https:// server URL, without a playlist query."); return;
            }
            if (u.isEmpty() || p.isEmpty()) { status.setText("Enter your username and password."); return; }
            // An effectively final copy for the lambda, since s is reassigned in the loop above.
            String hs = s;
            Runnable connect = () -> {
                // A new epoch drops replies from any earlier connect attempt.
                epoch++;
                server = hs; user = u; pass = p;
                // api() reads this session, so it must be set before the request is queued.
                connection = new Session(server, user, pass);
                demo = false; cache.clear(); status.setText("Connecting…");
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(password.getWindowToken(), 0);
                // An empty action asks for the account information reply.
                async(() -> api(""), v -> {
                JSONObject info = ((JSONObject)v).optJSONObject("user_info");
                // Sign-in needs auth equal to 1 and a status of Active, compared without case; a
                // reply with no status counts as Active.
                if (info != null && "1".equals(info.optString("auth"))
                        && "Active".equalsIgnoreCase(info.optString("status", "Active"))) {
                    expiry = info.optString("exp_date", "");
                    JSONObject serverInfo = ((JSONObject)v).optJSONObject("server_info");
                    // TimeZone.getTimeZone returns GMT for an id it does not recognise.
                    if (serverInfo != null) providerZone = TimeZone.getTimeZone(serverInfo.optString("timezone", TimeZone.getDefault().getID()));
                    // The login is written to the vault only after the server has accepted it, and
                    // an unticked box removes any saved copy.
                    if (remember.isChecked()) {
                        try { vault.save(server, user, pass); }
                        catch (Exception e) { Toast.makeText(this, "Signed in, but this device could not save the login.", Toast.LENGTH_LONG).show(); }
                    } else vault.clear();
                    // openProfile() must run before dashboard(), which reads prefs.
                    openProfile(); dashboard();
                } else status.setText("Login rejected or account inactive. Check with your provider.");
                });
            };
            // Plain HTTP needs confirmation: connect runs only from the dialog's Connect button,
            // and Cancel leaves the form as it is.
            if (s.startsWith("http://")) {
                new AlertDialog.Builder(this).setTitle("Unencrypted server")
                    .setMessage("This server uses HTTP. Your login and viewing traffic can be visible on the network. Use HTTPS if your provider supports it.")
                    .setNegativeButton("Cancel", null).setPositiveButton("Connect", (d, w) -> connect.run()).show();
            } else connect.run();
        }));
        // Demo mode uses demo as server and user, so it gets its own profile file and favourites
        // in openProfile().
        root.addView(button("Explore demo", () -> { demo = true; server = "demo"; user = "demo"; pass = ""; expiry = ""; cache.clear(); openProfile(); dashboard(); }));
        root.addView(text("VelvoFen player • Android preview 0.2\nUse the account supplied by your streaming provider.", 12, 0xffb1b9bd));
    }

    private void openProfile() {
        // nameUUIDFromBytes gives the same name-based UUID for the same input, so signing in again
        // to the same server and user reopens the same favourites, resume points, recent list and
        // locked categories.
        String hash = UUID.nameUUIDFromBytes((server + "|" + user).getBytes(StandardCharsets.UTF_8)).toString();
        prefs = getSharedPreferences("profile_" + hash, MODE_PRIVATE);
        favorites.clear(); favorites.addAll(prefs.getStringSet("favorites", new HashSet<>()));
        // Each profile starts on Live TV without the favourites filter, and schedules loaded for
        // the previous account are dropped.
        section = "live"; onlyFav = false; epgCache.clear(); epgTimes.clear();
    }

    private void home() {
        screen = "browse";
        // catalogue is emptied before the load, so any render() during the fetch shows nothing
        // from the previous section.
        epoch++; catalogue = new JSONArray(); base();
        LinearLayout top = new LinearLayout(this); top.addView(text("LUMA / STREAM", 18, lime), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        top.addView(button("Home", this::dashboard)); top.addView(button("Account", this::account)); root.addView(top);
        if (demo) root.addView(text("DEMO • Sample titles, no live provider connected", 12, lime));
        LinearLayout tabs = new LinearLayout(this);
        for (String value: new String[]{"live", "vod", "series"}) {
            String label = value.equals("live") ? "Live TV" : value.equals("vod") ? "Films" : "Series";
            // Switching tab clears search and category and rebuilds the whole screen.
            Button b = button(label, () -> { section = value; query = ""; category = ""; home(); });
            if (section.equals(value)) b.setTextColor(lime); tabs.addView(b, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        }
        root.addView(tabs);
        // The guide starts from the titles currently listed, so a filtered list gives a filtered
        // guide; a copy is passed because render() clears visible.
        if (section.equals("live")) root.addView(button("EPG · Now & Next", () -> openEpg(new ArrayList<>(visible))));

        search = input("Search " + (section.equals("live") ? "channels" : section.equals("vod") ? "films" : "series"), false);
        // Restores the previous query before the listener is attached, so this does not trigger
        // render().
        search.setText(query);
        root.addView(search);
        LinearLayout filters = new LinearLayout(this);
        categories = new Spinner(this); filters.addView(categories, new LinearLayout.LayoutParams(0, dp(48), 1));
        // Rebuilding keeps query and category; for real accounts the catalogue comes back from
        // cache without a request.
        Button fav = button(onlyFav ? "★ Saved" : "☆ All", () -> { onlyFav = !onlyFav; home(); });
        filters.addView(fav); root.addView(filters);
        status = text("Loading your catalogue…", 12, 0xffb1b9bd); root.addView(status);
        list = new ListView(this); list.setDividerHeight(dp(5));
        root.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int a){}
            // Every keystroke refilters the loaded catalogue locally; no request is made.
            public void onTextChanged(CharSequence s,int i,int b,int c){ query=s.toString(); render(); }
            public void afterTextChanged(Editable s){}
        });

        // Action names for the section's items and categories; they double as cache keys.
        final String streamKey = section.equals("live") ? "get_live_streams" : section.equals("vod") ? "get_vod_streams" : "get_series";
        final String categoryKey = section.equals("live") ? "get_live_categories" : section.equals("vod") ? "get_vod_categories" : "get_series_categories";
        async(() -> {
            if (demo) return demoData();
            // Cached replies are reused, so only a missing half is fetched, streams before
            // categories.
            JSONArray streams = cache.get(streamKey), cats = cache.get(categoryKey);
            if (streams == null) streams = (JSONArray) api(streamKey);
            if (cats == null) cats = (JSONArray) api(categoryKey);
            return new JSONArray[]{streams, cats};
        }, v -> {
            JSONArray[] pair = (JSONArray[])v; catalogue = pair[0]; groups = pair[1];
            // Demo data is rebuilt on each call and never cached.
            if (!demo) { cache.put(streamKey, catalogue); cache.put(categoryKey, groups); }
            setCategories(); render();
        });
    }

    private void setCategories() {
        List<String> names = new ArrayList<>(); names.add("All categories");
        categoryIds.clear(); categoryIds.add("");
        // Entries that are not objects are skipped, which keeps names and categoryIds the same
        // length.
        for (int i=0;i<groups.length();i++) {
            JSONObject g=groups.optJSONObject(i); if(g==null)continue; names.add(g.optString("category_name","Other")); categoryIds.add(g.optString("category_id"));
        }
        ArrayAdapter<String> sa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, names) {
            public View getView(int p,View c,ViewGroup r){TextView t=(TextView)super.getView(p,c,r);t.setTextColor(Color.WHITE);return t;}
            public View getDropDownView(int p,View c,ViewGroup r){TextView t=(TextView)super.getDropDownView(p,c,r);t.setTextColor(Color.WHITE);t.setBackgroundColor(panel);return t;}
        };
        // indexOf gives -1 when the stored category no longer exists, and Math.max turns that into
        // 0, All categories.
        categories.setAdapter(sa); int pos=Math.max(0,categoryIds.indexOf(category)); categories.setSelection(pos);
        categories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            // Picking an entry stores its id and refilters at once.
            public void onItemSelected(AdapterView<?> p,View v,int ppos,long id){category=categoryIds.get(ppos);render();}
            public void onNothingSelected(AdapterView<?> p){}
        });
    }

    /**
     * Series are identified by series_id, live channels and films by stream_id.
     */
    private String id(JSONObject o){return o.optString(section.equals("series")?"series_id":"stream_id");}
    /**
     * The section prefix keeps a live item and a film with the same id apart, for example live:7
     * and vod:7.
     */
    private String key(JSONObject o){return section+":"+id(o);}
    /**
     * Rows shown by the browse list; the adapter reads it by position, and render() refills it
     * before setting a new adapter.
     */
    private final List<JSONObject> visible = new ArrayList<>();
    private void render() {
        // Returns early when no browse list exists, as after sign-out sets list to null. The query
        // is lower-cased once with Locale.ROOT so matching does not depend on the device language.
        if(list==null)return; visible.clear(); String q=query.toLowerCase(Locale.ROOT);
        for(int i=0;i<catalogue.length();i++){JSONObject o=catalogue.optJSONObject(i);if(o==null)continue;
            // An item is kept when no category is chosen or its category matches, its name
            // contains the query (an empty query matches every name), and, with onlyFav, its key
            // is a favourite.
            boolean cat=category.isEmpty()||category.equals(o.optString("category_id")); boolean txt=o.optString("name").toLowerCase(Locale.ROOT).contains(q);
            if(cat&&txt&&(!onlyFav||favorites.contains(key(o))))visible.add(o);} 
        status.setText(visible.size()+" titles"+(demo?" • Demo":" • Tap a title to open"));
        list.setAdapter(new BaseAdapter(){
            public int getCount(){return visible.size();} public Object getItem(int p){return visible.get(p);} public long getItemId(int p){return p;}
            public View getView(int p,View convert,ViewGroup parent){JSONObject o=visible.get(p);
                LinearLayout r=new LinearLayout(MainActivity.this);r.setGravity(Gravity.CENTER_VERTICAL);r.setPadding(dp(12),dp(8),dp(8),dp(8));r.setBackgroundColor(panel);
                // The lock state is worked out per row, so a change to parental settings shows on
                // the next redraw.
                boolean locked = isLocked(o, section);
                // Live rows use a 54 by 54 dp square; films and series use a 68 by 96 dp portrait
                // poster.
                r.addView(poster(o, section, locked, section.equals("live") ? 54 : 68, section.equals("live") ? 54 : 96));
                LinearLayout texts = new LinearLayout(MainActivity.this); texts.setOrientation(LinearLayout.VERTICAL);
                texts.setPadding(dp(10), 0, dp(4), 0);
                texts.addView(text(locked ? "🔒 Locked title" : o.optString("name", "Untitled"), 17, Color.WHITE));
                texts.addView(text(locked ? "Enter parental PIN to open"
                                : section.equals("live") ? "Live channel • Guide available"
                                : section.equals("vod") ? "Film • Tap to watch" : "Series • Browse episodes",
                        11, 0xffa7b6ba));
                r.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                // HashSet.add returns false when the key is already present, so the same tap
                // becomes a removal. A fresh copy of the set is stored each time, then the list is
                // redrawn to update the star.
                Button f=button(favorites.contains(key(o))?"★":"☆",()->{String k=key(o);if(!favorites.add(k))favorites.remove(k);prefs.edit().putStringSet("favorites",new HashSet<>(favorites)).apply();render();});
                // Tapping the row, not the star, opens the title.
                r.addView(f,new LinearLayout.LayoutParams(dp(56),dp(48))); r.setOnClickListener(v->select(o)); return r; }});
    }

    private void select(JSONObject o) {
        // Locked titles go through the PIN dialog and continue only after a correct PIN.
        if (isLocked(o, section)) { requirePin("Unlock title", () -> selectUnlocked(o)); return; }
        selectUnlocked(o);
    }

    private void selectUnlocked(JSONObject o) {
        if(demo){new AlertDialog.Builder(this).setTitle(o.optString("name")).setMessage("This is a sample title. Sign in with a real XC test account to play your provider’s content.").setPositiveButton("OK",null).show();return;}
        // Series open an episode picker instead; other titles are recorded as recently opened
        // before the action menu appears.
        if(section.equals("series")){episodes(o);return;} rememberTitle(o,section);
        ArrayList<String> options = new ArrayList<>(); options.add("Play");
        // Play from beginning is offered only for films with more than 10000 ms (ten seconds)
        // saved.
        if(!section.equals("live") && prefs.getLong("resume_"+key(o),0)>10000) options.add("Play from beginning");
        if(section.equals("live")) options.add("TV guide");
        new AlertDialog.Builder(this).setTitle(o.optString("name")).setItems(options.toArray(new String[0]),
                (d,w)->{ if(options.get(w).equals("TV guide")){guide(o);return;}
                    // stream() refuses a malformed id or extension from the provider; say so
                    // instead of letting the exception end the app.
                    String url; try { url=stream(section,id(o),o.optString("container_extension","mp4")); }
                    catch (IllegalArgumentException e) { Toast.makeText(this, "This title has no playable stream address.", Toast.LENGTH_LONG).show(); return; }
                    // The chosen label decides whether the saved position is ignored.
                    play(o.optString("name"), url, key(o), section.equals("live"), options.get(w).equals("Play from beginning")); }).show();
    }

    /**
     * Form encoding writes spaces as +, so those are rewritten as %20, which reads the same in
     * paths and query values: a b becomes a%20b. A literal plus is already %2B before the replace,
     * so it is unaffected.
     */
    private String enc(String s) {
        try { return URLEncoder.encode(s, "UTF-8").replace("+", "%20"); }
        catch (Exception e) { throw new IllegalArgumentException(); }
    }

    private String stream(String type, String id, String extension) {
        if (!id.matches("[0-9]+") || !extension.matches("[A-Za-z0-9]+")) throw new IllegalArgumentException();
        return server + "/" + (type.equals("vod") ? "movie" : type) + "/" + enc(user) + "/" + enc(pass)
                + "/" + id + "." + (type.equals("live") ? "m3u8" : extension);
    }
    private Object api(String action) throws Exception {
        // The whole request uses the session captured here.
        Session session = connection; if (session == null) throw new java.io.IOException("Signed out");
        // Credentials travel in the query string; a non-empty action is appended as given, so
        // callers that add parameters such as &series_id= encode those values themselves.
        String address=session.host+"/player_api.php?username="+enc(session.username)+"&password="+enc(session.password)+(action.isEmpty()?"":"&action="+action);
        java.net.HttpURLConnection c=(java.net.HttpURLConnection)new java.net.URL(address).openConnection();
        // 15 s to connect and 30 s to read. Redirects are not followed, so a 3xx reply fails the
        // non-200 check below.
        c.setConnectTimeout(15000); c.setReadTimeout(30000); c.setInstanceFollowRedirects(false); c.setRequestProperty("Accept","application/json");
        try {
            if(c.getResponseCode()!=200) throw new java.io.IOException("Server error");
            try(java.io.InputStream in=c.getInputStream(); java.io.ByteArrayOutputStream out=new java.io.ByteArrayOutputStream()) {
                // The body is capped at 40 MiB (41943040 bytes); the check runs before each write,
                // so the buffer never grows past the cap.
                byte[] buffer=new byte[8192]; int n; long max=40*1024*1024L;
                while((n=in.read(buffer))!=-1){ if(out.size()+n>max) throw new java.io.IOException("Catalogue too large"); out.write(buffer,0,n); }
                // nextValue returns a JSONObject or a JSONArray depending on the reply; callers
                // cast to the shape their action returns, and a wrong shape throws
                // ClassCastException, which async() reports as a failure.
                return new JSONTokener(out.toString("UTF-8")).nextValue();
            }
        } finally { c.disconnect(); }
    }
    private void episodes(JSONObject show) {
        // The series is recorded as recently opened before its episodes load, even if the load
        // then fails.
        rememberTitle(show,"series"); status.setText("Loading episodes…");
        // The series id is encoded and appended as an extra parameter after the get_series_info
        // action.
        async(() -> api("get_series_info&series_id="+enc(id(show))), v -> {
            // The episodes object is keyed by season, each key holding an array of episodes.
            JSONObject e=((JSONObject)v).optJSONObject("episodes"); if(e==null){status.setText("No episodes supplied.");return;}
            ArrayList<String> labels=new ArrayList<>(); final ArrayList<JSONObject> ep=new ArrayList<>();
            // Season keys are sorted as numbers, so 10 follows 2; a key that is not a number sorts
            // as 0, ahead of season 1, and the stable sort keeps such keys in their original
            // order.
            ArrayList<String> seasons=new ArrayList<>(); e.keys().forEachRemaining(seasons::add); seasons.sort(Comparator.comparingInt(s -> { try { return Integer.parseInt(s); } catch(Exception x){return 0;} }));
            // Labels and episode objects are added in step, so dialog index w maps straight to
            // ep.get(w); a label reads like S2 · E5  Title.
            for(String s:seasons){JSONArray a=e.optJSONArray(s); if(a==null)continue; for(int i=0;i<a.length();i++){JSONObject episode=a.optJSONObject(i);if(episode==null)continue;ep.add(episode);labels.add("S"+s+" · E"+episode.optString("episode_num")+"  "+episode.optString("title","Episode"));}}
            status.setText(ep.size()+" episodes"); new AlertDialog.Builder(this).setTitle(show.optString("name")).setItems(labels.toArray(new String[0]),
                (d,w)->{JSONObject episode=ep.get(w); String url; try { url=stream("series",episode.optString("id"),episode.optString("container_extension","mp4")); }
                    catch (IllegalArgumentException x) { Toast.makeText(this, "This title has no playable stream address.", Toast.LENGTH_LONG).show(); return; }
                    // Episodes keep their resume position under episode:<id> and always start from
                    // it, since restart is false.
                    play(episode.optString("title"), url, "episode:"+episode.optString("id"), false, false);}).setNegativeButton("Close",null).show();
        });
    }

    private void guide(JSONObject channel) {
        // The same PIN check as select(), applied before a channel's full schedule is shown.
        if (isLocked(channel, "live")) { requirePin("Unlock channel guide", () -> channelSchedule(channel)); return; }
        channelSchedule(channel);
    }

    /**
     * Returns the input unchanged when it is not valid Base64, so plain text passes through.
     */
    static String decode(String s) {
        try {
            String out = new String(Base64.decode(s, Base64.DEFAULT), StandardCharsets.UTF_8);
            // Keep the original text when the decoded bytes are not valid UTF-8.
            return out.indexOf('\uFFFD') < 0 ? out : s;
        } catch(Exception e) { return s; }
    }
    private void play(String title, String url, String key, boolean live, boolean restart) {
        screen = "player";
        // release() runs before playingKey changes, so the previous item's position is saved under
        // its own key.
        epoch++; release(); playingKey = key; playingLive = live; base();
        root.addView(button("‹ Back to browse", () -> { release(); home(); }));
        root.addView(text(title, 20, Color.WHITE));
        PlayerView view=new PlayerView(this); root.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        status=text("Connecting to stream…",13,0xffb1b9bd); root.addView(status);
        player = new ExoPlayer.Builder(this).build();
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build();
        // Passing true lets the player manage audio focus; becoming noisy, such as unplugging
        // headphones, pauses playback.
        player.setAudioAttributes(audioAttributes, true); player.setHandleAudioBecomingNoisy(true);
        view.setPlayer(player);
        view.setShowSubtitleButton(true);
        // Entering fullscreen saves the current root padding and drops it, so the video fills the
        // window.
        view.setFullscreenButtonClickListener(value -> { fullscreen = value; if (value) {
            normalPadding = new int[]{root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()};
            root.setPadding(0,0,0,0);
            // The first two children are the back button and the title; hiding them and the status
            // label leaves only the video.
            for(int i=0;i<2;i++) root.getChildAt(i).setVisibility(View.GONE); status.setVisibility(View.GONE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else exitFullscreen(); });
        // Films and episodes seek to their saved position unless restarting, and an absent key
        // gives 0, the start; live streams never seek.
        player.setMediaItem(MediaItem.fromUri(url)); if(!live&&!restart)player.seekTo(prefs.getLong("resume_"+key,0));
        player.addListener(new Player.Listener(){
            @Override public void onPlaybackStateChanged(int state){
                // Idle and other states clear the label, like READY.
                status.setText(state==Player.STATE_BUFFERING?"Buffering…":state==Player.STATE_READY?"":state==Player.STATE_ENDED?"Playback finished":"");
                // A finished film drops its resume entry, so the next open starts at the beginning
                // and the menu no longer offers Play from beginning.
                if(state==Player.STATE_ENDED&&!live)prefs.edit().remove("resume_"+key).apply();
            }
            @Override public void onPlayerError(PlaybackException error){status.setText("Playback failed. This stream may be offline, unsupported or over your connection limit. Try another title.");}
        });
        // The screen stays on while this player exists; release() clears the flag.
        player.prepare(); player.play(); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Runs even when not in fullscreen, as release() calls it every time; with normalPadding still
     * null only the system UI flags are reset. Every root child is made visible, not just the ones
     * that were hidden.
     */
    private void exitFullscreen() {
        fullscreen=false;
        if(root!=null&&normalPadding!=null){root.setPadding(normalPadding[0], normalPadding[1], normalPadding[2], normalPadding[3]); for(int i=0;i<root.getChildCount();i++) root.getChildAt(i).setVisibility(View.VISIBLE);} getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }
    /**
     * Saves a position for any item that is not live and has not ended, then frees the player. It
     * runs on every screen switch, so player is null afterwards and onBackPressed treats that as
     * not playing.
     */
    private void release() { exitFullscreen(); if(player!=null){ if(!playingLive && player.getPlaybackState()!=Player.STATE_ENDED) prefs.edit().putLong("resume_"+playingKey, player.getCurrentPosition()).apply(); player.release(); player=null; } getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }

    private void account() {
        // exp_date is in seconds since the epoch, so it is multiplied by 1000 for Date; 0 means no
        // expiry, and an empty or non-numeric value leaves Not supplied. The date is formatted in
        // the device time zone.
        String when="Not supplied"; try{long s=Long.parseLong(expiry);when=s==0?"No expiry supplied":new SimpleDateFormat("dd MMM yyyy",Locale.UK).format(new Date(s*1000));}catch(Exception ignored){}
        // Sign out releases playback, forgets the saved login and schedules, bumps epoch and nulls
        // connection so queued callbacks are dropped and new api() calls fail, then clears
        // catalogue state and returns to login.
        new AlertDialog.Builder(this).setTitle("Your VelvoFen account")
            .setMessage(demo?"Demo mode — no provider connected.":("Username: "+user+"\nExpires: "+when+"\n\n"+(vault.hasSaved()?"Saved login is encrypted on this device.":"Login is not saved.")+" Favourites and progress stay on this device."))
            .setPositiveButton("Close",null).setNeutralButton("Settings", (d,w)->settings())
            .setNegativeButton("Sign out", (d,w)->{release(); vault.clear(); epgCache.clear(); epgTimes.clear(); epoch++; connection=null;server="";user="";pass="";cache.clear();favorites.clear();list=null;catalogue=new JSONArray();login();}).show();
    }

    // Fictional sample catalogue used in demo mode.
    private JSONArray[] demoData() throws Exception {
        // Builds a fresh sample for the current section on each call: one Featured category with
        // id 1 and three or four titles numbered from 1. Each title carries both stream_id and
        // series_id, so id() finds one in any section.
        JSONArray a=new JSONArray(), g=new JSONArray(); g.put(new JSONObject().put("category_id","1").put("category_name","Featured"));
        String[] names = section.equals("live") ? new String[]{"Luma News · Demo","World of Nature · Demo","Music After Dark · Demo","Weekend Sport · Demo"}
                : section.equals("vod") ? new String[]{"The Last Lighthouse · Demo","Summer in the City · Demo","Into the Blue · Demo"}
                : new String[]{"North Shore · Demo","The Night Shift · Demo","Wild Planet · Demo"};
        for(int i=0;i<names.length;i++) a.put(new JSONObject().put("name",names[i]).put("stream_id",""+(i+1)).put("series_id",""+(i+1)).put("category_id","1"));
        return new JSONArray[]{a,g};
    }
    private View poster(JSONObject item, String currentSection, boolean locked, int widthDp, int heightDp) {
        FrameLayout frame = new FrameLayout(this);
        frame.setLayoutParams(new LinearLayout.LayoutParams(dp(widthDp), dp(heightDp)));
        android.graphics.drawable.GradientDrawable background = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TL_BR, new int[]{0xff344d47, 0xff18242d});
        background.setCornerRadius(dp(10)); frame.setBackground(background); frame.setClipToOutline(true);
        // The glyph shows until artwork covers it; locked items never load artwork, so their image
        // stays empty and only the lock shows.
        TextView initial = text(locked ? "🔒" : currentSection.equals("live") ? "▶" : "L",
                26, lime);
        initial.setGravity(Gravity.CENTER); frame.addView(initial, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setContentDescription(locked ? "Locked title" : item.optString("name", "Artwork"));
        frame.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        if (!locked) {
            String artworkUrl = item.optString("stream_icon", "");
            // Live channels carry stream_icon and series carry cover; the literal text null is
            // treated as missing.
            if (artworkUrl.isEmpty() || artworkUrl.equals("null")) artworkUrl = item.optString("cover", "");
            artwork.load(artworkUrl, image);
        }
        return frame;
    }

    /**
     * Unlike a tab switch inside home(), entering from the dashboard also clears the favourites
     * filter.
     */
    private void browse(String choice) { section = choice; query = ""; category = ""; onlyFav = false; home(); }
    private void dashboard() {
        // release() stops any playback first, so coming back from the player saves its position.
        release(); screen = "dashboard"; epoch++; base();
        LinearLayout top = new LinearLayout(this); top.addView(text("LUMA / STREAM", 23, lime), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        top.addView(button("Account", this::account)); root.addView(top);
        ScrollView scroll = new ScrollView(this); LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL); scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout hero = new LinearLayout(this); hero.setOrientation(LinearLayout.VERTICAL);
        hero.setPadding(dp(18), dp(20), dp(18), dp(20));
        android.graphics.drawable.GradientDrawable heroBackground = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TL_BR, new int[]{0xff234d40, 0xff15232d});
        heroBackground.setCornerRadius(dp(18)); hero.setBackground(heroBackground);
        hero.addView(text(demo ? "YOUR VELVOFEN PREVIEW" : "YOUR EVENING STARTS HERE", 11, lime));
        hero.addView(text("Big choice.\nPress play.", 36, Color.WHITE));
        hero.addView(text("Live moments, film nights and your next favourite series.", 15, 0xffc2d4ce));
        content.addView(hero);
        status = text("Choose what you fancy watching.", 12, 0xffacbdb8); content.addView(status);

        for (String choice : new String[]{"live", "vod", "series"}) {
            LinearLayout card = new LinearLayout(this); card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(dp(12), dp(8), dp(12), dp(8)); card.setBackgroundColor(panel);
            LinearLayout labels = new LinearLayout(this); labels.setOrientation(LinearLayout.VERTICAL);
            labels.addView(text(choice.equals("live") ? "▶  Live TV" : choice.equals("vod") ? "▣  Film night" : "▤  Series to get lost in", 21, Color.WHITE));
            labels.addView(text(choice.equals("live") ? "Tune in • Channels and favourites" : choice.equals("vod") ? "Browse films • Pick your mood" : "Find a series • Choose an episode", 12, 0xffacbdb8));
            card.addView(labels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            card.addView(text("↗", 26, lime)); card.setOnClickListener(v -> browse(choice));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); params.topMargin = dp(10); content.addView(card, params);
        }
        // An empty starting list makes openEpg load every live channel.
        content.addView(button("TV guide · Now, next & full schedules", () -> openEpg(new ArrayList<>())));
        content.addView(button("Parental controls", this::parentalSettings));
        if (demo) content.addView(text("DEMO • Fictional titles and programme listings", 12, lime));

        content.addView(text("Recently opened", 20, Color.WHITE)); JSONArray recent;
        // A corrupt recent list shows as empty instead of breaking the dashboard.
        try { recent = new JSONArray(prefs.getString("recent", "[]")); } catch(Exception e) { recent = new JSONArray(); }
        if (recent.length() == 0) content.addView(text("Open a channel, film or series and find it here next time.", 13, 0xffacbdb8));
        // At most 8 of the up to 12 stored entries are shown, newest first.
        for (int i=0;i<Math.min(8, recent.length());i++) {
            JSONObject item = recent.optJSONObject(i); if (item == null) continue; String kind = item.optString("kind", "live");
            boolean locked = isLocked(item, kind);
            // section is set from the entry's kind before select(), because select() and the
            // action menu read the section field.
            content.addView(button(locked ? "🔒 Locked title" : item.optString("name"), () -> { section = kind; select(item); }));
        }

        // The shelf appears only after Films has been loaded this session, because it reads the
        // cache and makes no request; demo mode never fills it.
        JSONArray films = cache.get("get_vod_streams");
        if (films != null && films.length() > 0) {
            content.addView(text("From your film library", 20, Color.WHITE));
            HorizontalScrollView shelf = new HorizontalScrollView(this);
            LinearLayout row = new LinearLayout(this); shelf.addView(row);
            // The first 12 films in provider order, each 110 by 160 dp with a two-line caption.
            for (int i = 0; i < Math.min(12, films.length()); i++) {
                JSONObject film = films.optJSONObject(i); if (film == null) continue;
                boolean locked = isLocked(film, "vod");
                LinearLayout poster = new LinearLayout(this); poster.setOrientation(LinearLayout.VERTICAL);
                poster.setPadding(dp(4), 0, dp(8), 0);
                poster.addView(poster(film, "vod", locked, 110, 160));
                TextView label = text(locked ? "Locked title" : film.optString("name"), 12, Color.WHITE); label.setMaxLines(2);
                poster.addView(label, new LinearLayout.LayoutParams(dp(110), WRAP_CONTENT));
                poster.setOnClickListener(v -> { section = "vod"; select(film); }); row.addView(poster);
            }
            content.addView(shelf);
        }
    }

    private void rememberTitle(JSONObject item, String kind) {
        try {
            JSONObject compact = new JSONObject().put("kind", kind);
            // Only the fields needed to reopen or lock the title are copied, which keeps the
            // stored list small.
            for (String field : new String[]{"name", "stream_id", "series_id", "category_id", "container_extension", "is_adult"}) {
                if (item.has(field)) compact.put(field, item.opt(field));
            }
            // The category name is stored so isLocked() can test it later even when the category
            // cache is empty.
            compact.put("category_name", categoryName(item, kind));

            JSONArray old = new JSONArray(prefs.getString("recent", "[]"));
            // Newest first: the new entry leads, then older entries except one with the same kind
            // and id, up to 12. Opening vod 5 with [live 3, vod 5, vod 9] stored gives [vod 5,
            // live 3, vod 9].
            JSONArray recent = new JSONArray(); recent.put(compact);
            String itemId = item.optString(kind.equals("series") ? "series_id" : "stream_id");
            for (int i = 0; i < old.length() && recent.length() < 12; i++) {
                JSONObject candidate = old.optJSONObject(i);
                if (candidate == null) continue;
                String candidateId = candidate.optString(kind.equals("series") ? "series_id" : "stream_id");
                if (!kind.equals(candidate.optString("kind")) || !itemId.equals(candidateId)) recent.put(candidate);
            }
            prefs.edit().putString("recent", recent.toString()).apply();
        } catch(Exception ignored) {}
    }
    /**
     * An explicit category_name wins; otherwise the cached category list for the kind is searched
     * by category_id, using groups instead in demo mode. It returns an empty string when nothing
     * matches or no list is available.
     */
    private String categoryName(JSONObject item, String kind) {
        String explicit = item.optString("category_name", "");
        if (!explicit.isEmpty()) return explicit;
        JSONArray categories = cache.get(kind.equals("live") ? "get_live_categories" : kind.equals("vod") ? "get_vod_categories" : "get_series_categories");
        if (demo) categories = groups;
        if (categories != null) {
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.optJSONObject(i);
                if (category != null && item.optString("category_id").equals(category.optString("category_id")))
                    return category.optString("category_name");
            }
        }
        return "";
    }
    /**
     * With parental controls on, a title is locked if is_adult is 1 or true, if
     * ParentalGate.adultLabel accepts its category name or its own name, or if kind:category_id,
     * such as vod:12, is in the profile's locked_categories. With controls off nothing is locked.
     */
    private boolean isLocked(JSONObject item, String kind) {
        if (parental == null || !parental.enabled()) return false;
        String adult = item.optString("is_adult");
        if ("1".equals(adult) || "true".equalsIgnoreCase(adult)) return true;
        String category = categoryName(item, kind);
        if (ParentalGate.adultLabel(category) || ParentalGate.adultLabel(item.optString("name"))) return true;
        return prefs.getStringSet("locked_categories", Collections.emptySet())
                .contains(kind + ":" + item.optString("category_id"));
    }
    private void requirePin(String title, Runnable success) {
        // A lockout still running blocks the dialog from opening at all.
        long wait = parental.waitMillis(System.currentTimeMillis());
        // Rounds the remaining wait up to whole seconds: 1500 ms shows 2 seconds, 1 ms shows 1.
        if (wait > 0) { Toast.makeText(this, "Too many attempts. Try again in "+((wait + 999) / 1000)+" seconds.", Toast.LENGTH_LONG).show(); return; }
        EditText pin = input("Parental PIN", true);
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // Input is limited to 8 characters, the longest PIN setupPin() accepts.
        pin.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(8)});
        // The Unlock button gets its real listener after the dialog is shown, so a wrong PIN keeps
        // the dialog open instead of dismissing it.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setView(pin)
                .setNegativeButton("Cancel", null).setPositiveButton("Unlock", null).create();
        dialog.setOnShowListener(d -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                // A correct PIN closes the dialog and then runs the pending action.
                try {
                    if (parental.verify(pin.getText().toString(), System.currentTimeMillis())) { dialog.dismiss(); success.run(); }
                    else {
                        // A wrong PIN clears the field; when that failure starts a lockout the
                        // dialog closes as well.
                        pin.setText(""); pin.setError("Incorrect PIN");
                        if (parental.waitMillis(System.currentTimeMillis()) > 0) { dialog.dismiss(); Toast.makeText(this, "Too many attempts. Wait 30 seconds.", Toast.LENGTH_LONG).show(); }
                    }
                } catch(Exception e) { pin.setError("Unable to verify PIN"); }
            });
        });
        dialog.show();
    }
    private void parentalSettings() {
        // Without a PIN yet, setup starts directly; otherwise the menu sits behind the PIN, and
        // disabling rebuilds the dashboard so lock icons disappear.
        if (!parental.enabled()) { setupPin(); return; }
        requirePin("Parental controls", () -> new AlertDialog.Builder(this).setTitle("Parental controls are on")
                .setItems(new String[]{"Choose locked categories", "Change PIN", "Disable parental controls"}, (dialog, which) -> {
                    if (which == 0) chooseLockedCategories();
                    else if (which == 1) setupPin();
                    else { parental.disable(); dashboard(); }
                }).setNegativeButton("Close", null).show());
    }
    private void setupPin() {
        LinearLayout form = new LinearLayout(this); form.setPadding(dp(18), 0, dp(18), 0); form.setOrientation(LinearLayout.VERTICAL);
        EditText pin = input("New PIN · 4–8 digits", true); EditText confirm = input("Confirm PIN", true);
        for (EditText field : new EditText[]{pin, confirm}) {
            field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            field.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(8)}); form.addView(field);
        }
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Set parental PIN").setView(form)
                .setNegativeButton("Cancel", null).setPositiveButton("Save PIN", null).create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String value = pin.getText().toString();
            // The PIN must be 4 to 8 digits and match its confirmation, so 123 or 12a4 is refused.
            if (!value.matches("[0-9]{4,8}") || !value.equals(confirm.getText().toString())) { confirm.setError("Use matching PINs of 4–8 digits"); return; }
            // A new PIN leads straight to choosing locked categories.
            try { parental.setPin(value); dialog.dismiss(); chooseLockedCategories(); }
            catch(Exception e) { confirm.setError("Unable to save PIN"); }
        }));
        dialog.show();
    }
    private void chooseLockedCategories() {
        Toast.makeText(this, "Loading categories…", Toast.LENGTH_SHORT).show();
        async(() -> {
            JSONArray all = new JSONArray();
            for (String itemSection : new String[]{"live", "vod", "series"}) {
                // Fetches category lists for all three sections, one request each, without using
                // the cache; an error in any of them ends the whole load through async()'s failure
                // path.
                JSONArray list = demo ? demoData()[1] : (JSONArray) api(itemSection.equals("live") ? "get_live_categories" : itemSection.equals("vod") ? "get_vod_categories" : "get_series_categories");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject category = list.optJSONObject(i); if (category == null) continue;
                    // Entries are flattened to kind, id and name so one checklist covers all
                    // sections.
                    all.put(new JSONObject().put("kind", itemSection).put("id", category.optString("category_id"))
                            .put("name", category.optString("category_name")));
                }
            }
            return all;
        }, value -> {
            JSONArray all = (JSONArray) value; if (all.length() == 0) { Toast.makeText(this, "No categories supplied by this provider.", Toast.LENGTH_LONG).show(); return; }
            String[] labels = new String[all.length()]; boolean[] checked = new boolean[all.length()];
            // The checkboxes edit a copy of the saved set, which is written only on Save; Cancel
            // discards it.
            Set<String> selected = new HashSet<>(prefs.getStringSet("locked_categories", Collections.emptySet()));
            for (int i = 0; i < all.length(); i++) {
                JSONObject category = all.getJSONObject(i);
                labels[i] = (category.optString("kind").equals("live") ? "Live TV" : category.optString("kind").equals("vod") ? "Films" : "Series") + " / " + category.optString("name");
                // Entries are keyed kind:id, the same form isLocked() looks up.
                checked[i] = selected.contains(category.optString("kind") + ":" + category.optString("id"));
            }
            new AlertDialog.Builder(this).setTitle("Lock categories").setMultiChoiceItems(labels, checked, (dialog, which, isChecked) -> {
                JSONObject category = all.optJSONObject(which); String entry = category.optString("kind") + ":" + category.optString("id");
                if (isChecked) selected.add(entry); else selected.remove(entry);
            }).setPositiveButton("Save", (dialog, which) -> { prefs.edit().putStringSet("locked_categories", selected).apply(); dashboard(); })
                    .setNegativeButton("Cancel", null).show();
        });
    }
    private void settings() {
        new AlertDialog.Builder(this).setTitle("VelvoFen settings")
                .setItems(new String[]{"Refresh catalogue and EPG", "Parental controls", "Forget saved login", "Open-source licences"}, (d,w)->{
                    // Refresh empties the catalogue and guide caches, so the next screens fetch
                    // again.
                    if(w==0){cache.clear();epgCache.clear();epgTimes.clear();dashboard();}
                    else if(w==1){parentalSettings();}
                    else if(w==2){vault.clear();Toast.makeText(this,"Saved login removed",Toast.LENGTH_SHORT).show();}
                    else {
                        // Reads the licence text bundled as an app asset; if it cannot be read, a
                        // toast shows instead.
                        try { StringBuilder licences=new StringBuilder(); try(BufferedReader r=new BufferedReader(new InputStreamReader(getAssets().open("OPEN_SOURCE_LICENSES.txt"), StandardCharsets.UTF_8))){String l; while((l=r.readLine())!=null) licences.append(l).append('\n');}
                            new AlertDialog.Builder(this).setTitle("Open-source licences").setMessage(licences.toString()).setPositiveButton("Close",null).show(); }
                        catch(Exception e){Toast.makeText(this,"Licences are included in the source project.",Toast.LENGTH_LONG).show();}
                    }
                }).setNegativeButton("Close",null).show();
    }

    private void openEpg(List<JSONObject> startingChannels) {
        // section is forced to live because the guide shows only channels and later select() calls
        // read it.
        release(); screen = "epg"; epoch++; section = "live"; base();
        LinearLayout top = new LinearLayout(this); top.addView(button("‹ Home", this::dashboard));
        top.addView(text("TV GUIDE", 23, lime), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Refresh drops every schedule and reopens the guide with the same starting list.
        top.addView(button("Refresh", () -> { epgCache.clear(); epgTimes.clear(); openEpg(startingChannels); })); root.addView(top);
        root.addView(text("Now & Next", 27, Color.WHITE));
        root.addView(text("Times shown in "+TimeZone.getDefault().getID()+" • Tap a channel for its full schedule", 12, 0xffa7b6ba));
        EditText filter = input("Search channels in this guide", false); root.addView(filter);
        // status also points at this label, so failure() messages appear in the guide.
        guideStatus = text("Loading channels…", 12, 0xffa7b6ba); status = guideStatus; root.addView(guideStatus);
        guideList = new ListView(this); guideList.setDividerHeight(dp(6));
        root.addView(guideList, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        Button more = button("More channels", () -> { guidePage++; loadEpgPage(); }); root.addView(more);
        // Full channel list for this guide: a copy of the starting list, or filled from the live
        // catalogue below.
        List<JSONObject> source = new ArrayList<>(startingChannels);
        TextWatcher watcher = new TextWatcher() {
            Runnable pending;
            public void beforeTextChanged(CharSequence s,int a,int b,int c){}
            // Filtering waits 300 ms after the last keystroke, and each new keystroke cancels the
            // pending run.
            public void onTextChanged(CharSequence q,int a,int b,int c){
                if(pending!=null)ticker.removeCallbacks(pending);
                pending=() -> {
                    // Stops a late run once the guide has been left.
                    if(!screen.equals("epg")) return;
                    guideChannels = new ArrayList<>(); for(JSONObject item:source) if(item.optString("name").toLowerCase(Locale.ROOT).contains(q.toString().toLowerCase(Locale.ROOT))) guideChannels.add(item);
                    guidePage=0; loadEpgPage(); };
                ticker.postDelayed(pending,300);
            }
            public void afterTextChanged(Editable s){}
        };
        filter.addTextChangedListener(watcher);
        // A starting list needs no fetch; an empty one, as from the dashboard, loads every live
        // channel.
        if(!source.isEmpty()){ guideChannels=source; guidePage=0; loadEpgPage(); return; }
        async(() -> {
            // Uses cached live streams and categories when present and fetches only what is
            // missing.
            JSONArray streams=demo?demoData()[0]:cache.get("get_live_streams"); if(streams==null)streams=(JSONArray)api("get_live_streams");
            JSONArray groups=demo?demoData()[1]:cache.get("get_live_categories"); if(groups==null)groups=(JSONArray)api("get_live_categories");
            return new JSONArray[]{streams,groups};
        }, v -> {
            // groups is set to the live categories, which categoryName() reads in demo mode.
            JSONArray[] pair=(JSONArray[])v; if(!demo){cache.put("get_live_streams",pair[0]);cache.put("get_live_categories",pair[1]);} this.groups=pair[1];
            for(int i=0;i<pair[0].length();i++){JSONObject item=pair[0].optJSONObject(i); if(item!=null)source.add(item);} guideChannels=new ArrayList<>();
            // Applies any filter text typed while the channels were loading.
            String q=filter.getText().toString().toLowerCase(Locale.ROOT); for(JSONObject item:source) if(item.optString("name").toLowerCase(Locale.ROOT).contains(q))guideChannels.add(item);
            guidePage=0; loadEpgPage(); });
    }
    private void loadEpgPage() {
        // Bumping epoch drops the callbacks of schedule fetches started for an earlier page or
        // filter.
        if(!screen.equals("epg")) return; epoch++;
        // Pages grow by 20 channels each: page 0 shows 20 and page 2 shows 60, capped at the list
        // size, so 45 channels on page 2 shows 45.
        int end=Math.min(guideChannels.size(),(guidePage+1)*20);
        guideStatus.setText("Showing "+end+" of "+guideChannels.size()+" channels"+(demo?" • Demo programmes":" • Guide supplied by your provider"));
        // A copy, because guideChannels is replaced when the filter changes.
        List<JSONObject> page=new ArrayList<>(guideChannels.subList(0,end));
        BaseAdapter adapter=new BaseAdapter(){
            public int getCount(){return page.size();} public Object getItem(int p){return page.get(p);} public long getItemId(int p){return p;}
            public View getView(int position,View convert,ViewGroup parent){
                JSONObject item=page.get(position); LinearLayout row=new LinearLayout(MainActivity.this); row.setOrientation(LinearLayout.VERTICAL); row.setPadding(dp(12),dp(8),dp(12),dp(8)); row.setBackgroundColor(panel);
                if(isLocked(item,"live")) row.addView(text("🔒 Locked channel · Enter PIN to view",16,Color.WHITE));
                else {
                    row.addView(text(item.optString("name"),17,lime)); List<Epg.Programme> items=epgCache.get(item.optString("stream_id"));
                    if(items==null) row.addView(text("Loading programme information…",13,0xffacbdb8));
                    else { long t=System.currentTimeMillis(); Epg.Programme now=Epg.now(items,t),after=Epg.next(items,t); row.addView(text(now==null?"NOW · No current programme supplied":"NOW · "+Epg.range(now)+"\n"+now.title,15,Color.WHITE));
                        // Progress is the elapsed share of the current programme as a percentage,
                        // clamped to 0 to 100; 15 minutes into a 60-minute slot gives 25.
                        if(now!=null){ProgressBar bar=new ProgressBar(MainActivity.this,null,android.R.attr.progressBarStyleHorizontal); bar.setProgress((int)Math.max(0,Math.min(100,(t-now.start)*100/(now.end-now.start)))); row.addView(bar,new LinearLayout.LayoutParams(MATCH_PARENT,dp(4)));}
                        row.addView(text(after==null?"NEXT · No upcoming programme supplied":"NEXT · "+Epg.range(after)+"\n"+after.title,13,0xffacbdb8)); }
                }
                row.setOnClickListener(v->guide(item)); return row; }};
        guideList.setAdapter(adapter);
        // Locked channels are never requested, and their rows show only the lock text.
        for(int i=0;i<end;i++){JSONObject item=guideChannels.get(i); if(isLocked(item,"live")) continue; String streamId=item.optString("stream_id");
            // Fetches a schedule for each shown channel that has none or one older than five
            // minutes. A failed fetch stores an empty list, shown as no programme supplied, until
            // it ages out.
            if(!epgCache.containsKey(streamId)||System.currentTimeMillis()-epgTimes.getOrDefault(streamId,0L)>=300_000L) async(()->{try{return fetchSchedule(streamId);}catch(Exception e){return Collections.emptyList();}},v->{epgCache.put(streamId,(List<Epg.Programme>)v);epgTimes.put(streamId,System.currentTimeMillis());adapter.notifyDataSetChanged();});}
    }
    private List<Epg.Programme> fetchSchedule(String streamId) throws Exception {
        // Demo builds 25 one-hour slots starting one hour before the current hour boundary, so the
        // second slot is the one on now.
        if(demo){long hour=3_600_000L,now=System.currentTimeMillis(),start=now-(now%hour);List<Epg.Programme> demoItems=new ArrayList<>();
            for(int i=-1;i<24;i++)demoItems.add(new Epg.Programme(i==0?"Live from Luma · Demo":i==1?"The next big thing · Demo":"Luma programme "+(i+2)+" · Demo","Fictional guide entry for exploring the TV guide.",start+i*hour,start+(i+1)*hour));return demoItems;}
        // The full table is tried first; if it throws or returns nothing, the short listing is
        // requested with limit=100.
        try{List<Epg.Programme> full=Epg.parse((JSONObject)api("get_simple_data_table&stream_id="+enc(streamId)),providerZone); if(!full.isEmpty())return full;}catch(Exception ignored){}
        return Epg.parse((JSONObject)api("get_short_epg&stream_id="+enc(streamId)+"&limit=100"),providerZone);
    }
    private void channelSchedule(JSONObject channel) {
        // Going back rebuilds the guide from the current filtered channel list.
        release(); screen="schedule"; epoch++; section="live"; base(); root.addView(button("‹ Back to guide", ()->openEpg(guideChannels)));
        root.addView(text(channel.optString("name"),25,lime)); root.addView(text("Full channel schedule • "+TimeZone.getDefault().getID(),13,0xffacbdb8));
        root.addView(button("Watch channel live", ()->select(channel))); status=text("Loading programme schedule…",13,0xffacbdb8); root.addView(status);
        Spinner dates=new Spinner(this); root.addView(dates); ListView programmes=new ListView(this);
        root.addView(programmes,new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); String streamId=channel.optString("stream_id");
        // Uses the cached schedule when it is younger than five minutes; otherwise it fetches
        // again.
        async(()->{List<Epg.Programme> c=epgCache.get(streamId);return c!=null&&System.currentTimeMillis()-epgTimes.getOrDefault(streamId,0L)<300_000L?c:fetchSchedule(streamId);},v->{
            List<Epg.Programme> all=(List<Epg.Programme>)v;epgCache.put(streamId,all);epgTimes.put(streamId,System.currentTimeMillis());status.setText(all.isEmpty()?"No programme data supplied for this channel. Try Refresh in the guide.":all.size()+" programmes • Available dates depend on your provider");
            // One spinner entry per distinct day in programme order, after All available days at
            // index 0; keys holds the Epg.dayKey value and labels the display text at the same
            // index.
            List<String> keys=new ArrayList<>();List<String> labels=new ArrayList<>();keys.add("");labels.add("All available days");for(Epg.Programme p:all){String key=Epg.dayKey(p.start);if(!keys.contains(key)){keys.add(key);labels.add(Epg.day(p.start));}}
            dates.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,labels){public View getView(int p,View c,ViewGroup g){TextView t=(TextView)super.getView(p,c,g);t.setTextColor(Color.WHITE);return t;}});
            // Choosing a day rebuilds the list from all programmes; position 0 shows every one.
            dates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View view,int pos,long id){List<Epg.Programme> filtered=new ArrayList<>();for(Epg.Programme item:all)if(pos==0||keys.get(pos).equals(Epg.dayKey(item.start)))filtered.add(item);
                programmes.setAdapter(new BaseAdapter(){public int getCount(){return filtered.size();}public Object getItem(int n){return filtered.get(n);}public long getItemId(int n){return n;}public View getView(int n,View cc,ViewGroup pg){
                    Epg.Programme item=filtered.get(n);LinearLayout card=new LinearLayout(MainActivity.this);card.setOrientation(LinearLayout.VERTICAL);card.setPadding(dp(10),dp(8),dp(10),dp(8));card.setBackgroundColor(panel);
                    card.addView(text(Epg.day(item.start)+" • "+Epg.range(item)+(item.onNow(System.currentTimeMillis())?" • ON NOW":""),12,lime));card.addView(text(item.title,18,Color.WHITE));
                    if(!item.description.isEmpty()){TextView d=text(item.description,13,0xffacbdb8);d.setMaxLines(3);card.addView(d);}
                    // Tapping a programme shows its details with an option to watch the channel
                    // live.
                    card.setOnClickListener(x->new AlertDialog.Builder(MainActivity.this).setTitle(item.title).setMessage(Epg.day(item.start)+" • "+Epg.range(item)+"\n\n"+item.description).setPositiveButton("Watch channel live",(a,w)->select(channel)).setNegativeButton("Close",null).show());
                    return card;}});}public void onNothingSelected(AdapterView<?> p){}});
        });
    }

    /**
     * Pauses and saves the resume position without releasing the player, so coming back keeps the
     * player screen; the guide ticker stops until onStart.
     */
    @Override protected void onStop() {
        super.onStop();
        ticker.removeCallbacks(guideTick);
        if (player != null) {
            player.pause();
            if (!playingLive && player.getPlaybackState() != Player.STATE_ENDED)
                prefs.edit().putLong("resume_" + playingKey, player.getCurrentPosition()).apply();
        }
    }
    /**
     * Back first leaves fullscreen, then stops playback and returns to browse, then takes any
     * other screen to the dashboard. On the dashboard or login with a user set, it opens the
     * account dialog; otherwise it uses the default behaviour.
     */
    @Override public void onBackPressed() { if (fullscreen) exitFullscreen(); else if (player != null) { release(); home(); } else if (!screen.equals("dashboard") && !screen.equals("login")) dashboard(); else if (!user.isEmpty()) account(); else super.onBackPressed(); }
    @Override protected void onDestroy() {
        // dead is set first so callbacks already queued do nothing; shutdownNow interrupts running
        // jobs after release() has saved any position.
        dead = true; ticker.removeCallbacksAndMessages(null); artwork.close(); release(); pool.shutdownNow(); super.onDestroy();
    }
}
