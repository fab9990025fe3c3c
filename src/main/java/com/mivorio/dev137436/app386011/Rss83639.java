/*
 * Supplies the feed-specific settings that RSSActivityBase calls for: the layout, the toolbar
 * title, the feed URL, the adapter, the analytics labels, the up intent and the detail screen
 * class. Media is switched off and links use the SHOW_RSS_CONTENT action. Loading the feed and
 * listing its items are left to the base class; the two loading overrides only show or hide the
 * feed_loading view.
 */
package com.mivorio.dev137436.app386011;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;

/**
 * The RSS list screen: the items of its feed; a tap shows an item in RSSClassicContentActivity.
 */
public class Rss83639 extends RSSActivityBase {

    /**
     * Shared by every instance of this activity.
     */
    private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_list_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Rss83639_activity_title);
        // the detail screen takes this screen's title
        titleResId = ActivityIds.getIndex(this);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new FeedListAdapter(this, this, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
        // super still runs after inflating, so the base class can handle the menu too and decide
        // the return value.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected boolean isMediaSupported() {
        return false;
    }

    @Override
    protected LinkAction getLinkAction() {
        return LinkAction.SHOW_RSS_CONTENT;
    }

    @Override
    protected String getFeedUrl() {
        return getString(R.string.Rss83639_feed_url);
    }

    @Override
    protected String getAnalyticsType() {
        return "RSS";
    }

    @Override
    protected String getAnalyticsTitle() {
        return getString(R.string.Rss83639_activity_title);
    }

    @Override
    protected void resetFeedView() {
        // Hides the indicator that showFeedLoading made visible.
        findViewById(R.id.feed_loading).setVisibility(View.GONE);
    }

    @Override
    protected void showFeedLoading() {
        findViewById(R.id.feed_loading).setVisibility(View.VISIBLE);
    }

    @Override
    protected Intent getUpIntent() {
        // CLEAR_TOP together with SINGLE_TOP brings back a list screen already in the task and
        // drops the screens above it, instead of stacking a new one.
        return new Intent(this, Rss83639.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    @Override
    protected Class<?> getDetailActivityClass() {
        return RSSClassicContentActivity.class;
    }
}
