/*
 * Builds and reads ICMP messages held in a ByteBuffer, using absolute indexes from 0 for type
 * (byte 0), code (byte 1) and checksum (bytes 2–3). Accessors do not move the buffer position.
 * toDatagramPacket stamps the Internet checksum and hands a duplicate view to a MacDatagramPacket
 * with port 0, so the checksum is current only as of that call.
 */
package com.kt.speed.icmp.mac;

import java.net.InetAddress;
import java.nio.ByteBuffer;

public class IcmpPacket {

    public static final int TYPE_ECHO_REPLY = 0;
    public static final int TYPE_DEST_UNREACHABLE = 3;
    public static final int TYPE_SOURCE_QUENCH = 4;
    public static final int TYPE_REDIRECT = 5;
    public static final int TYPE_ECHO_REQUEST = 8;
    public static final int TYPE_TIME_EXCEEDED = 11;
    public static final int TYPE_TRACEROUTE = 30;
    public static final int CHECKSUM_INDEX = 2;

    ByteBuffer packetData;

    public IcmpPacket(final ByteBuffer ipPayload) {
        this.packetData = ipPayload;
    }

    public IcmpPacket(final IcmpPacket p) {
        // duplicate() shares the same bytes but not position or limit, so writes through either
        // packet are visible in both.
        this(p.packetData.duplicate());
    }

    public IcmpPacket(final int size) {
        this(ByteBuffer.allocate(size));
    }

    public int getType() {
        return 0xFF & packetData.get(0);
    }

    public void setType(final int type) {
        packetData.put(0, (byte) type);
    }

    public int getCode() {
        return 0xFF & packetData.get(1);
    }

    public void setCode(final int code) {
        packetData.put(1, (byte) code);
    }

    public int getChecksum() {
        return getUnsignedShort(CHECKSUM_INDEX);
    }

    public void setChecksum() {
        setUnsignedShort(CHECKSUM_INDEX, computeChecksum());
    }

    /**
     * Internet checksum over the packet, skipping the checksum field itself.
     */
    public int computeChecksum() {
        int sum = 0;
        // The summed length comes from remaining(), while the words are read by absolute index
        // from 0.
        int left = packetData.remaining();
        int index = 0;

        while (left > 1) {
            // The checksum field is left out, so a stale value there does not affect the result.
            if (index != CHECKSUM_INDEX) {
                sum += getUnsignedShort(index);
            }
            index += 2;
            left -= 2;
        }

        if (left > 0) {
            // An odd trailing byte is added as the high byte of a word whose low byte is zero.
            sum += makeUnsignedShort(packetData.get(packetData.remaining() - 1), (byte) 0);
        }

        // Folds carries above 16 bits back into the low word; the second fold absorbs any carry
        // from the first, for example 0x1FFFF → 0x10000 → 0x0001.
        sum = (sum & 0xFFFF) + ((sum >> 16) & 0xFFFF);
        sum = (sum & 0xFFFF) + ((sum >> 16) & 0xFFFF);

        // One's complement of the folded sum, for example sum 0x12345 folds to 0x2346 and yields
        // 0xDCB9.
        return (~sum) & 0xFFFF;
    }

    public void setBytes(final int index, final byte[] b) {
        int oldPos = packetData.position();
        // The position is restored even if put throws, for example a BufferOverflowException when
        // b runs past the limit.
        try {
            packetData.position(index);
            packetData.put(b);
        } finally {
            packetData.position(oldPos);
        }
    }

    public int makeUnsignedShort(final byte hi, final byte lo) {
        return 0xFFFF & ((hi & 0xFF) << 8 | (lo & 0xFF));
    }

    public int getUnsignedShort(final int index) {
        return packetData.getShort(index) & 0xFFFF;
    }

    public void setUnsignedShort(final int index, final int us) {
        packetData.putShort(index, (short)(us & 0xFFFF));
    }

    public MacDatagramPacket toDatagramPacket(final InetAddress destinationAddress) {
        setChecksum();
        // The checksum is written first, so every packet produced here carries a checksum that
        // matches its current bytes.
        return new MacDatagramPacket(packetData.duplicate(), destinationAddress, 0);
    }
}
