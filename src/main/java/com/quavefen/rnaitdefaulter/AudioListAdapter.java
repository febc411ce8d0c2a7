/*
 * Binds each playlist position to a row. The adapter keeps no copy of the tracks and reads the
 * playlist on every bind, which is why setPlaylist redraws all rows at once. A null playlist shows
 * zero rows. Each view holder looks up its title and marker views once, and passes clicks and
 * context-menu creation to the two listeners given to the constructor.
 */
package com.quavefen.rnaitdefaulter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist one track a row. The current track's title is bold, and while the playlist is
 * playing or paused that row also shows a play or pause marker. Rows report clicks and long-press
 * menus by adapter position.
 */
public class AudioListAdapter
    extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes)
    {
        inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        // Null when there is no playlist; otherwise whatever the playlist returns for that
        // position.
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position)
    {
        AudioItem item = getItem(position);
        String title = (item != null) ? item.title : null;
        // A track with a null or empty title shows its uri instead; for example, title "" with uri
        // "a.mp3" shows "a.mp3".
        if (((title == null) || (title.length() == 0)) && (item != null)) {
            title = item.uri;
        }
        holder.title.setText(title);
        // Rows are only bound for positions below getItemCount, which is 0 while the playlist is
        // null, so playlist is set by the time this runs.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        AudioService.PlaybackState state = playlist.playbackState;
        // Preparing counts as playing, so the play marker shows while the track is still loading,
        // not only once it has started.
        if ((current) && ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing)))
        {
            holder.marker.setImageResource(android.R.drawable.ic_media_play);
            holder.marker.setVisibility(View.VISIBLE);
        }
        else if ((current) && (state == AudioService.PlaybackState.Paused))
        {
            holder.marker.setImageResource(android.R.drawable.ic_media_pause);
            holder.marker.setVisibility(View.VISIBLE);
        }
        else
        {
            // Every other row hides the marker here, which also clears a marker that a recycled
            // view kept from an earlier position; INVISIBLE keeps the marker's space in the
            // layout.
            holder.marker.setVisibility(View.INVISIBLE);
        }
    }

    class TrackViewHolder
        extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final ImageView marker;

        TrackViewHolder(View itemView)
        {
            super(itemView);
            title = itemView.findViewById(R.id.audio_row_title);
            marker = itemView.findViewById(R.id.audio_row_marker);
            // The holder acts as both listeners, so each row reports through the adapter's two
            // callbacks.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // While the adapter is being updated, getAdapterPosition can return NO_POSITION (-1),
            // and the listener receives that value unchanged.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
