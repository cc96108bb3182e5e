/*
 * Checks that SocketUtils.readMessage returns text up to and including the first ';' without
 * reading past it, and null when no ';' arrives.
 */
package com.kt.speed.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class SocketUtilsTest {
	@Test
	void messageEndsAtItsSemicolonAndLeavesTheRest() throws Exception {
		ByteArrayInputStream in = new ByteArrayInputStream("AUTH-OK;DATA".getBytes());

		assertEquals("AUTH-OK;", SocketUtils.readMessage(in, 1000));
		// The next byte is still 'D', so readMessage consumed nothing after the semicolon.
		assertEquals('D', in.read());
	}

	@Test
	void nullWhenNoSemicolonComesInTime() throws Exception {
		// The stream ends without a ';', so null comes back instead of the partial text.
		assertNull(SocketUtils.readMessage(new ByteArrayInputStream("READ".getBytes()), 100));
	}
}
