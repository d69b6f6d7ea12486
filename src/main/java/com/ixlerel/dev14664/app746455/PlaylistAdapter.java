/*
 * Binds each position of the current Playlist to a row and passes row gestures to the two
 * listeners from the constructor. The adapter keeps no copy of the tracks: the count and each bind
 * read the playlist when they run, so setPlaylist is the only way to switch lists. RowHolder is a
 * non-static inner class, so its handlers reach the adapter's listeners directly. A null playlist
 * shows as an empty list.
 */
package com.ixlerel.dev14664.app746455;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a RecyclerView, one row per track with the row layout it is given
 * (ids row_title, row_description, row_now_playing). A tap on a row calls onItemClick, a long
 * press builds the row's context menu through onCreateContextMenu, and the current track's row
 * shows its now-playing mark.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound because the adapter cannot tell which positions differ between the
        // old and the new playlist.
        notifyDataSetChanged();
    }

    /** The track at the position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A count of 0 for a null playlist means the RecyclerView never binds a row, which is why
        // onBindViewHolder reads the playlist without a null check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the row layout's own layout params apply, and attachToRoot is
        // false because the RecyclerView adds the view itself.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        // An empty or null title falls back to the URI: title "" with uri "a.mp3" shows "a.mp3".
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // GONE collapses an empty description, but the mark uses INVISIBLE, so it keeps its space
        // and every row has the same layout whether or not it is current.
        holder.nowPlaying.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // The activated state lets state-list drawables in the row layout react to the current
        // track.
        holder.itemView.setActivated(current);
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View nowPlaying;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            nowPlaying = itemView.findViewById(R.id.row_now_playing);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time rather than bind time, so it follows any moves or
            // insertions since the row was bound.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
