// Stand-in for the social server (the game's server and its sign-in service): a small in-memory
// HTTP server on Config.DEFAULT_HOST and the port of Config.baseUrl. Tests and the README's start
// run it in-process.
//
// Requests are GET "<name>?key=value..." (plus Config.queryParam); the session key comes in the
// "social-sid" header; a binary value (PPYSocialQuery.put(String, byte[])) comes as Base64 text.
// Every reply is a JSON object:
//   {"payloads": [[type, ...], ...], "result": {...}}   or   {"error": "text"}
// The payloads go to PapayaSocialSdk.handleResponse before a query's delegate gets "result":
//   [0, uid, sessionKey, lifetimeSeconds, nickname, 0, appId, dev]              login (no push token)
//   [1, uid, nickname, uid, nickname, ...]                                     friends (self first)
//   [3, nickname]                                                              nickname changed
//   [4, [scoreName, score, ...]]                              scores ("" names the default score)
// Names answered: json_login (api_key, duid), w_update_nickname (nickname),
// json_updatescore (update 1 = set / 0 = add, value, name), and those GameCalls registers.
package com.jalvedex.server;

import com.jalvedex.sdk.Config;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;

public final class SocialServer {
    public static final int SESSION_LIFETIME = 86400;

    /** A user the server knows; ChatServer reads the same records. */
    public static final class User {
        public final int uid;
        public final String apiKey;
        public final String deviceId;
        public String sessionKey;
        public String nickname;
        public final LinkedHashSet<Integer> friends = new LinkedHashSet<Integer>();
        public final LinkedHashMap<String, Integer> scores = new LinkedHashMap<String, Integer>();

        User(int uid, String apiKey, String deviceId) {
            this.uid = uid;
            this.apiKey = apiKey;
            this.deviceId = deviceId;
            this.nickname = "Player" + uid;
        }
    }

    /** A request name that another part of the server answers (GameCalls). */
    public interface Request {
        void answer(User user, Map<String, String> params, JSONArray payloads, JSONObject result) throws Exception;
    }

    private static final HashMap<Integer, User> users = new HashMap<Integer, User>();
    private static final HashMap<String, Request> requests = new HashMap<String, Request>();
    private static HttpServer server;
    private static int nextUid;

    private SocialServer() {
    }

    /**
     * Starts the server once per JVM.
     */
    public static synchronized void start() throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(Config.DEFAULT_HOST, Config.baseUrl.getPort()), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) {
                    answer(exchange);
                }
            });
            WebPages.start(server);
            GameCalls.register();
            server.start();
            ChatServer.start(server);
        }
    }

    public static synchronized void register(String name, Request request) {
        requests.put(name, request);
    }

    /**
     * Forgets every user.
     */
    public static synchronized void reset() {
        users.clear();
        nextUid = 0;
        ChatServer.reset();
        GameCalls.reset();
    }

    public static synchronized User userByUid(int uid) {
        return users.get(uid);
    }

    public static synchronized User userBySession(String sessionKey) {
        for (User user : users.values()) {
            if (sessionKey != null && sessionKey.equals(user.sessionKey)) {
                return user;
            }
        }
        return null;
    }

    /**
     * The user of apiKey on deviceId, made on first sight.
     */
    public static synchronized User user(String apiKey, String deviceId) {
        for (User user : users.values()) {
            if (user.apiKey.equals(apiKey) && user.deviceId.equals(deviceId)) {
                return user;
            }
        }
        User user = new User(++nextUid, apiKey, deviceId);
        users.put(user.uid, user);
        return user;
    }

    public static synchronized void befriend(int uid1, int uid2) {
        users.get(uid1).friends.add(uid2);
        users.get(uid2).friends.add(uid1);
    }

    private static void answer(HttpExchange exchange) {
        JSONObject reply;
        try {
            String name = exchange.getRequestURI().getPath().substring(1);
            Map<String, String> params = new HashMap<String, String>();
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            synchronized (SocialServer.class) {
                reply = answer(name, params, exchange.getRequestHeaders().getFirst("social-sid"));
            }
        } catch (Exception e) {
            reply = error(String.valueOf(e));
        }
        try {
            byte[] body = reply.toString().getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } catch (Exception e) {
            exchange.close();
        }
    }

    private static JSONObject error(String text) {
        try {
            return new JSONObject().put("error", text);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static JSONObject answer(String name, Map<String, String> params, String sid) throws Exception {
        JSONArray payloads = new JSONArray();
        JSONObject result = new JSONObject();
        if (name.equals("json_login")) {
            User user = user(params.get("api_key"), params.get("duid"));
            user.sessionKey = UUID.randomUUID().toString();
            payloads.put(new JSONArray().put(0).put(user.uid).put(user.sessionKey).put(SESSION_LIFETIME)
                    .put(user.nickname).put(0).put(0).put(user.apiKey.startsWith("dev-") ? 1 : 0));
            JSONArray friends = new JSONArray().put(1).put(user.uid).put(user.nickname);
            for (int uid : user.friends) {
                friends.put(uid).put(users.get(uid).nickname);
            }
            payloads.put(friends);
        } else {
            User user = userBySession(sid);
            if (user == null) {
                return error("not logged in");
            }
            if (name.equals("w_update_nickname")) {
                String nickname = params.get("nickname");
                if (nickname == null || nickname.trim().length() == 0) {
                    return error("empty nickname");
                }
                user.nickname = nickname;
                payloads.put(new JSONArray().put(3).put(nickname));
                result.put("nickname", nickname);
            } else if (name.equals("json_updatescore")) {
                String scoreName = params.containsKey("name") ? params.get("name") : "";
                Integer old = user.scores.get(scoreName);
                int value = Integer.parseInt(params.get("value"));
                user.scores.put(scoreName, "1".equals(params.get("update")) || old == null ? value : old + value);
                JSONArray scores = new JSONArray();
                for (Map.Entry<String, Integer> score : user.scores.entrySet()) {
                    scores.put(score.getKey()).put(score.getValue());
                }
                payloads.put(new JSONArray().put(4).put(scores));
            } else if (requests.containsKey(name)) {
                requests.get(name).answer(user, params, payloads, result);
            } else {
                return error("unknown request " + name);
            }
        }
        return new JSONObject().put("payloads", payloads).put("result", result);
    }
}
