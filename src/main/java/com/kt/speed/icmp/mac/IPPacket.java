package com.kt.speed.icmp.mac;

import java.nio.ByteBuffer;

/**
 * IPv4 packet as a macOS ICMP datagram socket delivers it, header included. Fields are read at
 * absolute indices.
 */
public class IPPacket {

    public static final int TTL_INDEX = 8;
    public static final int PROTOCOL_INDEX = 9;

    private final ByteBuffer packetData;

    public IPPacket(final ByteBuffer packetData) {
        this.packetData = packetData;
    }

    /**
     * Header length in bytes: the IHL field (low nibble of byte 0) counts 4-byte words.
     */
    public int getHeaderLength() {
        return (packetData.get(0) & 0x0F) * 4;
    }

    public int getTimeToLive() {
        return 0xFF & packetData.get(TTL_INDEX);
    }

    public int getProtocol() {
        return 0xFF & packetData.get(PROTOCOL_INDEX);
    }

    /**
     * The bytes after the header; index 0 of the returned buffer is the first payload byte.
     */
    public ByteBuffer getPayload() {
        ByteBuffer payload = packetData.duplicate();
        payload.position(getHeaderLength());
        return payload.slice();
    }

    @Override
    public String toString() {
        return String.format("IPPacket[length=%d, headerLength=%d, ttl=%d, protocol=%d]",
                packetData.limit(), getHeaderLength(), getTimeToLive(), getProtocol());
    }
}
