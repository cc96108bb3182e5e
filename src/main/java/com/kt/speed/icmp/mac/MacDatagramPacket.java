package com.kt.speed.icmp.mac;

import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * Datagram for MacDatagramSocket. The content is handed to native recvfrom/sendto, so a receive
 * buffer is allocated direct.
 */
public class MacDatagramPacket {

    private final ByteBuffer content;
    private int length;
    private InetAddress address;
    private int port;

    /**
     * For receiving, with room for capacity bytes.
     */
    public MacDatagramPacket(final int capacity) {
        this.content = ByteBuffer.allocateDirect(capacity);
        this.length = capacity;
    }

    /**
     * For sending the bytes between the content's position and limit.
     */
    public MacDatagramPacket(final ByteBuffer content, final InetAddress address, final int port) {
        this.content = content.slice();
        this.length = this.content.remaining();
        this.address = address;
        this.port = port;
    }

    /**
     * Position 0 and limit at the length, which a receive sets to the bytes it got.
     */
    public ByteBuffer getContent() {
        content.clear();
        content.limit(length);
        return content;
    }

    public void setLength(final int length) {
        this.length = length;
    }

    public InetAddress getAddress() {
        return address;
    }

    public void setAddress(final InetAddress address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(final int port) {
        this.port = port;
    }
}
