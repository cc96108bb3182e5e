/*
 * Receives each interim event, called synchronously on the thread running measure.
 */
package com.kt.speed.measure;

public interface MeasureEventHandler {
	void handleEvent(MeasureEvent e);
}
