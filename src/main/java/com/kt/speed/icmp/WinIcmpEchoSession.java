/*
 * Sends ICMP echo requests on Windows through the native ICMP helper functions reached via JNA,
 * and turns each reply into an IcmpEchoResult. A class-wide count of open sessions makes the first
 * session start Winsock and the last one to close shut it down again. Each session owns one native
 * ICMP handle from construction until close, and the constructor first probes loopback with one
 * echo. sendIcmpEcho may be called any number of times between construction and close, after which
 * it throws IllegalStateException.
 */
package com.kt.speed.icmp;

import com.kt.speed.icmp.win32.Icmp;
import com.kt.speed.icmp.win32.Winsock2;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implementation for windows.
 */
public class WinIcmpEchoSession extends IcmpEchoSession {

    /**
     * Set by initSocket and cleared by cleanupSocket, so a repeated initSocket call does not call
     * WSAStartup twice.
     */
    private static volatile boolean initialized = false;
    /**
     * Number of sessions constructed and not yet closed; going from 0 to 1 starts Winsock and
     * going back to 0 cleans it up.
     */
    private static final AtomicInteger instanceCount = new AtomicInteger(0);
    private Pointer icmpHandle = null;
    private volatile boolean closed = false;

    /**
     * Create an ICMP session. Proper resource closure is required by calling the "close" method.
     */
    public WinIcmpEchoSession() {
        // The check and the increment run under the class lock, as does the decrement in close, so
        // a session opening while the last one closes cannot skip startup or clean up under it.
        synchronized (WinIcmpEchoSession.class) {
            if (instanceCount.get() == 0) {
                initSocket();
            }
            instanceCount.incrementAndGet();
        }
        // The count is raised before the handle is created, so the close() in the catch below
        // balances it.
        icmpHandle = Icmp.INSTANCE.IcmpCreateFile();

        // The echo's result is ignored, but a failing send still throws; the session is then
        // closed before the constructor throws.
        try {
            loopbackTest();
        } catch (RuntimeException e) {
            close();
            throw e;
        }
    }

    /**
     * Sends one ICMP echo to loopback. The result is ignored.
     */
    private void loopbackTest() {
        byte[] local = new byte[]{127, 0, 0, 1};
        //ipAddress, ttl, sendDataSize, timeout
        sendIcmpEcho(local, 255, 64, 100);
    }

    /**
     * @param ipAddress is required to be in standard quad notation. Each byte represents one octet.
     * @param ttl defines ttl by hop count.
     * @param sendDataSize specifies the send data size.
     * @param timeout (in milliseconds).
     * @return IcmpEchoResult which contains the result of this echo call.
     */
    @Override
    public IcmpEchoResult sendIcmpEcho(byte[] ipAddress, int ttl, int sendDataSize, int timeout) {
        if (closed) {
            throw new IllegalStateException("icmp session closed");
        }

        Icmp.IpAddrByVal ipaddr = new Icmp.IpAddrByVal();
        // The caller's array is cloned, so the structure never shares it with the caller.
        ipaddr.bytes = ipAddress.clone();

        // The reply buffer holds one reply structure followed by the echoed data, so for 64 data
        // bytes it is 64 bytes plus the structure size.
        int replyDataSize = sendDataSize + (new Icmp.IcmpEchoReply()).size();
        Pointer sendData = new Memory(sendDataSize);
        Pointer replyData = new Memory(replyDataSize);

        Icmp.IpOptionInformationByRef ipOption = new Icmp.IpOptionInformationByRef();
        // The cast keeps the low 8 bits, so 255 becomes (byte) -1, which is still 0xFF on the
        // wire.
        ipOption.ttl = (byte) ttl;
        ipOption.tos = 0;
        ipOption.flags = 0;
        ipOption.optionsSize = 0;
        ipOption.optionsData = null;

        // The native wait is 500 ms longer than the caller's timeout; for example 100 becomes 600.
        int returnCode = Icmp.INSTANCE.IcmpSendEcho(icmpHandle, ipaddr, sendData, (short) sendDataSize, ipOption, replyData,
                replyDataSize, timeout + 500);

        // The reply structure is read from the start of the reply buffer.
        Icmp.IcmpEchoReply echoReply = new Icmp.IcmpEchoReply(replyData);

        // A zero return with a nonzero status does not throw; it is reported below with that
        // status's text.
        if (returnCode == 0 && echoReply.status == 0) {
            throw new RuntimeException("IcmpSendEcho fails. Call GetLastError for additional error information.");
        }

        // Masking turns each signed byte into 0–255, so (byte) -64 prints as 192.
        String address = String.format("%d.%d.%d.%d"
                , echoReply.address.bytes[0] & 0xff
                , echoReply.address.bytes[1] & 0xff
                , echoReply.address.bytes[2] & 0xff
                , echoReply.address.bytes[3] & 0xff);

        String message = getStatusText(echoReply.status);

        return new IcmpEchoResult(address, message, echoReply.status, sendDataSize, echoReply.roundTripTime,
                (echoReply.options.ttl & 0xff));
    }

    /**
     * It is critical to call this method to ensure proper resource closure when this object is no longer used.
     */
    @Override
    public void close() {
        // A repeated close returns here, so the handle is released and the count decremented at
        // most once per session.
        if (closed) {
            return;
        }
        Icmp.INSTANCE.IcmpCloseHandle(icmpHandle);
        this.icmpHandle = null;
        closed = true;
        synchronized (WinIcmpEchoSession.class) {
            // Only the session that brings the count to zero calls WSACleanup.
            if (instanceCount.decrementAndGet() == 0) {
                cleanupSocket();
            }
        }
    }

    public static void initSocket() {
        if (!initialized) {
            Winsock2.WSAData wsadata = new Winsock2.WSAData();
            // A version word of 2 asks Winsock for version 2.0: the low byte is the major version
            // and the high byte the minor.
            if (Winsock2.INSTANCE.WSAStartup((short) 2, wsadata) != 0) {
                throw new IllegalStateException("WSAStartup failed");
            }
            initialized = true;
        }
    }

    public static void cleanupSocket() {
        // Runs unconditionally and clears the flag, so a later initSocket calls WSAStartup again.
        Winsock2.INSTANCE.WSACleanup();
        initialized = false;
    }

    /**
     * Maps a reply status to its constant name; any code not listed, including negative ones,
     * yields "UNKNOWN_STATUS".
     */
    public static String getStatusText(final int status) {
        switch (status) {
            case IcmpConstants.STATUS_SUCCESS:
                return "SUCCESS";
            case IcmpConstants.STATUS_UNKNOWN_FAIL:
                return "UNKNOWN_FAIL";

            case IcmpConstants.STATUS_IP_SUCCESS:
                return "IP_SUCCESS";
            case IcmpConstants.STATUS_IP_BUF_TOO_SMALL:
                return "IP_BUF_TOO_SMALL";
            case IcmpConstants.STATUS_IP_DEST_NET_UNREACHABLE:
                return "IP_DEST_NET_UNREACHABLE";
            case IcmpConstants.STATUS_IP_DEST_HOST_UNREACHABLE:
                return "IP_DEST_HOST_UNREACHABLE";
            case IcmpConstants.STATUS_IP_DEST_PROT_UNREACHABLE:
                return "IP_DEST_PROT_UNREACHABLE";
            case IcmpConstants.STATUS_IP_DEST_PORT_UNREACHABLE:
                return "IP_DEST_PORT_UNREACHABLE";
            case IcmpConstants.STATUS_IP_NO_RESOURCES:
                return "IP_NO_RESOURCES";
            case IcmpConstants.STATUS_IP_BAD_OPTION:
                return "IP_BAD_OPTION";
            case IcmpConstants.STATUS_IP_HW_ERROR:
                return "IP_HW_ERROR";
            case IcmpConstants.STATUS_IP_PACKET_TOO_BIG:
                return "IP_PACKET_TOO_BIG";
            case IcmpConstants.STATUS_IP_REQ_TIMED_OUT:
                return "IP_REQ_TIMED_OUT";
            case IcmpConstants.STATUS_IP_BAD_REQ:
                return "IP_BAD_REQ";
            case IcmpConstants.STATUS_IP_BAD_ROUTE:
                return "IP_BAD_ROUTE";
            case IcmpConstants.STATUS_IP_TTL_EXPIRED_TRANSIT:
                return "IP_TTL_EXPIRED_TRANSIT";
            case IcmpConstants.STATUS_IP_TTL_EXPIRED_REASSEM:
                return "IP_TTL_EXPIRED_REASSEM";
            case IcmpConstants.STATUS_IP_PARAM_PROBLEM:
                return "IP_PARAM_PROBLEM";
            case IcmpConstants.STATUS_IP_SOURCE_QUENCH:
                return "IP_SOURCE_QUENCH";
            case IcmpConstants.STATUS_IP_OPTION_TOO_BIG:
                return "IP_OPTION_TOO_BIG";
            case IcmpConstants.STATUS_IP_BAD_DESTINATION:
                return "IP_BAD_DESTINATION";
            case IcmpConstants.STATUS_IP_GENERAL_FAILURE:
                return "IP_GENERAL_FAILURE";
            default:
                return "UNKNOWN_STATUS";
        }
    }
}
