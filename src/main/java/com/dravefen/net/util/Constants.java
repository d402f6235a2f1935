/*
 * Shared protocol vocabulary: the type values that tag each JSON message and the key names used
 * inside it, which sender and receiver must agree on exactly.
 */
package com.dravefen.net.util;

public class Constants {
    /**
     * Request types, sent by ClientDataUtils and matched in ActionRequestHandler.response();
     * changing a value breaks matching with any peer that still uses the old string.
     */
    public static final String TYPE_PLAY_MUSIC = "type_play_music";
    public static final String TYPE_PLAY_CONTROL_STOP = "type_play_control_stop";
    public static final String TYPE_PLAY_CONTROL_START = "type_play_control_start";
    public static final String TYPE_PLAY_CONTROL_NEXT = "type_play_control_next";
    public static final String TYPE_PLAY_CONTROL_PREV = "type_play_control_prev";
    public static final String TYPE_PLAY_CONTROL_VOLUME_UP = "type_play_control_volume_up";
    public static final String TYPE_PLAY_CONTROL_VOLUME_DOWN = "type_play_control_volume_down";
    public static final String TYPE_PLAY_CONTROL_REBOOT = "type_play_control_reboot";
    public static final String TYPE_PLAY_CONTROL_SHUTDOWN = "type_play_control_shutdown";
    public static final String TYPE_PLAY_CONTROL_PLAYLIST = "type_play_control_playlist";


    /**
     * Notification types, written by ServerDataUtils and matched in
     * ActionResponseHandler.onNotify().
     */
    public static final String TYPE_NOTIFY_PLAYING_LIST = "type_nofity_playing_list";
    public static final String TYPE_NOTIFY_PLAYING_STATE = "type_notify_playing_state";
    public static final String TYPE_NOTIFY_PLAYING_SONG_INFO = "type_notify_playing_song_info";

    public static final String TYPE_TCP_CONNECT = "type_tcp_connect";

    /**
     * Its value is one of the TYPE_ constants above; every builder sets it, and both handlers read
     * it first to choose a branch.
     */
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_LIST = "list";
    public static final String FIELD_PLAY_MODE = "play_mode";
    public static final String FIELD_ALBUM_NAME = "album_name";
    public static final String FIELD_PLAYING_INDEX = "playing_index";
    public static final String FIELD_PLAYING_SONG = "playing_song";
    public static final String FIELD_EXTRA = "extra";

    public static final String FIELD_SINGER = "singer";
    public static final String FIELD_SONG = "song";
    public static final String FIELD_SONG_URL = "song_url";
    public static final String FIELD_SONG_ISPLAYING = "is_playing";
    public static final String FIELD_SONG_DURATION = "duration";
    public static final String FIELD_SONG_POSITION = "position";
    public static final String FIELD_SONG_IMG_URL = "img_url";
    public static final String FIELD_SONG_FROM = "from";

    /**
     * Key in the status reply of response(), set to OK whenever the type field could be read.
     */
    public static final String FIELD_RET = "ret";

}
