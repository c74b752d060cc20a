/*
 * Fields shared by Playlist and its builder, so build can carry them all over in one call to
 * copyPropertiesFrom.
 */
package com.mivorio.dev842139.app993124;

/**
 * What a playlist and its builder hold beside the tracks: its identity, its modes and the
 * metadata of its source, which an expanded playlist keeps from the playlist it expands.
 */
abstract class PlaylistProperties {
	String id;
	String name;
	String ownerClassName;
	Playlist.ExpandMode expandMode;
	/**
	 * A new playlist or builder plays in order and repeats nothing until these are changed.
	 */
	Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	/**
	 * The track that plays now, or -1.
	 */
	int currentIndex = -1;
	/**
	 * The playback position in the current track, in milliseconds.
	 */
	int position;
	String imageUrl;
	String webPageUrl;
	String description;
	String artist;
	String album;
	String genre;
	String copyright;
	String settings;
	String preferences;
	String metadata;
	String extras;
	String sourcesProfiles;
	String fileSource;
	String hashKey;
	int maxLoops;
	boolean online;

	/**
	 * A shallow copy of every field, so strings and enums are shared, not duplicated. A field
	 * added to this class must be added here too, or a built playlist will not have it.
	 */
	final void copyPropertiesFrom(PlaylistProperties other) {
		id = other.id;
		name = other.name;
		ownerClassName = other.ownerClassName;
		expandMode = other.expandMode;
		shuffleMode = other.shuffleMode;
		repeatMode = other.repeatMode;
		currentIndex = other.currentIndex;
		position = other.position;
		imageUrl = other.imageUrl;
		webPageUrl = other.webPageUrl;
		description = other.description;
		artist = other.artist;
		album = other.album;
		genre = other.genre;
		copyright = other.copyright;
		settings = other.settings;
		preferences = other.preferences;
		metadata = other.metadata;
		extras = other.extras;
		sourcesProfiles = other.sourcesProfiles;
		fileSource = other.fileSource;
		hashKey = other.hashKey;
		maxLoops = other.maxLoops;
		online = other.online;
	}
}
