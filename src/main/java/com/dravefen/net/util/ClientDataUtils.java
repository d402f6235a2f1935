/*
 * Builds the JSON action strings that ActionRequestHandler.response() parses, returning null when
 * there is nothing to send.
 */
package com.dravefen.net.util;

import android.text.TextUtils;

import com.dravefen.net.bean.PlayList;

import org.json.JSONObject;

public class ClientDataUtils {
    public static String makePlayMusicAction(String singer, String song, String from) {
        // Returns null only when both singer and song are empty; a null field is dropped by
        // JSONObject.put, so the receiver reads it as an empty string.
        if (TextUtils.isEmpty(singer) && TextUtils.isEmpty(song)) return null;
        JSONObject json = new JSONObject();
        try {
            json.put(Constants.FIELD_TYPE, Constants.TYPE_PLAY_MUSIC);
            json.put(Constants.FIELD_SINGER, singer);
            json.put(Constants.FIELD_SONG, song);
            json.put(Constants.FIELD_SONG_FROM, from);
        } catch (Exception e) {
        }
        return json.toString();
    }

    /**
     * The argument becomes the type value as it is, and only a TYPE_PLAY_CONTROL_ value that
     * response() checks leads to a callback.
     */
    public static String makePlayControlAction(String action) {
        if (TextUtils.isEmpty(action)) return null;
        JSONObject json = new JSONObject();
        try {
            json.put(Constants.FIELD_TYPE, action);
        } catch (Exception e) {
        }
        return json.toString();
    }

    public static String makePlayListAction(PlayList list) {
        if (list == null) return null;
        try {
            JSONObject json = PlayList.toJSONObject(list);
            json.put(Constants.FIELD_TYPE, Constants.TYPE_PLAY_CONTROL_PLAYLIST);
            return json.toString();
        } catch (Exception e) {
        }
        return null;
    }
}
