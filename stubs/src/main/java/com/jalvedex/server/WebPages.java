// Stand-in for the social server's web pages (part of the SocialServer stand-in):
//   GET static_<name>              a text/html page titled static_<name>, naming the user of the
//                                  "social-sid" header; static_welcome has a button that calls
//                                  the SDK's script object: PapayaScript.finishWelcome()
//   GET getavatarhead?uid=N        the user's head photo (PNG or JPEG), 404 for an unknown user
//   POST json_changehp             multipart "photo": the logged-in user's new head photo
//   POST json_uploadphoto          multipart "photo": kept in the user's photos
// An upload without a logged-in user is refused with 403.
package com.jalvedex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

// The HttpServer runs its handlers one at a time, so the maps need no lock.
final class WebPages {
    private static final Map<SocialServer.User, byte[]> heads = new WeakHashMap<SocialServer.User, byte[]>();
    private static final Map<SocialServer.User, ArrayList<byte[]>> photos = new WeakHashMap<SocialServer.User, ArrayList<byte[]>>();

    private WebPages() {
    }

    static void start(HttpServer server) {
        server.createContext("/static_", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                String page = exchange.getRequestURI().getPath().substring(1);
                SocialServer.User user = SocialServer.userBySession(exchange.getRequestHeaders().getFirst("social-sid"));
                String html = "<html><head><title>" + page + "</title></head><body>"
                        + (user != null ? "<p>" + user.nickname + "</p>" : "")
                        + ("static_welcome".equals(page) ? "<button onclick=\"PapayaScript.finishWelcome()\">OK</button>" : "")
                        + "</body></html>";
                send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/getavatarhead", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                String query = exchange.getRequestURI().getQuery();
                SocialServer.User user = SocialServer.userByUid(Integer.parseInt(query.replaceAll(".*uid=([0-9]+).*", "$1")));
                byte[] head = user == null ? null : heads.get(user);
                if (user != null && head == null) {
                    head = read(WebPages.class.getResourceAsStream("/assets/drawables/avatar_default.png"));
                }
                send(exchange, head == null ? 404 : 200, "image/png", head);
            }
        });
        server.createContext("/json_changehp", upload(true));
        server.createContext("/json_uploadphoto", upload(false));
    }

    private static HttpHandler upload(final boolean head) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                SocialServer.User user = SocialServer.userBySession(exchange.getRequestHeaders().getFirst("social-sid"));
                if (user == null) {
                    send(exchange, 403, "text/plain", null);
                    return;
                }
                byte[] photo = photo(exchange);
                if (head) {
                    heads.put(user, photo);
                } else {
                    if (!photos.containsKey(user)) {
                        photos.put(user, new ArrayList<byte[]>());
                    }
                    photos.get(user).add(photo);
                }
                send(exchange, 200, "application/json; charset=utf-8", "{\"payloads\":[],\"result\":{}}".getBytes());
            }
        };
    }

    /** The "photo" part of a multipart POST (also ChatServer's chat_photo). */
    static byte[] photo(HttpExchange exchange) {
        byte[] body = read(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n", text.indexOf("name=\"photo\"")) + 4;
        int end = text.indexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9), start);
        return Arrays.copyOfRange(body, start, end);
    }

    private static byte[] read(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) {
        try {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
            if (body != null) {
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        } catch (Exception e) {
            exchange.close();
        }
        exchange.close();
    }
}
