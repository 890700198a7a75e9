package com.jalvedex.sdk;

/**
 * The chat service: owns and starts the ChatClient thread on first use and hands on its sends.
 * Screens register as consumers while they show chat; the client polls faster then.
 */
public final class ChatService extends CacheRegistry {
    private static ChatService instance;
    private final ChatClient client = new ChatClient();

    private ChatService() {
    }

    /**
     * Synchronized so concurrent first calls create one service and start the client only once.
     */
    public static synchronized ChatService getInstance() {
        if (instance == null) {
            instance = new ChatService();
            instance.client.start();
        }
        return instance;
    }

    public boolean send(int cmd, Object... args) {
        return client.send(cmd, args);
    }

    /**
     * Text commands are the same as the incoming ones: 3 to a friend, 26 to a room, 37 to the
     * chat session of a private chat.
     */
    public void sendChatMessage(ChatEntry card, String text) {
        // Cards of any other kind send nothing.
        if (card instanceof SocialUser) {
            send(3, ((SocialUser) card).userID, text);
        } else if (card instanceof ChatRoom) {
            send(26, ((ChatRoom) card).roomId, text);
        } else if (card instanceof PrivateChat) {
            send(37, ((PrivateChat) card).sessionId, text);
        }
    }

    /**
     * Uploads the photo to the social server on a worker thread, then sends the address it answers
     * to the card as a text and shows it as one's own message.
     */
    public void sendPhoto(final ChatEntry card, final byte[] data, final String format) {
        new Thread() {
            @Override
            public void run() {
                // Runs off the main thread; reply is the photo's address as bytes, or null on
                // failure.
                final byte[] reply = HttpJsonUtils.contentFromPOSTImage(HttpJsonUtils.createURL("chat_photo"), null, data, format);
                AndroidUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        if (reply == null) {
                            AndroidUtils.toast(Localizer.getString("tip.fail.upload.photo"), false);
                            return;
                        }
                        // Decoded with the platform default charset.
                        String url = new String(reply);
                        // Shown as one's own message before it is sent; listeners are told
                        // afterwards.
                        card.addSelfMessage(url);
                        sendChatMessage(card, url);
                        card.fireDataStateChanged();
                    }
                });
            }
        }.start();
    }
}
