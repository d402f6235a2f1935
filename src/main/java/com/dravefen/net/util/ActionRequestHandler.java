/*
 * Turns an incoming JSON action string into a call on one of the abstract callbacks, which a
 * subclass implements to act on playback, volume, power and playlist commands. response() reads
 * the type field, picks the matching branch and posts that callback to the main looper of the
 * stored Context. The callbacks therefore run on the main thread after response() has already
 * returned. The reply it returns is a small JSON status echoing the type, built on the calling
 * thread.
 */
package com.dravefen.net.util;

import android.content.Context;
import android.os.Handler;

import com.dravefen.net.bean.PlayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ActionRequestHandler {

    /**
     * Used only for its main looper, so it must not be null when response() runs.
     */
    Context mContext;

    public ActionRequestHandler(Context context) {
        this.mContext = context;
    }

    /**
     * Returns the status JSON at once, before any posted callback runs. If action is not valid
     * JSON or has no type, the JSONException is swallowed before anything is put, so the reply is
     * "{}".
     */
    public String response(String action) {
        // A new Handler is made on each call and bound to the main looper, so every callback is
        // queued on the main thread whichever thread calls response().
        Handler mHandler = new Handler(mContext.getMainLooper());
        JSONObject status = new JSONObject();
        try {
            JSONObject json = new JSONObject(action);
            String type = json.getString(Constants.FIELD_TYPE);
            // type and ret are written before dispatch, so a type that matches no branch still
            // gets a reply with ret OK but no callback.
            status.put(Constants.FIELD_TYPE, type);
            status.put(Constants.FIELD_RET, "OK");
            if (Constants.TYPE_PLAY_MUSIC.equals(type)) {
                // optString yields an empty string for a missing key, so onPlayMusic never gets
                // null; an action with only a song key of "x" gives singer "", song "x" and from
                // "".
                final String singer = json.optString(Constants.FIELD_SINGER);
                final String song = json.optString(Constants.FIELD_SONG);
                final String from = json.optString(Constants.FIELD_SONG_FROM);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPlayMusic(singer, song, from);
                    }
                });
            } else if (Constants.TYPE_PLAY_CONTROL_START.equals(type)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onStartPlay();
                    }
                });
            } else if (Constants.TYPE_PLAY_CONTROL_STOP.equals(type)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onStopPlay();
                    }
                });
            } else if (Constants.TYPE_PLAY_CONTROL_NEXT.equals(type)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onNext();
                    }
                });
            } else if (Constants.TYPE_PLAY_CONTROL_PREV.equals(type)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPrev();
                    }
                });
            } else if (Constants.TYPE_PLAY_CONTROL_VOLUME_DOWN.equals(type)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onVolumeDown();
                    }
                });
            } else if (Constants.TYPE_PLAY_CONTROL_VOLUME_UP.equals(type)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onVolumeUp();
                    }
                });
            } else if (Constants.TYPE_PLAY_CONTROL_REBOOT.equals(type)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onReboot();
                    }
                });
            } else if (Constants.TYPE_PLAY_CONTROL_SHUTDOWN.equals(type)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onShutdown();
                    }
                });
            } else if (Constants.TYPE_PLAY_CONTROL_PLAYLIST.equals(type)) {
                // The playlist is parsed from the whole action string on the calling thread; if
                // parsing throws, no callback is posted, yet the reply still carries OK.
                try {
                    final PlayList list = PlayList.parseFromStr(action);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onPlayList(list);
                        }
                    });
                } catch (Exception e) {
                }
            }
        } catch (JSONException e) {
        }
        return status.toString();
    }

    public abstract void log(String msg);

    /**
     * Runs on the main thread, with empty strings rather than null for absent fields.
     */
    public abstract void onPlayMusic(String singer, String song, String from);

    public abstract void onStartPlay();//播放

    public abstract void onStopPlay();//暂停

    public abstract void onNext();//下一首

    public abstract void onPrev();//上一首

    public abstract void onVolumeDown();

    public abstract void onVolumeUp();

    public abstract void onReboot();

    public abstract void onShutdown();

    public abstract void onPlayList(PlayList list);

    public abstract String getHostName();
}
