/*
 * Binds a playlist to RecyclerView rows built from the layout id given at construction, and fills
 * each row's title, description and status in onBindViewHolder. The playlist and the cache lookup
 * can be replaced at any time through the setters, and each replacement redraws every row. Taps
 * and context-menu creation go to the two listeners, together with the row's adapter position read
 * when the event fires.
 */
package com.mivorio.dev137436.app386011;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a podcast list screen: each episode's title, description and cache state; a tap
 * opens the episode, a long press builds the screen's context menu for it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface EpisodeClickListener {
        void onEpisodeClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateEpisodeContextMenu(ContextMenu menu, int index);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            status = (TextView) row.findViewById(R.id.row_status);
        }
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutId;
    private Playlist playlist;
    private CacheLookup cache;

    public PlaylistAdapter(Context context, EpisodeClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, CacheLookup cache, int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheLookup(CacheLookup cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    public Object getItem(int index) {
        // A null playlist or an index outside it gives null, so a caller holding a stale position
        // gets no item.
        return playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist there are 0 rows, so onBindViewHolder never runs until setPlaylist
        // supplies one.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // Holders are reused, so non-current rows must be reset to normal, not just the current
        // one set bold.
        holder.title.setTypeface(null, playlist.isCurrent(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // The status stays empty when no cache lookup is attached or the item is not cacheable.
        CacheItem.CacheState state = cache == null || !item.isCacheable() ? null : cache.getItem(item.uri);
        holder.status.setText(state == null ? "" : state.getLabel(context));
        // The position is read at click time and can be -1 for a row being removed.
        // Podcast28903.onEpisodeClick ignores negative indices.
        holder.itemView.setOnClickListener(v -> clickListener.onEpisodeClick(holder.getAdapterPosition()));
        holder.itemView.setOnCreateContextMenuListener((menu, v, menuInfo) ->
                menuListener.onCreateEpisodeContextMenu(menu, holder.getAdapterPosition()));
    }
}
