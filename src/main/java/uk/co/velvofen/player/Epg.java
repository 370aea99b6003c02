package uk.co.velvofen.player;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The provider's guide: programmes read from get_short_epg and get_simple_data_table, now and next,
 * and the labels that the guide and schedules show in the device's time zone.
 */
final class Epg {
    static final class Programme {
        final String title, description;
        /** Epoch milliseconds; a programme runs from start up to, not including, end. */
        final long start, end;
        Programme(String title, String description, long start, long end) {
            this.title = title; this.description = description; this.start = start; this.end = end;
        }
        boolean onNow(long t) { return start <= t && t < end; }
    }

    static Programme now(List<Programme> items, long t) {
        for (Programme p : items) if (p.onNow(t)) return p;
        return null;
    }
    /** The earliest programme that starts after t, whatever order the list is in. */
    static Programme next(List<Programme> items, long t) {
        Programme best = null;
        for (Programme p : items) if (p.start > t && (best == null || p.start < best.start)) best = p;
        return best;
    }
    static String range(Programme p) { return format("HH:mm", p.start) + "–" + format("HH:mm", p.end); }
    static String day(long t) { return format("EEE d MMM", t); }
    static String dayKey(long t) { return format("yyyy-MM-dd", t); }
    // A new formatter each call takes the device's current zone, which the guide names.
    private static String format(String pattern, long t) { return new SimpleDateFormat(pattern, Locale.UK).format(new Date(t)); }

    /**
     * Reads {"epg_listings":[…]} into programmes sorted by start. Title and description arrive
     * base64-encoded. Entries without a usable start and end, or that end before they start, are
     * left out.
     */
    static List<Programme> parse(JSONObject reply, TimeZone providerZone) {
        List<Programme> out = new ArrayList<>();
        JSONArray listings = reply.optJSONArray("epg_listings");
        if (listings == null) return out;
        // The plain start and end strings are the provider's wall-clock time.
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT); local.setTimeZone(providerZone);
        for (int i = 0; i < listings.length(); i++) {
            JSONObject o = listings.optJSONObject(i); if (o == null) continue;
            Long start = time(o, "start_timestamp", "start", local), end = time(o, "stop_timestamp", "end", local);
            if (start == null || end == null || end < start) continue;
            out.add(new Programme(MainActivity.decode(o.optString("title")), MainActivity.decode(o.optString("description")), start, end));
        }
        out.sort(Comparator.comparingLong(p -> p.start));
        return out;
    }
    /** Epoch seconds in stamp where given, else the text field read in the provider's zone; null when neither reads. */
    private static Long time(JSONObject o, String stamp, String text, SimpleDateFormat local) {
        try { return Long.parseLong(o.optString(stamp).trim()) * 1000L; } catch (NumberFormatException ignored) {}
        try { return local.parse(o.optString(text)).getTime(); } catch (Exception e) { return null; }
    }
}
