/*
 * Feeds a RecyclerView from a Playlist. Each row binds title and description and picks a state
 * icon: first from the playlist's playback state for the current index, otherwise from the
 * CacheItem state in the audio_cache.dat index registered with AudioCacheService. While the
 * RecyclerView is in a window, the adapter listens for cache status broadcasts and rebinds every
 * row on each one. Clicks and context menus are passed on, with the row's adapter position, to the
 * two listeners given at construction.
 */
package com.solneVex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a page's playlist: title, description and a state icon (the current track's play
 * state, else the track's offline copy state).
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClicked(int position);
    }

    public interface ContextMenuListener {
        void onCreateRowContextMenu(ContextMenu menu, int position);
    }

    /** The cache file every page switches AudioCacheService to. */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * This layout is inflated for every row. It must contain row_title, row_description and
     * row_state, because RowHolder casts and uses them directly.
     */
    private final int rowLayout;
    /**
     * May be null. The list is then empty and getItem returns null.
     */
    private Playlist playlist;

    /** Redraws the rows when a track's offline copy changes state (AudioCacheService's STATUS_CHANGE). */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's extras are not read, so every row is rebound on any status change.
            notifyDataSetChanged();
        }
    };

    /** Listens to the cache while the list is in a window. */
    private final View.OnAttachStateChangeListener windowListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
            IntentFilter filter = new IntentFilter("com.solneVex.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(view.getContext()).registerReceiver(cacheReceiver, filter);
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            LocalBroadcastManager.getInstance(view.getContext()).unregisterReceiver(cacheReceiver);
        }
    };

    public AudioListAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnAttachStateChangeListener(windowListener);
        // The listener covers later attaches and detaches. This direct call covers a RecyclerView
        // that is already in a window, which would otherwise get no updates until it was
        // re-attached.
        if (ViewCompat.isAttachedToWindow(recyclerView)) {
            windowListener.onViewAttachedToWindow(recyclerView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeOnAttachStateChangeListener(windowListener);
        // Unregisters unconditionally. LocalBroadcastManager ignores a receiver that is not
        // registered.
        windowListener.onViewDetachedFromWindow(recyclerView);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The old and new lists are not compared, so all rows are rebound.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        final AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);

        // For example, the current track while Paused gets the pause icon even if its offline copy
        // is downloading. A track that is not current, with a kept READY copy, gets the
        // download-done icon.
        final int icon = item != null ? stateIcon(position, item) : 0;
        if (icon != 0) {
            holder.state.setImageResource(icon);
            // The icon takes the description's text colour, so it follows the row's theme.
            holder.state.setColorFilter(holder.description.getCurrentTextColor(), PorterDuff.Mode.SRC_IN);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the row's layout the same with and without an icon.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    /** Icon for the row, 0 for none. */
    private int stateIcon(int position, AudioItem item) {
        // Only Playing, Preparing and Paused decide the icon here. Other playback states fall
        // through to the cache state.
        if (playlist.isCurrentIndex(position)) {
            switch (playlist.playbackState) {
                case Playing:
                case Preparing:
                    return android.R.drawable.ic_media_play;
                case Paused:
                    return android.R.drawable.ic_media_pause;
                default:
                    break;
            }
        }

        // Without a registered index there is no offline state to show, so the row gets no icon.
        final AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        if (cache == null) {
            return 0;
        }
        // An unknown url yields CacheItem.empty() rather than null.
        final CacheItem cacheItem = cache.getCacheItem(item.uri);
        switch (cacheItem.state) {
            case PLAYING:
            case STREAMING:
                return android.R.drawable.ic_media_play;
            case PAUSED:
                return android.R.drawable.ic_media_pause;
            case QUEUED:
            case DOWNLOADING:
                return android.R.drawable.stat_sys_download;
            case DOWNLOADED:
                return android.R.drawable.stat_sys_download_done;
            default:
                // A kept offline copy stays marked after it was played; READY is also the state of
                // a deleted copy, so it counts only while the copy is kept.
                return cacheItem.keep ? android.R.drawable.stat_sys_download_done : 0;
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be NO_POSITION (-1) while the layout is updating, and the
            // listener receives that value as it is.
            itemClickListener.onItemClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateRowContextMenu(menu, getAdapterPosition());
        }
    }
}
