/*
 * String constants whose values equal their names without the S_ prefix, e.g. S_LOCALE is
 * "LOCALE". The private constructor prevents instances.
 */
package com.kt.speed.core;

/**
 * <pre>
 * speed-client 상수 선언
 * </pre>
 */
public final class MyConst {
	public static final String S_TYPE 		  = "TYPE";
	public static final String S_REQUEST 	  = "REQUEST";
	public static final String S_RESPONSE 	  = "RESPONSE";
	public static final String S_ERROR 		  = "ERROR";
	public static final String S_EXCEPTION 	  = "EXCEPTION";
	public static final String S_MESSAGE 	  = "MESSAGE";
	public static final String S_LOCALE 	  = "LOCALE";
	public static final String S_PROCESSOR    = "PROCESSOR";
	public static final String S_SERVER_IP_SPEED = "SERVER_IP_SPEED";
	public static final String S_SERVER_IP_CONTROL = "SERVER_IP_CONTROL";
	public static final String S_SERVER_IP_MEASURE = "SERVER_IP_MEASURE";
	
	private MyConst() {}
}
