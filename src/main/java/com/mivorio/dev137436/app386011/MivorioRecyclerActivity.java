package com.mivorio.dev137436.app386011;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Base of the screens that show a list: the RecyclerView R.id.recycler of the screen's layout,
 * with the adapter its subclass makes.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {

    protected RecyclerView recyclerView;

    protected abstract RecyclerView.Adapter createAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(createAdapter());
    }

    /** Shows the rows of cursor (null: none) in the screen's FeedListAdapter. */
    public void swapCursor(Cursor cursor) {
        ((FeedListAdapter) recyclerView.getAdapter()).swapCursor(cursor);
    }
}
