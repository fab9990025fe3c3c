/*
 * Reads the title, pubdate and thumb columns by name each time a row is bound. The adapter and its
 * holders share one cursor, so each bind or tap first moves it to the row's position, and the
 * listeners get it in that position. swapCursor replaces the cursor and redraws every row.
 */
package com.mivorio.dev137436.app386011;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Date;

/**
 * Rows of a feed's items (title, relative date, thumbnail, share button) from a cursor over
 * RssContract.ItemsTable; a tap or a share hands the cursor, moved to the row, to the listener.
 */
public class FeedListAdapter extends RecyclerView.Adapter<FeedListAdapter.ItemHolder> {

    public interface ItemClickListener {
        void onItemClick(Cursor cursor, int position);
    }

    public interface ItemShareListener {
        void onItemShare(Cursor cursor, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemShareListener shareListener;
    private Cursor cursor;

    public FeedListAdapter(Context context, ItemClickListener clickListener, ItemShareListener shareListener) {
        this.context = context;
        this.clickListener = clickListener;
        this.shareListener = shareListener;
    }

    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null cursor, as before the first swap, shows no rows.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(context).inflate(R.layout.rss_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        // The cursor is shared with the tap handlers, so it must be moved here; otherwise the row
        // would show whichever row was read last.
        cursor.moveToPosition(position);
        holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        Date pubDate = DateParser.parse(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
        // A missing or unparsable date sets empty text, so a recycled row keeps no earlier date.
        holder.date.setText(pubDate == null ? "" : DateParser.formatRelative(pubDate, new Date()));
        String thumb = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
        // With no thumbnail, the pending Glide load is cleared so a recycled row cannot show an
        // earlier image, and the view is hidden.
        if (thumb == null || thumb.equals("")) {
            Glide.clear(holder.thumb);
            holder.thumb.setVisibility(View.GONE);
        } else {
            holder.thumb.setVisibility(View.VISIBLE);
            Glide.with(context).load(thumb).into(holder.thumb);
        }
    }

    class ItemHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;
        final ImageView thumb;

        ItemHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title_text);
            date = (TextView) view.findViewById(R.id.date_text);
            thumb = (ImageView) view.findViewById(R.id.thumb);
            view.setOnClickListener(v -> {
                // NO_POSITION means the row is being removed or the data changed before layout;
                // the tap is then ignored instead of moving the cursor to an invalid position.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                cursor.moveToPosition(getAdapterPosition());
                clickListener.onItemClick(cursor, getAdapterPosition());
            });
            view.findViewById(R.id.share).setOnClickListener(v -> {
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                cursor.moveToPosition(getAdapterPosition());
                shareListener.onItemShare(cursor, getAdapterPosition());
            });
        }
    }
}
