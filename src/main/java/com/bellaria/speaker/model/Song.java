/*
 * Holds a song's metadata and formats it for display. metaSongFromJson builds a Song from a
 * positional JSON array. getDurationFormatted turns the millisecond duration into minutes and
 * seconds, and getArtistTitleString joins artist and title. equals and hashCode both cover all six
 * metadata fields, duration included.
 */
package com.bellaria.speaker.model;

import org.json.JSONArray;
import org.json.JSONException;

public class Song {

	private Long songId;
	private Long albumId;
	private String songName;
	private String artistName;
	private String albumName;

	/**
	 * -1 marks an unknown duration, for which getDurationFormatted returns an empty string.
	 */
	private Long duration = -1L;

	/**
	 * One buffer per Song, cleared and refilled on each call to getDurationFormatted.
	 */
	private final StringBuilder durationBuffer = new StringBuilder(8);

	/**
	 * Reads fields by position 0 to 5. If a read throws a JSONException, the partly filled Song is still
	 * returned, with the remaining fields left at their defaults. The result is never null.
	 */
	public static Song metaSongFromJson(JSONArray jsonObj) {
		Song result = null;
		try {
			result = new Song();
			// The array order differs from the field order: album id, album name, artist,
			// duration, song id, song name.
			result.albumId = jsonObj.getLong(0);
			result.albumName = jsonObj.getString(1);
			result.artistName = jsonObj.getString(2);
			result.duration = jsonObj.getLong(3);
			result.songId = jsonObj.getLong(4);
			result.songName = jsonObj.getString(5);
		} catch (JSONException e1) {
		}

		return result;
	}

	public Long getSongId() {
		return songId;
	}

	public void setSongId(Long songId) {
		this.songId = songId;
	}

	public Long getAlbumId() {
		return albumId;
	}

	public void setAlbumId(Long albumId) {
		this.albumId = albumId;
	}

	public String getSongName() {
		return songName;
	}

	public void setSongName(String songName) {
		this.songName = songName;
	}

	public String getArtistName() {
		return artistName;
	}

	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}

	public String getAlbumName() {
		return albumName;
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}

	public String getDurationFormatted() {
		// A null duration is written back into the field as -1, so later equals and hashCode see
		// -1 rather than null.
		duration = duration == null ? -1L : duration;
		if (duration == -1)
			return "";
		// duration is in milliseconds. For example, 65000 gives "1:05" and 3725000 gives "62:05".
		int sec = (int) (duration / 1000);
		int min = sec / 60;
		sec = sec % 60;
		durationBuffer.setLength(0);
		durationBuffer.append(min).append(":");
		// Pads seconds below 10, so 5 seconds becomes "05".
		if (sec < 10)
			durationBuffer.append(0);
		durationBuffer.append(sec);

		return durationBuffer.toString();
	}

	public String getArtistTitleString() {
		StringBuilder sb = new StringBuilder();
		// The artist is skipped when it is null or exactly "<unknown>". Artist "<unknown>" with
		// title "Song" gives "Song", while artist "A" with no title gives "A - ".
		if (!"<unknown>".equals(this.artistName) && this.artistName != null) {
			sb.append(this.artistName).append(" - ");
		}

		if (this.songName != null)
			sb.append(this.songName);

		return sb.toString();
	}

	/**
	 * Hashes the same six fields that equals compares, so equal songs always hash alike.
	 */
	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((albumId == null) ? 0 : albumId.hashCode());
		result = prime * result + ((albumName == null) ? 0 : albumName.hashCode());
		result = prime * result + ((artistName == null) ? 0 : artistName.hashCode());
		result = prime * result + ((duration == null) ? 0 : duration.hashCode());
		result = prime * result + ((songId == null) ? 0 : songId.hashCode());
		result = prime * result + ((songName == null) ? 0 : songName.hashCode());
		return result;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Song other = (Song) obj;
		if (albumId == null) {
			if (other.albumId != null)
				return false;
		} else if (!albumId.equals(other.albumId))
			return false;
		if (albumName == null) {
			if (other.albumName != null)
				return false;
		} else if (!albumName.equals(other.albumName))
			return false;
		if (artistName == null) {
			if (other.artistName != null)
				return false;
		} else if (!artistName.equals(other.artistName))
			return false;
		if (duration == null) {
			if (other.duration != null)
				return false;
		} else if (!duration.equals(other.duration))
			return false;
		if (songId == null) {
			if (other.songId != null)
				return false;
		} else if (!songId.equals(other.songId))
			return false;
		if (songName == null) {
			if (other.songName != null)
				return false;
		} else if (!songName.equals(other.songName))
			return false;
		return true;
	}

}
