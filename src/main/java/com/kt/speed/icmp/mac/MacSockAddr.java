/*
 * JNA mirror of the BSD IPv4 socket address structure, laid out as length byte, family byte,
 * 2-byte port, 4-byte address and 8 zero bytes, for 16 bytes in all. MacDatagramSocket passes it
 * to sendto as the destination and to recvfrom as the buffer the kernel fills with the sender.
 * Port bytes are big-endian (network order), and the address must be IPv4.
 */
package com.kt.speed.icmp.mac;

import com.sun.jna.Structure;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

public class MacSockAddr extends Structure {

    public byte inLen;
    public byte inFamily;
    public byte[] inPort;
    public byte[] inAddr;
    public byte[] inZero = new byte[8];

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList(new String[]{"inLen", "inFamily", "inPort", "inAddr", "inZero"});
    }

    /**
     * @param family : byte
     * @param addr : 4 bytes
     * @param port : 2 bytes
     */
    public MacSockAddr(int family, byte[] addr, byte[] port) {
        super();
        inFamily = (byte) (0xFF & family);
        checkLength("port", port, 2);
        inPort = (port == null) ? null : port.clone();
        checkLength("address", addr, 4);
        inAddr = (addr == null) ? null : addr.clone();
        // The length byte is taken from the structure's own native size, so it matches what the
        // kernel expects.
        inLen = (byte) (0xFF & size());
    }

    public MacSockAddr() {
        // Family 0 with zeroed address and port; used as the empty buffer that recvfrom fills.
        this(0, new byte[4], new byte[2]);
    }

    public MacSockAddr(InetAddress address, int port) {
        // The port is split high byte first, so 8080 becomes {0x1F, 0x90}.
        this(MacDatagramSocket.FAMILY_INET, address.getAddress(), new byte[] { (byte) (0xFF & (port >> 8)), (byte) (0xFF & port) });
    }

    private void checkLength(String field, byte[] bytes, int len) {
        if (bytes.length != len)
            throw new IllegalArgumentException(field + " length must be " + len + " bytes");
    }

    public InetAddress getAddress() {
        try {
            return InetAddress.getByAddress(inAddr);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public void setAddress(InetAddress address) {
        byte[] addr = address.getAddress();
        // Only 4-byte addresses pass; a 16-byte IPv6 address throws IllegalArgumentException.
        checkLength("address", addr, 4);
        inAddr = addr;
    }

    public int getPort() {
        int port = 0;
        for (int i = 0; i < 2; i++) {
            // Rebuilds the port big-endian, so bytes {0x1F, 0x90} give 8080.
            port = (port << 8) | (inPort[i] & 0xFF);
        }
        return port;
    }

    public void setPort(int port) {
        byte[] portBytes = {
                (byte) (0xFF & (port >> 8)),
                (byte) (0xFF & port)
        };
        checkLength("port", portBytes, 2);
        inPort = portBytes;
    }

}
