package com.kt.speed.processor;

/**
 * Processor 처리를 위한 Task를 정의한 Class
 * 
 * <p>
 * MultipleExecutor에 의해 호출됨
 *
 */
public class Task {
	private final Object message;
	private final Processor processor;
	
	public Task(Processor processor, Object message) {
		this.processor = processor;
		this.message = message;
	}
	
	public Object getMessage() {
		return message;
	}
	
	public Processor getProcessor() {
		return processor;
	}
	
	public void execute() {
		processor.process(message);
	}
}
