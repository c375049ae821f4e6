/*
 * Turns each position of a Playlist into a row view, and each ViewHolder passes taps and
 * context-menu requests to the two listeners along with its adapter position. The colour and the
 * state labels are read once in the constructor, while the cache state is read fresh on every
 * bind. setPlaylist swaps the data and redraws every row.
 */
package com.dalrovik.harmonize;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist track: its title, description and cache state, the current track marked. A tap plays
 * the track and a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Background of the current track's row; every other row gets 0, which is transparent.
     */
    private final int currentColor;
    /**
     * Looked up by the ordinal of the cache state, so the array's order must match the enum's
     * order.
     */
    private final String[] cacheStates;
    Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.currentColor = ContextCompat.getColor(context, R.color.current_track);
        this.cacheStates = context.getResources().getStringArray(R.array.cache_states);
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, so all rows are rebound rather than changed one by one.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder, which uses playlist without a
        // check, is never reached.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrent(position);
        holder.title.setText(item != null ? item.title : "");
        // Both styles are set because rows are recycled; setting only BOLD would leave a reused
        // row bold.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item != null ? item.description : "");
        // The track's cache state in the screen's cache file: queued, downloading, downloaded, playing...
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        // Blank when the item or the cache map is missing; for example, state ordinal 2 shows
        // cacheStates[2].
        String state = item != null && cacheMap != null ? cacheStates[cacheMap.getState(item.uri).ordinal()] : "";
        holder.status.setText(state);
        // GONE rather than INVISIBLE, so a row with no state takes no space for it.
        holder.status.setVisibility(state.length() > 0 ? View.VISIBLE : View.GONE);
        holder.itemView.setBackgroundColor(current ? currentColor : 0);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.item_title);
            description = view.findViewById(R.id.item_description);
            status = view.findViewById(R.id.item_status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be NO_POSITION (-1) while the row is being removed, and that
            // value is passed on as it is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
