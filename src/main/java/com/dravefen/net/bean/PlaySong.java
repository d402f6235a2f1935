/*
 * Describes one song by singer, title, URL, play flag, duration, position and image URL. It
 * converts to and from a JSON object with the keys singer, song, song_url, is_playing, duration,
 * position and img_url. Equality and hashing use only singer and title.
 */
package com.dravefen.net.bean;

import org.json.JSONObject;

public class PlaySong {

	private String singerName = "";
	private String songName = "";
	private String songUrl = "";
	private boolean isPlaying;
	private long duration;
	private long position;
	private String imgUrl = "";

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getSingerName() {
		return singerName;
	}

	public void setSingerName(String singerName) {
		this.singerName = singerName;
	}

	public String getSongName() {
		return songName;
	}

	public void setSongName(String songName) {
		this.songName = songName;
	}

	public String getSongUrl() {
		return songUrl;
	}

	public void setSongUrl(String songUrl) {
		this.songUrl = songUrl;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public void setPlaying(boolean playing) {
		isPlaying = playing;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getPosition() {
		return position;
	}

	public void setPosition(long position) {
		this.position = position;
	}


	/**
	 * Two songs with the same singer and title are equal even when their URL, position or play
	 * state differ. Both names must be non-null, because equals is called on them directly.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		PlaySong song = (PlaySong)o;
		if (!singerName.equals(song.singerName)) {
			return false;
		}
		return songName.equals(song.songName);
	}

	/**
	 * Agrees with equals by combining the same two fields: singer hash h1 and title hash h2 give
	 * h1*31 + h2, with int overflow wrapping.
	 */
	@Override
	public int hashCode() {
		return singerName.hashCode() * 31 + songName.hashCode();
	}

	/**
	 * Fields are read in key order, and the first missing or mistyped key stops parsing. For
	 * example, a missing "duration" leaves duration and position at 0 and imgUrl "", while singer,
	 * song, URL and play flag keep their parsed values.
	 */
	public static PlaySong parse(JSONObject json) {
		PlaySong item = new PlaySong();
		try {
			item.setSingerName(json.getString("singer"));
			item.setSongName(json.getString("song"));
			item.setSongUrl(json.getString("song_url"));
			item.setPlaying(json.getBoolean("is_playing"));
			item.setDuration(json.getLong("duration"));
			item.setPosition(json.getLong("position"));
			item.setImgUrl(json.getString("img_url"));
		} catch (Exception e) {

		}
		return item;
	}

	public static JSONObject toJSONObject(PlaySong song) {
		JSONObject json = new JSONObject();
		try {
			json.put("singer", song.getSingerName());
			json.put("song", song.getSongName());
			json.put("song_url", song.getSongUrl());
			json.put("is_playing", song.isPlaying());
			json.put("duration", song.getDuration());
			json.put("position", song.getPosition());
			json.put("img_url", song.getImgUrl());
		} catch (Exception e) {

		}
		return json;
	}

}
