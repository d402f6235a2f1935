/*
 * Builds the notification strings that ActionResponseHandler.onNotify() parses by stamping each
 * serialized playlist or song with its type. Each method returns null for null input or on any
 * serialization error.
 */
package com.dravefen.net.util;

import com.dravefen.net.bean.PlayList;
import com.dravefen.net.bean.PlaySong;

import org.json.JSONObject;

public class ServerDataUtils {
    public static String makePlayListResponse(PlayList list) {
        if (list == null) return null;
        try {
            JSONObject json = PlayList.toJSONObject(list);
            json.put(Constants.FIELD_TYPE, Constants.TYPE_NOTIFY_PLAYING_LIST);
            return json.toString();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * State and song info share PlaySong.toJSONObject and differ only in the type tag, which
     * decides whether the receiver calls onPlayStateChange or onPlaySongChange.
     */
    public static String makePlayStateResponse(PlaySong song) {
        if (song == null) return null;
        try {
            JSONObject json = PlaySong.toJSONObject(song);
            json.put(Constants.FIELD_TYPE, Constants.TYPE_NOTIFY_PLAYING_STATE);
            return json.toString();
        } catch (Exception e) {
        }
        return null;
    }

    public static String makePlaySongInfoResponse(PlaySong song) {
        if (song == null) return null;
        try {
            JSONObject json = PlaySong.toJSONObject(song);
            json.put(Constants.FIELD_TYPE, Constants.TYPE_NOTIFY_PLAYING_SONG_INFO);
            return json.toString();
        } catch (Exception e) {
        }
        return null;
    }
}
