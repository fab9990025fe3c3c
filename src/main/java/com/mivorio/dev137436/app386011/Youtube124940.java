/*
 * Shows a YouTube feed in a grid and supplies the layout, decoration, feed URL and analytics
 * values that YouTubeActivityBase asks for. Two pull-to-refresh layouts drive loading: the top one
 * calls forceRefresh and the bottom one calls refreshFeed(true, true). clearFeedItems turns the
 * top spinner on. onFeedStarting turns it off and also clears the bottom spinner after a delay.
 * Items are drawn at 16:9, and one item-binding helper is shared by every instance.
 */
package com.mivorio.dev137436.app386011;

import android.os.Bundle;
import android.support.v4.widget.BottomSwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;

public class Youtube124940 extends YouTubeActivityBase {

  /**
   * Static, so one checker serves every instance of this activity.
   */
  private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();

  @Override
  protected void setContentView() {
    setContentView(R.layout.youtube_main);
  }

  private SwipeRefreshLayout swipeRefresh;
  private BottomSwipeRefreshLayout bottomSwipeRefresh;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Youtube124940_activity_title);
    swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
    // The layout may lack either container, and each listener is attached only when its view is
    // found.
    if (swipeRefresh != null) {
      swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
          forceRefresh();
        }
      });
    }

    bottomSwipeRefresh = (BottomSwipeRefreshLayout) findViewById(R.id.bottom_swipe_container);
    if (bottomSwipeRefresh != null) {
      bottomSwipeRefresh.setOnBottomRefreshListener(new BottomSwipeRefreshLayout.OnBottomRefreshListener() {
        @Override
        public void onBottomRefresh() {
          refreshFeed(true, true);
        }
      });
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
  }

  //region YouTube

  @Override
  public String[] getParentClassNamesArray() {
    // Parent activity class names come from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    // Reachability is checked with the fixed key "material".
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected int getLayoutStyle() {
    return 0;
  }

  @Override
  protected int getLayoutColumns() {
    // Portrait and landscape differ only in the maximum span count, 4 against 5; every other grid
    // value is fixed.
    return 4;
  }

  @Override
  protected boolean getLayoutMatchNaturalSpanSize() {
    return true;
  }

  @Override
  protected float getLayoutMinSpanSize() { return 180f; }

  @Override
  protected float getLayoutMaxSpanSize() { return 0.0f; }

  @Override
  protected int getLayoutMinSpans() { return 4; }

  @Override
  protected int getLayoutMaxSpansPortrait() { return 4; }

  @Override
  protected int getLayoutMaxSpansLandscape() { return 5; }

  @Override
  protected int getDecorationType() { return 1; }

  @Override
  protected float getDecorationSize() { return 4.0f; }

  @Override
  protected final String getFeedUrl() {
    return getString(R.string.Youtube124940_youtube_feed_url);
  }

  @Override
  protected final void onFeedStarting() {
    // The top spinner always stops here, whether or not a pull started it.
    if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
    // When bottomSwipeRefresh.refreshing is set, the bottom indicator is cleared after 350 ms, then the
    // list scrolls 64 dp, converted to pixels for this display. The runnable reads both fields
    // when it runs.
    if (bottomSwipeRefresh != null && bottomSwipeRefresh.refreshing) {
      // Without a recycler view nothing is posted, and the bottom spinner stays on.
      if (recyclerView != null) {
        recyclerView.postDelayed(new Runnable() {
          @Override
          public void run() {
            bottomSwipeRefresh.setRefreshing(false);
            recyclerView.smoothScrollBy(0, DisplayUtils.dpToPx(Youtube124940.this, 64.0F));
          }
        }, 350L);
      }
    }
  }

  @Override
  protected final void clearFeedItems() {
    // Clearing items turns on the top spinner, which stays on until onFeedStarting turns it off.
    if (swipeRefresh != null) swipeRefresh.setRefreshing(true);
  }

  @Override
  protected RecyclerView.Adapter createAdapter() {
    return new YouTubeAdapter(this, "16:9");
  }

  private static DefaultItemBindingUtils itemBindingUtils = null;

  @Override
  public ItemBindingUtils getItemBindingUtils() {
    // Created lazily on the first call and kept in a static field, so later instances reuse the
    // same helper.
    if (itemBindingUtils == null) itemBindingUtils = new DefaultItemBindingUtils();
    return itemBindingUtils;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    // Analytics reuses the same title string that onCreate puts on the toolbar.
    return getString(R.string.Youtube124940_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "YouTube";
  }
  
  //endregion
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.youtube_list_options_menu, menu);
    // The menu is inflated before the super call, which decides the return value.
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onResume() {
      super.onResume();
  }

}
