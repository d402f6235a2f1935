/*
 * Holds one shared playlist state: the songs, play mode, album name, current song, index and an
 * extra string. toJSONObject and parseFromStr convert it to and from a JSON object with the keys
 * list, play_mode, album_name, playing_index, playing_song and extra. Parsing also replaces the
 * shared instance. Entries in "list" carry only singer and song name; the full song fields travel
 * only in playing_song.
 */
package com.dravefen.net.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayList {

	private List<PlaySong> songList = new ArrayList<PlaySong>();
	private String playMode = "";
	private String albumName = "";
	private PlaySong playingSong = new PlaySong();
	private int playingIndex;
	private String extra = "";

	/**
	 * Created lazily in getInstance and overwritten by parseFromStr, so references taken earlier
	 * keep pointing at the old object.
	 */
	private static PlayList instance;
	private PlayList(){}

	public synchronized static PlayList getInstance() {
		if (instance == null) {
			instance = new PlayList();
		}
		return instance;
	}

	public List<PlaySong> getSongList() {
		return songList;
	}

	public void setSongList(List<PlaySong> songList) {
		this.songList = songList;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}
	public String getPlayMode() {
		return playMode;
	}
	public void setPlayMode(String playMode) {
		this.playMode = playMode;
	}

	public String getAlbumName() {
		return albumName;
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}

	public PlaySong getPlayingSong() {
		return playingSong;
	}

	public void setPlayingSong(PlaySong playingSong) {
		this.playingSong = playingSong;
	}

	public int getPlayingIndex() {
		return playingIndex;
	}

	public void setPlayingIndex(int playingIndex) {
		this.playingIndex = playingIndex;
	}

	/**
	 * Any exception, including one from a null list or song, stops filling the object and is
	 * swallowed. The partly filled JSON is returned as it stands.
	 */
	public static JSONObject toJSONObject(PlayList play) {
		JSONObject json = new JSONObject();
		try {
			JSONArray songs = new JSONArray();
			for (int i = 0; i < play.songList.size(); i++) {
				PlaySong song = play.songList.get(i);
				JSONObject item = new JSONObject();
				item.put("singer", song.getSingerName());
				item.put("song", song.getSongName());
				songs.put(item);
			}
			json.put("list", songs);
			json.put("play_mode", play.getPlayMode());
			json.put("album_name", play.getAlbumName());
			json.put("playing_index", play.getPlayingIndex());
			json.put("playing_song", PlaySong.toJSONObject(play.playingSong));
			json.put("extra", play.getExtra());
		} catch (Exception e) {

		}
		return json;
	}

	/**
	 * Keys are read in order, and the first missing or mistyped one stops parsing. Earlier fields
	 * keep their parsed values and later ones keep their defaults. For example, a missing
	 * "album_name" leaves albumName "", playingIndex 0 and a fresh playingSong, yet the result
	 * still becomes the shared instance.
	 */
	public static PlayList parseFromStr(String content) {
		PlayList play = new PlayList();
		try {
			JSONObject json = new JSONObject(content);
			JSONArray array = json.getJSONArray("list");
			play.songList = new ArrayList<PlaySong>();
			int count = array.length();
			for (int i = 0; i < count; i++) {
				JSONObject item = array.getJSONObject(i);
				PlaySong song = new PlaySong();
				song.setSingerName(item.getString("singer"));
				song.setSongName(item.getString("song"));
				play.songList.add(song);
			}
			play.setPlayMode(json.getString("play_mode"));
			play.setAlbumName(json.getString("album_name"));
			play.setPlayingIndex(json.getInt("playing_index"));
			play.setPlayingSong(PlaySong.parse(json.getJSONObject("playing_song")));
			play.setExtra(json.getString("extra"));
		} catch (Exception e) {

		}
		instance = play;
		return play;
	}
}
