package com.kt.speed.util;

import com.sun.jna.Platform;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;

/**
 * Host information from the operating system, through OSHI and java.net.
 */
public final class SystemInfoUtils {
	private static final Logger logger = LoggerFactory.getLogger(SystemInfoUtils.class);

	private static final SystemInfo SYSTEM_INFO = new SystemInfo();

	private SystemInfoUtils() {}

	public static String getProcessorName() {
		return processor().getProcessorIdentifier().getName();
	}

	public static String getOsName() {
		return SYSTEM_INFO.getOperatingSystem().getFamily() + " " + SYSTEM_INFO.getOperatingSystem().getVersionInfo();
	}

	/**
	 * Physical memory in bytes.
	 */
	public static long getPhyMemorySize() {
		return SYSTEM_INFO.getHardware().getMemory().getTotal();
	}

	public static long getTotalMemorySize() {
		return getPhyMemorySize();
	}

	/**
	 * Available memory in bytes.
	 */
	public static long getFreeMemorySize() {
		return SYSTEM_INFO.getHardware().getMemory().getAvailable();
	}

	public static long[] getCpuLoadTicks() {
		return processor().getSystemCpuLoadTicks();
	}

	/**
	 * System CPU load between the given ticks and now, from 0 to 1.
	 */
	public static double getCpuLoad(long[] ticks) {
		return processor().getSystemCpuLoadBetweenTicks(ticks);
	}

	/**
	 * The host's IPv4 default gateway, which the traffic to serverIp goes through.
	 */
	public static String getGatewayIp(String serverIp) {
		return SYSTEM_INFO.getOperatingSystem().getNetworkParams().getIpv4DefaultGateway();
	}

	/**
	 * MAC address of the interface holding localIp, e.g. "00:1A:2B:3C:4D:5E", or null when there
	 * is no such interface or it has no hardware address.
	 */
	public static String getMacAddress(String localIp) {
		NetworkInterface nic = getInterface(localIp);
		byte[] mac = null;
		try {
			mac = (nic == null) ? null : nic.getHardwareAddress();
		} catch (IOException e) {
			logger.debug("can not get hardware address : {}", e.getMessage());
		}
		if (mac == null) return null;

		StringBuilder buf = new StringBuilder();
		for (byte b : mac) {
			if (buf.length() > 0) buf.append(':');
			buf.append(String.format("%02X", b));
		}
		return buf.toString();
	}

	/**
	 * Name of the interface holding localIp, or null.
	 */
	public static String getIfName(String localIp) {
		NetworkInterface nic = getInterface(localIp);
		return (nic == null) ? null : nic.getName();
	}

	public static boolean isWindows() {
		return Platform.isWindows();
	}

	private static CentralProcessor processor() {
		return SYSTEM_INFO.getHardware().getProcessor();
	}

	private static NetworkInterface getInterface(String localIp) {
		try {
			return NetworkInterface.getByInetAddress(InetAddress.getByName(localIp));
		} catch (IOException e) {
			logger.debug("can not find network interface of {} : {}", localIp, e.getMessage());
			return null;
		}
	}
}
