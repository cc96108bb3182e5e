package com.kt.speed.error;

/**
 * <pre>
 * speed-client 오류 코드 리스트
 * </pre>
 */

// 흐름 에러(server)
public class MyError {
	/**
	 * Values are keys such as "error.busy", not display text. Each key's meaning is noted beside
	 * it.
	 */
	public static final String BAD_REQUEST 	= "error.badRequest";	// 포맷 오류, 알 수 없는 명령어
	public static final String NOT_FOUND	= "error.notFound";		// 요청 받은 리소스를 찾을 수 없을 때
	public static final String NETWORK		= "error.network";		// 네트워크 측정 불가
	public static final String BUSY			= "error.busy";			// 서버 동시 응답 가능한 클라이언트 수를 넘었을 때
	public static final String INTERNAL		= "error.internal";		// server 내부 오류
	
	private MyError() {}
}
