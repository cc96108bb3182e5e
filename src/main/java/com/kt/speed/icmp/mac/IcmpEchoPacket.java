package com.kt.speed.icmp.mac;

import java.nio.ByteBuffer;

/**
 * ICMP echo request or reply: the 8-byte header (type, code, checksum, identifier, sequence
 * number) followed by the data.
 */
public class IcmpEchoPacket extends IcmpPacket {

    public static final int HEADER_SIZE = 8;
    public static final int IDENTIFIER_INDEX = 4;
    public static final int SEQUENCE_NUMBER_INDEX = 6;

    private final ByteBuffer contentBuffer;

    /**
     * A new packet with dataSize bytes of data.
     */
    public IcmpEchoPacket(final int dataSize) {
        super(HEADER_SIZE + dataSize);
        this.contentBuffer = createContentBuffer();
    }

    /**
     * A received packet read as an echo.
     */
    public IcmpEchoPacket(final IcmpPacket p) {
        super(p);
        this.contentBuffer = createContentBuffer();
    }

    private ByteBuffer createContentBuffer() {
        ByteBuffer data = packetData.duplicate();
        data.position(HEADER_SIZE);
        return data.slice();
    }

    public int getIdentifier() {
        return getUnsignedShort(IDENTIFIER_INDEX);
    }

    public void setIdentifier(final int identifier) {
        setUnsignedShort(IDENTIFIER_INDEX, identifier);
    }

    public int getSequenceNumber() {
        return getUnsignedShort(SEQUENCE_NUMBER_INDEX);
    }

    public void setSequenceNumber(final int sequenceNumber) {
        setUnsignedShort(SEQUENCE_NUMBER_INDEX, sequenceNumber);
    }

    /**
     * The data after the header. The same buffer is returned on every call, so relative puts
     * continue where the last one stopped.
     */
    public ByteBuffer getContentBuffer() {
        return contentBuffer;
    }

    /**
     * Length of the ICMP packet, header included.
     */
    public int getPacketLength() {
        return packetData.limit();
    }
}
