package com.mivorio.dev137436.app386011;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mivorio.dev137436.app386011.FeedListAdapter.ItemClickListener;
import com.mivorio.dev137436.app386011.FeedListAdapter.ItemShareListener;
import com.mivorio.dev137436.app386011.RssContract.ChannelsTable;
import com.mivorio.dev137436.app386011.RssContract.ItemsTable;

import java.util.Calendar;
import java.util.Date;

/**
 * Generic activity used as the basis for displaying a feed as a list.
 * <ul>
 * <li>Displays feed using a reciever class and {@link RssService}.</li>
 * </ul>
 */
public abstract class RSSActivityBase extends MivorioRecyclerActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, ItemClickListener, ItemShareListener {
	//-----------------------------//
	//Force sub-classes to get these items//
	//-----------------------------//
    protected abstract boolean isMediaSupported();
    protected abstract LinkAction getLinkAction();
    protected abstract String getFeedUrl();
    protected abstract String getAnalyticsType();
	protected abstract String getAnalyticsTitle();
	protected abstract void resetFeedView();
	protected abstract void showFeedLoading();
	protected abstract Intent getUpIntent();
	protected abstract Class<?> getDetailActivityClass();

    public static enum LinkAction
    {
    	SHOW_RSS_CONTENT,
    	OPEN_LINK_IN_APP,
    	OPEN_LINK_IN_BROWSER
    }
    
    public class RSSResponseReceiver extends BroadcastReceiver
    /**
     * Used to get warnings for when a feed starts processing and when it ends processing.
     */
    {
        public RSSResponseReceiver() {super();}
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	boolean startingMessage = false;
        	String url = intent.getStringExtra("URL");
        	
    		startingMessage = intent.getBooleanExtra("STARTING", false);
    		// A FEED_STARTING broadcast counts as a start message for any URL. Every other
    		// broadcast is ignored unless its URL matches this feed, so completions of other feeds
    		// leave this screen alone.
    		if (intent.getAction().equals("com.mivorio.dev137436.app386011.intent.action.FEED_STARTING"))
    			startingMessage = true;
    		else if (url == null || !url.equals(feedUrl))
    			return;
    		
    	    // On completion, stop the spinner and drop this receiver, which marks the load as
    	    // finished for loadFeed. Then stamp last_update with the current time so the
    	    // five-minute check in loadFeed skips the next non-forced load.
    	    if (!startingMessage)
    	    {
    	    	disableRefresh();		    			// turn off the refresh icon
    	    	unregisterResponseReceiver();		    // kill this receiver
                // Update the last updated date in the database
    	        String now = DateParser.nowString();
    		    ContentResolver contentResolver = getContentResolver();
    		    ContentValues values = new ContentValues();        			/* Map to hold values            */
    		    values.put("last_update", now);
    			contentResolver.update(ChannelsTable.CONTENT_URI, values, "_id=?", new String[] {channelId+""});
    	    }
    	    else
    	    	enableRefresh();
        }
    }

    public class RSSStartReceiver extends BroadcastReceiver
    /**
     * Used to receive a broadcast if a feed starts processing while we are in the background.
     */
    {
        public RSSStartReceiver() {super();}
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	// Only a start of this activity's own feed turns the refresh spinner on.
        	String url = intent.getStringExtra("URL");
        	if (url != null && url.equals(feedUrl))
        		enableRefresh();
        }
    }	

	// Members
	int titleResId = -1;							/* Id used to look up the activity title		 */
	/**
	 * Stays -1 until loadFeed reads back the channel row. onCreateLoader and the detail launch
	 * both use it.
	 */
	private long channelId = -1;					/* The Channel id of this feed    			     */
	/**
	 * Non-null exactly while a load started by loadFeed is in progress. loadFeed relies on this to
	 * avoid starting a second load.
	 */
	private RSSResponseReceiver responseReceiver;	/* Receiver for completion broadcasts 			 */
	private RSSStartReceiver    startReceiver;		/* Receiver for starting broadcasts              */
	private MenuItem refreshItem;					/* Refresh icon to animate when refreshing       */
	/**
	 * Records a spinner request made before the menu exists. onCreateOptionsMenu replays it.
	 */
	private boolean refreshPending = false;			/* Used to turn animation on when icon available */
	/**
	 * Each instance holds its own value, set in onCreate. Both
	 * receivers compare incoming URLs against it.
	 */
	private String  feedUrl = null;			/* URL of feed we are getting				     */
	
	/**
	 * Registers {@link RssService} starting broadcast receiver.
	 */
	private void registerStartReceiver()
	{
        // onCreate and onResume both call this. The null check keeps the receiver from being
        // registered twice.
        if (startReceiver == null)
        {
            // The filter's action is FEED_STARTING
            IntentFilter startFilter = new IntentFilter("com.mivorio.dev137436.app386011.intent.action.FEED_STARTING");
            // Sets the filter's category to DEFAULT
            startFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiates a new receiver
            startReceiver = new RSSStartReceiver();
            // Registers the receiver with the new filter
            registerReceiver(startReceiver, startFilter);
        }
	}

	@Override
	protected String getActivityTypeForAnalytics() { return getAnalyticsType(); }

	@Override
	protected String getActivityTitleForAnalytics() { return getAnalyticsTitle(); }

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

    @Override
    public final void onItemClick(Cursor cursor, int position)
    /**
     * Handles item click. Takes different action depending on value of {@link #getLinkAction()}.
     * @param position Position clicked
     */
    {
        Intent intent = null;
        if (position >= 0)
        {
            // The link is used only by the browser action. The detail activity instead receives
            // POSITION and CHANNELID.
            String url = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            switch (getLinkAction())
            {
	            case SHOW_RSS_CONTENT:
	            	intent = new Intent(this, getDetailActivityClass());
	            	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            	intent.putExtra("OPEN_LINK_IN_APP", false);
	            	break;
	            case OPEN_LINK_IN_APP:
	            	intent = new Intent(this, getDetailActivityClass());
	            	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            	intent.putExtra("OPEN_LINK_IN_APP", true);
	            	break;
            	case OPEN_LINK_IN_BROWSER:
            		try
            		{
            			BrowserLauncher.open(this, url);
            		}
            		catch (ActivityNotFoundException err) {Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();}
            		break;
            }
            
            // Only the two detail-activity actions build an intent. The browser action leaves it
            // null.
            if (intent != null)
            {
	            // These keys must match the ones RSSContentActivity.onCreate reads.
	            intent.putExtra("POSITION", position);
	            intent.putExtra("CHANNELID", channelId);
	            intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ActivityIds.getName(this, this.titleResId));
	            intent.putExtra("SUPPRESS_ADMOB", false);
	            intent.putExtra("SUPPRESS_ADS", false);
	            intent.putExtra("UP_INTENT", getUpIntent());
	            intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
	            intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss83639);
	            // If the detail activity cannot be found, nothing is shown, unlike the browser
	            // case, which shows a toast.
	            try {IntentLauncher.launch(this, intent);} catch (ActivityNotFoundException err) {}
            }
        }
    }
	
	public final void loadFeed(boolean forceRefresh) // Fetch feed
	{
    	// Does nothing while a load is running or when the feed URL is null or empty.
    	if (responseReceiver == null && (feedUrl != null && !feedUrl.equals(""))) // If there is no receiver, then we are not currently loading the feed
    	{
    		boolean needLoadFeed = false;
    	    String lastUpdateDateStr = "";
    	    
    	    // Insert the channel for this feed
		    ContentResolver contentResolver = getContentResolver();
		    ContentValues values = new ContentValues();        			/* Map to hold values            */
		    values.put("title", feedUrl);
		    values.put("link", feedUrl);
		    // Each call inserts a channel whose title and link are the feed URL. The returned row
		    // URI supplies the channel id.
		    Uri channelUri = getContentResolver().insert(ChannelsTable.CONTENT_URI, values);
		    String now = DateParser.nowString();

		    // Get information about this channel
			Cursor channelCursor = contentResolver.query(channelUri, null, null, null, null);
			if (channelCursor != null)
			{
				// With a null or empty cursor, needLoadFeed stays false, so no load starts and
				// channelId keeps its old value.
				if (channelCursor.moveToFirst())
				{
	    			// Get the channel id for this feed
	    			channelId = ContentUris.parseId(channelUri);

	    			if (forceRefresh)
	    			{
	    				needLoadFeed = true;
	    			}
	    			else
	    			{
		        		// Look for the last update date of this channel
		        		int index = channelCursor.getColumnIndexOrThrow("last_update");
		        		lastUpdateDateStr = channelCursor.getString(index);
		        		// An empty value means the channel was never stamped, or a load cleared it
		        		// below and never completed. Both cases force a reload.
		        		if (lastUpdateDateStr == null || lastUpdateDateStr.equals(""))
		        			needLoadFeed = true;
		        		else
		        		{
		        			Date nowDate = null;
		    				Date itemDate = DateParser.parse(lastUpdateDateStr);
		    				if (itemDate != null)
		    				{
		    					// If it has been more than 5 minutes then we will reload the feed
		    					Calendar itemCal = Calendar.getInstance();
		    					itemCal.setTime(itemDate);
		    					// For example, a last update at 10:00 becomes 10:05. A reload
		    					// happens only when now is strictly later: 10:06 reloads, while
		    					// 10:04 or exactly 10:05 does not.
		    					itemCal.add(Calendar.MINUTE, 5);
		    					itemDate = itemCal.getTime();
		    					nowDate = DateParser.parse(now);
		    					// If either date fails to parse, the feed is reloaded.
		    					if (itemDate != null && nowDate != null)
		    						needLoadFeed = (itemDate.compareTo(nowDate) < 0);
		    					else
		    						needLoadFeed = true;
		    				}
		    				else
		    					needLoadFeed = true;
		        		}
	    			}
					channelCursor.close();
				}
			}
		    	
			if (needLoadFeed)
		    {
		        // A forced refresh from the menu keeps the current list on screen instead of
		        // showing the loading view.
		        if (!forceRefresh) showFeedLoading();
        	    // The receiver is registered before the service starts, so the completion
        	    // broadcast cannot arrive before anything is listening.
        	    IntentFilter mStatusIntentFilter = new IntentFilter(
        	            "com.mivorio.dev137436.app386011.intent.action.FEED_PROCESSED");
        	        // Sets the filter's category to DEFAULT
        	        mStatusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	        // Instantiates a new receiver
        	        responseReceiver = new RSSResponseReceiver();
        	        // Registers the receiver with the new filter
        	        registerReceiver(responseReceiver, mStatusIntentFilter);
        	        
        	        // Clear the last update date while the feed is loading
		        	ContentValues updateVal = new ContentValues();        			/* Map to hold values            */
		        	// Clearing the date means a load cut short, for example by onPause stopping
		        	// the service, makes the next loadFeed(false) reload.
		        	updateVal.put("last_update", "");
		        	contentResolver.update(ChannelsTable.CONTENT_URI, updateVal, "_id=?", new String[] { ""+channelId});

        	        // Start the rss service
        	        Intent rssServiceIntent = new Intent(this, RssService.class);
	        	    rssServiceIntent.putExtra("URL", feedUrl);
	        	    rssServiceIntent.putExtra("CHANNEL_ID", channelId);
	        	    rssServiceIntent.putExtra("MEDIA_SUPPORT", isMediaSupported());
	        	    rssServiceIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
	        	    startService(rssServiceIntent);
	        }
	        else
	        	unregisterResponseReceiver();    		
    	}
	}

    /**
     * Safe to call repeatedly. Nulling the field is what lets loadFeed start a new load.
     */
    protected final void unregisterResponseReceiver()
    {
    	if (responseReceiver != null)
    	{
    		unregisterReceiver(responseReceiver);
    		responseReceiver = null;
    	}
    }
    
    /**
     * If the menu has not been created yet, the request is kept in refreshPending instead.
     */
    protected final void enableRefresh()
    /**
     * Enables the refresh icon menu action by starting it spinning.
     */
    {
        if (refreshItem != null)
        {
        	refreshItem.setActionView(R.layout.refresh_progress);
        	refreshPending = false;
        }
        else refreshPending = true;
    }
    
    /**
     * Also resets the feed view and drops any pending spinner request, even when there is no menu
     * item.
     */
    protected final void disableRefresh()
    /**
     * Disables the refresh icon menu action by removing the spinning icon.
     */
    {
        if (refreshItem != null) refreshItem.setActionView(null);
        resetFeedView();
        refreshPending = false;
    }
    
	@Override
    public void onBackPressed()
	/**
	 * Handles press of Back button.
	 */
	{
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	/**
	 * Called when activity object is created.
	 */
	{
		super.onCreate(savedInstanceState);

		// The URL must be set before registering the receiver and loading. loadFeed must also run
		// before initLoader, because it sets channelId, which onCreateLoader uses as its selection
		// argument.
		feedUrl = getFeedUrl();
		registerStartReceiver();
        loadFeed(false);
        
        // Without a feed URL no loader is created, so the list stays empty.
        if (feedUrl != null && !feedUrl.equals(""))
        {
	        // Initializes the loader
	        getSupportLoaderManager().initLoader(1, null, this);
        }
        
        // Start the ad loader
        AdLoader.load(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));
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
        String selectionItems = "channel_id = ?";                				 /* Item should be from this channel          */
        String[] selectionArgsItems = {Long.toString(channelId)};

        // Returns a new CursorLoader
        return new CursorLoader(
        		this,   							/* Parent activity context          			     */
        		ItemsTable.CONTENT_URI,				/* Table to query									 */
        		projectionItems,     				/* Projection to return                      		 */
        		selectionItems,  					/* Selection clause                          		 */
        		selectionArgsItems,          		/* Selection arguments                       		 */
        		null                 				/* Default sort order                        		 */
        );
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    /**
     * Called when options menu being returned.
     */
    {
        // Find the refresh item
        MenuItem refresh = menu.findItem(R.id.refresh);
        this.refreshItem = refresh;
        
        // Enable the refresh if it has been requested already
        if (refreshPending) enableRefresh();
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onDelayedAdLoad()
    /**
     * Called when we should load ads.
     */
    {
    	super.onDelayedAdLoad();
        // Start the ad loader
        AdLoader.load(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));
    }
    
	@Override
	protected void onDestroy()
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
        	swapCursor(cursor);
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
        swapCursor(null);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	/**
	 * Called when a menu item is selected in options menu.
	 * @param item The menu item selected.
	 */
	{
	    int id = item.getItemId();
	    switch (id)
	    {
	        case R.id.refresh:
	            // Ignored if a load is already running, since loadFeed returns early while
	            // responseReceiver is set.
	            loadFeed(true);
	            return true;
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
        // Pausing drops both receivers, stops the spinner and stops the service. onResume
        // re-registers and calls loadFeed again, which reloads if last_update was left empty.
        if (startReceiver != null)
        {
        	unregisterReceiver(startReceiver);
        	startReceiver = null;
        }
        unregisterResponseReceiver();
        disableRefresh();
        
        // Stop RSS service
        stopService(new Intent(this, RssService.class));
	}

	@Override
	protected void onResume()
	/**
	 * Called when activity receives focus.
	 */
	{
		super.onResume();
		registerStartReceiver();
        loadFeed(false);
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

    @Override
    public final void onItemShare(Cursor cursor, int position)
    /* -------------------------*/
    /* Handler for share button */
    /* -------------------------*/
    {
		if (position >= 0)
		{
			// Get the cursor from the position
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			// The shared text is the link followed by ": ". An empty link shares an empty string.
			String url = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			String text = "";
			if (!url.equals(""))
				text += url + ": ";
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			final String shareMsg = getString(R.string.share_using);
			startActivity(Intent.createChooser(shareIntent, shareMsg));
		}
    }
}
