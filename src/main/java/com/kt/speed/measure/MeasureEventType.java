/*
 * Kinds of measurement events; the download meters here emit only DOWN.
 */
package com.kt.speed.measure;

public enum MeasureEventType {
	DOWN_START, 
	DOWN, 
	DOWN_END, 
	UP_START, 
	UP, 
	UP_END, 
	PING_START, 
	PING, 
	PING_END,
	UDP_START,
	UDP,
	UDP_END,
	TRACE_START,
	TRACE,
	TRACE_END
}
