/*
 * Registers a NetReceiver on the Robolectric application, sends it a log broadcast and a
 * server-info broadcast, and checks that its callback gets each payload in sending order. A
 * further broadcast after unregister must not reach the callback, so the receiver has to stop
 * listening once unregister returns.
 */
package com.dravefen.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dravefen.net.a.NetReceiver;
import com.dravefen.net.a.ReceiverCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetReceiverTest {

    @Test
    public void handsTheDataOfBothBroadcastsToItsCallbackUntilUnregistered() {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> got = new ArrayList<>();
        NetReceiver receiver = new NetReceiver(context, new ReceiverCallback() {
            @Override public void onLogMessage(String msg) { got.add("log " + msg); }
            @Override public void onServerInfo(String info) { got.add("info " + info); }
        });
        // Must come before the sends; broadcasts sent while the receiver is not registered never
        // reach the callback.
        receiver.register();
        send(context, NetReceiver.ACTION_LOG_MSG, "started");
        send(context, NetReceiver.ACTION_GET_UDP_SERVER_INFO, "ip=127.0.0.1;hostname=Box");
        receiver.unregister();
        // Sent after unregister, so the expected list keeps only the two earlier entries.
        send(context, NetReceiver.ACTION_LOG_MSG, "late");
        assertEquals(Arrays.asList("log started", "info ip=127.0.0.1;hostname=Box"), got);
    }

    /**
     * Puts the payload under the extra "data" and then idles the main looper, which runs the
     * delivered receiver before the caller goes on to its next send or assertion.
     */
    static void send(Context context, String action, String data) {
        context.sendBroadcast(new Intent(action).putExtra("data", data));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
