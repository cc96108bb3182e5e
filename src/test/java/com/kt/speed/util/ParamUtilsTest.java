/*
 * Checks that ParamUtils.getParamMap reads the K=V pairs of a protocol message, and that a
 * comma-separated port list stays one value even though commas also separate pairs.
 */
package com.kt.speed.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ParamUtilsTest {
	@Test
	void portListStaysWholeBesideOtherKeys() {
		Map<String, String> params = ParamUtils.getParamMap("AUTH-OK:SESSIONID=7,BUFFER=1048576,PORT=10022,10023,10024;");

		assertEquals("7", params.get("SESSIONID"));
		assertEquals("1048576", params.get("BUFFER"));
		assertEquals("10022,10023,10024", params.get("PORT"));
		// A size of 3 shows that the port fragments did not become extra keys.
		assertEquals(3, params.size());
	}

	@Test
	void messageWithoutParametersGivesEmptyMap() {
		assertTrue(ParamUtils.getParamMap("AUTH-OK:;").isEmpty());
		// A message with no colon at all also gives an empty map.
		assertTrue(ParamUtils.getParamMap("READY;").isEmpty());
	}
}
