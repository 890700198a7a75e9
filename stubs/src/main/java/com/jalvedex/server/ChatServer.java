// Stand-in for the social server's chat socket (part of the SocialServer stand-in): a TCP server on
// Config.DEFAULT_HOST:1237 speaking ChatClient's frames (a 4-byte big-endian length, then
// IoUtils.dumps(list)). It holds the connections and relays between them:
//   [600, 9, 138, duid, apiKey, 0, package, 0, version, uid, sessionKey]  chat login, checked against
//       SocialServer's users (a bad one closes the connection); answered [600, "chatSessionId"],
//       [13, uids of the friends online] (when any) and the rooms [90, [[roomId, name, users, maxUsers, 0, 0, ""]]];
//       each connection of a friend gets [13, uid]. A closed connection tells them [14, uid].
//   Texts: the command numbers for sending are the same as the incoming ones (3 friend, 26 room,
//   37 private):
//   [3, toUid, text]                 -> the friend's connections get [3, fromUid, text]
//   [26, roomId, text]               -> the room's other members get [26, roomId, fromUid, nickname, text]
//   [37, toChatSessionId, text]      -> that connection gets [37, fromChatSessionId, fromUid, nickname, [-1, text]]
//   [21, roomId]                     -> joins the room: [27, roomId, [[uid, 0, nickname, 0, chatSessionId], ...]]
//   [601, friendUid]                 -> the two users are no longer friends
// Rooms are those given to room(). HTTP "chat_photo": a POST (multipart, file part "photo") of a
// logged-in user keeps the photo and answers with its URL as text; GET chat_photo?id=N gives it back.
package com.jalvedex.server;

import com.jalvedex.sdk.Config;
import com.jalvedex.sdk.IoUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public final class ChatServer {
    private static final ArrayList<Client> clients = new ArrayList<Client>();
    private static final LinkedHashMap<Integer, String> roomNames = new LinkedHashMap<Integer, String>();
    private static final LinkedHashMap<Integer, ArrayList<Client>> roomMembers = new LinkedHashMap<Integer, ArrayList<Client>>();
    private static final ArrayList<byte[]> photos = new ArrayList<byte[]>();
    private static int nextSessionId;

    private ChatServer() {
    }

    /** Called once by SocialServer.start(), holding its lock (the lock of all server state). */
    static void start(HttpServer http) throws Exception {
        final ServerSocket serverSocket = new ServerSocket(1237, 50, InetAddress.getByName(Config.DEFAULT_HOST));
        Thread acceptor = new Thread("ChatServer") {
            @Override
            public void run() {
                while (true) {
                    try {
                        Client client = new Client(serverSocket.accept());
                        synchronized (SocialServer.class) {
                            clients.add(client);
                        }
                        client.start();
                    } catch (Exception e) {
                        IoUtils.logger.e(e, "chat server accept failed");
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
        http.createContext("/chat_photo", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                photo(exchange);
            }
        });
    }

    /** Drops every connection, room and photo. */
    public static void reset() {
        synchronized (SocialServer.class) {
            for (Client client : clients) {
                IoUtils.close(client.socket);
            }
            clients.clear();
            roomNames.clear();
            roomMembers.clear();
            photos.clear();
        }
    }

    /** Gives the server a chat room. */
    public static void room(int roomId, String name) {
        synchronized (SocialServer.class) {
            roomNames.put(roomId, name);
            roomMembers.put(roomId, new ArrayList<Client>());
        }
    }

    private static final class Client extends Thread {
        final Socket socket;
        final DataOutputStream out;
        SocialServer.User user;
        int sessionId;

        Client(Socket socket) throws Exception {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    synchronized (SocialServer.class) {
                        handle(this, (List) IoUtils.loads(frame));
                    }
                }
            } catch (Exception e) {
                synchronized (SocialServer.class) {
                    leave(this);
                }
            }
        }

        void send(Object... args) {
            try {
                byte[] frame = IoUtils.dumps(Arrays.asList(args));
                out.writeInt(frame.length);
                out.write(frame);
                out.flush();
            } catch (Exception e) {
                IoUtils.close(socket);
            }
        }
    }

    private static void handle(Client from, List args) throws Exception {
        int cmd = (Integer) args.get(0);
        if (cmd == 600) {
            SocialServer.User user = SocialServer.userByUid((Integer) args.get(9));
            if (user == null || user.sessionKey == null || !user.sessionKey.equals(args.get(10))) {
                throw new Exception("bad chat login");
            }
            from.user = user;
            from.sessionId = ++nextSessionId;
            from.send(600, String.valueOf(from.sessionId));
            List<Object> online = new ArrayList<Object>();
            online.add(13);
            for (Client client : clients) {
                if (client.user != null && user.friends.contains(client.user.uid)) {
                    online.add(client.user.uid);
                    client.send(13, user.uid);
                }
            }
            if (online.size() > 1) {
                from.send(online.toArray());
            }
            List<Object> rooms = new ArrayList<Object>();
            for (Integer roomId : roomNames.keySet()) {
                rooms.add(Arrays.asList(roomId, roomNames.get(roomId), roomMembers.get(roomId).size(), 50, 0, 0, ""));
            }
            from.send(90, rooms);
        } else if (from.user == null) {
            return;
        } else if (cmd == 3) {
            for (Client client : clients) {
                if (client.user != null && client.user.uid == (Integer) args.get(1)) {
                    client.send(3, from.user.uid, args.get(2));
                }
            }
        } else if (cmd == 21 && roomMembers.containsKey(args.get(1))) {
            ArrayList<Client> members = roomMembers.get(args.get(1));
            if (!members.contains(from)) {
                members.add(from);
            }
            List<Object> users = new ArrayList<Object>();
            for (Client member : members) {
                users.add(Arrays.asList(member.user.uid, 0, member.user.nickname, 0, member.sessionId));
            }
            from.send(27, args.get(1), users);
        } else if (cmd == 26 && roomMembers.containsKey(args.get(1))) {
            for (Client member : roomMembers.get(args.get(1))) {
                if (member != from) {
                    member.send(26, args.get(1), from.user.uid, from.user.nickname, args.get(2));
                }
            }
        } else if (cmd == 37) {
            for (Client client : clients) {
                if (client.user != null && client.sessionId == (Integer) args.get(1)) {
                    client.send(37, from.sessionId, from.user.uid, from.user.nickname, Arrays.asList(-1, args.get(2)));
                }
            }
        } else if (cmd == 601) {
            SocialServer.User friend = SocialServer.userByUid((Integer) args.get(1));
            from.user.friends.remove(args.get(1));
            if (friend != null) {
                friend.friends.remove(from.user.uid);
            }
        }
    }

    private static void leave(Client gone) {
        IoUtils.close(gone.socket);
        if (clients.remove(gone) && gone.user != null) {
            for (ArrayList<Client> members : roomMembers.values()) {
                members.remove(gone);
            }
            for (Client client : clients) {
                if (client.user != null && gone.user.friends.contains(client.user.uid)) {
                    client.send(14, gone.user.uid);
                }
            }
        }
    }

    private static void photo(HttpExchange exchange) {
        try {
            byte[] reply;
            if ("POST".equals(exchange.getRequestMethod())) {
                byte[] photo = WebPages.photo(exchange);
                synchronized (SocialServer.class) {
                    if (SocialServer.userBySession(exchange.getRequestHeaders().getFirst("social-sid")) == null) {
                        throw new Exception("not logged in");
                    }
                    photos.add(photo);
                    reply = (Config.webServerPrefix + "chat_photo?id=" + photos.size()).getBytes("UTF-8");
                }
            } else {
                synchronized (SocialServer.class) {
                    reply = photos.get(Integer.parseInt(exchange.getRequestURI().getQuery().split("=")[1]) - 1);
                }
            }
            exchange.sendResponseHeaders(200, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        } catch (Exception e) {
            try {
                exchange.sendResponseHeaders(404, -1);
            } catch (Exception ignored) {
            }
            exchange.close();
        }
    }
}
