/*
 * Receives notification strings from the other end, parses them on the main thread and passes the
 * resulting playlist or song to the subclass's abstract callbacks, one callback per notification
 * type.
 */
package com.dravefen.net.util;

import android.content.Context;
import android.os.Handler;

import com.dravefen.net.bean.PlayList;
import com.dravefen.net.bean.PlaySong;

import org.json.JSONObject;

public abstract class ActionResponseHandler {
    Context mContext;

    public ActionResponseHandler(Context context) {
        this.mContext = context;
    }

    /**
     * Parsing, dispatch and error handling all happen inside the posted Runnable, so this returns
     * at once and even malformed input is only noticed later, on the main thread.
     */
    public void onNotify(final String msg) {
        Handler mHandler = new Handler(mContext.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(msg);
                    String type = json.getString(Constants.FIELD_TYPE);
                    if (Constants.TYPE_NOTIFY_PLAYING_LIST.equals(type)) {
                        PlayList list = PlayList.parseFromStr(msg);
                        onPlayListChange(list);
                    } else if (Constants.TYPE_NOTIFY_PLAYING_STATE.equals(type)) {
                        PlaySong song = PlaySong.parse(json);
                        onPlayStateChange(song);
                    } else if (Constants.TYPE_NOTIFY_PLAYING_SONG_INFO.equals(type)) {
                        PlaySong song = PlaySong.parse(json);
                        onPlaySongChange(song);
                    }
                } catch (Exception e) {
                    // A parse failure, a missing type or an exception thrown by a callback all end
                    // up here and go to log() instead of propagating.
                    log("notify: " + e);
                }
            }
        });
    }

    public abstract void onGetHost(String name, String address);

    public abstract void log(String msg);

    public abstract void onPlayListChange(PlayList list);

    public abstract void onPlaySongChange(PlaySong playSong);

    public abstract void onPlayStateChange(PlaySong playSong);

}
