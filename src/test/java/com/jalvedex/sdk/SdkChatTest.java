/*
 * Robolectric tests for the chat SDK, run against the SocialServer and ChatServer test servers.
 * setUp registers the app's own user and three peer users before each test, and befriends two of
 * them. The UI tests log the app in, open the friends screen from SampleApp's Chat button, and use
 * Peer sockets to play the other chat users. Their checks read adapters, dialogs and
 * SessionManager state. The last tests drive FriendList, SocialUser, ChatRoom, SocketConnection
 * and ChatClient directly, without any screen.
 */
package com.jalvedex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.free.snes.emu.Bugs.R;
import com.free.snes.emu.SampleApp;
import com.jalvedex.server.ChatServer;
import com.jalvedex.server.SocialServer;
import com.jalvedex.social.PPYSocialActivity;
import com.jalvedex.social.PPYSocialChatActivity;
import com.jalvedex.social.PPYSocialFriendsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * setUp rebuilds me, zed, amy and bob before each test. peers collects every Peer socket so that
 * tearDown can close it. app and friends are set only by tests that go through zedOnline or log in
 * themselves.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkChatTest {
    private SocialServer.User me;
    private SocialServer.User zed;
    private SocialServer.User amy;
    private SocialServer.User bob;
    private final ArrayList<Peer> peers = new ArrayList<Peer>();
    private SampleApp app;
    private PPYSocialFriendsActivity friends;

    /** A second user of the chat: a plain socket speaking the chat frames. */
    private final class Peer {
        final Socket socket;
        /**
         * The reader thread fills this queue and expect drains it. Each element is one decoded
         * frame whose first item is the command number.
         */
        final LinkedBlockingQueue<List> received = new LinkedBlockingQueue<List>();
        /**
         * Taken from index 1 of the 600 reply to the login frame. The room test uses it to look up
         * the PrivateChat opened with Bob.
         */
        final int sessionId;

        /**
         * Connects to port 1237 on the default host and registers in peers before logging in, so
         * tearDown closes the socket even if the login wait fails. The reader is started before
         * the first send, so the 600 reply lands in received for expect to poll.
         */
        Peer(SocialServer.User user) throws Exception {
            socket = new Socket(Config.DEFAULT_HOST, 1237);
            peers.add(this);
            final DataInputStream in = new DataInputStream(socket.getInputStream());
            new Thread() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            // Frames are length-prefixed: readInt takes a 4-byte big-endian
                            // length, then readFully reads exactly that many bytes, which
                            // IoUtils.loads decodes into a List.
                            byte[] frame = new byte[in.readInt()];
                            in.readFully(frame);
                            received.add((List) IoUtils.loads(frame));
                        }
                    } catch (Exception e) {
                    }
                }
            }.start();
            // Login frame with command 600. The uid and sessionKey come from the user registered
            // in setUp, and peerUser derives that key from the device name.
            send(600, 9, 138, "peer", user.apiKey, 0, "peer", 0, "1.5", user.uid, user.sessionKey);
            // The session id arrives as a String, hence the parse. A non-numeric value throws
            // NumberFormatException and fails the test.
            sessionId = Integer.parseInt((String) expect(600).get(1));
        }

        /**
         * Writes the same framing the reader parses: a 4-byte length followed by the IoUtils.dumps
         * bytes, flushed so the whole frame goes out now.
         */
        void send(Object... args) throws Exception {
            byte[] frame = IoUtils.dumps(Arrays.asList(args));
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(frame.length);
            out.write(frame);
            out.flush();
        }

        /**
         * Skips frames with other commands and returns the first match. Skipped frames are gone
         * for later calls. Each poll waits up to 10 seconds, so "no command N" fails the test only
         * after 10 quiet seconds.
         */
        List expect(int cmd) throws Exception {
            while (true) {
                List frame = received.poll(10, TimeUnit.SECONDS);
                assertNotNull("no command " + cmd, frame);
                if (frame.get(0).equals(cmd)) {
                    return frame;
                }
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        // The reset runs before any user is registered below.
        SdkTestSupport.reset();
        Context context = RuntimeEnvironment.getApplication();
        InputStream in = context.getAssets().open("papaya.txt");
        // The asset holds space-separated parts, and the key is everything after the first space.
        // For example, "a b c" gives "b c".
        String apiKey = new String(readAll(in)).split(" ", 2)[1];
        // Registered with the app's key and the device id the SDK computes. The chat tests expect
        // this user's uid in the app's chat frames, for example the [13, me.uid] that Zed
        // receives.
        me = SocialServer.user(apiKey, PapayaSocialSdk.PageSpec.getDeviceID(context));
        zed = peerUser("zed", "Zed");
        amy = peerUser("amy", "Amy");
        bob = peerUser("bob", "Bob");
        // Only Zed and Amy are friends of me. Bob reaches the app only through the room.
        SocialServer.befriend(me.uid, zed.uid);
        SocialServer.befriend(me.uid, amy.uid);
        // Room 5 named "Lobby" is the one roomJoinMessagesAndPrivateChat joins, and its name ends
        // the "you joined" line.
        ChatServer.room(5, "Lobby");
    }

    @After
    public void tearDown() {
        // Closing each socket also ends that peer's reader thread through the exception it throws.
        for (Peer peer : peers) {
            IoUtils.close(peer.socket);
        }
    }

    /**
     * Each peer user is registered under the key "peer" with the device name as device id. The
     * session key is derived from the device, for example "zed" gives "zed-key", which Peer sends
     * at login.
     */
    private static SocialServer.User peerUser(String device, String nickname) {
        SocialServer.User user = SocialServer.user("peer", device);
        user.nickname = nickname;
        user.sessionKey = device + "-key";
        return user;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        // Reads one byte at a time until read returns -1, then closes the stream. It serves both
        // the key asset and the photo download.
        for (int b; (b = in.read()) >= 0;) {
            bytes.write(b);
        }
        in.close();
        return bytes.toByteArray();
    }

    private static SessionManager sm() {
        return SessionManager.getInstance();
    }

    /**
     * Zed online, then the app logged in on the web, its friends screen open and the chat logged
     * in (Zed's presence has come).
     */
    private Peer zedOnline() throws Exception {
        // Zed's peer logs in before the app does.
        Peer peer = new Peer(zed);
        app = SdkTestSupport.loggedIn();
        friends = friendsScreen();
        // These tests read state 1 as online and 0 as offline. The test goes on only once Zed's
        // SocialUser shows state 1.
        SdkTestSupport.waitFor("presence", () -> sm().socialUsers.findByUID(zed.uid).state == 1);
        return peer;
    }

    /** SampleApp's Chat button opens the friends screen. */
    private PPYSocialFriendsActivity friendsScreen() {
        app.findViewById(R.id.btn_chat).performClick();
        // The intent the button started is replayed into a fresh Robolectric activity, so the
        // screen gets the same extras the app passed.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(PPYSocialFriendsActivity.class, intent).setup().get();
    }

    private static ExpandableListView friendList(Activity friends) {
        return (ExpandableListView) ((PPYSocialFriendsActivity) friends).findViewById("friendlist");
    }

    /** Taps card cardIdx of group on the friends screen and opens the chat screen it starts. */
    private static PPYSocialChatActivity openCard(PPYSocialFriendsActivity friends, ChatGroup group, int cardIdx) {
        // Finds the group's index by identity, so group must be one of the adapter's own group
        // objects.
        ExpandableListView list = friendList(friends);
        FriendListAdapter adapter = (FriendListAdapter) list.getExpandableListAdapter();
        int g = 0;
        while (adapter.getGroup(g) != group) {
            g++;
        }
        // Expanding first gives the child a flat list position to click.
        list.expandGroup(g);
        // Packs (group, child) and converts it to a flat row. For example, with group 0 expanded
        // and holding 3 children, group 1 sits at row 4 and its child 0 at row 5.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, cardIdx)), 0);
        Intent intent = shadowOf(friends).getNextStartedActivity();
        return Robolectric.buildActivity(PPYSocialChatActivity.class, intent).setup().get();
    }

    private PPYSocialChatActivity chatWith(SocialServer.User user) {
        // Uses the user's current index in socialUsers, which depends on the friend cards
        // following socialUsers' order. The index shifts as users go on or offline.
        return openCard(friends, sm().socialUsers, sm().socialUsers.indexOf(sm().socialUsers.findByUID(user.uid)));
    }

    private static void type(PPYSocialChatActivity chat, String text) {
        ChatInputView input = (ChatInputView) chat.findViewById("chatinput");
        input.setText(text);
        // Firing IME_ACTION_SEND goes through the same path as the keyboard's send key.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    private static MessageListAdapter messages(PPYSocialChatActivity chat) {
        return (MessageListAdapter) ((ListView) chat.findViewById("messagelist")).getAdapter();
    }

    /**
     * True if any row has both the kind and the exact text. In these tests kind 0 marks system
     * lines, 1 the app's own messages and 2 received messages.
     */
    private static boolean shows(PPYSocialChatActivity chat, int kind, String text) {
        MessageListAdapter adapter = messages(chat);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).kind == kind && text.equals(adapter.getItem(i).content.toString())) {
                return true;
            }
        }
        return false;
    }

    private static int count(PPYSocialChatActivity chat, int kind) {
        int n = 0;
        for (int i = 0; i < messages(chat).getCount(); i++) {
            n += messages(chat).getItem(i).kind == kind ? 1 : 0;
        }
        return n;
    }

    /**
     * getDeclaredField looks only at the object's own class, so a field declared on a superclass
     * throws NoSuchFieldException.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** The text of the friends screen's connection toast while it shows, else null. */
    private static String toast(PPYSocialFriendsActivity friends) throws Exception {
        Object toast = field(friends, "connectionToast");
        TextView text = (TextView) field(toast, "toastText");
        // A toast counts as showing only while its text view still has a grandparent. A null
        // toastText counts as not showing.
        return text == null || text.getParent().getParent() == null ? null : text.getText().toString();
    }

    private static List<String> friendTitles(PPYSocialFriendsActivity friends) {
        FriendListAdapter adapter = (FriendListAdapter) friendList(friends).getExpandableListAdapter();
        // Only the user group is read. Room cards in other groups are left out.
        int g = adapter.userGroupIndex();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getChildrenCount(g); i++) {
            titles.add(adapter.getChild(g, i).getTitle());
        }
        return titles;
    }

    @Test
    public void chatLogsInAfterWebLoginAndFriendsScreenToastsConnection() throws Exception {
        // Command 13 carrying me's uid is what Zed's peer receives once the app's chat has logged
        // in.
        Peer peer = zedOnline();
        assertEquals(Arrays.asList(13, me.uid), peer.expect(13));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active NetworkInfo is saved so it can be restored below, which triggers the
        // reconnect.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ChatServer.reset();
        // With no network and the chat server reset, the toast must go from "Connection lost" to
        // "Connecting..." and then hide once the chat logs in again.
        SdkTestSupport.waitFor("lost toast", () -> "Connection lost".equals(toast(friends)));
        shadowOf(cm).setActiveNetworkInfo(network);
        SdkTestSupport.waitFor("connecting toast", () -> "Connecting...".equals(toast(friends)));
        SdkTestSupport.waitFor("chat login hides the toast", () -> toast(friends) == null);
    }

    @Test
    public void friendsOnlineFirstAndChatWithFriendBothWays() throws Exception {
        Peer peer = zedOnline();
        String self = sm().getNickname();
        // The self card comes first, then online Zed, then offline Amy. The last assertion shows
        // the order flips when Zed goes offline.
        assertEquals(Arrays.asList(self, "Zed", "Amy"), friendTitles(friends));

        PPYSocialChatActivity chat = openCard(friends, sm().socialUsers, 1);
        type(chat, "hello");
        // Command 3 carries the sender uid and then the text. One own line and a cleared input
        // follow the send, while an empty second send adds nothing.
        assertEquals(Arrays.asList(3, me.uid, "hello"), peer.expect(3));
        assertEquals(1, count(chat, 1));
        assertEquals("", ((TextView) chat.findViewById("chatinput")).getText().toString());
        type(chat, "");
        assertEquals(1, count(chat, 1));

        peer.send(3, me.uid, "hi there");
        SdkTestSupport.waitFor("reply", () -> shows(chat, 2, "hi there"));
        // A reply arriving while its chat is open leaves unreadCount at 0.
        assertEquals(0, sm().socialUsers.findByUID(zed.uid).messages.unreadCount);

        // Closing the peer socket is how Zed goes offline.
        peer.socket.close();
        SdkTestSupport.waitFor("Zed offline", () -> sm().socialUsers.findByUID(zed.uid).state == 0);
        assertEquals(Arrays.asList(self, "Amy", "Zed"), friendTitles(friends));
    }

    @Test
    public void offlineFriendGetsSystemLineAndNothingIsSent() throws Exception {
        zedOnline();
        PPYSocialChatActivity chat = chatWith(amy);
        int lines = count(chat, 0);
        type(chat, "anyone?");
        // Sending to offline Amy adds exactly one system line naming her with the offline status.
        // It adds no own line and keeps the typed text in the input.
        assertEquals(lines + 1, count(chat, 0));
        assertTrue(shows(chat, 0, "Amy" + ResourceLoader.string("base_status_offline")));
        assertEquals(0, count(chat, 1));
        assertEquals("anyone?", ((TextView) chat.findViewById("chatinput")).getText().toString());
    }

    @Test
    public void friendsTextCountsUnreadUntilItsChatOpens() throws Exception {
        Peer peer = zedOnline();
        peer.send(3, me.uid, "ping");
        SocialUser user = sm().socialUsers.findByUID(zed.uid);
        // With no chat open, one message raises unreadCount to 1 and puts Zed in chatEntries.
        SdkTestSupport.waitFor("unread", () -> user.messages.unreadCount == 1);
        assertTrue(sm().chatEntries.contains(user));
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        String note = null;
        // Scans every window the shadow WindowManager holds. The last FrameLayout whose first
        // child is an OverlayLayout supplies the note, and other views leave it unchanged.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            View child = view instanceof FrameLayout ? ((FrameLayout) view).getChildAt(0) : null;
            note = child instanceof OverlayLayout ? ((OverlayLayout) child).getTextView().getText().toString() : note;
        }
        assertEquals(Localizer.getString("chat.msg.new"), note);
        PPYSocialChatActivity chat = chatWith(zed);
        assertTrue(shows(chat, 2, "ping"));
        // Opening Zed's chat shows the queued "ping" and resets the count to 0.
        assertEquals(0, user.messages.unreadCount);
    }

    @Test
    public void emoticonPanelAppendsAndTopBarSwitchesChats() throws Exception {
        zedOnline();
        chatWith(amy);
        PPYSocialChatActivity chat = chatWith(zed);
        ((ChatTopBar) chat.findViewById("chat_top")).getChildAt(2).performClick();
        assertTrue(shows(chat, 0, "Amy" + ResourceLoader.string("base_status_offline")));
        assertTrue(sm().socialUsers.findByUID(amy.uid).isChatActive());
        TextView input = (TextView) chat.findViewById("chatinput");
        input.setText("hi ");
        chat.findViewById("emoticon_btn").performClick();
        EmoticonGrid grid = (EmoticonGrid) ShadowDialog.getLatestDialog().findViewById(ResourceLoader.id("emoticon_grid"));
        // Picking grid item 1 appends its text after the existing "hi " and dismisses the dialog.
        grid.performItemClick(null, 1, 1);
        assertEquals("hi " + grid.getAdapter().getItem(1), input.getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void roomJoinMessagesAndPrivateChat() throws Exception {
        Peer peer = new Peer(bob);
        // Bob joins room 5 with command 21 and waits for a 27 frame before the app logs in, so he
        // is already in the room.
        peer.send(21, 5);
        peer.expect(27);
        app = SdkTestSupport.loggedIn();
        friends = friendsScreen();
        SdkTestSupport.waitFor("room list", () -> sm().chatRooms.size() == 1);
        PPYSocialChatActivity chat = openCard(friends, sm().chatRooms, 0);
        ChatRoom room = sm().chatRooms.findByRoomID(5);
        // State 1 marks the room as joined. The system line is the localized "you joined" text
        // followed by the room name.
        SdkTestSupport.waitFor("joined", () -> room.state == 1);
        assertTrue(shows(chat, 0, Localizer.getString("chat.msg.sys.you.joined") + "Lobby"));
        assertEquals("Bob", room.findUser(bob.uid).userName);

        peer.send(26, 5, "hi room");
        SdkTestSupport.waitFor("room message", () -> shows(chat, 2, "hi room"));
        type(chat, "hi Bob");
        // The app's room message is command 26 with the room id, sender uid, nickname and text.
        assertEquals(Arrays.asList(26, 5, me.uid, sm().getNickname(), "hi Bob"), peer.expect(26));

        // Menu item 6 turns private chat on and adds Bob to knownUserIds, and item 5 undoes both.
        shadowOf(chat).clickMenuItem(6);
        assertTrue(room.privateEnabled && sm().knownUserIds.contains(bob.uid));
        shadowOf(chat).clickMenuItem(5);
        assertFalse(room.privateEnabled || sm().knownUserIds.contains(bob.uid));

        shadowOf(chat).clickMenuItem(4);
        // Item 4 opens a dialog holding the room's user list under view id 100. Picking the first
        // user, then row 1 of the next dialog, opens a private chat keyed by Bob's session id.
        ChatRoomUserListView users = (ChatRoomUserListView) ShadowDialog.getLatestDialog().findViewById(100);
        users.performItemClick(null, 0, 0);
        ((CustomDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        PrivateChat pc = sm().privateChats.findBySID(peer.sessionId);
        assertTrue(sm().knownUserIds.contains(bob.uid));
        type(chat, "psst");
        List got = peer.expect(37);
        // Private frames use command 37. Index 1 is echoed back in Bob's reply, and indexes 2 to 4
        // hold the sender uid, the nickname and a pair of -1 and the text.
        assertEquals(Arrays.asList(me.uid, sm().getNickname(), Arrays.asList(-1, "psst")), got.subList(2, 5));
        peer.send(37, got.get(1), "ok");
        SdkTestSupport.waitFor("private reply", () -> pc.messages.get(pc.messages.size() - 1).content.equals("ok"));
        assertTrue(shows(chat, 2, "ok"));
        // Menu item 3 closes the private chat, removes it from both lists and finishes the screen.
        shadowOf(chat).clickMenuItem(3);
        assertFalse(sm().chatEntries.contains(pc) || sm().privateChats.contains(pc));
        assertTrue(chat.isFinishing());
    }

    @Test
    public void deletingFriendTellsServer() throws Exception {
        zedOnline();
        PPYSocialChatActivity chat = chatWith(amy);
        // Menu item 7 and then the positive button delete Amy locally at once.
        shadowOf(chat).clickMenuItem(7);
        ((CustomDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNull(sm().socialUsers.findByUID(amy.uid));
        SdkTestSupport.waitFor("server forgets the friend", () -> {
            // Both friend sets are read while holding the SocialServer class monitor.
            synchronized (SocialServer.class) {
                return !me.friends.contains(amy.uid) && !amy.friends.contains(me.uid);
            }
        });
    }

    @Test
    public void photoIsUploadedSentAndOpens() throws Exception {
        Peer peer = zedOnline();
        PPYSocialChatActivity chat = chatWith(zed);
        // Menu item 1 and then row 0 start an activity for result. Returning an 8x8 bitmap under
        // "data" makes the chat upload it and send its URL as an ordinary command 3 message.
        shadowOf(chat).clickMenuItem(1);
        ((CustomDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        Intent data = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, data);
        SdkTestSupport.waitFor("photo message", () -> count(chat, 1) == 1);
        String url = messages(chat).getItem(messages(chat).getCount() - 1).content.toString();
        assertEquals(Arrays.asList(3, me.uid, url), peer.expect(3));
        assertTrue(url.startsWith(Config.webServerPrefix));
        // The URL lies under webServerPrefix, and downloading it must return at least one byte.
        assertTrue(readAll(new URL(url).openStream()).length > 0);
        ListView list = (ListView) chat.findViewById("messagelist");
        // Tapping the photo row opens PPYSocialActivity.
        list.performItemClick(null, messages(chat).getCount() - 1, 0);
        Intent page = shadowOf(chat).getNextStartedActivity();
        assertEquals(PPYSocialActivity.class.getName(), page.getComponent().getClassName());
    }

    @Test
    public void friendListOrdersSelfOnlineThenNamesAndLooksUpIds() {
        // setUID(1) makes uid 1 the self user, which sorts first.
        sm().setUID(1);
        FriendList list = new FriendList();
        list.addUser(3, "Zed");
        list.addUser(2, "Amy");
        list.addUser(1, "Me");
        list.addUser(4, null);
        list.addUser(5, "Bob");
        // Adding uid 2 again returns false, yet the stored nickname becomes "Again".
        assertFalse(list.add(new SocialUser(2, "Again")));
        assertEquals("Again", list.findByUID(2).nickname);
        list.findByUID(3).updateOnline(true);
        list.resort();
        // After resort the order is self, then online Zed, then offline users with the null
        // nickname ahead of the names in alphabetical order.
        assertEquals(Arrays.asList("Me", "Zed", null, "Again", "Bob"), Arrays.asList(list.get(0).nickname,
                list.get(1).nickname, list.get(2).nickname, list.get(3).nickname, list.get(4).nickname));
        list.remove(list.findByUID(4));
        assertFalse(list.isFriend(4));
        assertNull(list.findByUID(4));
        assertEquals(4, list.size());
    }

    @Test
    public void closedFriendsScreenIsNoConnectionDelegate() throws Exception {
        SdkTestSupport.startApp(true);
        ActivityController<PPYSocialFriendsActivity> screen = Robolectric.buildActivity(PPYSocialFriendsActivity.class).setup();
        Field field = ChatClient.class.getDeclaredField("connectionDelegates");
        field.setAccessible(true);
        // ChatClient keeps a static list of weak references to connection delegates, and the
        // newest one is this screen while it is alive.
        List<WeakReference<?>> delegates = (List<WeakReference<?>>) field.get(null);
        assertEquals(screen.get(), delegates.get(delegates.size() - 1).get());
        screen.destroy();
        // After destroy, no reference still points to the screen, whether its entry was removed or
        // cleared.
        for (WeakReference<?> delegate : delegates) {
            assertNotSame(screen.get(), delegate.get());
        }
    }

    @Test
    public void socialUserTimeLabelsAndOnlineCount() {
        SocialUser user = new SocialUser(7, "Zed");
        // With no lastActiveTime set, there is no label.
        assertNull(user.getTimeLabel());
        long now = System.currentTimeMillis() / 1000;
        user.lastActiveTime = now - 30;
        // 30 s ago reads as "moment". 7200 s reads as 2 hours with the plural suffix, and 86400 s
        // as 1 day with none.
        assertEquals(ResourceLoader.string("moment"), user.getTimeLabel());
        user.lastActiveTime = now - 7200;
        assertEquals("2 " + ResourceLoader.string("hour") + Localizer.getString("plural") + " " + ResourceLoader.string("ago"), user.getTimeLabel());
        user.lastActiveTime = now - 86400;
        assertEquals("1 " + ResourceLoader.string("day") + " " + ResourceLoader.string("ago"), user.getTimeLabel());

        user.setChatActive(true);
        user.updateOnline(true);
        user.updateOnline(true);
        user.updateOnline(false);
        // Online calls are counted: two trues and one false leave state 1, and only the second
        // false reaches 0.
        assertEquals(1, user.state);
        assertFalse(user.isGrayScaled());
        user.updateOnline(false);
        assertEquals(0, user.state);
        assertTrue(user.isGrayScaled());
        // With the chat active, the online changes leave 2 entries in the messages list.
        assertEquals(2, user.messages.size());
    }

    @Test
    public void chatRoomUserChanges() {
        ChatRoom room = new ChatRoom();
        room.name = "Lobby";
        room.maxUsers = 50;
        room.addUser(chatUser(1, "A"));
        room.addUser(chatUser(2, "B"));
        // A second user with id 1 replaces the first, so the count stays 2 and the title reads
        // "Lobby (2/50)".
        room.addUser(chatUser(1, "A2"));
        assertEquals("Lobby (2/50)", room.getTitle());
        assertEquals("A2", room.findUser(1).userName);
        // Removing an unknown id returns null, and removing a known one returns the removed user.
        assertNull(room.removeUser(9));
        assertEquals("B", room.removeUser(2).userName);
        assertEquals(1, room.userCount);
        room.state = 1;
        // Logout empties users and greys out the joined room.
        room.logout();
        assertTrue(room.isGrayScaled());
        assertEquals(0, room.users.size());
    }

    private static ChatUser chatUser(int id, String name) {
        ChatUser user = new ChatUser();
        user.userId = id;
        user.userName = name;
        return user;
    }

    @Test
    public void framesRoundTripThroughSocketConnection() throws Exception {
        // Port 0 picks a free port, with a backlog of one connection.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(Config.DEFAULT_HOST));
        SocketConnection connection = new SocketConnection(null);
        connection.connect(Config.DEFAULT_HOST, server.getLocalPort());
        Socket socket = server.accept();
        // 9000 non-ASCII characters give a large frame with multi-byte text that must survive the
        // round trip.
        char[] big = new char[9000];
        Arrays.fill(big, 'é');
        List<Object> sent = Arrays.asList(26, 5, new String(big), Arrays.asList(-1, "x"));
        connection.send(new ArrayList<Object>(sent));
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // The client's frame uses the same length-prefixed layout Peer reads.
        byte[] frame = new byte[in.readInt()];
        in.readFully(frame);
        assertEquals(sent, IoUtils.loads(frame));
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeInt(frame.length);
        out.write(frame);
        byte[] back = null;
        // recv returns null until a whole frame has arrived, so it is polled every 10 ms up to 500
        // times, about 5 seconds.
        for (int i = 0; i < 500 && back == null; i++) {
            Thread.sleep(10);
            back = connection.recv();
        }
        assertEquals(sent, IoUtils.loads(back));
        // Connecting again: the first socket thread (its select ends within 1 s) spares the new one.
        connection.connect(Config.DEFAULT_HOST, server.getLocalPort());
        Socket again = server.accept();
        // Waiting past that 1 s window and still reading state 2 shows the second connection was
        // not torn down.
        Thread.sleep(1100);
        assertEquals(2, connection.state());
        connection.close();
        again.close();
        socket.close();
        server.close();
    }

    @Test
    public void chatClientHandlesRoomAndUserCommands() throws Exception {
        // The private handleCommand is invoked by reflection with hand-built frames. The main
        // looper is then idled so that updates posted to the handler apply before the asserts.
        AndroidUtils.prepareHandler(RuntimeEnvironment.getApplication());
        SessionManager sm = sm();
        sm.socialUsers.addUser(7, "Zed");
        ChatClient client = new ChatClient();
        Method handle = ChatClient.class.getDeclaredMethod("handleCommand", List.class);
        handle.setAccessible(true);
        // Command 90 lists rooms as rows. Lobby's row differs from Hall's by a 1 at index 5, and
        // only Lobby ends up locked.
        handle.invoke(client, Arrays.asList(90, Arrays.asList(Arrays.asList(5, "Lobby", 0, 50, 0, 1, "a"),
                Arrays.asList(6, "Hall", 0, 20, 0, 0, "b"))));
        // Command 91 pairs room ids with user counts, so room 6 gets 4. Command 92 pairs room ids
        // with image names.
        handle.invoke(client, Arrays.asList(91, 5, 3, 6, 4));
        handle.invoke(client, Arrays.asList(92, 5, "c", 6, "d"));
        // A 25 "login" row adds user 7 to room 5 with session 42, and command 28 with uid 7 leaves
        // Zed at state 2. Command 602 maps session 42 to a name.
        handle.invoke(client, Arrays.asList(25, 5, Arrays.asList("login", 7, 0, "Zed", 42)));
        handle.invoke(client, Arrays.asList(28, 7));
        handle.invoke(client, Arrays.asList(602, 42, "Zed's"));
        shadowOf(Looper.getMainLooper()).idle();
        ChatRoom lobby = sm.chatRooms.findByRoomID(5);
        ChatRoom hall = sm.chatRooms.findByRoomID(6);
        assertTrue(lobby.locked);
        assertEquals("c", lobby.imageName);
        assertEquals("d", hall.imageName);
        assertEquals(4, hall.userCount);
        assertEquals(42, lobby.findUser(7).sessionId);
        assertTrue(lobby.findUser(7).visible);
        assertEquals(2, sm.socialUsers.findByUID(7).state);
        assertEquals("Zed's", sm.sessionNames.get(42));
        // A 25 "logout" row removes user 7, and command 34 leaves room 6 at state 0 with "closed"
        // as its last message.
        handle.invoke(client, Arrays.asList(25, 5, Arrays.asList("logout", 7, 0, "Zed")));
        handle.invoke(client, Arrays.asList(34, 6, 0, "closed"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(lobby.findUser(7));
        assertEquals(0, hall.state);
        assertEquals("closed", hall.messages.get(hall.messages.size() - 1).content);
    }
}
