/*
 * Runs a background thread that keeps a chat connection open, logs in, and turns each incoming
 * server message into updates on the shared SessionManager models. The run loop reconnects when
 * there is no connection or it is not established, calls tryLogin after each successful connect,
 * then passes at most one received message per pass through process_commands into handleCommand.
 * Messages are lists whose first element is the command number. A handler registered with
 * registerCmds takes precedence; otherwise a built-in switch updates users, rooms and private
 * chats on the Android handler thread. Connection state changes and chat session ID changes go out
 * to a static, weakly held ConnectionDelegate list.
 */
package com.jalvedex.sdk;

import com.jalvedex.social.PPYSocial;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The constructor does not start the thread, so the caller must call start(). The handler table
 * and delegate list are static, so registrations apply to every ChatClient.
 */
public final class ChatClient extends Thread implements Disposable, Connection.ConnectionStateListener, PPYSocial.Delegate {
    /**
     * Number of attempts per call to connect(). Each attempt creates a fresh connector, and if
     * three fail in a row connect() returns false and run tries again on a later pass.
     */
    private static final int TRY_COUNT_PER_DOMAIN = 3;

    /**
     * Maps a command number to its handler, shared by all instances and guarded by locking on the
     * map itself. Each command has one handler, so registering a second handler for the same
     * number replaces the first.
     */
    private static final HashMap<Integer, ResponseHandler> commandHandlers = new HashMap<Integer, ResponseHandler>(100);
    /**
     * Delegates are held through WeakReference, so a garbage-collected delegate leaves an entry
     * whose get() is null. The notifiers skip such entries and setChatSessionID removes them.
     * Every access locks the list.
     */
    private static final ArrayList<WeakReference<ConnectionDelegate>> connectionDelegates = new ArrayList<WeakReference<ConnectionDelegate>>(8);
    /**
     * Commands listed here skip the built-in switch when no handler is registered for them; the
     * array holds no entries.
     */
    private static final int[] ignoredCommands = new int[0];
    /**
     * Replaced on each connect attempt, then closed and set to null after run's loop ends. send
     * returns false while it is null.
     */
    private Connection connection;
    /**
     * Volatile so that a dispose call from another thread is seen by run's loop condition and by
     * process_commands.
     */
    private volatile boolean disposed;
    /**
     * Session ID from the server's command-600 reply, set through setChatSessionID, which also
     * notifies delegates.
     */
    private String chatSessionID;

    /**
     * 消息回调接口
     */
    public static interface ResponseHandler {
        /**
         * Receives the whole message list: the command number at index 0, then its arguments.
         */
        public void handleServerResponse(List<Object> msgs);

        /**
         * True makes handleCommand post the call through AndroidUtils.runInHandlerThread. False
         * runs it directly on the ChatClient thread, where a slow handler delays reading of later
         * messages.
         */
        public boolean isMainThread();
    }

    public ChatClient() {
        this.disposed = false;
        // Registering as an SDK delegate is what routes onAccountChanged here, which in turn sends
        // a fresh login.
        PapayaSocialSdk.getInstance().addDelegate(this);
    }

    /**
     * Null is ignored. A delegate is told of connection state and chat session ID changes until it
     * is removed or garbage collected.
     */
    public static void addConnectionDelegate(ConnectionDelegate delegate) {
        if (delegate != null) {
            synchronized (ChatClient.connectionDelegates) {
                StringUtils.add(ChatClient.connectionDelegates, delegate);
            }
            return;
        }
    }

    /**
     * Connects to Config.DEFAULT_HOST on port 1237 and stops at the first attempt whose state is
     * 2, the state onConnectionStateUpdated reports as established. Returns whether the last
     * connector reached that state.
     */
    private boolean connect() {
        int i = 0;
        while (i < ChatClient.TRY_COUNT_PER_DOMAIN) {
            this.connection = Connection.getConnecter(0, this);
            this.connection.connect(Config.DEFAULT_HOST, 1237);
            ++i;
            if (this.connection.state() == 2) {
                break;
            }
        }
        return this.connection.state() == 2;
    }

    /**
     * Dispatches one decoded message. The handler is looked up under the map lock but called
     * outside it, so a slow handler does not block registration from other threads.
     */
    private void handleCommand(final List args) {
        // A first element that is not an Integer throws ClassCastException, which run catches and
        // logs.
        final int cmd = (Integer) args.get(0);
        final ResponseHandler handler;
        synchronized (ChatClient.commandHandlers) {
            handler = ChatClient.commandHandlers.get(cmd);
        }
        if (handler != null) {
            if (handler.isMainThread()) {
                AndroidUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public final void run() {
                        handler.handleServerResponse(args);
                    }
                });
            } else {
                handler.handleServerResponse(args);
            }
        } else if (StringUtils.indexOf(ChatClient.ignoredCommands, cmd) == -1) {
            //没有注册处理器且不在忽略列表中的命令，在这里处理
            AndroidUtils.runInHandlerThread(new Runnable() {
                public final void run() {
                    final SessionManager instance = SessionManager.getInstance();
                    int i;

                    switch (cmd) {
                        case 1:
                            for (i = 1; i < args.size(); ++i) {
                            }
                            break;
                        // Incoming friend message: args[1] is the sender's UID (used only when it
                        // is a Number), args[2] the text and args[3] an optional int that defaults
                        // to 0. The sender is added to chatEntries. The list is resorted and
                        // listeners fire even when the sender is unknown.
                        case 3: {
                            SocialUser user;
                            if (args.get(1) instanceof Number) {
                                user = instance.socialUsers.findByUID(StringUtils.intValue(args.get(1)));
                                if (user != null) {
                                    instance.chatEntries.add(user);
                                    user.addChatMessage((String) args.get(2), user, StringUtils.sgetInt(args, 3, 0));
                                    user.fireDataStateChanged();

                                }
                            }
                            instance.socialUsers.resort();
                            instance.fireDataStateChanged();
                            break;
                        }
                        // Only args[1] == -1 is handled. Then args[2] is the friend's UID and
                        // args[3] text recorded with addSelfMessage; other values are ignored.
                        case 11: {
                            if (StringUtils.intValue(args.get(1)) == -1) {
                                SocialUser user = instance.socialUsers.findByUID(StringUtils.intValue(args.get(2)));
                                if (user != null) {
                                    user.addSelfMessage((String) args.get(3));
                                    user.fireDataStateChanged();
                                }
                            }
                            break;
                        }
                        // Every element from index 1 on is a UID to mark online. Unknown UIDs are
                        // skipped, and a single resort and fire follow the whole batch.
                        case 13: {
                            for (i = 1; i < args.size(); ++i) {
                                int uid = StringUtils.intValue(args.get(i));
                                SocialUser user = instance.socialUsers.findByUID(uid);
                                if (user != null) {
                                    user.updateOnline(true);
                                    user.fireDataStateChanged();
                                }
                            }
                            instance.socialUsers.resort();
                            instance.fireDataStateChanged();
                            break;
                        }
                        // Same layout as command 13, marking each listed friend offline.
                        case 14: {
                            for (i = 1; i < args.size(); ++i) {
                                int uid = StringUtils.intValue(args.get(i));
                                SocialUser user = instance.socialUsers.findByUID(uid);
                                if (user != null) {
                                    user.updateOnline(false);
                                    user.fireDataStateChanged();
                                }
                            }
                            instance.socialUsers.resort();
                            instance.fireDataStateChanged();
                            break;
                        }
                        // args[1] is the UID and args[3] the miniblog text. args[2] is not read,
                        // and the trailing int is passed as 0.
                        case 15: {
                            instance.socialUsers.updateMiniblog(StringUtils.intValue(args.get(1)), (String) args.get(3), 0);
                            instance.fireDataStateChanged();
                            break;
                        }
                        // args[1] is a flat list of four-field records: UID, an unread field,
                        // text, int. For [7, x, hi, 5, 8, y, yo, 6] the loop updates UID 7 with hi
                        // and 5, then UID 8 with yo and 6. The length must be a multiple of four,
                        // because fields j+2 and j+3 are read with plain get.
                        case 16: {
                            final List ids = (List) args.get(1);
                            for (int j = 0; j < ids.size(); j += 4) {
                                instance.socialUsers.updateMiniblog(StringUtils.intValue(ids.get(j)), (String) ids.get(j + 2), StringUtils.intValue(ids.get(j + 3)));
                            }
                            instance.fireDataStateChanged();
                            break;
                        }
                        // Room join or leave notice. args[1] is the room ID and args[2] a list of
                        // type, user ID, an unread field, user name, session ID and an int that is
                        // read but discarded. Only login and logout change the room; an unknown
                        // room gets only the final SessionManager fire.
                        case 25: {
                            ChatRoom chatRoom = instance.chatRooms.findByRoomID(StringUtils.sgetInt(args, 1));
                            if (chatRoom != null) {
                                final List rest = (List) StringUtils.sget(args, 2);
                                final String type = (String) StringUtils.sget(rest, 0);
                                final int userId = StringUtils.sgetInt(rest, 1);
                                final String userName = (String) StringUtils.sget(rest, 3);
                                if ("login".equals(type)) {
                                    ChatUser u = new ChatUser();
                                    u.userId = userId;
                                    u.sessionId = StringUtils.sgetInt(rest, 4);
                                    u.userName = userName;
                                    // Room members who are friends are marked visible.
                                    u.visible = instance.socialUsers.isFriend(u.userId);
                                    StringUtils.sgetInt(rest, 5);
                                    chatRoom.addUser(u);
                                    chatRoom.addSystemMessage(StringUtils.format(ResourceLoader.string("base_enter"), userName));
                                } else if ("logout".equals(type)) {
                                    chatRoom.removeUser(userId);
                                    chatRoom.addSystemMessage(StringUtils.format(Localizer.getString("chat.msg.sys.%s.left"), userName));
                                }
                                chatRoom.fireDataStateChanged();
                            }
                            instance.fireDataStateChanged();
                            break;
                        }
                        // Room message. A negative user ID means args[3] is system text. Otherwise
                        // args[3] is the sender name, args[4] the text and args[5] an optional int
                        // that defaults to 0. An unknown room returns without firing any listener.
                        case 26: {
                            final int roomID = StringUtils.sgetInt(args, 1);
                            final int userID = StringUtils.sgetInt(args, 2);
                            ChatRoom chatRoom = instance.chatRooms.findByRoomID(roomID);
                            if (chatRoom == null) {
                                return;
                            }
                            if (userID < 0) {
                                chatRoom.addSystemMessage((String) StringUtils.sget(args, 3));
                            } else {
                                ChatUser user = chatRoom.findUser(userID);
                                // A sender missing from the room's user list gets a throwaway
                                // ChatUser, used for this message only and not added to the room.
                                if (user == null) {
                                    user = new ChatUser();
                                    user.userId = userID;
                                    user.userName = (String) StringUtils.sget(args, 3);
                                }
                                chatRoom.addChatMessage((String) StringUtils.sget(args, 4), user, StringUtils.sgetInt(args, 5, 0));
                            }
                            chatRoom.fireDataStateChanged();
                            instance.fireDataStateChanged();
                            break;
                        }
                        // Full member list for a room just joined. The old list is replaced and
                        // state becomes 1. Each entry of args[2] is a list of user ID, an unread
                        // field, name, an unread field, session ID and a discarded int. The joined
                        // notice is added after all members.
                        case 27: {
                            final ChatRoom chatRoom = instance.chatRooms.findByRoomID(StringUtils.sgetInt(args, 1));
                            if (chatRoom != null) {
                                chatRoom.users.clear();
                                chatRoom.state = 1;
                                final List users = (List) StringUtils.sget(args, 2);
                                for (int j = 0; j < users.size(); ++j) {
                                    final List userInfo = (List) users.get(j);
                                    final ChatUser user = new ChatUser();
                                    user.userId = StringUtils.sgetInt(userInfo, 0);
                                    user.sessionId = StringUtils.sgetInt(userInfo, 4);
                                    user.visible = instance.socialUsers.isFriend(user.userId);
                                    user.userName = (String) StringUtils.sget(userInfo, 2);
                                    StringUtils.sgetInt(userInfo, 5);
                                    chatRoom.addUser(user);
                                }
                                chatRoom.addSystemMessage(Localizer.getString("chat.msg.sys.you.joined") + chatRoom.name);
                                chatRoom.fireDataStateChanged();
                            }
                            instance.fireDataStateChanged();
                            break;
                        }
                        // Sets state 2 on each friend listed from index 1. Unlike commands 13 and
                        // 14, the list is not resorted.
                        case 28: {
                            for (i = 1; i < args.size(); ++i) {
                                final SocialUser user = instance.socialUsers.findByUID(StringUtils.intValue(args.get(i)));
                                if (user != null) {
                                    user.state = 2;
                                }
                            }
                            instance.fireDataStateChanged();
                            break;
                        }
                        // As command 28, with state 1.
                        case 29: {
                            for (i = 1; i < args.size(); ++i) {
                                final SocialUser user = instance.socialUsers.findByUID(StringUtils.intValue(args.get(i)));
                                if (user != null) {
                                    user.state = 1;
                                }
                            }
                            instance.fireDataStateChanged();
                            break;
                        }
                        // Forced exit from a room: the room is logged out, given the server text
                        // from args[3] and removed from chatEntries. Unknown rooms are ignored
                        // without firing.
                        case 34: {
                            final ChatRoom chatRoom = instance.chatRooms.findByRoomID(StringUtils.sgetInt(args, 1));
                            if (chatRoom != null) {
                                chatRoom.logout();
                                chatRoom.addSystemMessage((String) StringUtils.sget(args, 3));
                                instance.chatEntries.remove(chatRoom);
                                chatRoom.fireDataStateChanged();
                                instance.fireDataStateChanged();
                                break;
                            }
                            break;
                        }
                        // Private chat message. args[1] is the session ID, args[2] the user ID,
                        // args[3] the user name, args[4] a list of type and content, and args[5]
                        // an int for the chat message. A new session from a user not in
                        // knownUserIds is answered with command 62 carrying the session ID, and
                        // the message is dropped. For a known user, a PrivateChat is first created
                        // and registered in both chatEntries and privateChats.
                        case 37: {
                            final int sessionID = StringUtils.sgetInt(args, 1);
                            final int userID = StringUtils.sgetInt(args, 2);
                            final String userName = (String) StringUtils.sget(args, 3);
                            final List data = (List) StringUtils.sget(args, 4);
                            PrivateChat privateChat = instance.privateChats.findBySID(sessionID);
                            if (privateChat == null) {
                                if (!instance.knownUserIds.contains(userID)) {
                                    ChatService.getInstance().send(62, sessionID);
                                } else {
                                    privateChat = new PrivateChat();
                                    privateChat.sessionId = sessionID;
                                    privateChat.userId = userID;
                                    privateChat.userName = userName;
                                    instance.chatEntries.add(privateChat);
                                    instance.privateChats.add(privateChat);
                                    instance.fireDataStateChanged();
                                }
                            }
                            if (privateChat != null) {
                                final int type = StringUtils.sgetInt(data, 0);
                                final String content = (String) StringUtils.sget(data, 1);
                                // Type -1 is a normal message with the private chat itself as
                                // sender; any other type is shown as a system message.
                                if (type == -1) {
                                    privateChat.addChatMessage(content, privateChat, StringUtils.sgetInt(args, 5));
                                } else {
                                    privateChat.addSystemMessage(content);
                                }
                                privateChat.fireDataStateChanged();
                                break;
                            }
                            break;
                        }
                        // Kick result. args[1] is a list of room ID, room name and result, and
                        // args[3] is the kicked user's ID. A positive result removes that user and
                        // reports success; zero or negative reports failure.
                        case 56: {
                            final List roomInfo = (List) StringUtils.sget(args, 1);
                            final int roomID = StringUtils.sgetInt(roomInfo, 0);
                            final String roomName = (String) StringUtils.sget(roomInfo, 1);
                            final int result = StringUtils.sgetInt(roomInfo, 2);
                            final int kickUserID = StringUtils.sgetInt(args, 3);
                            final ChatRoom room = instance.chatRooms.findByRoomID(roomID);
                            if (room != null) {
                                if (result > 0) {
                                    room.removeUser(kickUserID);
                                    room.addSystemMessage(roomName + ResourceLoader.string("base_kickout"));
                                } else {
                                    room.addSystemMessage(Localizer.getString("chat.msg.sys.fail.kick") + roomName);
                                }
                                room.fireDataStateChanged();
                                instance.fireDataStateChanged();
                                break;
                            }
                            break;
                        }
                        // System text args[2] for the friend with UID args[1]; unknown UIDs are
                        // ignored.
                        case 58: {
                            final SocialUser user = instance.socialUsers.findByUID(StringUtils.intValue(args.get(1)));
                            if (user != null) {
                                user.addSystemMessage((String) args.get(2));
                                user.fireDataStateChanged();
                                instance.fireDataStateChanged();
                                break;
                            }
                            break;
                        }
                        // Ends this client's session in the room, logging it out and adding a
                        // notice; unknown room IDs are ignored.
                        case 59: {
                            final int roomID = StringUtils.sgetInt(args, 1);
                            final ChatRoom room = instance.chatRooms.findByRoomID(roomID);
                            if (room != null) {
                                room.logout();
                                room.fireDataStateChanged();
                                room.addSystemMessage(ResourceLoader.string("base_meout"));
                                instance.fireDataStateChanged();
                                break;
                            }
                            break;
                        }
                        // As command 28, with state 3.
                        case 72: {
                            for (i = 1; i < args.size(); ++i) {
                                final SocialUser user = instance.socialUsers.findByUID(StringUtils.intValue(args.get(i)));
                                if (user != null) {
                                    user.state = 3;
                                }
                            }
                            instance.fireDataStateChanged();
                            break;
                        }
                        // Like command 16 but with three-field records: UID, text, int. For [7,
                        // hi, 5], UID 7 gets hi and 5.
                        case 80: {
                            final List ids = (List) args.get(1);
                            for (int j = 0; j < ids.size(); j += 3) {
                                instance.socialUsers.updateMiniblog(StringUtils.intValue(ids.get(j)), (String) ids.get(j + 1), StringUtils.intValue(ids.get(j + 2)));
                            }
                            instance.fireDataStateChanged();
                            break;
                        }
                        // Replaces the whole room list. Each entry of args[1] holds room ID, name,
                        // user count, max users, a discarded int, a locked flag (locked when
                        // greater than 0) and an image name. The rooms are new objects, so
                        // ChatRoom instances held elsewhere are no longer in chatRooms.
                        case 90: {
                            instance.chatRooms.clear();
                            final List chatRooms = (List) args.get(1);
                            for (int j = 0; j < chatRooms.size(); ++j) {
                                final List roomInfo = (List) StringUtils.sget(chatRooms, j);
                                final ChatRoom chatRoom = new ChatRoom();
                                chatRoom.roomId = StringUtils.sgetInt(roomInfo, 0);
                                chatRoom.name = (String) StringUtils.sget(roomInfo, 1);
                                chatRoom.userCount = StringUtils.sgetInt(roomInfo, 2);
                                chatRoom.maxUsers = StringUtils.sgetInt(roomInfo, 3);
                                StringUtils.sgetInt(roomInfo, 4);
                                chatRoom.locked = (StringUtils.sgetInt(roomInfo, 5) > 0);
                                chatRoom.imageName = (String) StringUtils.sget(roomInfo, 6);
                                instance.chatRooms.add(chatRoom);
                            }
                            instance.fireDataStateChanged();
                            break;
                        }
                        // Pairs of room ID and user count, starting at index 1; only odd indexes
                        // start a pair. For [91, 5, 12, 6, 3], room 5 gets 12 users and room 6
                        // gets 3. Only each room's own listeners fire, not SessionManager's.
                        case 91: {
                            for (int j = 0; j < args.size(); ++j) {
                                if (j % 2 == 1) {
                                    final int roomID = StringUtils.sgetInt(args, j);
                                    final ChatRoom room = instance.chatRooms.findByRoomID(roomID);
                                    if (room != null) {
                                        room.userCount = StringUtils.sgetInt(args, j + 1);
                                        room.fireDataStateChanged();
                                    }
                                }
                            }
                            break;
                        }
                        // Pairs of room ID and image name from index 1, laid out as in command 91.
                        case 92: {
                            for (int j = 1; j < args.size(); ++j) {
                                if (j % 2 == 1) {
                                    final int roomID = StringUtils.sgetInt(args, j);
                                    final String imageName = (String) StringUtils.sget(args, j + 1);
                                    final ChatRoom room = instance.chatRooms.findByRoomID(roomID);
                                    if (room != null) {
                                        room.imageName = imageName;
                                        room.fireDataStateChanged();
                                    }
                                }
                            }
                            break;
                        }
                        // Reply to the command-600 login that tryLogin sends. args[1] is the chat
                        // session ID, which is stored and passed to delegates.
                        case 600: {
                            ChatClient.this.setChatSessionID((String) args.get(1));
                            break;
                        }
                        // Records a session ID to name mapping from args[1] and args[2], and fires
                        // only the sessionNames listeners.
                        case 602: {
                            instance.sessionNames.put(StringUtils.sgetInt(args, 1), (String) StringUtils.sget(args, 2));
                            instance.sessionNames.fireDataStateChanged();
                            break;
                        }
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Handles at most one message per call. recv returns the next received frame, or null when
     * none is queued, and IoUtils.loads decodes it. A payload that decodes to null is logged with
     * its byte length and dropped. One that is not a List throws ClassCastException, which run
     * catches.
     */
    private void process_commands() throws Exception {
        if (this.disposed || this.connection == null) {
            return;
        }
        final byte[] recv = this.connection.recv();
        if (recv != null) {
            final Object object = IoUtils.loads(recv);
            if (object == null) {
                IoUtils.logger.e("null response? %d", recv.length);
                return;
            }
            //如果消息就转成List类型
            final List args = (List) object;
            this.handleCommand(args); //在上面定义的handleCommand方法，对消息进行处理
        }


    }

    /**
     * Maps each listed command to this handler, replacing any handler it had. The change applies
     * from the next message handleCommand looks up.
     */
    public static void registerCmds(ResponseHandler responseHandler, Integer... cmds) {
        synchronized (ChatClient.commandHandlers) {
            for (int i = 0; i < cmds.length; ++i) {
                final Integer cmd = cmds[i];
                ChatClient.commandHandlers.put(cmd, responseHandler);
            }
        }
    }

    /**
     * Null is ignored; removal goes through StringUtils.remove under the list lock.
     */
    public static void removeConnectionDelegate(ConnectionDelegate connectionDelegate) {
        if (connectionDelegate != null) {
            synchronized (ChatClient.connectionDelegates) {
                StringUtils.remove(ChatClient.connectionDelegates, connectionDelegate);
            }
            return;
        }
    }

    /**
     * Sends the command-600 login only when SessionManager reports it is connected. The fields
     * are, in order: 9, 138, device ID, API key, 0, package name, 0, app version, user ID and
     * session key. The result of send is ignored, so with no connection the login is skipped; run
     * sends it again after its next successful connect.
     */
    private void tryLogin() {
        final SessionManager instance = SessionManager.getInstance();
        if (instance.isConnected()) {
            final PapayaSocialSdk sdk = PapayaSocialSdk.getInstance();
            this.send(600, 9, 138, PapayaSocialSdk.PageSpec.getDeviceID(sdk.getApplicationContext()), sdk.getApiKey(), 0, sdk.getApplicationContext().getPackageName(), 0, Config.appVersion, instance.getUID(), instance.getSessionKey());
        }
    }

    /**
     * Removes a command's mapping only while it still points to this handler, so a handler
     * replaced by a later registerCmds call cannot remove its replacement.
     */
    public static void unregisterCmd(ResponseHandler responseHandler, Integer... cmds) {
        synchronized (ChatClient.commandHandlers) {
            for (int i = 0; i < cmds.length; ++i) {
                final Integer cmd = cmds[i];
                if (ChatClient.commandHandlers.get(cmd) == responseHandler) {
                    ChatClient.commandHandlers.remove(cmd);
                }
            }
        }
    }

    @Override
    public final void dispose() {
        // Only sets the flag; nothing is closed here. run sees it at its next check, after at most
        // the current pass and its 200 or 1000 ms sleep, then closes the connection.
        this.disposed = true;
    }

    @Override
    public final void onAccountChanged(final int oldAccount, final int newAccount) {
        // Logs in again on the current connection, with the new account's UID and session key.
        this.tryLogin();
    }

    /**
     * Sends a real state change to every live delegate: 0 calls onConnectionLost, 2
     * onConnectionEstablished and 1 onConnecting; 3 and any other value are not reported. A
     * delegate that wants the main thread is called directly if this callback is already on it,
     * and otherwise through runInHandlerThread. Exceptions from one delegate are caught so the
     * rest are still notified; posted calls run later, outside that catch.
     */
    @Override
    public final void onConnectionStateUpdated(final int oldState, final int newState) {
        if (oldState != newState) {
            // Checked once, since it describes the thread that delivered this state change.
            final boolean mainThread = AndroidUtils.isMainThread();
            if (newState == 0) {
                synchronized (ChatClient.connectionDelegates) {
                    for (int i = 0; i < ChatClient.connectionDelegates.size(); ++i) {
                        final ConnectionDelegate delegate = ChatClient.connectionDelegates.get(i).get();
                        try {
                            if (delegate == null) {
                                continue;
                            }
                            if (mainThread || !delegate.isRunInMainThread()) {
                                delegate.onConnectionLost();
                            } else {
                                AndroidUtils.runInHandlerThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        delegate.onConnectionLost();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            IoUtils.logger.e(e, "failed to tell a delegate of the lost connection");
                        }
                    }
                    return;
                }
            }
            if (newState == 2) {
                synchronized (ChatClient.connectionDelegates) {
                    for (int i = 0; i < ChatClient.connectionDelegates.size(); i++) {
                        final ConnectionDelegate delegate = ChatClient.connectionDelegates.get(i).get();
                        try {
                            if (delegate == null) {
                                continue;
                            }
                            if (mainThread || !delegate.isRunInMainThread()) {
                                delegate.onConnectionEstablished();
                            } else {
                                AndroidUtils.runInHandlerThread(new Runnable() {
                                    public final void run() {
                                        delegate.onConnectionEstablished();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return;
                }
            }
            if (newState == 1) {
                synchronized (ChatClient.connectionDelegates) {
                    for (int i = 0; i < ChatClient.connectionDelegates.size(); i++) {
                        final ConnectionDelegate delegate = ChatClient.connectionDelegates.get(i).get();
                        try {
                            if (delegate == null) {
                                continue;
                            }
                            if (mainThread || !delegate.isRunInMainThread()) {
                                delegate.onConnecting();
                            } else {
                                AndroidUtils.runInHandlerThread(new Runnable() {
                                    public final void run() {
                                        delegate.onConnecting();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onScoreUpdated() {
    }

    @Override
    public final void onSessionUpdated() {
    }

    //主循环：必要时重连服务器并登录，然后调用process_commands
    //process_commands进行消息的处理
    @Override
    public final void run() {
        // Each pass reconnects if needed, handles at most one message, then sleeps 200 ms when
        // ChatService has consumers and 1000 ms otherwise. Because a pass handles only one
        // message, five queued messages take about a second to drain with consumers present and
        // about five seconds without.
        while (!this.disposed) {
            try {
                // Reconnects when there is no connection, or when it is not in state 2 and at
                // least 1500 ms have passed since its connectTime. For example, a connection that
                // dropped 1 s after connecting waits until 1.5 s after its connectTime.
                if (this.connection == null || (this.connection.state() != 2 && System.currentTimeMillis() - this.connection.connectTime >= 1500L)) {
                    // No reconnect happens without network, and the login is sent only after
                    // connect succeeds. Exceptions here are swallowed so the loop keeps running.
                    if (PapayaSocialSdk.PageSpec.isNetworkAvailable(null) && this.connect()) {
                        this.tryLogin();
                    }
                }
            } catch (Exception e) {
            }
            try {
                if (this.connection != null) {
                    this.process_commands();
                }
            } catch (Exception e) {
                IoUtils.logger.e(e, "failed to process a chat command");
            }
            try {
                Thread.yield();
                StringUtils.sleep(ChatService.getInstance().hasConsumers() ? 200L : 1000L);
            } catch (Exception e) {
            }
        }
        // After dispose the connection is closed and set to null, so later send calls return
        // false.
        if (this.connection == null) {
            return;
        }
        this.connection.close();
        this.connection = null;
    }

    /**
     * Puts the command number in front of the arguments, so send(600, a, b) hands [600, a, b] to
     * the connection. Returns true whenever a connection object exists. The connection's own
     * result is not checked; for SocketConnection it means only that the frame was queued.
     */
    public final boolean send(final int cmd, final Object... args) {
        boolean sent;
        if (this.connection != null) {
            final ArrayList<Object> list = new ArrayList<Object>(args.length + 1);
            list.add(cmd);
            for (int i = 0; i < args.length; ++i) {
                list.add(args[i]);
            }
            this.connection.send(list);
            sent = true;
        } else {
            sent = false;
        }
        return sent;
    }

    /**
     * Notifies every live delegate with the old and new IDs and removes delegates that were
     * garbage collected. Posted calls read chatSessionID when they run, so if the ID changes again
     * first, they see the newer value as the new ID.
     */
    public final void setChatSessionID(String newID) {
        final String oldSessionID = this.chatSessionID;
        this.chatSessionID = newID;
        synchronized (ChatClient.connectionDelegates) {
            final Iterator<WeakReference<ConnectionDelegate>> iterator = ChatClient.connectionDelegates.iterator();
            while (iterator.hasNext()) {
                final ConnectionDelegate con = iterator.next().get();
                if (con == null) {
                    iterator.remove();
                } else {
                    if (con.isRunInMainThread()) {
                        AndroidUtils.runInHandlerThread(new Runnable() {
                            @Override
                            public final void run() {
                                con.onChatSessionIDUpdated(oldSessionID, ChatClient.this.chatSessionID);
                            }
                        });
                    } else {
                        con.onChatSessionIDUpdated(oldSessionID, this.chatSessionID);
                    }
                }
            }
        }
    }
}
