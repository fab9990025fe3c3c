/*
 * Builds the start screen's list from two string arrays, titles to display and class names to
 * launch, matched by index.
 */
package com.mivorio.dev137436.app386011;

import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The program's start: lists the top-level screens by title and opens the one tapped.
 */
public class HomeActivity extends MivorioActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.home_main);
        // home_classes must match home_titles in length and order: a tap at position n launches
        // the class at index n, and a shorter class array throws on the last rows.
        final String[] classes = getResources().getStringArray(R.array.home_classes);
        ListView list = (ListView) findViewById(R.id.home_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_titles)));
        list.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent().setClassName(this, classes[position])));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Empty because the start screen has no parent, in line with isParentReachable returning
     * false.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return new String[]{};
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }
}
