/*
 * Holds friends twice: in the inherited items list, which keeps display order, and in a map keyed
 * by userID for lookups. add, remove and clear each update both, so findByUID and isFriend agree
 * with the list those methods build. JSON input arrives as flat id/nickname pairs and goes through
 * addUser into add. resort reorders only the list; clearOnline and updateMiniblog change users
 * reached through the map, which are the same objects the list holds.
 */
package com.jalvedex.sdk;

import com.jalvedex.social.PPYUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public final class FriendList extends ChatGroup<SocialUser> {

    /**
     * Index that mirrors items by userID; findByUID, isFriend, clearOnline and updateMiniblog read
     * only this map.
     */
    private HashMap<Integer, SocialUser> usersById = new HashMap<Integer, SocialUser>();

    public FriendList() {
        super();
        setName(Localizer.getString("cardlist.name.papaya.friends"));
        setReserveHeader(true);
        setIcon(ResourceLoader.drawable("pfriend"));
    }

    /**
     * A repeated userID replaces the earlier object in the map and in its place in the list, and
     * false is returned.
     */
    @Override
    public final boolean add(SocialUser user) {
        SocialUser element = usersById.get(Integer.valueOf(user.userID));
        boolean isNew = false;
        if (element == null) {
            usersById.put(user.userID, user);
            this.items.add(user);
            isNew = true;
        } else {
            usersById.put(user.userID, user);
            this.items.set(this.items.indexOf(element), user);
        }
        return isNew;
    }

    public final void addUser(int userID, String nickname) {
        add(new SocialUser(userID, nickname));
    }

    public final void addUserFromJSON(JsonArray jsonArray, int startIndex) {
        if (jsonArray != null) {
            // Steps by two over id/nickname pairs; with startIndex 1 and length 5 it adds the
            // pairs at 1,2 and 3,4. A null array adds nothing.
            for (int j = startIndex; j < jsonArray.length(); j += 2)
                addUser(jsonArray.optInt(j), jsonArray.optString(j + 1));
        }
    }

    @Override
    public final void clear() {
        super.clear();
        usersById.clear();
    }

    public final void clearOnline() {
        // Goes through the map's values, which are the same objects as the list's, so the list
        // sees the reset counts.
        Iterator<SocialUser> it = usersById.values().iterator();
        while (it.hasNext())
            it.next().onlineCount = 0;
    }

    public final SocialUser findByUID(int userID) {
        return usersById.get(Integer.valueOf(userID));
    }

    public final boolean isFriend(int userID) {
        return usersById.containsKey(Integer.valueOf(userID));
    }

    public final ArrayList<PPYUser> listUsers() {
        // A new list, so the caller can add or remove entries without changing this group; the
        // user objects are shared.
        return new ArrayList<PPYUser>(this.items);
    }

    @Override
    public final boolean remove(SocialUser user) {
        // The map entry is dropped by userID, whichever object with that id is passed in.
        usersById.remove(Integer.valueOf(user.userID));
        return super.remove(user);
    }

    public final void resort() {
        // Order: the current session user first, then users with state above 0 before users with
        // state 0, then by nickname with null nicknames first. For example, with states 2 and 0
        // the state-2 user comes first whatever the names; two state-0 users named "b" and "a"
        // come out as "a", "b". A negative state is not matched by either state test, so such a
        // pair is ordered by nickname alone.
        Collections.sort(this.items, new Comparator<SocialUser>() {

            public final int compare(SocialUser u1, SocialUser u2) {
                // Reads the session's current user on each comparison, so it must be set before
                // resort runs.
                if (u1.userID == SessionManager.getInstance().currentUser.userID) {
                    return -1;
                } else if (u2.userID == SessionManager.getInstance().currentUser.userID) {
                    return 1;
                } else if (u1.state > 0 && u2.state == 0) {
                    return -1;
                } else if (u1.state == 0 && u2.state > 0) {
                    return 1;
                } else if (u1.nickname == null) {
                    return u2.nickname != null ? -1 : 0;
                } else {
                    return u2.nickname == null ? 1 : u1.nickname.compareTo(u2.nickname);
                }
            }
        });
    }

    public final void updateMiniblog(int userID, String miniblog, int secondsAgo) {
        SocialUser user = usersById.get(Integer.valueOf(userID));
        if (user != null) {
            user.subtitle = miniblog;
            // Stored in whole seconds: with the clock at 1,000,000 s and secondsAgo 60 the value
            // is 999,940. An unknown userID does nothing.
            user.lastActiveTime = (System.currentTimeMillis() / 1000) - secondsAgo;
        }
    }
}
