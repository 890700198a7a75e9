package com.jalvedex.sdk;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The logged-in session (uid, key, expiry, nickname, scores) and the chat data shown on the friends
 * screen. save() keeps the session in the settings store; setApiKey brings it back for the same
 * API key.
 */
public final class SessionManager implements ObservableData {
    private static SessionManager instance;

    public final SocialUser currentUser = new SocialUser(0, "");
    public final FriendList socialUsers = new FriendList();
    public final ChatSessionList chatEntries = new ChatSessionList();
    public final ChatRoomGroup chatRooms = new ChatRoomGroup();
    public final PrivateChatGroup privateChats = new PrivateChatGroup();
    /** The groups the friends screen shows, in order. */
    public final ArrayList<ChatGroup> chatSessions = new ArrayList<ChatGroup>(4);
    /** Ids of the users private chat is allowed with. */
    public final HashSet<Integer> knownUserIds = new HashSet<Integer>();
    public final SessionNames sessionNames = new SessionNames();
    public String pushToken;

    private final DataMonitorDispatcher<SessionManager> dataMonitor = new DataMonitorDispatcher<SessionManager>(this);
    /**
     * The default score is stored under "".
     */
    private final HashMap<String, Integer> scores = new HashMap<String, Integer>();
    private String apiKey;
    private String sessionKey;
    /**
     * Epoch seconds, compared against the clock divided by 1000 in isConnected.
     */
    private long expirationDate;
    private int appID;
    private boolean dev;

    private SessionManager() {
        chatSessions.add(chatEntries);
        chatSessions.add(socialUsers);
        chatSessions.add(chatRooms);
        chatSessions.add(privateChats);
    }

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public int getUID() {
        return currentUser.userID;
    }

    public void setUID(int uid) {
        currentUser.userID = uid;
    }

    public String getNickname() {
        return currentUser.nickname;
    }

    public void setNickname(String nickname) {
        currentUser.nickname = nickname;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    /**
     * In epoch seconds.
     */
    public void setExpirationDate(long expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setAppID(int appID) {
        this.appID = appID;
    }

    public void setDev(boolean dev) {
        this.dev = dev;
    }

    /**
     * Logged in with a session key that has not expired.
     */
    public boolean isConnected() {
        // All three must hold; a session whose expiry equals the current second counts as expired.
        return getUID() != 0 && StringUtils.isNotEmpty(sessionKey) && expirationDate > System.currentTimeMillis() / 1000L;
    }

    public boolean isFriend(int uid) {
        return socialUsers.isFriend(uid);
    }

    /**
     * A null name is the default score, "" in the server's payloads.
     */
    public int getScore(String name) {
        Integer score = scores.get(name == null ? "" : name);
        return score == null ? 0 : score.intValue();
    }

    public void setScore(String name, int score) {
        scores.put(name == null ? "" : name, Integer.valueOf(score));
    }

    /**
     * Payload type 1: [1, uid, nickname, uid, nickname, ...] replaces the friend list.
     */
    public void reupdateFriendList(JsonArray array) {
        socialUsers.clear();
        // Offset 1 skips the payload's type tag; the saved list in setApiKey starts at 0.
        socialUsers.addUserFromJSON(array, 1);
        socialUsers.resort();
        // Saved before listeners run, so the stored friends always match what they are shown.
        save();
        fireDataStateChanged();
    }

    /**
     * Ends a chat in progress: it leaves chatEntries; a room is logged out (opening it again joins
     * it again) and a private chat is forgotten.
     */
    public void closeChat(ChatEntry entry) {
        // The entry leaves chatEntries whatever its type.
        chatEntries.remove(entry);
        if (entry instanceof ChatRoom) {
            ((ChatRoom) entry).logout();
        } else if (entry instanceof PrivateChat) {
            privateChats.remove((PrivateChat) entry);
        }
        fireDataStateChanged();
    }

    /**
     * Restores the session saved under the same API key.
     */
    public void setApiKey(String apiKey) {
        // Kept even when nothing is restored, so the next save() writes under this key.
        this.apiKey = apiKey;
        try {
            String saved = DatabaseManager.getInstance().settingDB().kv("session");
            JSONObject o = saved == null ? null : new JSONObject(saved);
            // No saved session, or one for another API key, leaves every field as it was.
            if (o == null || !o.optString("apiKey").equals(apiKey)) {
                return;
            }
            setUID(o.optInt("uid"));
            // save() leaves out null values, so a missing key here comes back as null.
            sessionKey = o.optString("sessionKey", null);
            expirationDate = o.optLong("expirationDate");
            setNickname(o.optString("nickname", ""));
            appID = o.optInt("appID");
            dev = o.optBoolean("dev");
            pushToken = o.optString("pushToken", null);
            // Scores are stored as [name, score, name, score, ...].
            JSONArray s = o.getJSONArray("scores");
            // The i + 1 bound drops a trailing name that has no score.
            for (int i = 0; i + 1 < s.length(); i += 2) {
                scores.put(s.getString(i), Integer.valueOf(s.getInt(i + 1)));
            }
            socialUsers.clear();
            // Friends are stored flat as [uid, nickname, ...], the same layout save() writes.
            socialUsers.addUserFromJSON(new JsonArray(o.getJSONArray("friends")), 0);
        } catch (Exception e) {
            IoUtils.logger.e(e, "Failed to restore the session");
        }
    }

    public void save() {
        try {
            JSONArray s = new JSONArray();
            for (String name : scores.keySet()) {
                // Flattened to name, score pairs, the layout setApiKey reads back.
                s.put(name).put(scores.get(name));
            }
            JSONArray friends = new JSONArray();
            for (Iterator<SocialUser> it = socialUsers.toList().iterator(); it.hasNext();) {
                SocialUser user = it.next();
                friends.put(user.userID).put(user.nickname);
            }
            // org.json drops a key put with a null value, so a null sessionKey or pushToken is
            // simply absent.
            JSONObject o = new JSONObject().put("apiKey", apiKey).put("uid", getUID()).put("sessionKey", sessionKey)
                    .put("expirationDate", expirationDate).put("nickname", getNickname()).put("appID", appID)
                    .put("dev", dev).put("pushToken", pushToken).put("scores", s).put("friends", friends);
            DatabaseManager.getInstance().settingDB().kvSave("session", o.toString());
        } catch (Exception e) {
            IoUtils.logger.e(e, "Failed to save the session");
        }
    }

    @Override
    public void registerMonitor(DataStateListener dsl) {
        dataMonitor.registerMonitor(dsl);
    }

    @Override
    public void unregisterMonitor(DataStateListener dsl) {
        dataMonitor.unregisterMonitor(dsl);
    }

    @Override
    public void fireDataStateChanged() {
        dataMonitor.fireDataStateChanged();
    }

    /**
     * Names of chat sessions by session id; a change is a change of the session's data.
     */
    public static final class SessionNames extends HashMap<Integer, String> {
        public void fireDataStateChanged() {
            // Fires on the SessionManager singleton, since the names belong to it.
            SessionManager.getInstance().fireDataStateChanged();
        }
    }
}
