package com.mivorio.dev137436.app386011;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the screens that show a channel's videos in a grid. The feed is a JSON page
 * ({"items": [{"title", "thumbnail", "link"}], "next": url of the next page, relative to this one});
 * a refresh loads its first page again, an append loads the next page.
 */
public abstract class YouTubeActivityBase extends MivorioRecyclerActivity {

    /** One video of the feed. */
    static class Video {
        final String title;
        final String thumbnail;
        final String link;

        Video(String title, String thumbnail, String link) {
            this.title = title;
            this.thumbnail = thumbnail;
            this.link = link;
        }
    }

    /** The videos shown, in feed order; the adapter reads them. */
    final List<Video> videos = new ArrayList<>();

    private String nextPageUrl;
    private boolean loading;

    protected abstract String getFeedUrl();

    /** Called when a reload of the whole feed is asked for, before it starts. */
    protected abstract void clearFeedItems();

    /** Called when a loaded page (or its error) is shown. */
    protected abstract void onFeedStarting();

    public abstract ItemBindingUtils getItemBindingUtils();

    /** 0: a grid; otherwise a list. */
    protected abstract int getLayoutStyle();

    /** The grid's columns when they do not follow the screen width. */
    protected abstract int getLayoutColumns();

    /** Whether the columns follow the screen width (between the min and max span sizes, in dp). */
    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract float getLayoutMinSpanSize();

    /** 0: no maximum. */
    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    /** 1: a space of getDecorationSize() dp around each item; otherwise none. */
    protected abstract int getDecorationType();

    protected abstract float getDecorationSize();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getLayoutStyle() == 0) {
            recyclerView.setLayoutManager(new GridLayoutManager(this, getSpanCount()));
        }
        if (getDecorationType() == 1) {
            final int space = DisplayUtils.dpToPx(this, getDecorationSize());
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(space, space, space, space);
                }
            });
        }
        refreshFeed(false, false);
    }

    private int getSpanCount() {
        if (!getLayoutMatchNaturalSpanSize()) {
            return getLayoutColumns();
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float width = metrics.widthPixels / metrics.density;
        int spans = (int) (width / getLayoutMinSpanSize());
        if (getLayoutMaxSpanSize() > 0) {
            spans = Math.max(spans, (int) Math.ceil(width / getLayoutMaxSpanSize()));
        }
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int maxSpans = landscape ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        return Math.max(getLayoutMinSpans(), Math.min(spans, maxSpans));
    }

    protected void forceRefresh() {
        refreshFeed(true, false);
    }

    /**
     * Loads the feed's first page in place of the videos shown (only if none are shown, unless
     * force), or with append its next page after them.
     */
    protected void refreshFeed(boolean force, final boolean append) {
        if (loading || (!force && !append && !videos.isEmpty())) {
            return;
        }
        final String url = append ? nextPageUrl : getFeedUrl();
        if (url == null) {
            onFeedStarting();
            return;
        }
        if (!append) {
            clearFeedItems();
        }
        loading = true;
        new Thread(() -> {
            List<Video> page = new ArrayList<>();
            String next = null;
            try {
                JSONObject feed = new JSONObject(download(url));
                JSONArray items = feed.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    page.add(new Video(item.getString("title"), new URL(new URL(url), item.getString("thumbnail")).toString(), item.getString("link")));
                }
                if (feed.has("next")) {
                    next = new URL(new URL(url), feed.getString("next")).toString();
                }
            } catch (Exception e) {
                page = null;
            }
            final List<Video> loaded = page;
            final String nextPage = next;
            runOnUiThread(() -> {
                loading = false;
                if (loaded == null) {
                    Toast.makeText(this, R.string.youtube_feed_error, Toast.LENGTH_LONG).show();
                } else {
                    if (!append) {
                        videos.clear();
                    }
                    videos.addAll(loaded);
                    nextPageUrl = nextPage;
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
                onFeedStarting();
            });
        }).start();
    }

    private static String download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
