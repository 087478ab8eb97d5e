package com.cysalio.saad.lamjarred.arabicsong;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Shows the tracks of a playlist, one row each from the row layout it is given. The row of the
 * playlist's current track is marked, in one colour while it plays and in another otherwise.
 * A tap on a row plays it; a long press opens the row's context menu, which the screen fills
 * first and which then gets the playback and download items that apply to the row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder>
{
    /**
     * Told when a row is tapped.
     */
    public interface OnTrackClickListener
    {
        void onTrackClick(int position);
    }

    /**
     * Fills the context menu of a row before the adapter adds its own items.
     */
    public interface OnContextItemListener
    {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /** Context menu groups handled by the screens' onContextItemSelected; the item id is the position. */
    static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int GROUP_DOWNLOAD = 12;
    static final int GROUP_CANCEL_DOWNLOAD = 13;
    static final int GROUP_PLAY = 14;
    static final int GROUP_RESUME = 15;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_PLAY_FROM_START = 18;
    static final int GROUP_DELETE_DOWNLOAD = 19;

    private final Context context;
    private final OnTrackClickListener trackClickListener;
    private final OnContextItemListener contextItemListener;
    private final int rowLayout;
    /**
     * May be null; getItemCount is then 0 and getItem returns null for every position.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener trackClickListener, OnContextItemListener contextItemListener, Playlist playlist, int rowLayout)
    {
        this.context = context;
        this.trackClickListener = trackClickListener;
        this.contextItemListener = contextItemListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Shows another playlist (or none) and redraws all rows.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // A full redraw is needed because the new playlist can differ in size and in its current
        // track.
        this.notifyDataSetChanged();
    }

    /**
     * The track at the given position, or null when there is none.
     */
    public AudioItem getItem(int position)
    {
        // Covers a missing playlist and an out-of-range position, so binding or a menu for a stale
        // position gets null instead of an exception.
        if (this.playlist == null || this.playlist.isValidIndex(position) == false)
        {
            return null;
        }

        return this.playlist.getItem(position);
    }

    @Override
    public int getItemCount()
    {
        return (this.playlist != null ? this.playlist.size() : 0);
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The parent is passed so the row keeps its layout params, but not attached, because
        // RecyclerView attaches the row itself.
        View view = LayoutInflater.from(this.context).inflate(this.rowLayout, parent, false);
        return new TrackViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position)
    {
        AudioItem item = this.getItem(position);

        if (holder.titleView != null)
        {
            // Rows are recycled, so a missing track must clear the title rather than leave the
            // previous row's text.
            holder.titleView.setText(item != null ? item.title : "");
        }

        if (holder.descriptionView != null)
        {
            String description = (item != null ? item.description : null);
            if (description != null && description.length() > 0)
            {
                holder.descriptionView.setText(description);
                holder.descriptionView.setVisibility(View.VISIBLE);
            }
            else
            {
                // GONE rather than INVISIBLE, so a row without a description takes no space for
                // it; both branches set visibility because the view may be reused.
                holder.descriptionView.setVisibility(View.GONE);
            }
        }

        boolean current = (this.playlist != null && this.playlist.isCurrentIndex(position));
        if (current)
        {
            // The colour is chosen at bind time, so a change of player state shows only after this
            // row is rebound.
            int colorResId = (this.isPlaying() ? R.color.playlist_row_playing : R.color.playlist_row_current);
            holder.itemView.setBackgroundColor(this.context.getResources().getColor(colorResId));
        }
        else
        {
            // Reset explicitly, since a recycled view may still carry the current-row colour.
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }
        // Lets state-list drawables in the row layout mark the current row as well.
        holder.itemView.setActivated(current);

        if (holder.titleView != null)
        {
            holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    /**
     * True when the playlist's player state is preparing or playing its current track.
     */
    private boolean isPlaying()
    {
        // Preparing counts as playing, so a buffering track offers Pause rather than Resume.
        return (this.playlist != null && (this.playlist.playerState == AudioService.PlaybackState.Playing || this.playlist.playerState == AudioService.PlaybackState.Preparing));
    }

    /**
     * Adds the playback and download items that apply to the track at the given position.
     */
    private void addTrackItems(ContextMenu menu, int position)
    {
        AudioItem item = this.getItem(position);
        if (item == null)
        {
            return;
        }

        // The playlist is not null here, because getItem returned a track.
        if (this.playlist.isCurrentIndex(position))
        {
            if (this.isPlaying())
            {
                // The item id is the position, which the selection handler passes to getItem to
                // find the track.
                menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
            }
            else
            {
                menu.add(GROUP_RESUME, position, 0, R.string.audio_context_menu_resume);
            }
            menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
            menu.add(GROUP_PLAY_FROM_START, position, 0, R.string.audio_context_menu_play_from_start);
        }
        else
        {
            menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
        }

        // Only tracks with a finite file can be downloaded; a live stream has none.
        if (item.isDownloadable() && item.type.isLiveStream() == false)
        {
            menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(GROUP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Holds the views of one row and passes its taps and long presses on.
     */
    public class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView titleView;
        final TextView descriptionView;

        TrackViewHolder(View view)
        {
            super(view);

            this.titleView = (TextView) view.findViewById(R.id.title);
            this.descriptionView = (TextView) view.findViewById(R.id.description);

            view.setOnClickListener(this);
            // A long press opens this row's context menu.
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // NO_POSITION while the row is being removed or not yet laid out; such a tap is
            // dropped.
            int position = this.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION)
            {
                trackClickListener.onTrackClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            int position = this.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
            {
                return;
            }

            // The screen's items are added first, so they come before the adapter's items in the
            // menu.
            contextItemListener.onCreateTrackContextMenu(menu, position);

            addTrackItems(menu, position);
        }
    }
}
