package com.mivorio.dev137436.app386011;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

/**
 * Generic activity used as the basis for displaying a feed's content.
 * <ul>
 * <li>Uses a view pager to swipe between feed items</li>
 * <li>Displays feed using a reciever class and {@link RssService}.</li>
 * </ul>
 */
public class RSSClassicContentActivity extends RSSContentActivity
{
	@Override
	protected final ViewPager createViewPager() {return (WebViewPager) findViewById(R.id.pager);}
	
	@Override
	protected final ContentPagerAdapter createPagerAdapter()
	/**
	 * Creates {@link ContentPagerAdapter} used by activity
	 */
	{
		return new ClassicPagerAdapter(this, getSupportFragmentManager());
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {return "RSS Content";}

	@Override
	public String[] getParentClassNamesArray() { return new String[] {}; }

	@Override
    protected boolean isParentReachable() { return true; } // We want "Up" navigation to work

	@Override
    protected boolean isToolbarEnabled() { return true; }
	
	@Override
	protected boolean isDetailActivity() { return true; }
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.rss_details_main);
	}

    @Override
    protected int getOptionsMenuRes()
    {
    	// The cursor is moved to the visible page to read its link. Before the adapter has a
    	// cursor, the link stays empty.
    	Cursor cursor = pagerAdapter.getCursor();
    	String link = "";
        if (cursor != null && viewPager != null)
        {
            cursor.moveToPosition(viewPager.getCurrentItem());
            link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
        }
        // Show refresh only if we are opening link in app and have a link
        if (openLinkInApp && link != null && !link.equals(""))
        	return R.menu.rss_content_options_menu;
        else
        	return R.menu.rss_content_options_menu_no_refresh;
    }
    
	/**
	 * Pager adapter which creates the details page fragments.
	 */
	public final class ClassicPagerAdapter extends ContentPagerAdapter
	{
		public ClassicPagerAdapter(Context ctx, FragmentManager fm) {super(ctx, fm);}

		@Override
		public final Fragment createFragment(Cursor cursor)
		{
			String title, url, bodyText, updateDate, pubDateStr;
			Date pubDate;
			
    		title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
    		url = cursor.getString(cursor.getColumnIndexOrThrow("link"));
    		bodyText = getBodyText(cursor);
    		updateDate = "";
    		// A missing or unparseable pubdate leaves updateDate empty. Otherwise it is formatted
    		// relative to the moment this fragment is built.
    		pubDateStr = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
    		if (pubDateStr != null && !pubDateStr.equals(""))
    		{
        		pubDate = DateParser.parse(pubDateStr);
        		Date now = new Date();
        		if (pubDate != null)
        			updateDate = DateParser.formatRelative(pubDate, now);
    		}
            return RSSContentFragment.newInstance(title, url, bodyText, updateDate, openLinkInApp);
		}
	}
}
