/*
 * Checks which inputs the ClientDataUtils action builders refuse, and what PlayList parsing yields
 * for a message that carries no playlist.
 */
package com.dravefen.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dravefen.net.bean.PlayList;
import com.dravefen.net.util.ClientDataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    @Test
    public void clientActionsNeedASingerOrSongAndAControl() {
        assertNull(ClientDataUtils.makePlayMusicAction("", null, "qq"));
        // An empty singer is accepted once a song name is given, so a song alone is enough to
        // build a play action.
        assertNotNull(ClientDataUtils.makePlayMusicAction("", "晴天", "qq"));
        assertNull(ClientDataUtils.makePlayControlAction(""));
    }

    @Test
    public void textThatIsNotAPlaylistGivesAnEmptyOne() {
        // The JSON is well formed but holds only a control type, so parsing gives a list with no
        // songs and an empty album name, not null.
        PlayList list = PlayList.parseFromStr("{\"type\":\"type_play_control_next\"}");
        assertTrue(list.getSongList().isEmpty());
        assertEquals("", list.getAlbumName());
    }
}
