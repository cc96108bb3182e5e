/*
 * Declares the Windows ICMP helper calls for JNA. IcmpCreateFile returns a handle pointer,
 * IcmpSendEcho takes that handle, sends one echo and fills a caller-supplied reply buffer, and
 * IcmpCloseHandle takes the same handle to release it. The nested structures mirror native
 * layouts, and JNA places each field in memory by the declared field order.
 */
package com.kt.speed.icmp.win32;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * JNA binding of the ICMP functions of iphlpapi.dll. INSTANCE is loaded when first used, so other
 * operating systems never touch the DLL.
 */
public interface Icmp extends Library {

    Icmp INSTANCE = Native.load("iphlpapi", Icmp.class);

    /**
     * IPAddr: the 4 address bytes in network order, passed by value.
     */
    public static class IpAddrByVal extends Structure implements Structure.ByValue {
        public byte[] bytes = new byte[4];

        @Override
        protected List<String> getFieldOrder() {
            // A one-element list, so the four bytes form the whole structure and are passed by
            // value as a single IPAddr.
            return Arrays.asList(new String[]{"bytes"});
        }
    }

    /**
     * IP_OPTION_INFORMATION.
     */
    public static class IpOptionInformation extends Structure {
        public byte ttl;
        public byte tos;
        public byte flags;
        public byte optionsSize;
        public Pointer optionsData;

        @Override
        protected List<String> getFieldOrder() {
            // JNA lays out fields in exactly this order, so reordering the names would shift every
            // native offset after the change.
            return Arrays.asList(new String[]{"ttl", "tos", "flags", "optionsSize", "optionsData"});
        }
    }

    /**
     * The ByReference marker makes JNA pass a pointer to the options when this type is a call
     * parameter.
     */
    public static class IpOptionInformationByRef extends IpOptionInformation implements Structure.ByReference {
    }

    /**
     * ICMP_ECHO_REPLY, read from the reply buffer that IcmpSendEcho fills.
     */
    public static class IcmpEchoReply extends Structure {
        /**
         * The nested structure must already exist when the reply is read, because it is embedded
         * inline and not reached through a pointer.
         */
        public IpAddrByVal address = new IpAddrByVal();
        public int status;
        public int roundTripTime;
        public short dataSize;
        public short reserved;
        public Pointer data;
        public IpOptionInformation options = new IpOptionInformation();

        public IcmpEchoReply() {
            super();
        }

        /**
         * Maps the structure onto native memory at p, for example inside the reply buffer, and
         * read() copies the fields into Java at once.
         */
        public IcmpEchoReply(Pointer p) {
            super(p);
            read();
        }

        @Override
        protected List<String> getFieldOrder() {
            // The options structure sits at the end, embedded by value, so its bytes follow the
            // data pointer directly.
            return Arrays.asList(new String[]{"address", "status", "roundTripTime", "dataSize", "reserved", "data", "options"});
        }
    }

    Pointer IcmpCreateFile();

    int IcmpSendEcho(Pointer icmpHandle, IpAddrByVal destinationAddress, Pointer requestData, short requestSize,
            IpOptionInformationByRef requestOptions, Pointer replyBuffer, int replySize, int timeout);

    boolean IcmpCloseHandle(Pointer icmpHandle);
}
