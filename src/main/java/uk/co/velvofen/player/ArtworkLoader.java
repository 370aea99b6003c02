package uk.co.velvofen.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches poster art on a pool of its own, so posters never wait behind catalogue requests, and
 * keeps decoded images in memory so redrawn rows fetch nothing again.
 */
final class ArtworkLoader {
    private final ExecutorService pool = Executors.newFixedThreadPool(3);
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String url, Bitmap image) { return image.getByteCount(); }
    };
    /** Views waiting for each URL under way, touched on the UI thread only: one fetch serves them all. */
    private final Map<String, List<ImageView>> waiting = new HashMap<>();

    /** An empty URL or a failed fetch leaves the placeholder under the image. */
    void load(String url, ImageView view) {
        if (url == null || url.isEmpty()) return;
        Bitmap cached = cache.get(url);
        if (cached != null) { view.setImageBitmap(cached); return; }
        // render() makes new rows on every keystroke, so only a view still waiting for this URL gets it.
        view.setTag(url);
        List<ImageView> views = waiting.get(url);
        if (views != null) { views.add(view); return; }
        waiting.put(url, views = new ArrayList<>()); views.add(view);
        pool.execute(() -> {
            Bitmap image = fetch(url);
            ui.post(() -> {
                if (image != null) cache.put(url, image);
                for (ImageView v : waiting.remove(url)) if (image != null && url.equals(v.getTag())) v.setImageBitmap(image);
            });
        });
    }

    private static Bitmap fetch(String url) {
        try {
            // The cast fails for anything but http and https.
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15000); c.setReadTimeout(30000);
            try (InputStream in = c.getInputStream()) { return BitmapFactory.decodeStream(in); } finally { c.disconnect(); }
        } catch (Exception e) { return null; }
    }

    void close() { pool.shutdownNow(); }
}
