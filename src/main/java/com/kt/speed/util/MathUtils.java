package com.kt.speed.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

/**
 * Rounding and statistics for the measured values.
 */
public final class MathUtils {
	private MathUtils() {}

	/**
	 * Rounds half-up to the given number of decimals, e.g. round(1.2345, 3) is 1.235.
	 */
	public static double round(double value, int places) {
		return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * Population standard deviation. An empty list gives 0.
	 */
	public static double calcStandardDeviation(List<Long> values) {
		if (values.isEmpty()) return 0;

		double sum = 0;
		for (long v : values) sum += v;
		double avg = sum / values.size();

		double squares = 0;
		for (long v : values) squares += (v - avg) * (v - avg);

		return Math.sqrt(squares / values.size());
	}

	/**
	 * Puts prefix_MIN and prefix_MAX (bps) and prefix_AVG and prefix_STD (rounded to 3 places) of
	 * the per-slice values into the response. An empty list puts 0 for each.
	 */
	public static void makeStatistics4bps(String prefix, Map<String, Object> response, List<Long> bpsValues) {
		long min = 0;
		long max = 0;
		double sum = 0;

		if (!bpsValues.isEmpty()) {
			min = Long.MAX_VALUE;
			max = Long.MIN_VALUE;
		}
		for (long bps : bpsValues) {
			min = Math.min(min, bps);
			max = Math.max(max, bps);
			sum += bps;
		}

		response.put(prefix + "_MIN", min);
		response.put(prefix + "_MAX", max);
		response.put(prefix + "_AVG", bpsValues.isEmpty() ? 0.0 : round(sum / bpsValues.size(), 3));
		response.put(prefix + "_STD", round(calcStandardDeviation(bpsValues), 3));
	}
}
