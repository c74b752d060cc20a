/*
 * Parses a Shoutcast status page into six counts and a song title. parse returns null for a page
 * it cannot read, while empty() gives one shared instance with every count zero and no title.
 */
package com.mivorio.dev842139.app993124;

/**
 * What a Shoutcast server tells of its stream on its status page: the comma-separated current
 * listeners, stream status, peak listeners, most listeners, unique listeners, bitrate and song
 * title.
 */
final class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(new int[6], "");

	final int currentListeners;
	/**
	 * 1 while the stream is on the air, 0 while it is not.
	 */
	final int online;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	/**
	 * In kilobits per second.
	 */
	final int bitrate;
	private final String songTitle;

	private ShoutcastInfo(int[] values, String songTitle) {
		currentListeners = values[0];
		online = values[1];
		peakListeners = values[2];
		maxListeners = values[3];
		uniqueListeners = values[4];
		bitrate = values[5];
		this.songTitle = songTitle;
	}

	/**
	 * @return the one value that stands for no info.
	 */
	static ShoutcastInfo empty() {
		return EMPTY;
	}

	/**
	 * @return the info of a status page, or null when the page holds none.
	 */
	static ShoutcastInfo parse(String page) {
		// For a body of 12,1,40,100,9,128,Morning Show, the tags are stripped first. The split
		// into at most seven fields keeps any commas inside the title, which gives 12 current
		// listeners, online 1 and bitrate 128.
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// A page with fewer than six comma fields, or whose first six fields are not all integers,
		// yields null.
		if (fields.length < 6) {
			return null;
		}
		int[] values = new int[6];
		try {
			for (int i = 0; i < values.length; i++) {
				values[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new ShoutcastInfo(values, (fields.length > 6) ? fields[6].trim() : "");
	}

	/**
	 * @return the title of the song on the air, or "".
	 */
	String getSongTitle() {
		return songTitle;
	}
}
