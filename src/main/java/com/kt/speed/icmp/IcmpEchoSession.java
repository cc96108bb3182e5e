package com.kt.speed.icmp;

import com.sun.jna.Platform;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * <pre>
 * 
 * =============================================================
 * [BaseClass] OS별 ICMP Send/Receive 구현을 위한 클래스
 * [InstanceFactory] 동작하는 OS에 따라 구현된 ICMP Send/Receive 클래스를 생성해 주는 클레스
 * =============================================================
 *
 * </pre>
 */
public abstract class IcmpEchoSession {
	
	/**
	 * <p>
	 * 설명 : 해당 OS에 맞는 ICMP 클래스 생성해 반환
	 * </p>
	 *
	 * @return
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	public static IcmpEchoSession create() throws InstantiationException, IllegalAccessException {
		// The name is package + "Win" or "Mac" + "IcmpEchoSession", e.g.
		// com.kt.speed.icmp.MacIcmpEchoSession on macOS. That class must extend this one and have
		// a public no-arg constructor.
		String implClassName = getImplementationClassName();
		
		try {
			Class<? extends IcmpEchoSession> implementationClass = Class.forName(implClassName).asSubclass(IcmpEchoSession.class);
			return implementationClass.newInstance();
		} catch (ClassNotFoundException e) {
			// A missing class is reported as InstantiationException, so callers handle one checked
			// exception type.
			throw new InstantiationException("Class Not Found : " + implClassName);
		}
	}
	
	private static String getClassPackage() {
		return IcmpEchoSession.class.getPackage().getName();
	}
	
	private static String getClassPrefix() {
		if (Platform.isWindows()) return "Win";
		if (Platform.isMac()) return "Mac";
		
		// Any other OS fails here, before any class lookup.
		throw new IllegalStateException("UnSupported OS");
	}
	
	private static String getImplementationClassName() {
		return getClassPackage() + "." + getClassPrefix() + "IcmpEchoSession";
	}
	
	/**
	 * <p>
	 * 설명 : ICMP Echo Request를 지정한 IPv4 주소(ttl=255)에 송신하고 응답 결과 반환
	 * </p>
	 *
	 * @param ip
	 * @return
	 */
	public IcmpEchoResult sendIcmpEcho(String ip) {
		// Defaults the TTL to 255.
		return this.sendIcmpEcho(ip, 255);
	}
	
	/**
	 * <p>
	 * 설명 : ICMP Echo Request를 지정한 IPv4 주소(ttl=지정된값)에 송신하고 응답 결과 반환
	 * </p>
	 *
	 * @param ip
	 * @param ttl
	 * @return
	 */
	public IcmpEchoResult sendIcmpEcho(String ip, int ttl) {
		// Defaults to a 32-byte payload and a 1000 ms timeout.
		return this.sendIcmpEcho(ip, ttl, 32, 1000);
	}
	
	/**
	 * <p>
	 * 설명 : ICMP Echo Request를 지정한 IPv4 주소(ttl=지정된값, data size=지정된값)에 송신하고 응답 결과 반환
	 * </p>
	 *
	 * @param ip
	 * @param ttl
	 * @param sendDataSize
	 * @param timeout
	 * @return
	 */
	public IcmpEchoResult sendIcmpEcho(String ip, int ttl, int sendDataSize, int timeout) {
		byte[] ipaddress;
		
		try {
			// Host names are resolved too. An unresolvable host becomes IllegalArgumentException.
			ipaddress = InetAddress.getByName(ip).getAddress();
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException(e);
		}
		
		return this.sendIcmpEcho(ipaddress, ttl, sendDataSize, timeout);
	}
	
	public abstract IcmpEchoResult sendIcmpEcho(byte[] ipAddress, int ttl, int sendDataSize, int timeout);
	
	public abstract void close();
}
