/*
 * Binds each row, inflated from the given layout, to a track of the current Playlist. A row shows
 * the track's title and a state text, taken from playlist.playerState for the current row and from
 * AudioCacheMap otherwise. Its progress view shows while the track is queued for or in a download.
 * Cache status broadcasts are received only while the RecyclerView is attached to a window, and
 * each one rebinds every row. Row taps and long presses hand the adapter position to the two
 * listeners.
 */
package com.mivorio.dev842139.app993124;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, each with its state: playing, paused, downloading or
 * downloaded. A tap plays a track, a long press opens its context menu.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> implements View.OnAttachStateChangeListener {
	interface ItemClickListener {
		void onItemClick(int position);
	}

	interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	/**
	 * Redraws the rows when the download cache changes the state of a track, while the list is
	 * on the screen.
	 */
	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast's contents are not read, so every row is bound again.
			notifyDataSetChanged();
		}
	};
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * May be null, which shows an empty list.
	 */
	private Playlist playlist;

	PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	AudioItem getItem(int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		recyclerView.addOnAttachStateChangeListener(this);
		// If the list is already in a window, no attach callback will come, so the receiver is
		// registered now.
		if (ViewCompat.isAttachedToWindow(recyclerView)) {
			onViewAttachedToWindow(recyclerView);
		}
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		recyclerView.removeOnAttachStateChangeListener(this);
		// Unregistering also runs when no attach happened; LocalBroadcastManager ignores a
		// receiver it does not hold.
		onViewDetachedFromWindow(recyclerView);
	}

	@Override
	public void onViewAttachedToWindow(View list) {
		IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app993124.AudioCache.broadcast.STATUS_CHANGE");
		// LocalBroadcastManager matches only intents whose categories are all in the filter, so
		// DEFAULT lets broadcasts that carry it through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
	}

	@Override
	public void onViewDetachedFromWindow(View list) {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
	}

	@Override
	public int getItemCount() {
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		// playlist is non-null here, since a null one gives no rows.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.state.setText(stateOf(item, position));
		holder.progress.setVisibility(isDownloading(item) ? View.VISIBLE : View.GONE);
	}

	private boolean isDownloading(AudioItem item) {
		CacheItem.CacheState cacheState = AudioCacheMap.getSharedCacheItem(item.uri).state;
		return (cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING);
	}

	private String stateOf(AudioItem item, int position) {
		// The current row's player state outranks its download state. Stopped falls through, and
		// any state besides Preparing and Playing reads as paused.
		if (playlist.isCurrentIndex(position) && (playlist.playerState != AudioService.PlaybackState.Stopped)) {
			switch (playlist.playerState) {
				case Preparing:
					return context.getString(R.string.track_state_preparing);
				case Playing:
					return context.getString(R.string.track_state_playing);
				default:
					return context.getString(R.string.track_state_paused);
			}
		}
		if (isDownloading(item)) {
			return context.getString(R.string.track_state_downloading);
		}
		// A track that is neither playing nor downloading shows downloaded when the cache has its
		// file, and nothing otherwise.
		return (AudioCacheMap.getDownloadedFile(item.uri) != null) ? context.getString(R.string.track_state_downloaded) : "";
	}

	final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView state;
		final View progress;

		TrackHolder(View row) {
			super(row);
			title = row.findViewById(R.id.track_row_title);
			state = row.findViewById(R.id.track_row_state);
			progress = row.findViewById(R.id.track_row_progress);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can be NO_POSITION, -1, while the list changes. It is passed on
			// as is, and Playlist.getItem gives null for it.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
