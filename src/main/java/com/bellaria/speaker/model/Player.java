/*
 * Holds one player device's identity, address, name, version, offset, current song and player-mode
 * flag. equals and hashCode use only the uuid together with the ip. A player whose ip changes
 * therefore no longer matches its earlier entry in hash-based collections. A new player starts in
 * player mode with an empty song.
 */
package com.bellaria.speaker.model;

public class Player {

	private String uuid;
	private String devName;
	private String ip;
	private int version = 0;
	private int offset = 0;
	private Song currentSong;
	private boolean isInPlayerMode;

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public Player(String uuid) {
		this.isInPlayerMode = true;
		this.currentSong = new Song();
		this.uuid = uuid;
	}

	public String getUUID() {
		return uuid;
	}

	public String getDevName() {
		// Falls back to "unknown" while no name has been set.
		return devName != null ? devName : "unknown";
	}

	public void setDevName(String devName) {
		this.devName = devName;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public Song getCurrentSong() {
		return currentSong;
	}

	public void setCurrentSong(Song currentSong) {
		this.currentSong = currentSong;
	}

	/**
	 * Boxes a primitive field, so the result is never null.
	 */
	public Boolean getIsInPlayerMode() {
		return this.isInPlayerMode;
	}

	public void setIsInPlayerMode(boolean isInPlayerMode) {
		this.isInPlayerMode = isInPlayerMode;
	}

	/**
	 * Name, version, offset, song and mode are ignored, so two objects with the same uuid and ip
	 * are equal even if these differ.
	 */
	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Player other = (Player) obj;
		if (uuid == null) {
			if (other.uuid != null)
				return false;
		} else if (!uuid.equals(other.uuid))
			return false;

		if (ip == null) {
			if (other.ip != null)
				return false;
		} else if (!ip.equals(other.ip))
			return false;
		return true;
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
		// Uses the same two fields as equals, so equal players always hash alike.
		result = prime * result + ((ip == null) ? 0 : ip.hashCode());
		return result;
	}

}
