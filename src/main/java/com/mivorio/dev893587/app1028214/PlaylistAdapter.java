/*
 * Shows a Playlist as RecyclerView rows and keeps a reference to it rather than a copy, so cursor
 * changes show once the rows are rebound. Every playlist handed to the adapter goes through
 * followShuffleMode first, so a playlist in SHUFFLE mode is reordered before its first row is
 * drawn. Each row holder gets its tap and context-menu listeners once, when it is created, and
 * they read the row's position at the moment of the event.
 */
package com.mivorio.dev893587.app1028214;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows of the layout it is given: a tap on a row goes to the
 * ItemClickListener, a long press builds the row's context menu through the
 * ItemLongClickListener, and the current track's row is activated.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemLongClickListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Looks up the two text views once per row, so binding does no view searches.
     */
    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
        }
    }

    /**
     * The inflated layout must contain views with the ids row_title and row_description.
     */
    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemLongClickListener longClickListener;
    private final int rowLayout;
    /**
     * May be null, in which case the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemLongClickListener longClickListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        if (playlist != null) {
            playlist.followShuffleMode();
        }
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.followShuffleMode();
        }
        // The new playlist may differ in size and order, so every row is redrawn.
        notifyDataSetChanged();
    }

    /** Null for a position out of range. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the tap happens, so it stays correct after rows move;
                // during a layout change it can be RecyclerView.NO_POSITION (-1), which is passed
                // to the listener as is.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The position is read the same way as for a tap, when the menu is built.
                longClickListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The position comes from RecyclerView within getItemCount, so getItem does not return
        // null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Set on every bind because row views are recycled, so a reused row drops the previous
        // track's highlight.
        holder.itemView.setActivated(playlist.isCurrentTrack(position));
    }
}
