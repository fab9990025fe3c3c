package com.mivorio.dev137436.app386011;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.mivorio.dev137436.app386011.AdConfig.AdPosition;
import com.mivorio.dev137436.app386011.RssContract.ItemsTable;

/**
 * Generic activity used as the basis for displaying a feed - content display.
 * <ul>
 * <li>Uses a view pager to swipe between feed items
 * <li>Displays feed using a reciever class and {@link RssService}.</li>
 * </ul>
 */
public abstract class RSSContentActivity extends MivorioActivity
	implements LoaderManager.LoaderCallbacks<Cursor>, ViewPager.OnPageChangeListener
{
	// Members
	String activityTitle = "";				/* Title of feed we are displaying				 	 */
	boolean openLinkInApp = false;			/* If true, open link to full article in app         */
	int currentPosition = -1;
	protected ViewPager viewPager;			/* Viewpager showing items in feed					 */
	private long channelId = 0;				/* The Channel id of this feed    			         */
	private int position = -1;				/* The index to start on when list loaded			 */
	protected ContentPagerAdapter pagerAdapter;/* Adapter used by activity						 */
	private boolean suppressAdmob = false;	/* Set to true if we should not display Admob ad     */
	private boolean suppressAds = false;	/* Set to true if we should not display any ads      */
	private Intent upIntent;				/* Intent used to navigate to parent Activity 	     */
	private boolean onlyShowFeedItems = false; /* Set to true if we should only show items in the feed */
	
	/**
	 * Gets the body text from a cursor.
	 * @param cursor - Cursor to use.
	 * @return The content, description or summary of the item, never null.
	 */
	protected static String getBodyText(Cursor cursor)
	{
        // Get item description text
        String bodyText = cursor.getString(cursor.getColumnIndexOrThrow("content"));
        // Fallback order is content, then description, then summary, skipping null or empty
        // values. For example, empty content, null description and summary "x" give "x".
        if (bodyText == null || bodyText.equals(""))
        	bodyText = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        if (bodyText == null || bodyText.equals(""))
        	bodyText = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
        if (bodyText == null)
        	bodyText = "";
        
        return bodyText;
	}

	protected abstract ViewPager createViewPager();
	protected abstract ContentPagerAdapter createPagerAdapter();
	protected abstract int getOptionsMenuRes();
	
	@Override
	protected String getActivityTitleForAnalytics() {return activityTitle;}

	@Override
    public void onBackPressed()
    /**
     * Handles press of Back button.
     */
    {
    	super.onBackPressed();
    }
    
    @Override
    public final void onPageScrollStateChanged(int state) {}

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public final void onPageSelected(int position) {}

    public void onClick(View view) {}

	@Override
	public void onCreate(Bundle savedInstanceState)
	/**
	 * Called when activity object is created.
	 */
	{
		super.onCreate(savedInstanceState);
		
	    // Get the information from the intent
	    Bundle extras = getIntent().getExtras();
	    if (extras != null) {
	        // POSITION defaults to 0 and CHANNELID to -1 when their keys are missing. Without any
	        // extras, the fields keep their initial -1 and 0.
	        position = extras.getInt("POSITION", 0);
	        channelId = extras.getLong("CHANNELID", -1);
	        activityTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
	        openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
	        suppressAdmob = extras.getBoolean("SUPPRESS_ADMOB", false);
	        suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
	        upIntent = (Intent) extras.getParcelable("UP_INTENT");
	        onlyShowFeedItems = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
	    }

		// Set the title for the action bar
	    if (activityTitle == null) activityTitle = "";
	    setToolbarTitle(activityTitle);
	    // Set ViewPager for swiping views
	    viewPager = createViewPager();

        // Two pages on each side of the current one are kept alive.
        viewPager.setOffscreenPageLimit(2); // Good practise to set a lower limit for paging
        pagerAdapter = createPagerAdapter();
        viewPager.setAdapter(pagerAdapter);                                                  /* Set pager to use adapter */
        viewPager.setOnPageChangeListener(this);
       
        // Initializes the loader
        getSupportLoaderManager().initLoader(1, null, this);

        // Start the ad loader if we are not supressing ads
        if (!suppressAds)
        	AdLoader.load(this, ((LinearLayout)findViewById(R.id.contentAdLayout)), AdPosition.NONE, suppressAdmob);
	}
	
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args)
    /*
     * Takes action based on the ID of the LoaderManager
     */
    {
        // Query the items of this channel
        final String[] projectionItems = {"_id", "title", "summary", "description", "content", "link", "media_link",
                "pubdate", "_data", "thumb"};
        String channelIdStr = Long.toString(channelId);
        String selectionItems = "channel_id = ?";
        String[] selectionArgsItems = {channelIdStr};
        
	    // Items with last_update earlier than the stored refresh time for this channel are
	    // excluded. With no stored time, every item of the channel is shown.
	    if (onlyShowFeedItems)
	    {
		    // If we should only be showing feed items
	    	SharedPreferences feedTimes = getSharedPreferences("com.mivorio.dev137436.app386011.RssRefreshDates", MODE_PRIVATE);
		    String lastFeedUpdate = null;
		    if (feedTimes != null)
				lastFeedUpdate = feedTimes.getString(channelIdStr, null);
		    // If we have a time of last feed update, then only show items in feed
            if (lastFeedUpdate != null)
            {
            	selectionItems += " AND last_update >= ?";
            	selectionArgsItems = new String[] {channelIdStr, lastFeedUpdate};
            }
	    }

        // Returns a new CursorLoader
        return new CursorLoader(
        		this,   							/* Parent activity context    */
        		ItemsTable.CONTENT_URI,				/* Table to query			  */
        		projectionItems,     				/* Projection to return       */
        		selectionItems,  					/* Selection clause           */
        		selectionArgsItems,          		/* Selection arguments        */
        		null                 				/* Default sort order         */
        );
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    /**
     * Called when options menu being returned.
     */
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(getOptionsMenuRes(), menu);
        
	    // The share item is added in code, so it appears whatever menu resource getOptionsMenuRes
	    // returns.
	    MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
	    if (item != null)
	    {
    		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    	if (item != null)
	    	{
	    		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		item.setIcon(R.drawable.ic_share_black_24dp);
	    	}
	    }    
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onDelayedAdLoad()
    /**
     * Called when we should load ads.
     */
    {
    	super.onDelayedAdLoad();
        // Start the ad loader if we are not supressing ads
        if (!suppressAds)
        	AdLoader.load(this, ((LinearLayout)findViewById(R.id.contentAdLayout)), AdPosition.NONE, suppressAdmob);
    }
    
	@Override
	public void onDestroy()
	/**
	 * Called when activity object is destroyed.
	 */
	{
		super.onDestroy();
	}
	
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    /**
     * Called when a previously created loader has finished its load.  Note
     * that normally an application is <em>not</em> allowed to commit fragment
     * transactions while in this call, since it can happen after an
     * activity's state is saved.  See {@link android.support.v4.app.FragmentManager#beginTransaction()
     * FragmentManager#openTransaction()} for further discussion on this.
     *
     * <p>This function is guaranteed to be called prior to the release of
     * the last data that was supplied for this Loader.  At this point
     * you should remove all use of the old data (but should not finally
     * release it, since it is owned by the Loader and not by us).
     * 
     * @param loader The Loader that has finished.
     * @param cursor The data generated by the Loader.
     */
    {
        switch (loader.getId()) {
        case 1:
            // Swap cursor into ui adapter for items in this feed
            if (pagerAdapter != null)
	            pagerAdapter.swapCursor(cursor);
            if (viewPager != null && position >= 0)
            {
            	viewPager.setCurrentItem(position, false); // set the current page
            	position = -1;
            }
            break;
    	default: break;
        }
    }
    
	@Override
    public void onLoaderReset(Loader<Cursor> loader)
    /**
     *  Called when a previously created loader is being reset, and thus
     *  making its data unavailable.  The application should at this point
     *  remove any references it has to the Loader's data.
     *
     * @param loader The Loader that is being reset.
     */
    {
    	pagerAdapter.swapCursor(null);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	/**
	 * Called when a menu item is selected in options menu
	 * @param item The menu item selected.
	 */
	{
	    // Take appropriate action for each action item click
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            if (upIntent != null)
	            {
	        		IntentLauncher.launch(this, upIntent);
	        		return true;
	            }
	            // Without an up intent, let the superclass handle it
	            break;
	        case R.id.share:
	            {
			        int position = viewPager.getCurrentItem();
			        Intent i = null;
		            Cursor cursor = pagerAdapter.getCursor();
			        // With no valid position or an empty cursor nothing is shared, but the click
			        // is still consumed.
			        if (position >= 0 && cursor != null && cursor.getCount() > 0)
		            {
		            	cursor.moveToPosition(position);
			        	String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			        	String url = cursor.getString(cursor.getColumnIndexOrThrow("link"));
		            	i = new Intent(android.content.Intent.ACTION_SEND);
		            	i.setType("text/plain");
		            	String shareBody = "";
		            	// The shared text is "title: link", or just the link when the title is
		            	// empty.
		            	if (!title.equals("")) shareBody += title + ": ";
		            	shareBody += url;
		            	i.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		        	}
			        if (i != null)
			        	startActivity(i);
		            return true;
	            }
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause()
	/**
	 * Called when activity is no longer visible.
	 */
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	/**
	 * Called when activity receives focus.
	 */
	{
		super.onResume();
	}
	
	@Override
	protected void onStart()
	/**
	 * Called when activity is starting.
	 */
	{
		super.onStart();
	}
	
	@Override
	protected void onStop()
	/**
	 * Called when activity is no longer visible.
	 */
	{
		super.onStop();
	}
}
