/*
 * Subclasses move state through setState, which reports each change to the listener given at
 * construction. getConnecter is the factory that hands out the concrete connection.
 */
package com.jalvedex.sdk;

/**
 * Base of the chat connections. States: 0 disconnected, 1 connecting, 2 connected, 3 closing.
 */
public abstract class Connection {
    public interface ConnectionStateListener {
        void onConnectionStateUpdated(int oldState, int newState);
    }

    /**
     * volatile, so a state written on one thread is seen by reads on another.
     */
    protected volatile int state;
    public long connectTime;
    private final ConnectionStateListener listener;

    protected Connection(ConnectionStateListener listener) {
        this.listener = listener;
    }

    /**
     * Only the socket connection exists, so every type gets one.
     */
    public static Connection getConnecter(int type, ConnectionStateListener listener) {
        return new SocketConnection(listener);
    }

    /**
     * The field changes before the listener runs, on the caller's thread. Setting the same value
     * still fires the listener, with old equal to new.
     */
    protected void setState(int newState) {
        final int oldState = this.state;
        this.state = newState;
        if (this.listener != null) {
            this.listener.onConnectionStateUpdated(oldState, newState);
        }
    }

    public abstract void connect(String host, int port);

    public abstract void close();

    public abstract byte[] recv();

    public abstract boolean send(Object o);

    public abstract int state();
}
