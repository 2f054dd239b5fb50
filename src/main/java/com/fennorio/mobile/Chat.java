/*
 * Runs a group chat screen over XMPP using the Smack library. The room is chosen by a service id
 * from the launching intent, and the stored msisdn serves as both nickname and password.
 * connectToServer does the network work on a background thread in a fixed order: connect, register
 * the connection listener, log in, announce presence, add the group-chat packet listener, then
 * join the room and enable the send button. Only the reconnect button and the connectivity
 * receiver call connectToServer. The receiver is registered in onResume and removed in onPause; it
 * restarts the session when a network appears and shows the reconnect panel when the network goes
 * away. Smack callbacks hand list and view updates to the main thread through mainHandler or
 * runOnUiThread.
 */
package com.fennorio.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.fennorio.classes.AppConstants;
import com.fennorio.classes.AppUtils;
import com.fennorio.mobile.ui.adapters.ChatAdapter;

import java.util.ArrayList;

import chat.data.model.ChatMessage;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class Chat extends AppCompatActivity {

    /**
     * Built again on each connect attempt inside connectToServer's thread.
     */
    private ConnectionConfiguration connectionConfig;

    /**
     * Fallback host, used only when the "server_host" preference is absent.
     */
    public static final String SERVER_HOST = "203.0.113.10";
    /**
     * Port passed to every ConnectionConfiguration; no preference overrides it.
     */
    public static final int SERVER_PORT = 5222;
    public static final String CONFERENCE_DOMAIN = "conference";

    /**
     * Assigned on the connect thread after login and joined before the send button is enabled.
     */
    MultiUserChat multiUserChat;
    /**
     * Shared between the main thread and the connect thread; each connectToServer run replaces it
     * with a new XMPPConnection, and addMessageListener assigns it again.
     */
    XMPPConnection connection;
    /**
     * Latest connect thread; it is interrupted and cleared when the activity is left through back
     * or destroyed.
     */
    Thread connectThread;

    SharedPreferences prefs;
    Bundle extras;
    ListView chatListView;
    Button sendButton, reconnectButton;
    EditText messageInput;
    ChatAdapter  chatAdapter;
    LinearLayout reconnectLayout, messageBox;
    /**
     * Backing list of ChatAdapter, changed only on the main thread so the list and adapter stay in
     * step; it is emptied each time the network comes back.
     */
    ArrayList<ChatMessage> messages = new ArrayList<>();

    /**
     * All start empty; roomJid is set only when the intent carries "serviceid", so without it the
     * room address stays empty.
     */
    String  password = "", nickname = "", phoneNumber = "", roomJid = "";
    /**
     * Created while the activity is constructed on the main thread, so its posts run on the main
     * looper; background Smack callbacks use it to reach views.
     */
    private Handler mainHandler = new Handler();
    String serviceId = "";
    /**
     * Tears down the session when leaving by back: disconnects, then interrupts and drops the
     * connect thread; any exception, such as one from a connection that was never created, is
     * swallowed.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {
            connection.disconnect();
            if (connectThread != null) {
                connectThread.interrupt();
                connectThread = null;
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        try {

            extras = getIntent().getExtras();
            if (extras != null && extras.containsKey("serviceid")) {
                serviceId = extras.getString("serviceid");
                // The room JID uses the service id as its local part on a fixed conference host,
                // so a service id of 42 names room 42 on that host.
                roomJid = serviceId + "@conference.chat.example";
                Log.v("Service Id Chat", "" + serviceId);
            }

            prefs = getSharedPreferences(
                    AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
            // One msisdn value fills nickname, password and phone number; when it is missing all
            // three are empty strings and login uses empty credentials.
            nickname = prefs.getString("msisdn", "");
            password = prefs.getString("msisdn", "");
            phoneNumber = prefs.getString("msisdn", "");

            setTitle("Chat");

            // Action bar settings
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_action_back));


            // The toolbar's back arrow goes through onBackPressed, so it gets the same disconnect
            // and thread teardown.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            reconnectLayout = findViewById(R.id.reconnect_relativelayout);
            messageBox = findViewById(R.id.msg_box);
            sendButton = findViewById(R.id.send);
            reconnectButton = findViewById(R.id.reconnect);
            messageInput = findViewById(R.id.message);
            chatListView = findViewById(R.id.chat_listview);
            chatAdapter = new ChatAdapter(Chat.this, messages);
            chatListView.setAdapter(chatAdapter);


            // Acts only when the network is up and a connection object already exists, so it
            // cannot make the very first connection; it drops the old session, restores the chat
            // views and reconnects.
            reconnectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppUtils.isNetworkAvailable(Chat.this)) {
                        if (connection != null) {

                            connection.disconnect();
                            reconnectLayout.setVisibility(View.GONE);
                            chatListView.setVisibility(View.VISIBLE);
                            messageBox.setVisibility(View.VISIBLE);
                            connectToServer();
                        }
                    }
                }

            });

            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v("send.setOnClickListener", "1");
                    setupConnectionListener();


                    if (connection != null) {
                        if (AppUtils.isNetworkAvailable(Chat.this)) {
                            Log.v("tooooo", roomJid + "");

                            String textSend = messageInput.getText().toString();
                            // Empty input sends nothing and leaves the views unchanged.
                            if (textSend.equals("")) {
                            } else {
                                // Addressed to the room JID as a groupchat message; MUC rooms
                                // deliver group messages to every occupant, including the sender.
                                Message msg = new Message(roomJid, Message.Type.groupchat);
                                msg.setBody(textSend);
                                try {
                                    multiUserChat.sendMessage(msg);
                                } catch (XMPPException e) {
                                    e.printStackTrace();
                                    return;
                                }

                                ChatMessage chatMessage = new ChatMessage();
                                chatMessage.sender = nickname;
                                chatMessage.text = textSend;

                                chatAdapter.notifyDataSetChanged();

                                // The input is cleared only after a successful send.
                                messageInput.setText("");
                            }
                        } else {
                            AppUtils.showNoConnectionMessage(Chat.this);
                        }
                    }
                }
            });
        } catch (Exception e) {
            // A failure while wiring views is only logged and can leave the screen partly set up.
            Log.v("OnCreate Exception", "" + e.getMessage());
        }
    }

    /**
     * Same teardown as onBackPressed; if back already ran, connectThread is null here and only the
     * disconnect repeats.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            connection.disconnect();
            if (connectThread != null) {
                connectThread.interrupt();
                connectThread = null;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Unregisters the receiver added in onResume; the two must stay paired, since unregistering a
     * receiver that was never registered throws.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(this.connectivityReceiver);
        Log.v("onPause", "Chat");
    }

    /**
     * Listens for connectivity changes only while the screen is visible; each change runs
     * connectivityReceiver on the main thread.
     */
    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(this.connectivityReceiver, intentFilter);
        Log.v("onResume", "Chat");
    }

    /**
     * Requires a non-null connection; each call adds one more listener to it, and both
     * connectToServer and the send button call it.
     */
    public void setupConnectionListener() {
        connection.addConnectionListener(new ConnectionListener() {

            @Override
            public void connectionClosed() {
                // Closure can be reported on a non-UI thread, so the view swap and keyboard hiding
                // are passed to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reconnectLayout.setVisibility(View.VISIBLE);
                        chatListView.setVisibility(View.GONE);
                        messageBox.setVisibility(View.GONE);
                        InputMethodManager imm = (InputMethodManager) Chat.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
                    }
                });
                Log.v("addConnectionListener", "1");
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                Log.v("addConnectionListener connectionClosedOnError", "2  " + e.getMessage());

                try {
                    // Same view swap as connectionClosed, reached here through the main-thread
                    // handler.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) Chat.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
                            reconnectLayout.setVisibility(View.VISIBLE);
                            chatListView.setVisibility(View.GONE);
                            messageBox.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception ex) {
                    Log.v("addConnectionListener connectionClosedOnError error", ex.getMessage() + "");
                }

            }

            // Reconnection progress and failure are only logged.
            @Override
            public void reconnectingIn(int seconds) {
                Log.v("addConnectionListener", "3");
            }

            @Override
            public void reconnectionFailed(Exception e) {
                Log.v("addConnectionListener", "5");
            }

            @Override
            public void reconnectionSuccessful() {
                Log.v("addConnectionListener", "4");
                sendButton.setEnabled(true);

            }
        });
    }

    /**
     * Returns at once; the session setup below runs on a new thread stored in connectThread.
     */
    public void connectToServer() {

        connectThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Host comes from the "server_host" preference, falling back to SERVER_HOST, with
                // the fixed port.
                connectionConfig = new ConnectionConfiguration(prefs.getString("server_host", SERVER_HOST), SERVER_PORT);
                connectionConfig.setDebuggerEnabled(true);
                // The contact list is not fetched at login; only the room is used.
                connectionConfig.setRosterLoadedAtLogin(false);
                connection = new XMPPConnection(connectionConfig);

                connectionConfig.setSASLAuthenticationEnabled(true);
                connectionConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);

                try {
                    if (connection != null) {
                        connection.disconnect();
                        connection.connect();
                        Log.i("XMPPChatDemoActivityyyyy 1", "[SettingsDialog] Connected to " + connection.getHost());
                    } else {
                        connection.connect();
                    }
                    Log.i("XMPPChatDemoActivityyyyy", "[SettingsDialog] Connected to " + connection.getHost());


                } catch (XMPPException ex) {

                    // A failed connect is logged and the thread ends, so no listener, login or
                    // room join happens and the send button stays as it was.
                    Log.i("XMPPChatDemoActivitys", "[SettingsDialog] Failed to connect to " + connection.getHost());
                    return;
                }

                // The listener is added before login, so a drop during login or join already
                // switches the screen to the reconnect panel.
                setupConnectionListener();

                try {
                    Log.v("call", "0");
                    // The resource "Android" completes the full JID; the presence and the packet
                    // listener are set up before the room join, so room messages that arrive right
                    // after joining are caught.
                    connection.login(nickname, password, "Android");
                    Presence presence = new Presence(Presence.Type.available);
                    connection.sendPacket(presence);
                    addMessageListener(connection);

                    multiUserChat = new MultiUserChat(connection, roomJid);
                    Log.v("call", "6");
                    multiUserChat.join(nickname);
                    // The send button is enabled only after a successful join, via the main
                    // thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            sendButton.setEnabled(true);
                        }
                    });

                    Log.v("call", "7");
                } catch (XMPPException ex) {
                    // A login or join failure is only logged; the send button is left unchanged.
                    Log.e("XMPPChatDemoActivity catch", ex.toString());

                }

            }
        }

        );
        connectThread.start();

    }

    /**
     * Stores the given connection in the field and, when it is non-null, adds a listener that
     * receives only groupchat messages; it is called from the connect thread after login.
     */
    public void addMessageListener(XMPPConnection connection) {
        this.connection = connection;
        if (connection != null) {
            // Add a packet listener to get messages sent to us
            MessageTypeFilter filter = new MessageTypeFilter(Message.Type.groupchat);
            connection.addPacketListener(new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    Message message = (Message) packet;
                    String from = message.getFrom();
                    // Room traffic comes from room@service/nick, so the resource part is the
                    // occupant's nickname; for example, room@conference/5550100 yields 5550100,
                    // which is shown as the sender.
                    final String senderPhone = StringUtils.parseResource(from);
                    Log.v("SenderPhone", senderPhone);

                    if (!nickname.equals(from)) {
                        // Packets with no body add nothing to the list.
                        if (message.getBody() != null) {
                            String fromName = StringUtils.parseBareAddress(message.getFrom());
                            final String body = message.getBody();
                            Log.i("XMPPChatDemoActivity ", " Text Recieved " + message.getBody() + " from " + fromName + " NickName: " + connection.getUser() + "   ");
                            // The packet listener runs on a Smack thread, so the list and the
                            // adapter are updated together on the main thread.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    ChatMessage chatMessage = new ChatMessage();
                                    chatMessage.sender = senderPhone;
                                    chatMessage.text = body;
                                    messages.add(chatMessage);
                                    chatAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }
            }, filter);
        }
    }

    /**
     * Registered in onResume without a handler, so onReceive runs on the main thread and may touch
     * views and messages directly.
     */
    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    android.net.NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                    // A connected or connecting network starts a fresh session: the old connection
                    // is dropped, the chat views return, and the list is emptied before the new
                    // connect thread starts.
                    if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                        if (connection != null) {
                            connection.disconnect();
                        }
                        reconnectLayout.setVisibility(View.GONE);
                        chatListView.setVisibility(View.VISIBLE);
                        messageBox.setVisibility(View.VISIBLE);
                        Log.v("Wifiiii", "1s");
                        messages.clear();
                        connectToServer();
                        Log.v("Wifiiii", "wifiiii");

                    } else {
                        // With no active network the chat is hidden behind the reconnect panel and
                        // the keyboard is closed; nothing is disconnected here.
                        reconnectLayout.setVisibility(View.VISIBLE);
                        chatListView.setVisibility(View.GONE);
                        messageBox.setVisibility(View.GONE);
                        Log.v("Wifiiii", "No Connection wifi");

                        InputMethodManager imm = (InputMethodManager) Chat.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);

                        Log.v("Wifiiii", "No Connection wifi");

                    }
                }
            } catch (Exception e) {
                // Any failure while handling the broadcast is only logged.
                Log.v("Wifi Broadcast", e.getMessage());
            }
        }
    };
}
