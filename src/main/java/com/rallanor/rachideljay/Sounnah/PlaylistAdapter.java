/*
 * Binds a Playlist to RecyclerView rows. getItemCount and onBindViewHolder read whichever playlist
 * the adapter holds, and a row is marked when its position equals the playlist's current index.
 * Listeners are attached once per holder in onCreateViewHolder and pass the holder's live adapter
 * position to the two listener interfaces. setPlaylist rebinds every row. A change of current
 * index inside the same playlist is shown only once the rows are rebound.
 */
package com.rallanor.rachideljay.Sounnah;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track marked. A tap selects a track;
 * a long press opens the track's context menu, which the screen fills and whose choices reach the
 * screen's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    /**
     * Gets the adapter position of the tapped row, which is also the track's index in the
     * playlist, because rows map one-to-one onto playlist positions.
     */
    public interface TrackSelectListener {
        void onTrackSelected(int trackIndex);
    }

    /**
     * Called while the long-pressed row's context menu is being built, so any items added to menu
     * appear in it.
     */
    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int trackIndex);
    }

    private final LayoutInflater inflater;
    private final TrackSelectListener selectListener;
    private final TrackMenuListener menuListener;
    private final int rowLayout;
    /**
     * Not final because setPlaylist swaps it. It may be null; the list is then empty and getItem
     * returns null.
     */
    private Playlist playlist;

    /**
     * rowLayout must hold the views row_title, row_description and row_marker.
     */
    public PlaylistAdapter(Context context, TrackSelectListener selectListener, TrackMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Reports a whole-list change, since the new playlist may differ in length and content
        // from the old one.
        notifyDataSetChanged();
    }

    /**
     * Null without a playlist or for a position outside it.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent only supplies the
        // layout parameters.
        final TrackHolder holder = new TrackHolder(inflater.inflate(rowLayout, parent, false));
        // The holder's position is read when the row is used, since rows are reused for other
        // tracks.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                // NO_POSITION means the row is being removed or the data changed and has not been
                // laid out again; the tap is dropped then.
                if (position != RecyclerView.NO_POSITION) {
                    selectListener.onTrackSelected(position);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    menuListener.onCreateTrackMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        // With current index 2, only the row at position 2 gets the bold title, the visible marker
        // and the activated state. Every other row resets all three, because a reused row may
        // still carry the marking of a track it showed before.
        boolean current = playlist != null && playlist.getCurrentIndex() == position;
        holder.title.setText(item != null ? item.title : null);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // GONE, so a track without a description takes no space. The marker below uses INVISIBLE,
        // which keeps its space on every row.
        holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        holder.marker.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setActivated(current);
    }

    /**
     * Looks up the row's views once when the holder is made, so binding only sets values.
     */
    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final View marker;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            marker = row.findViewById(R.id.row_marker);
        }
    }
}
