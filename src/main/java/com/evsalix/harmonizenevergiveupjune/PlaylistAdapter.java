/*
 * Binds each row to the track at the same index of the playlist, and marks the row at the
 * playlist's current index with bold text, a highlight color and the selected state. Rows hold no
 * logic of their own: taps and long presses forward the row's adapter position to the two listener
 * interfaces the screen supplies.
 */
package com.evsalix.harmonizenevergiveupjune;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track marked. A tap plays the row's
 * track; a long press opens its context menu.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

  interface TrackClickListener {
    void playTrackAt(int index);
  }

  interface TrackContextMenuListener {
    void onCreateTrackContextMenu(ContextMenu menu, int index);
  }

  private final Activity activity;
  private final TrackClickListener clickListener;
  private final TrackContextMenuListener contextMenuListener;
  Playlist playlist;

  PlaylistAdapter(Activity activity, TrackClickListener clickListener, TrackContextMenuListener contextMenuListener, Playlist playlist) {
    this.activity = activity;
    this.clickListener = clickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
  }

  /**
   * Every row is redrawn, since a new playlist can change the row count and the current track,
   * which moves the marked row.
   */
  void updatePlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    // A null playlist shows no rows, so onBindViewHolder is not reached without one.
    return playlist != null ? playlist.count() : 0;
  }

  @Override
  public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new TrackViewHolder(LayoutInflater.from(activity).inflate(R.layout.audio_playlist_row, parent, false));
  }

  @Override
  public void onBindViewHolder(TrackViewHolder holder, int position) {
    final AudioItem item = playlist.getItem(position);
    final boolean current = position == playlist.getCurrentIndex();
    holder.titleView.setText(item != null ? item.title : "");
    holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    // A color of 0 is fully transparent, which clears the highlight a recycled row may still carry
    // from an earlier current track.
    holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(activity, R.color.current_track) : 0);
    holder.itemView.setSelected(current);
  }

  final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
    final TextView titleView;

    TrackViewHolder(View view) {
      super(view);
      titleView = (TextView) view.findViewById(R.id.row_title);
      view.setOnClickListener(this);
      view.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view) {
      // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the data set is being rebuilt;
      // the listener receives that value unchanged.
      clickListener.playTrackAt(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
      contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
    }
  }
}
