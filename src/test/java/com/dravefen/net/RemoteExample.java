/*
 * Starts the server singleton with a handler that prints and counts every control it gets, and the
 * client singleton with a handler that prints and counts pushed playlist, song and state
 * notifications. The client finds the box by broadcast discovery, connects with a TCP connect
 * action, and sends a play request and a next control; the server then pushes a playlist and a
 * play state. Each stage waits on the shared counters or on hostAddress through waited(), which
 * also runs the main looper's posted callbacks. The client is disconnected before the server
 * exits.
 */
package com.dravefen.net;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dravefen.net.bean.PlayList;
import com.dravefen.net.bean.PlaySong;
import com.dravefen.net.socket.ClientSocketManager;
import com.dravefen.net.socket.ServerSocketManager;
import com.dravefen.net.util.ActionRequestHandler;
import com.dravefen.net.util.ActionResponseHandler;
import com.dravefen.net.util.ClientDataUtils;
import com.dravefen.net.util.Constants;
import com.dravefen.net.util.ServerDataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The box and the phone in one process on loopback: run with {@code mvn -q test -Dtest=RemoteExample}.
 * Each callback prints as it arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteExample {

    /**
     * Set by onGetHost when discovery is answered; the connect step reads it once the first wait
     * loop ends.
     */
    volatile String hostAddress;
    /**
     * Raised by each box control callback but not by log; the wait after the two requests reads
     * it.
     */
    volatile int serverCalls;
    /**
     * Raised by the three phone notification callbacks, not by onGetHost or log.
     */
    volatile int clientCalls;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ServerSocketManager server = ServerSocketManager.getInstance(context);
        server.initServer(new ActionRequestHandler(context) {
            @Override public void log(String msg) { System.out.println("box log: " + msg); }
            @Override public void onPlayMusic(String singer, String song, String from) {
                System.out.println("box plays " + song + " by " + singer + " from " + from);
                serverCalls++;
            }
            @Override public void onStartPlay() { System.out.println("box starts"); serverCalls++; }
            @Override public void onStopPlay() { System.out.println("box stops"); serverCalls++; }
            @Override public void onNext() { System.out.println("box skips to the next song"); serverCalls++; }
            @Override public void onPrev() { System.out.println("box goes back a song"); serverCalls++; }
            @Override public void onVolumeDown() { System.out.println("box volume down"); serverCalls++; }
            @Override public void onVolumeUp() { System.out.println("box volume up"); serverCalls++; }
            @Override public void onReboot() { System.out.println("box reboots"); serverCalls++; }
            @Override public void onShutdown() { System.out.println("box shuts down"); serverCalls++; }
            @Override public void onPlayList(PlayList list) { System.out.println("box gets a playlist"); serverCalls++; }
            // The name the box reports in discovery; the phone's onGetHost receives it as name.
            @Override public String getHostName() { return "Living room box"; }
        });

        ClientSocketManager client = ClientSocketManager.getInstance(context);
        client.init(new ActionResponseHandler(context) {
            @Override public void onGetHost(String name, String address) {
                System.out.println("phone found host " + name + " at " + address);
                hostAddress = address;
            }
            @Override public void log(String msg) { System.out.println("phone log: " + msg); }
            @Override public void onPlayListChange(PlayList list) {
                System.out.println("phone playlist " + list.getAlbumName() + ":");
                for (PlaySong song : list.getSongList()) {
                    System.out.println("  " + song.getSongName() + " by " + song.getSingerName());
                }
                clientCalls++;
            }
            @Override public void onPlaySongChange(PlaySong song) {
                System.out.println("phone song info " + song.getSongName());
                clientCalls++;
            }
            @Override public void onPlayStateChange(PlaySong song) {
                System.out.println("phone state: " + song.getSongName() + (song.isPlaying() ? " playing at " : " paused at ")
                        + song.getPosition() + " of " + song.getDuration() + " ms");
                clientCalls++;
            }
        });

        // Broadcast discovery; the box's answer arrives in onGetHost with its name and address.
        client.searchHost("who is there");
        // Loops until the address arrives or waited gives up.
        while (hostAddress == null && waited()) { }
        // A TCP connect action is the first message on the new connection, the same way
        // SocketManagersTest connects.
        client.connectHost(hostAddress, ClientDataUtils.makePlayControlAction(Constants.TYPE_TCP_CONNECT));
        client.request(ClientDataUtils.makePlayMusicAction("周杰伦", "晴天", "phone"));
        client.request(ClientDataUtils.makePlayControlAction(Constants.TYPE_PLAY_CONTROL_NEXT));
        // Two box callbacks are expected: onPlayMusic for the play request and onNext for the
        // control.
        while (serverCalls < 2 && waited()) { }

        PlaySong first = song("周杰伦", "晴天");
        PlayList list = PlayList.getInstance();
        list.setAlbumName("叶惠美");
        list.setSongList(Arrays.asList(first, song("周杰伦", "东风破")));
        server.notifyAllClient(ServerDataUtils.makePlayListResponse(list));
        first.setPlaying(true);
        // With 269000 and 42000 set, onPlayStateChange prints "晴天 playing at 42000 of 269000 ms".
        first.setDuration(269000);
        first.setPosition(42000);
        server.notifyAllClient(ServerDataUtils.makePlayStateResponse(first));
        // Two phone callbacks are expected: one for the playlist and one for the play state.
        while (clientCalls < 2 && waited()) { }

        client.disconnectHost();
        server.exitServer();
    }

    /**
     * Sets only singer and song name; playing, position and duration keep PlaySong's defaults,
     * which SocketManagersTest sees as false and 0.
     */
    static PlaySong song(String singer, String name) {
        PlaySong song = new PlaySong();
        song.setSingerName(singer);
        song.setSongName(name);
        return song;
    }

    /** Runs the main looper's callbacks for a moment; false once about five seconds have passed. */
    int rounds;
    /**
     * Idling before sleeping lets callbacks already posted to the main looper run, so the counters
     * can change between checks. rounds is never reset, so the 250 rounds of 20 ms, about five
     * seconds, are one budget for all waits of the run together, not five seconds for each loop.
     */
    boolean waited() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
        return ++rounds < 250;
    }
}
