/*
 * Runs the Chat activity under Robolectric against a live XMPP server on localhost, checking join,
 * send, receive, reconnect and leaving the room. Each test goes through open(), which stores the
 * user number and host in preferences, builds Chat for a room and fires a connectivity broadcast;
 * join() then waits for the send button to enable. Chat works on other threads, so waitUntil polls
 * a condition while draining the main looper. Crashes on any thread are collected, and tearDown
 * closes the helper connection, destroys the activity and fails if any crash was recorded.
 */
package com.fennorio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.fennorio.classes.AppConstants;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import chat.data.model.ChatMessage;

/** Chat against the Prosody server that .ci/run starts on localhost (xmpp/prosody.cfg.lua). */
@RunWith(RobolectricTestRunner.class)
public class ChatXmppTest {

    /**
     * USER is the number Chat logs in with; MEMBER is a second account that login() uses to post
     * into the room, with its own number as the password.
     */
    static final String USER = "5550001", MEMBER = "5550002";

    /**
     * Kept so tearDown can run the rest of the lifecycle on whichever activity the test built
     * last.
     */
    ActivityController<Chat> controller;
    Chat chat;
    /**
     * Only set by tests that log in a second session; null otherwise.
     */
    XMPPConnection member;
    /** What a thread let through: on Android it ends the app. */
    final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    @Before
    public void recordCrashes() {
        // Replaces the process-wide handler before each test, so exceptions escaping Chat's
        // background threads are kept instead of lost.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    @After
    public void tearDown() {
        if (member != null) member.disconnect();
        // Destroying the activity lets Chat close its session before the crash check below.
        if (controller != null) controller.pause().stop().destroy();
        // Comparing with an empty list puts every recorded throwable into the failure message.
        assertEquals(List.of(), crashes);
    }

    @Test
    public void joinsTheServiceRoomAndEnablesSend() {
        join("join");
        assertTrue(chat.connection.isUsingTLS());
        assertTrue(chat.connection.getSASLAuthentication().isAuthenticated());
        // The room name is the serviceid extra, "join", on the conference host.
        assertEquals("join@conference.chat.example", chat.roomJid);
        // the room's subject comes from its bare address
        waitUntil(() -> !ShadowLog.getLogsForTag("SenderPhone").isEmpty());

        // a network broadcast while joined: Chat closes its session and joins again on a new one
        XMPPConnection first = chat.connection;
        // Kept for waitForRejoin, which needs a room object other than this one.
        MultiUserChat before = chat.multiUserChat;
        chat.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Draining the main looper runs the broadcast receiver before the old connection is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.isConnected());
        waitForRejoin(before);
        assertTrue(chat.chatListView.isShown());
    }

    @Test
    public void unreachableServerLeavesSendDisabled() throws InterruptedException {
        open("down", "127.0.0.2");
        // The connect thread is created asynchronously, so wait for it to exist, then join it so
        // the assertion runs after the connect attempt has ended.
        waitUntil(() -> chat.connectThread != null);
        chat.connectThread.join();
        assertFalse(chat.sendButton.isEnabled());
    }

    @Test
    public void sendsTypedTextToTheRoom() {
        join("send");
        // The test expects exactly one message later, so this click on empty input must send
        // nothing.
        chat.sendButton.performClick();
        chat.messageInput.setText("hello room");
        chat.sendButton.performClick();
        assertEquals("", chat.messageInput.getText().toString());
        // The sent text comes back through the room, so it appears in the list only after the
        // server echoes it.
        waitUntil(() -> chat.messages.size() == 1);
        assertMessage(0, USER, "hello room");

        // With no active network the send is refused: the no-connection toast shows and the typed
        // text stays in the input.
        dropNetwork();
        chat.messageInput.setText("offline");
        chat.sendButton.performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        assertEquals("offline", chat.messageInput.getText().toString());
    }

    @Test
    public void showsMessagesOfOtherMembers() throws XMPPException {
        join("receive");
        member = login(MEMBER, "Test");
        MultiUserChat room = new MultiUserChat(member, chat.roomJid);
        // The room shows the nickname "guest" as sender, not the account number; the slash in the
        // text must arrive unchanged.
        room.join("guest");
        room.sendMessage("hi/from guest");
        waitUntil(() -> chat.messages.size() == 1);
        assertMessage(0, "guest", "hi/from guest");
    }

    @Test
    public void lostConnectionShowsReconnectAndReconnectJoinsAgain() throws Exception {
        join("lost");
        // The active network is kept so it can be restored before reconnecting.
        NetworkInfo active = dropNetwork();
        chat.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(() -> chat.reconnectLayout.getVisibility() == View.VISIBLE);
        assertOffline();

        // The network must be back before the reconnect click, or the rejoin would have nothing to
        // connect over.
        shadowOf(connectivity()).setActiveNetworkInfo(active);
        MultiUserChat before = chat.multiUserChat;
        chat.reconnectButton.performClick();
        waitForRejoin(before);
        assertEquals(View.GONE, chat.reconnectLayout.getVisibility());
        assertTrue(chat.chatListView.isShown());
        assertTrue(chat.messageInput.isShown());

        // A second way to lose the session: the server closes it while the network stays up.
        serverClosesSession();
        waitUntil(() -> chat.reconnectLayout.getVisibility() == View.VISIBLE);
        assertOffline();
        // The room of the closed session is the baseline for the next rejoin.
        MultiUserChat closed = chat.multiUserChat;
        chat.reconnectButton.performClick();
        waitForRejoin(closed);

        // a second login with the same resource makes the server close Chat's session
        member = login(USER, "Android");
        // This session is disconnected in tearDown with the other helper connection.
        waitUntil(() -> chat.reconnectLayout.getVisibility() == View.VISIBLE);
        assertOffline();
    }

    @Test
    public void backKeyAndToolbarArrowLeaveTheRoom() {
        join("leave");
        // Back must finish Chat and drop its connection.
        chat.onBackPressed();
        assertTrue(chat.isFinishing());
        assertFalse(chat.connection.isConnected());
        // Destroyed by hand because the next join replaces controller and tearDown only destroys
        // the last one.
        controller.pause().stop().destroy();

        join("leave");
        Toolbar toolbar = chat.findViewById(R.id.toolbar);
        // The navigation arrow is an ImageButton child of the toolbar, so every such child is
        // clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(chat.isFinishing());
        assertFalse(chat.connection.isConnected());
    }

    void join(String room) {
        open(room, "localhost");
        waitUntil(() -> chat.sendButton.isEnabled());
        // An enabled send button alone is not enough; the room itself must report joined.
        assertTrue(chat.multiUserChat.isJoined());
    }

    void open(String room, String host) {
        // commit writes synchronously, so the number and host are stored before the activity is
        // built below.
        RuntimeEnvironment.getApplication().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("msisdn", USER).putString("server_host", host).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Chat.class).putExtra("serviceid", room);
        controller = Robolectric.buildActivity(Chat.class, intent).setup();
        chat = controller.get();
        // The tests then wait on Chat's connect thread or joined room, which they expect this
        // broadcast to start.
        chat.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Waits until Chat has joined its room again, on a room other than the given one. */
    void waitForRejoin(MultiUserChat old) {
        // An identity check, so a rejoin that kept the old room object would not count.
        waitUntil(() -> chat.multiUserChat != old && chat.multiUserChat.isJoined());
    }

    /**
     * The same service AppUtils queries; its Robolectric shadow lets tests change the active
     * network.
     */
    ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Takes the network away; returns the network that was active. */
    NetworkInfo dropNetwork() {
        NetworkInfo active = connectivity().getActiveNetworkInfo();
        // A null active network makes AppUtils.isNetworkAvailable return false.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        return active;
    }

    static XMPPConnection login(String user, String resource) throws XMPPException {
        // Chat.SERVER_PORT keeps this helper on the same port Chat uses.
        ConnectionConfiguration config = new ConnectionConfiguration("localhost", Chat.SERVER_PORT);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        connection.login(user, user, resource);
        return connection;
    }

    /** The server ends Chat's session with a plain stream close, through Prosody's admin shell. */
    static void serverClosesSession() throws Exception {
        // The config path is resolved from the working directory; waitFor returns when the command
        // ends, but Chat may see the close later, so callers wait on the UI.
        new ProcessBuilder("prosodyctl", "--config", new File("xmpp/prosody.cfg.lua").getAbsolutePath(),
                "shell", "c2s:close('" + USER + "@localhost')").inheritIO().start().waitFor();
    }

    void assertOffline() {
        // isShown is false when the view or any ancestor is not visible.
        assertFalse(chat.chatListView.isShown());
        assertFalse(chat.messageInput.isShown());
    }

    void assertMessage(int index, String sender, String text) {
        ChatMessage message = chat.messages.get(index);
        assertEquals(sender, message.sender);
        assertEquals(text, message.text);
        // Equal counts show the list adapter was told about each new message.
        assertEquals(chat.messages.size(), chat.chatListView.getCount());
    }

    static void waitUntil(BooleanSupplier condition) {
        // Each wait gets a 15 second deadline.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Idling each pass runs UI work that background threads posted to the main looper
            // before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Reached only when the deadline passes without the condition holding.
        fail("timed out");
    }
}
