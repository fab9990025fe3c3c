/*
 * Builds one detail page from values fixed at creation: newInstance puts them into the fragment's
 * arguments, and onCreateView fills the title, the date and an ExtendedWebView from those
 * arguments. onOptionsItemSelected then reloads that same web view. The link's own page is loaded
 * only when openLinkInApp is set and the link is neither null nor empty; otherwise bodyText is
 * rendered.
 */
package com.mivorio.dev137436.app386011;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One feed item of the detail pager: its title and date over its body (HTML), or over the page of
 * its link when that is opened in the app (then the menu's refresh reloads that page).
 */
public class RSSContentFragment extends Fragment {

    /**
     * Set in onCreateView. The refresh handler uses it, and the options menu is only switched on
     * after it is set.
     */
    private ExtendedWebView webView;

    public static Fragment newInstance(String title, String url, String bodyText, String updateDate, boolean openLinkInApp) {
        // Stored as arguments so that a fragment the system recreates gets the same values back.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", url);
        args.putString("bodyText", bodyText);
        args.putString("updateDate", updateDate);
        args.putBoolean("openLinkInApp", openLinkInApp);
        RSSContentFragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.rss_content, container, false);
        ((TextView) view.findViewById(R.id.title_text)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.date_text)).setText(args.getString("updateDate"));
        webView = (ExtendedWebView) view.findViewById(R.id.web_view);
        String url = args.getString("url");
        if (args.getBoolean("openLinkInApp") && url != null && !url.equals("")) {
            // Only the linked-page mode joins the options menu, so refresh is offered only when
            // there is a loaded page to reload.
            setHasOptionsMenu(true);
            webView.loadUrl(url);
        } else {
            // The link is the base URL, so relative links and images in the body resolve against
            // it. A null or empty link also takes this path.
            webView.loadDataWithBaseURL(url, args.getString("bodyText"), "text/html", "utf-8", null);
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            webView.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
