/*
 * Shows a playlist in a RecyclerView, one inflated row per track, with its title, its description
 * and, on the current track only, the name of the player state. Clicks and context-menu requests
 * go to the listeners with the row's adapter position. The playlist can be swapped or set to null;
 * with null the list is empty.
 */
package com.rentavik.blackpinkallsong;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title, description, and the player state on the current track.
 */
public class TrackListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public interface TrackClickListener {
		void onItemClicked(int index);
	}

	public interface TrackLongClickListener {
		void populateContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackLongClickListener longClickListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	public TrackListAdapter(Context context, TrackClickListener clickListener, TrackLongClickListener longClickListener, Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.longClickListener = longClickListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every row, since the new playlist may differ in length and in which track is
		// current.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int index) {
		return playlist == null ? null : playlist.getItem(index);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View row = inflater.inflate(rowLayoutRes, parent, false);
		final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {
		};
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					// The position is read at click time rather than at bind time, so it follows
					// moves made since binding; RecyclerView gives NO_POSITION (-1) for a row that
					// is being removed.
					clickListener.onItemClicked(holder.getAdapterPosition());
				}
			}
		});
		row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				if (longClickListener != null) {
					longClickListener.populateContextMenu(menu, holder.getAdapterPosition());
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		View row = holder.itemView;
		// This only runs for positions below getItemCount, which is 0 without a playlist, so
		// playlist is non-null here.
		boolean current = playlist.isCurrentIndex(position);
		((TextView) row.findViewById(R.id.row_title)).setText(item.title);
		((TextView) row.findViewById(R.id.row_description)).setText(item.description);
		((TextView) row.findViewById(R.id.row_state)).setText(current && playlist.playerState != null ? playlist.playerState.name() : "");
		// Recycled rows are bound again, so the state text and the activation are set on every
		// bind and cleared when the row is not current.
		row.setActivated(current);
	}
}
