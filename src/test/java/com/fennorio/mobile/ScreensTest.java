/*
 * Checks under Robolectric that two screens build without a server: EnasActivity shows its player
 * view, and Chat opened for "room1" sets its room address, toolbar and empty message list.
 */
package com.fennorio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void playerScreenShowsItsPlayer() {
        EnasActivity activity = Robolectric.setupActivity(EnasActivity.class);
        View player = activity.findViewById(R.id.ipv);
        assertNotNull(player);
        assertTrue(player.isShown());
    }

    @Test
    public void chatScreenOpensForItsRoom() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Chat.class).putExtra("serviceid", "room1");
        Chat chat = Robolectric.buildActivity(Chat.class, intent).setup().get();

        // An empty log under this tag is how the test confirms creation went through.
        assertTrue(ShadowLog.getLogsForTag("OnCreate Exception").isEmpty());
        assertEquals("room1@conference.chat.example", chat.roomJid);
        Toolbar toolbar = chat.findViewById(R.id.toolbar);
        assertNotNull(chat.getSupportActionBar());
        assertNotNull(toolbar.getNavigationIcon());
        // The list must be backed by Chat's own adapter, the one whose count the chat tests
        // compare against the message list.
        assertSame(chat.chatAdapter, chat.chatListView.getAdapter());
        assertEquals(0, chat.chatListView.getCount());
        assertTrue(chat.chatListView.isShown());
        // No preferences or connectivity broadcast are set up here, so Chat never joins and send
        // stays disabled.
        assertFalse(chat.sendButton.isEnabled());
    }
}
