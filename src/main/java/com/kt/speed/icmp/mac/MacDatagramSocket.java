/*
 * Thin JNA binding to BSD socket calls that opens an unprivileged datagram ICMP socket (AF_INET,
 * SOCK_DGRAM, IPPROTO_ICMP) and moves MacDatagramPacket contents through sendto and recvfrom.
 * Addresses cross the native boundary as MacSockAddr structures. A socket is opened by create(),
 * optionally given a TTL, used for send and receive, then released with close().
 */
package com.kt.speed.icmp.mac;

import com.sun.jna.LastErrorException;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacDatagramSocket {

    private static final Logger LOG =
            LoggerFactory.getLogger(MacDatagramSocket.class);

    private int socket;
    private IntByReference iRefTtl = new IntByReference();

    public static final int FAMILY_INET = 2;
    public static final int SOCK_DGRAM = 2;
    public static final int SOCK_RAW = 3;
    public static final int IPPROTO_ICMP = 1;
    public static final int IPPROTO_UDP = 17;

    public static final int FAMILY = FAMILY_INET;
    public static final int TYPE = SOCK_DGRAM;
    public static final int PROTOCOL = IPPROTO_ICMP;

    public static final int IPPROTO_IP = 0;
    public static final int IP_TTL = 4;

    private static final int SIZE_OF_INT = Native.getNativeSize(int.class);

    static {
        // Binds the native methods of this class by JNA direct mapping to the default library,
        // since the name is null.
        Native.register((String) null);
    }

    private MacDatagramSocket() {
        // The literals match FAMILY, TYPE and PROTOCOL; a failure surfaces as LastErrorException
        // from the declared native call.
        socket = socket(FAMILY_INET, SOCK_DGRAM, IPPROTO_ICMP);
    }

    public static MacDatagramSocket create() {
        return new MacDatagramSocket();
    }

    private native int socket(int af, int type, int protocol) throws LastErrorException;

    private native int setsockopt(int s, int level, int optname, Pointer optval, int optlen) throws LastErrorException;

    private native int sendto(int s, Buffer buf, int len, int flags, MacSockAddr toAddr, int tolen) throws LastErrorException;

    private native int recvfrom(int s, Buffer buf, int len, int flags, MacSockAddr fromAddr, int[] fromlen) throws LastErrorException;

    private native int close(int d) throws LastErrorException;

    private int getSocket() {
        return socket;
    }

    public void setTtl(final int ttl) {
        // The TTL lives in native memory held by this field, and setsockopt reads it from that
        // pointer with an int-sized length.
        iRefTtl.setValue(ttl);
        setsockopt(socket, IPPROTO_IP, IP_TTL, iRefTtl.getPointer(), SIZE_OF_INT);
    }

    public int receive(final MacDatagramPacket packet) {
        MacSockAddr inAddr = new MacSockAddr();
        // The length is a value-result argument: it starts as the structure size and the kernel
        // rewrites it with the address length it filled.
        int[] szRef = new int[] { inAddr.size() };
        ByteBuffer buf = packet.getContent();
        // Up to capacity() bytes are received; n becomes the packet length and the sender's
        // address and port are copied into the packet.
        int n = recvfrom(getSocket(), buf, buf.capacity(), 0, inAddr, szRef);
        packet.setLength(n);
        packet.setAddress(inAddr.getAddress());
        packet.setPort(inAddr.getPort());
        return n;
    }

    public int send(final MacDatagramPacket packet) {
        MacSockAddr destAddr = new MacSockAddr(packet.getAddress(), packet.getPort());
        ByteBuffer buf = packet.getContent();
        // Only the buffer's remaining() bytes are sent, to the packet's address and port; ICMP
        // packets from IcmpPacket use port 0.
        return sendto(getSocket(), buf, buf.remaining(), 0, destAddr, destAddr.size());
    }

    public int close() {
        return close(getSocket());
    }

}
