package com.kt.speed.icmp.win32;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * JNA binding of WSAStartup and WSACleanup of ws2_32.dll. INSTANCE is loaded when first used.
 */
public interface Winsock2 extends Library {

    Winsock2 INSTANCE = Native.load("ws2_32", Winsock2.class);

    /**
     * WSADATA in its 64-bit layout. Only filled by WSAStartup; nothing reads it.
     */
    public static class WSAData extends Structure {
        public short wVersion;
        public short wHighVersion;
        public short iMaxSockets;
        public short iMaxUdpDg;
        public Pointer lpVendorInfo;
        public byte[] szDescription = new byte[257];
        public byte[] szSystemStatus = new byte[129];

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList(new String[]{"wVersion", "wHighVersion", "iMaxSockets", "iMaxUdpDg", "lpVendorInfo",
                    "szDescription", "szSystemStatus"});
        }
    }

    int WSAStartup(short versionRequested, WSAData wsaData);

    int WSACleanup();
}
