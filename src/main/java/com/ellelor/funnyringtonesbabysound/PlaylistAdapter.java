/*
 * Binds a Playlist to RecyclerView rows built from a caller-given layout, one row per track.
 * onBindViewHolder fills each row's title and optional description from the AudioItem at its
 * position. It marks the row at the playlist's current index as activated and routes taps and
 * context-menu requests to the two listeners with that position. setPlaylist swaps or clears the
 * data and rebinds every row; a null playlist shows no rows.
 */
package com.ellelor.funnyringtonesbabysound;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a screen's playlist, one row per track; the current track's row is marked activated.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    /**
     * Told when a row is tapped.
     */
    public interface TrackClickListener
    {
        void onTrackClick(int position);
    }

    /**
     * Told when a row's context menu is being built.
     */
    public interface ContextMenuListener
    {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Layout resource inflated for each row; it must contain views with ids title_text and
     * description_text, which ViewHolder looks up.
     */
    private final int rowLayoutId;
    /**
     * May be null, meaning no rows; replaced through setPlaylist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutId)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Rebinds all rows so the titles and the activated marker follow the new playlist.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at position, or null when there is none.
     */
    public Object getItem(int position)
    {
        return (playlist == null) ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount()
    {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Passing parent with false gives the row the parent's layout params without attaching it;
        // RecyclerView attaches the row itself.
        View row = LayoutInflater.from(context).inflate(rowLayoutId, parent, false);
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position)
    {
        AudioItem item = (AudioItem) getItem(position);

        // Title, or the uri when there is none
        String title = null;
        String description = null;
        if (item != null)
        {
            title = TextUtils.isEmpty(item.title) ? item.uri : item.title;
            description = item.description;
        }
        // A null title clears the text, so a recycled row never keeps an earlier track's title.
        holder.titleText.setText(title);

        // Description only when there is one
        if (TextUtils.isEmpty(description))
        {
            holder.descriptionText.setVisibility(View.GONE);
        }
        else
        {
            holder.descriptionText.setText(description);
            // Set back to visible because the holder may come from a row whose description was
            // hidden.
            holder.descriptionText.setVisibility(View.VISIBLE);
        }

        // Mark the current track
        holder.itemView.setActivated(playlist != null && position == playlist.getCurrentIndex());

        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reports the position captured at bind time; both listeners are called without a
                // null check, so the constructor needs non-null ones.
                clickListener.onTrackClick(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                menuListener.onCreateTrackContextMenu(menu, position);
            }
        });
    }

    // Holds a row's two text views
    static class ViewHolder extends RecyclerView.ViewHolder
    {
        final TextView titleText;
        final TextView descriptionText;

        ViewHolder(View itemView)
        {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.title_text);
            descriptionText = (TextView) itemView.findViewById(R.id.description_text);
        }
    }
}
