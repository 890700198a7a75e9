/*
 * Carries length-prefixed frames over a non-blocking TCP socket. connect blocks the caller until
 * the socket connects or about 15 s pass, then starts a socket thread whose selector loop reads
 * frames into receivedMessages and drains pendingWrites. recv pops the oldest complete frame, and
 * send serializes an object with IoUtils.dumps and queues it. Each frame is a 4-byte big-endian
 * length followed by that many bytes. State is 1 while connecting, 2 once connected, 3 when
 * closing or after an error, and 0 once the socket thread has ended or the connect has failed; the
 * socket loop runs only in state 2.
 */
package com.jalvedex.sdk;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class SocketConnection extends Connection implements Runnable {
    private SocketChannel channel;
    private String host;
    private int port;
    /**
     * Complete frame bodies, oldest first, filled by the socket thread and emptied by recv.
     */
    private List<byte[]> receivedMessages;
    /**
     * Null until the socket thread opens it; send wakes it only once it is set.
     */
    private Selector selector;
    /**
     * Outgoing buffers in send order, where each frame is two entries: header, then body.
     */
    private List<ByteBuffer> pendingWrites;
    private Thread thread;

    public SocketConnection(final ConnectionStateListener connectionStateListener) {
        super(connectionStateListener);
        // Shared by the caller threads and the socket thread.
        this.receivedMessages = Collections.synchronizedList(new ArrayList<byte[]>());
        this.pendingWrites = Collections.synchronizedList(new ArrayList<ByteBuffer>());
        this.selector = null;
    }

    /**
     * Sets channel to null after closing it; run checks for null before its own close.
     */
    protected final void _close() {
        try {
            this.channel.close();
            this.channel = null;
        } catch (Exception e) {
            IoUtils.logger.e(e, "failed to close connection");
        }
    }

    /**
     * Polls finishConnect up to 150 times with 100 ms sleeps, so an unreachable host blocks the
     * caller for about 15 s. On timeout or any exception, such as a refused or unresolved address,
     * the channel is closed and false is returned.
     */
    protected final boolean _connect() {
        try {
            (this.channel = SocketChannel.open()).configureBlocking(false);
            this.channel.connect(new InetSocketAddress(this.host, this.port));
            for (int i = 0; !this.channel.finishConnect() && i < 150; i++) {
                Thread.sleep(100L);
            }
            if (!this.channel.isConnected()) {
                IoUtils.close(this.channel);
            }
            return this.channel.isConnected();
        } catch (Exception e) {
            IoUtils.close(this.channel);
            return false;
        }
    }

    @Override
    public final void close() {
        // Does nothing when already closed (state 0). Setting state 3 first makes the socket loop,
        // which runs only in state 2, leave on its next pass; queued frames in both directions are
        // discarded.
        if (this.state != 0) {
            try {
                this.setState(3);
                this._close();
                this.receivedMessages.clear();
                this.pendingWrites.clear();
                this.host = null;
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public final void connect(String host, int port) {
        this.close();
        // The previous socket thread ends first, so it cannot close the new channel or reset the state.
        if (this.thread != null) {
            try {
                this.thread.join();
            } catch (InterruptedException e) {
            }
        }
        this.host = host;
        this.port = port;
        // State is 1 while _connect blocks. On success it becomes 2 and a new socket thread
        // starts; on failure it becomes 0.
        this.setState(1);
        if (this._connect()) {
            this.setState(2);
            (this.thread = new Thread(this)).start();
            return;
        }
        this.setState(0);
    }

    @Override
    public final byte[] recv() {
        byte[] message = null;
        // Returns null outside state 2, even if frames are still queued, and null when the queue
        // is empty.
        if (this.state != 2) {
            message = null;
        } else {
            try {
                if (!this.receivedMessages.isEmpty()) {
                    message = this.receivedMessages.remove(0);
                }
            } catch (Exception ex) {
            }
        }
        return message;
    }

    @Override
    public final void run() {
        // connectTime marks when the socket thread started; ChatClient uses it to delay
        // reconnecting.
        this.connectTime = System.currentTimeMillis();
        this.setState(2);
        final ByteBuffer header = ByteBuffer.allocate(4);
        ByteBuffer body = null;
        header.order(ByteOrder.BIG_ENDIAN);
        try {
            this.selector = Selector.open();
            final SelectionKey key = this.channel.register(this.selector, SelectionKey.OP_READ);
            int idleCount = 0;
            int bodyLength = 0;
            while (true) {
                try {
                    if (this.state != 2) {
                        break;
                    }
                    if (!this.channel.isConnected()) {
                        this.setState(3);
                        break;
                    }
                    // OP_WRITE is requested only while writes are pending, because a connected
                    // socket is almost always writable and would make select return at once on
                    // every pass.
                    key.interestOps(((this.pendingWrites.isEmpty()) ? 0 : SelectionKey.OP_WRITE) | SelectionKey.OP_READ);
                    // Waits up to 1 s; the wakeup in send cuts this short so new writes are picked
                    // up.
                    this.selector.select(1000L);
                    if (!key.isValid()) {
                        try {
                            key.cancel();
                        } catch (Exception e) {
                        }
                        this.setState(3);
                        break;
                    }
                    final int readyOps = key.readyOps();
                    // Counts passes with no traffic. Sixty in a row, about a minute when nothing
                    // wakes the selector, trigger a heartbeat.
                    idleCount++;
                    if ((readyOps & SelectionKey.OP_READ) > 0) {
                        int read;
                        // Reads into body while a frame is in progress and into header otherwise,
                        // with one read per pass.
                        if (body != null) {
                            try {
                                read = this.channel.read(body);
                            } catch (Exception e) {
                                read = -1;
                            }
                        } else {
                            try {
                                read = this.channel.read(header);
                            } catch (Exception e) {
                                read = -1;
                            }
                        }
                        if (read < 0) {
                            this.setState(3);
                            break;
                        }
                        if (read > 0) {
                            // 4字节长度头读满后，按长度分配消息体
                            if (!header.hasRemaining()) {
                                // Rewinding before getInt reads the length from position 0;
                                // rewinding again lets the next frame's header be read from the
                                // start.
                                header.rewind();
                                final int length = header.getInt();
                                header.rewind();
                                if (length < 0) {
                                    this.setState(3);
                                    break;
                                }
                                bodyLength = length;
                                // The body starts at no more than 4096 bytes and grows below. A
                                // zero length gives an empty buffer that is queued at once as an
                                // empty message.
                                body = ByteBuffer.allocate(Math.min(length, 4096));
                            }
                            // A full buffer smaller than the frame is doubled, capped at the frame
                            // length. For length 10000 the capacity goes 4096, 8192, 10000, and
                            // then the 10000-byte array is queued. The capacity never exceeds the
                            // frame length, so the queued array is exactly the frame body.
                            if (body != null && !body.hasRemaining()) {
                                if (body.capacity() < bodyLength) {
                                    body = grow(body, bodyLength);
                                } else {
                                    this.receivedMessages.add(body.array());
                                    body = null;
                                }
                            }
                            idleCount = 0;
                        }
                    }
                    // Writes only the head buffer. A partial write leaves it in place for the next
                    // writable pass, and it is removed once drained. A write error sets state 3,
                    // which ends the loop on the next pass.
                    if ((readyOps & SelectionKey.OP_WRITE) > 0 && !this.pendingWrites.isEmpty()) {
                        final ByteBuffer pending = this.pendingWrites.get(0);
                        try {
                            this.channel.write(pending);
                        } catch (Exception e) {
                            this.setState(3);
                        }
                        if (!pending.hasRemaining()) {
                            this.pendingWrites.remove(0);
                        }
                        idleCount = 0;
                    }
                    // The heartbeat is a one-element list holding 9999, queued through send like
                    // any other frame.
                    if (idleCount >= 60) {
                        final ArrayList<Object> heartbeat = new ArrayList<Object>(1);
                        heartbeat.add(9999);
                        this.send(heartbeat);  //空闲时发送心跳
                        idleCount = 0;
                    }
                } catch (Exception e) {
                    IoUtils.logger.e(e, "other error in run of PPYSocketConnection");
                    this.setState(3);
                    break;
                }
            }
            // Reached after any break. The outer catch covers a selector that could not be opened,
            // and in either case the channel is closed and state set to 0.
            key.cancel();
            this.selector.close();
        } catch (Exception e) {
            IoUtils.logger.e(e, "error in run of PPYSocketConnection");
        }
        if (this.channel != null) {
            try {
                this.channel.close();
            } catch (IOException e) {
            }
        }
        this.setState(0);

    }

    @Override
    public final boolean send(final Object o) {
        try {
            if (o == null) {
                return !this.pendingWrites.isEmpty();
            }
            final byte[] body = IoUtils.dumps(o);
            final ByteBuffer header = ByteBuffer.allocate(4);
            header.order(ByteOrder.BIG_ENDIAN);
            header.putInt(body.length);
            header.rewind();
            // Header and body go in together, so frames from two threads cannot interleave.
            this.pendingWrites.addAll(Arrays.asList(header, ByteBuffer.wrap(body)));
            if (this.selector != null) {
                this.selector.wakeup();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public final int state() {
        return this.state;
    }

    /**
     * The new capacity is the smaller of the frame length and twice the old capacity, computed in
     * long so doubling a buffer over 1 GiB cannot overflow. flip then put copies the bytes read so
     * far and leaves the position after them, so reading continues at the right offset.
     */
    private static ByteBuffer grow(final ByteBuffer body, final int length) {
        final ByteBuffer larger = ByteBuffer.allocate((int) Math.min(length, body.capacity() * 2L));
        body.flip();
        larger.put(body);
        return larger;
    }
}
