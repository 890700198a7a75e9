// Stand-in for the social server's game calls (part of the SocialServer stand-in): newsfeeds,
// challenges and achievements, kept in memory.
//   json_postnewsfeed (message, uri)                      keeps the post; result {}
//   w_send_challenge (cid, rid, msg, type, payload)       type 0 text, 1 binary (base64 text);
//                                                         result {"id": challenge id}
//   w_update_challenge_status (rid = sender uid, status)  sets the status of the sender's
//                                                         challenges to this user; result {"updated": n}
//   w_achievement_list                                    result {"achievements": [...]}
//   w_load_achievement (aid)                              result = the achievement object
// The achievements are what a test puts in GameCalls.achievements (id -> object with "id").
package com.jalvedex.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GameCalls {
    public static final List<Newsfeed> newsfeeds = new ArrayList<Newsfeed>();
    public static final List<Challenge> challenges = new ArrayList<Challenge>();
    public static final Map<Integer, JSONObject> achievements = new LinkedHashMap<Integer, JSONObject>();

    public static final class Newsfeed {
        public int uid;
        public String message;
        public String uri;
    }

    public static final class Challenge {
        public int senderUid;
        public int receiverUid;
        public int definitionId;
        public String message;
        public int type;
        public String payload;
        public int status;
    }

    private GameCalls() {
    }

    static void reset() {
        newsfeeds.clear();
        challenges.clear();
        achievements.clear();
    }

    static void register() {
        SocialServer.register("json_postnewsfeed", new SocialServer.Request() {
            public void answer(SocialServer.User user, Map<String, String> params, JSONArray payloads, JSONObject result) {
                Newsfeed feed = new Newsfeed();
                feed.uid = user.uid;
                feed.message = params.get("message");
                feed.uri = params.get("uri");
                newsfeeds.add(feed);
            }
        });
        SocialServer.register("w_send_challenge", new SocialServer.Request() {
            public void answer(SocialServer.User user, Map<String, String> params, JSONArray payloads, JSONObject result) throws Exception {
                Challenge challenge = new Challenge();
                challenge.senderUid = user.uid;
                challenge.receiverUid = Integer.parseInt(params.get("rid"));
                if (SocialServer.userByUid(challenge.receiverUid) == null) {
                    throw new Exception("unknown user " + challenge.receiverUid);
                }
                challenge.definitionId = Integer.parseInt(params.get("cid"));
                challenge.message = params.get("msg");
                challenge.type = Integer.parseInt(params.get("type"));
                challenge.payload = params.get("payload");
                challenges.add(challenge);
                result.put("id", challenges.size());
            }
        });
        SocialServer.register("w_update_challenge_status", new SocialServer.Request() {
            public void answer(SocialServer.User user, Map<String, String> params, JSONArray payloads, JSONObject result) throws Exception {
                int sender = Integer.parseInt(params.get("rid"));
                int updated = 0;
                for (Challenge challenge : challenges) {
                    if (challenge.senderUid == sender && challenge.receiverUid == user.uid) {
                        challenge.status = Integer.parseInt(params.get("status"));
                        updated++;
                    }
                }
                result.put("updated", updated);
            }
        });
        SocialServer.register("w_achievement_list", new SocialServer.Request() {
            public void answer(SocialServer.User user, Map<String, String> params, JSONArray payloads, JSONObject result) throws Exception {
                result.put("achievements", new JSONArray(achievements.values()));
            }
        });
        SocialServer.register("w_load_achievement", new SocialServer.Request() {
            public void answer(SocialServer.User user, Map<String, String> params, JSONArray payloads, JSONObject result) throws Exception {
                JSONObject achievement = achievements.get(Integer.valueOf(params.get("aid")));
                if (achievement == null) {
                    throw new Exception("no achievement " + params.get("aid"));
                }
                for (Iterator<String> keys = achievement.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    result.put(key, achievement.get(key));
                }
            }
        });
    }
}
