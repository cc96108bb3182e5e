/*
 * Contract for handing a message to a Processor for execution.
 */
package com.kt.speed.processor;

public interface ExecutionService {
	public void executeProcessor(Processor processor, Object msg);
}
