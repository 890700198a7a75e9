package com.jalvedex.sdk;

/**
 * Told by ChatClient about the chat connection; see ChatClient.addConnectionDelegate.
 */
public interface ConnectionDelegate {
    boolean isRunInMainThread();

    void onChatSessionIDUpdated(String oldID, String newID);

    void onConnecting();

    void onConnectionEstablished();

    void onConnectionLost();
}
