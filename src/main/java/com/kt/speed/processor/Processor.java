/*
 * Single entry point for every processor; each implementation checks the message type itself.
 */
package com.kt.speed.processor;

public interface Processor {
	public void process(Object msg);
}
