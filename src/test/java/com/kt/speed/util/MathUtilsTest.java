/*
 * Checks MathUtils: makeStatistics4bps writes prefix_MIN, _MAX, _AVG and _STD into the response
 * map, and a list with no values gives zeros.
 */
package com.kt.speed.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MathUtilsTest {
	@Test
	void statisticsOfKnownValues() {
		Map<String, Object> response = new HashMap<>();
		MathUtils.makeStatistics4bps("DOWN", response, List.of(2L, 4L, 4L, 4L, 5L, 5L, 7L, 9L));

		assertEquals(2L, response.get("DOWN_MIN"));
		assertEquals(9L, response.get("DOWN_MAX"));
		assertEquals(5.0, response.get("DOWN_AVG"));
		// Population deviation: mean 40/8=5, squared deviations 9+1+1+1+0+0+4+16=32, 32/8=4,
		// sqrt=2.
		assertEquals(2.0, response.get("DOWN_STD"));
		// lost UDP probes count as -1
		assertEquals(1.0, MathUtils.calcStandardDeviation(List.of(-1L, 1L)));
		// 0.6666… becomes 0.667, so round rounds rather than truncates.
		assertEquals(0.667, MathUtils.round(2 / 3.0, 3));
	}

	@Test
	void emptyValuesGiveZeros() {
		Map<String, Object> response = new HashMap<>();
		MathUtils.makeStatistics4bps("UP", response, List.of());

		assertEquals(0L, response.get("UP_MIN"));
		assertEquals(0L, response.get("UP_MAX"));
		assertEquals(0.0, response.get("UP_AVG"));
		assertEquals(0.0, response.get("UP_STD"));
		assertEquals(0.0, MathUtils.calcStandardDeviation(List.of()));
	}
}
