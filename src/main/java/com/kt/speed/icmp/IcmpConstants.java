/*
 * Integer constants for ICMP echo work. The STATUS_ values form an echo-status table, and the
 * TYPE_ values are ICMP message type numbers. The private constructor prevents instances.
 */
package com.kt.speed.icmp;

public class IcmpConstants {
	/**
	 * Generic outcome codes, separate from the 11000-based IP status range.
	 */
	public static final int STATUS_SUCCESS							= 0;
	public static final int STATUS_UNKNOWN_FAIL					= 1;

	/**
	 * IP status codes run consecutively from 11000 (success) to 11018, with general failure set
	 * apart at 11050.
	 */
	public static final int STATUS_IP_SUCCESS						= 11000;
	public static final int STATUS_IP_BUF_TOO_SMALL				= 11001;
	public static final int STATUS_IP_DEST_NET_UNREACHABLE		= 11002;
	public static final int STATUS_IP_DEST_HOST_UNREACHABLE		= 11003;
	public static final int STATUS_IP_DEST_PROT_UNREACHABLE		= 11004;
	public static final int STATUS_IP_DEST_PORT_UNREACHABLE		= 11005;
	public static final int STATUS_IP_NO_RESOURCES					= 11006;
	public static final int STATUS_IP_BAD_OPTION					= 11007;
	public static final int STATUS_IP_HW_ERROR						= 11008;
	public static final int STATUS_IP_PACKET_TOO_BIG				= 11009;
	public static final int STATUS_IP_REQ_TIMED_OUT				= 11010;
	public static final int STATUS_IP_BAD_REQ						= 11011;
	public static final int STATUS_IP_BAD_ROUTE						= 11012;
	public static final int STATUS_IP_TTL_EXPIRED_TRANSIT			= 11013;
	public static final int STATUS_IP_TTL_EXPIRED_REASSEM		= 11014;
	public static final int STATUS_IP_PARAM_PROBLEM				= 11015;
	public static final int STATUS_IP_SOURCE_QUENCH				= 11016;
	public static final int STATUS_IP_OPTION_TOO_BIG				= 11017;
	public static final int STATUS_IP_BAD_DESTINATION				= 11018;
	public static final int STATUS_IP_GENERAL_FAILURE				= 11050;

	/**
	 * Type 0 is the echo reply type. `MacIcmpEchoSession` treats a received type 0 as a reply to
	 * match against its request.
	 */
	public static final int TYPE_SUCCESS							= 0;
	public static final int TYPE_DESTINATION_UNREACHABLE			= 3;
	public static final int TYPE_SOURCE_QUENCH						= 4;
	public static final int TYPE_REDIRECT_MESSAGE					= 5;
	/**
	 * Type 8 is the type set on every outgoing echo request packet.
	 */
	public static final int TYPE_ECHO_REQUEST						= 8;
	public static final int TYPE_ROUTER_ADVERTISEMENT				= 9;
	public static final int TYPE_ROUTER_SOLICITATION				= 10;
	public static final int TYPE_TIME_EXCEEDED						= 11;
	public static final int TYPE_PARAMETER_PROBLEM					= 12;
	public static final int TYPE_TIMESTAMP							= 13;
	public static final int TYPE_TIMESTAMP_REPLY					= 14;
	public static final int TYPE_INFORMATION_REQUEST				= 15;
	public static final int TYPE_INFORMATION_REPLY					= 16;
	public static final int TYPE_ADDRESS_MASK_REQUEST				= 17;
	public static final int TYPE_ADDRESS_MASK_REPLY				= 18;
	public static final int TYPE_TRACEROUTE						= 30;
	
	private IcmpConstants() {
		;
	}
}
