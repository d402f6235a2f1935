/*
 * Runs the server and client singletons against each other on loopback, with Box and Phone
 * handlers that turn every callback into a string. Before each test the client is initialised with
 * a fresh Phone and the server with a fresh Box; after each the client disconnects and the server
 * exits. Tests send requests through the client or push notifications through the server, then
 * poll with await, which keeps idling the main looper so posted callbacks run, and compare the
 * recorded strings. Box and Phone also note whether any recorded callback ran off the main looper.
 */
package com.dravefen.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Box and phone in one process on loopback, through ServerSocketManager and ClientSocketManager. */
@RunWith(RobolectricTestRunner.class)
public class SocketManagersTest {

    /**
     * Loopback address used for discovery by address and for connecting; the discovery reply is
     * expected to carry it back as the host address.
     */
    static final String HOST = "127.0.0.1";

    Context context;
    ServerSocketManager server;
    ClientSocketManager client;
    Box box;
    Phone phone;

    @Before
    public void start() {
        context = RuntimeEnvironment.getApplication();
        box = new Box(context, "Box");
        phone = new Phone(context);
        server = ServerSocketManager.getInstance(context);
        client = ClientSocketManager.getInstance(context);
        client.init(phone);
        server.initServer(box);
    }

    @After
    public void stop() {
        client.disconnectHost();
        server.exitServer();
    }

    @Test
    public void discoveryFindsTheHostByBroadcastAndByAddress() throws Exception {
        client.searchHost("search");
        await(() -> phone.events.contains("host Box " + HOST));
        // Cleared so the second wait can only pass on a reply to searchHost2, not on the earlier
        // broadcast answer.
        phone.events.clear();
        client.searchHost2(HOST, "search");
        await(() -> phone.events.contains("host Box " + HOST));
    }

    @Test
    public void serverKeepsItsHandlerUntilExitThenServesAnother() throws Exception {
        // A second initServer while the server runs is ignored: the discovery reply below still
        // names "Box".
        server.initServer(new Box(context, "Ignored"));
        client.searchHost2(HOST, "search");
        await(() -> phone.events.contains("host Box " + HOST));

        server.exitServer();
        Box other = new Box(context, "Other");
        // After exitServer a new handler is taken, so discovery now names "Other" and requests
        // reach it.
        server.initServer(other);
        client.searchHost2(HOST, "search");
        await(() -> phone.events.contains("host Other " + HOST));
        connect();
        client.request(ClientDataUtils.makePlayControlAction(Constants.TYPE_PLAY_CONTROL_NEXT));
        await(() -> other.events.contains("next"));
        // The first Box got nothing, so the request went only to the handler in place at that
        // time.
        assertTrue(box.events.isEmpty());
    }

    @Test
    public void eachRequestReachesItsCallbackOnTheMainThreadAndIsAnswered() throws Exception {
        connect();
        List<String> types = new ArrayList<>(Arrays.asList(Constants.TYPE_PLAY_CONTROL_START,
                Constants.TYPE_PLAY_CONTROL_STOP, Constants.TYPE_PLAY_CONTROL_NEXT,
                Constants.TYPE_PLAY_CONTROL_PREV, Constants.TYPE_PLAY_CONTROL_VOLUME_DOWN,
                Constants.TYPE_PLAY_CONTROL_VOLUME_UP, Constants.TYPE_PLAY_CONTROL_REBOOT,
                Constants.TYPE_PLAY_CONTROL_SHUTDOWN));
        // One play request, eight controls and one playlist make ten requests and ten Box events;
        // with the connect reply from connect() that gives the 11 replies waited for below.
        client.request(ClientDataUtils.makePlayMusicAction("周杰伦", "晴天", "qq"));
        for (String type : types) {
            client.request(ClientDataUtils.makePlayControlAction(type));
        }
        client.request(ClientDataUtils.makePlayListAction(playList()));
        List<String> expected = Arrays.asList("music 周杰伦 晴天 qq", "start", "stop", "next", "prev",
                "volumeDown", "volumeUp", "reboot", "shutdown", "list 专辑 2 [歌手一/歌一, 歌手二/歌二]");
        await(() -> box.events.size() == expected.size() && phone.replies.size() == 11);
        assertEquals(expected, box.events);
        assertFalse(box.offMain);

        // Rebuilds the reply types in sending order: the connect reply first, then play music, the
        // eight controls, and the playlist last, so the replies must come back in the order the
        // requests went out.
        types.add(0, Constants.TYPE_PLAY_MUSIC);
        types.add(0, Constants.TYPE_TCP_CONNECT);
        types.add(Constants.TYPE_PLAY_CONTROL_PLAYLIST);
        List<String> replied = new ArrayList<>();
        for (String reply : phone.replies) {
            JSONObject json = new JSONObject(reply);
            assertEquals("OK", json.getString(Constants.FIELD_RET));
            replied.add(json.getString(Constants.FIELD_TYPE));
        }
        assertEquals(types, replied);
    }

    @Test
    public void playWithoutSingerOrSourceStillPlays() throws Exception {
        connect();
        // Null singer and source arrive as empty strings, so the recorded event is "music", two
        // spaces, "晴天", and a trailing space.
        client.request(ClientDataUtils.makePlayMusicAction(null, "晴天", null));
        await(() -> box.events.contains("music  晴天 "));
    }

    @Test
    public void aSplitRequestIsAnsweredOnceWholeAndJunkIsDropped() throws Exception {
        // Called without any connection; text that is not JSON gives no reply and no event.
        assertNull(server.replyTCPClient("hello"));
        // An unfinished object gives no reply yet; it is kept until the rest arrives.
        assertNull(server.replyTCPClient("{\"type\":"));
        // This completes the object started above, giving one OK reply; "hello" must not have been
        // joined to it.
        String reply = server.replyTCPClient("\"" + Constants.TYPE_PLAY_CONTROL_NEXT + "\"}");
        assertEquals("OK", new JSONObject(reply).getString(Constants.FIELD_RET));
        // With 0 ms the loop body never runs, but the final idle still runs the posted onNext
        // callback before the check.
        idleFor(0);
        assertEquals(Arrays.asList("next"), box.events);
    }

    @Test
    public void pushedNotificationsArriveOnTheMainThreadUntilDisconnect() throws Exception {
        connect();
        PlaySong song = song("歌手一", "歌一");
        song.setPlaying(true);
        song.setPosition(42);
        // Three pushes in a row must arrive in sending order; the third song keeps PlaySong
        // defaults, so it is recorded as "false 0".
        server.notifyAllClient(ServerDataUtils.makePlayListResponse(playList()));
        server.notifyAllClient(ServerDataUtils.makePlayStateResponse(song));
        server.notifyAllClient(ServerDataUtils.makePlaySongInfoResponse(song("歌手二", "歌二")));
        List<String> expected = Arrays.asList("list 专辑 2 [歌手一/歌一, 歌手二/歌二]",
                "state 歌手一/歌一 true 42", "song 歌手二/歌二 false 0");
        await(() -> phone.events.size() == expected.size());
        assertEquals(expected, phone.events);
        assertFalse(phone.offMain);

        client.disconnectHost();
        server.notifyAllClient(ServerDataUtils.makePlayStateResponse(song));
        // Waits half a second with the looper running, so a notification still delivered after
        // disconnect would show up in phone.events.
        idleFor(500);
        assertEquals(expected, phone.events);
    }

    @Test
    public void nativeLogLinesReachBothHandlers() throws Exception {
        connect();
        // Both handlers receive log lines from the connection itself: the phone logs "client
        // connected" and the box logs its peer's address.
        await(() -> phone.logs.contains("client connected") && box.logs.contains("connected to " + HOST));
    }

    /** As an app does: discovery registers the client, then it connects to the host found. */
    void connect() throws Exception {
        // Waits for any discovery event and clears it, so tests see only their own events; the
        // connect reply that follows is the first entry in phone.replies.
        client.searchHost2(HOST, "search");
        await(() -> !phone.events.isEmpty());
        phone.events.clear();
        client.connectHost(HOST, ClientDataUtils.makePlayControlAction(Constants.TYPE_TCP_CONNECT));
        await(() -> !phone.replies.isEmpty());
    }

    /**
     * Album "专辑", two songs and playing index 2; describe turns this into "list 专辑 2 [歌手一/歌一,
     * 歌手二/歌二]".
     */
    static PlayList playList() {
        PlayList list = PlayList.getInstance();
        list.setSongList(new ArrayList<>(Arrays.asList(song("歌手一", "歌一"), song("歌手二", "歌二"))));
        list.setAlbumName("专辑");
        list.setPlayingIndex(2);
        return list;
    }

    static PlaySong song(String singer, String name) {
        PlaySong song = new PlaySong();
        song.setSingerName(singer);
        song.setSongName(name);
        return song;
    }

    /**
     * Formats a song as singer/name, e.g. "歌手一/歌一", the form the expected event strings use.
     */
    static String describe(PlaySong song) {
        return song.getSingerName() + "/" + song.getSongName();
    }

    /**
     * Formats a list as "list", album, playing index and the songs in List.toString form with
     * brackets and comma separators.
     */
    static String describe(PlayList list) {
        List<String> songs = new ArrayList<>();
        for (PlaySong song : list.getSongList()) {
            songs.add(describe(song));
        }
        return "list " + list.getAlbumName() + " " + list.getPlayingIndex() + " " + songs;
    }

    /**
     * Checks up to 250 times with about 20 ms of idling between checks, roughly five seconds, then
     * checks once more and fails with "timed out".
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            idleFor(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Idles the main looper about every 10 ms until ms have passed, then once more, so even
     * idleFor(0) runs callbacks already posted.
     */
    static void idleFor(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True when the calling thread's looper is the main one; record uses it to spot callbacks
     * delivered on a socket thread.
     */
    static boolean onMain() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Server handler that records each control callback as an event string and each log line
     * separately; getHostName gives the name discovery reports.
     */
    static class Box extends ActionRequestHandler {
        final String name;
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<String> logs = new CopyOnWriteArrayList<>();
        /**
         * Sticky: once any recorded callback runs off the main looper it stays true for the rest
         * of the test.
         */
        volatile boolean offMain;

        Box(Context context, String name) {
            super(context);
            this.name = name;
        }

        void record(String event) {
            offMain |= !onMain();
            events.add(event);
        }

        @Override public void log(String msg) { logs.add(msg); }
        @Override public void onPlayMusic(String singer, String song, String from) {
            record("music " + singer + " " + song + " " + from);
        }
        @Override public void onStartPlay() { record("start"); }
        @Override public void onStopPlay() { record("stop"); }
        @Override public void onNext() { record("next"); }
        @Override public void onPrev() { record("prev"); }
        @Override public void onVolumeDown() { record("volumeDown"); }
        @Override public void onVolumeUp() { record("volumeUp"); }
        @Override public void onReboot() { record("reboot"); }
        @Override public void onShutdown() { record("shutdown"); }
        @Override public void onPlayList(PlayList list) { record(describe(list)); }
        @Override public String getHostName() { return name; }
    }

    /**
     * Client handler that records pushed playlist, song and state changes, discovery answers, log
     * lines and raw replies.
     */
    static class Phone extends ActionResponseHandler {
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<String> replies = new CopyOnWriteArrayList<>();
        final List<String> logs = new CopyOnWriteArrayList<>();
        volatile boolean offMain;

        Phone(Context context) {
            super(context);
        }

        void record(String event) {
            offMain |= !onMain();
            events.add(event);
        }

        /**
         * Any message whose text contains the quoted ret field name is kept raw as a reply; it is
         * then still passed on to the base handler, which dispatches it to the callbacks below.
         */
        @Override
        public void onNotify(String msg) {
            if (msg.contains("\"" + Constants.FIELD_RET + "\"")) {
                replies.add(msg);
            }
            super.onNotify(msg);
        }

        /**
         * Written straight to events rather than through record, so discovery answers do not count
         * toward offMain.
         */
        @Override public void onGetHost(String name, String address) { events.add("host " + name + " " + address); }
        @Override public void log(String msg) { logs.add(msg); }
        @Override public void onPlayListChange(PlayList list) { record(describe(list)); }
        @Override public void onPlaySongChange(PlaySong song) {
            record("song " + describe(song) + " " + song.isPlaying() + " " + song.getPosition());
        }
        @Override public void onPlayStateChange(PlaySong song) {
            record("state " + describe(song) + " " + song.isPlaying() + " " + song.getPosition());
        }
    }
}
