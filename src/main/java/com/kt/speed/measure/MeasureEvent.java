/*
 * One event type plus a key-to-value map that the meters fill and hand to the handler.
 * getMeasureValues returns the live map, not a copy.
 */
package com.kt.speed.measure;

import java.util.HashMap;
import java.util.Map;

public class MeasureEvent {
	private final MeasureEventType type;
	private final Map<String,Object> measureValues = new HashMap<>();
	
	public MeasureEvent(MeasureEventType type) {
		this.type = type;
	}

	public MeasureEventType getType() {
		return type;
	}

	public Map<String, Object> getMeasureValues() {
		return measureValues;
	}

	public void setMeasureValue(String key, Object v) {
		measureValues.put(key, v);
	}

	@Override
	public String toString() {
		return "MeasureEvent [type=" + type + ", measureValues=" + measureValues + "]";
	}
}
