/*
 * Runs processors on a fixed-size thread pool. The setters configure the name, pool size, queue
 * size and enabled flag. init builds the pool once from those values, so they must be set before
 * it runs, and it builds nothing when the executor is disabled. executeProcessor wraps each
 * processor and message in a Task inside a TaskRunner and submits it. destroy drains the pool at
 * shutdown.
 */
package com.kt.speed.processor;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 병렬 처리를 지원하는 ExecutionService. <br> 
 */
public class MultipleExecutor implements ExecutionService {
	protected final Logger logger = LoggerFactory.getLogger(getClass());

	public static final int DEFAULT_POOL_SIZE = 5;
	public static final int DEFAULT_QUEUE_SIZE = 100;
	
	private ThreadPoolExecutor executor;
	
	private String name = null;
	private int poolSize = DEFAULT_POOL_SIZE;
	private int queueSize = DEFAULT_QUEUE_SIZE;
	private boolean enabled = true; 
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public int getPoolSize() {
		return poolSize;
	}

	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}

	public int getQueueSize() {
		return queueSize;
	}

	public void setQueueSize(int queueSize) {
		this.queueSize = queueSize;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@PostConstruct
	public void init() {
		if (!enabled) {
			return;
		}
		logger.info("Initializing MultipleExecutor '{}' : pool={}, queue={}", name, poolSize, queueSize);
		// A queue size of 0 selects a SynchronousQueue, which holds no tasks, so a submission
		// succeeds only while a thread is free. With the defaults, pool 5 and queue 100, up to 105
		// tasks fit before the default policy throws RejectedExecutionException. A negative size
		// makes LinkedBlockingQueue throw IllegalArgumentException.
		if (queueSize == 0) {
			// Synchronous Queue 사용
			executor = new ThreadPoolExecutor(poolSize, poolSize, 1, TimeUnit.SECONDS, new SynchronousQueue<Runnable>()); 
			
		} else { 
			// Fixed Size Queue 사용 (pool size 만큼 thread 생성. 기존 thread가 task 처리 종료되면 queue에서 task 가져감) 
			executor = new ThreadPoolExecutor(
					poolSize, poolSize, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(queueSize));
		}
		// Threads are created lazily on submission, so setting the factory here still names every
		// worker.
		executor.setThreadFactory(new CustomThreadFactory());
	}
	
	/**
	 * ThreadFactory 구현 Class<br>
	 * 
	 * <p>
	 * Thread 이름은 MultipleExecutor명 + "-t" + Thread index
	 */
	private class CustomThreadFactory implements ThreadFactory {
		/**
		 * Numbers threads from 1 in creation order, giving names such as 'ws-t1' and 'ws-t2'. A
		 * null name gives the prefix 'null'.
		 */
		private int counter = 0;
		
		@Override
		public Thread newThread(Runnable runnable) {
			String threadName = getName() + "-t" + (++counter); 
			return new Thread(runnable, threadName);
		}
	}
	
	@PreDestroy
	public void destroy() {
		// Makes destroy do nothing when init created no pool or the pool is already shut down, so
		// repeated calls are harmless.
		if (executor != null && !executor.isShutdown()) {
			logger.info("Shutting down MultipleExecutor '{}'", name);
			// 기다리던 Task는 모두 수행하고, 종료
			executor.shutdown(); 
			try {
				// Queued and running tasks get up to 3 seconds. After that, shutdownNow interrupts
				// the workers and drops any tasks still queued.
				if (executor.awaitTermination(3, TimeUnit.SECONDS)) {
					// 모든 Task 종료
					logger.debug("{}'s all jobs are terminated", name);
					
				} else {
					// 일부 Task 미종료, 강제 종료
					logger.debug("{}'s some jobs are not terminated. task={}", name, executor.getTaskCount());
					executor.shutdownNow();
				}
				
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the caller still sees it; shutdownNow is skipped
				// in this path.
				Thread.currentThread().interrupt();
			}
			logger.info("MultipleExecutor '{}' terminated", name);
		}
	}
	
	@Override
	public void executeProcessor(Processor processor, Object msg) {
		Task processorTask = new Task(processor, msg);
		TaskRunner runner = new TaskRunner(processorTask);
		// Runs on the caller's thread, so a rejection from a full queue (or from busy threads when
		// the queue size is 0) is thrown here.
		executor.execute(runner);
	}

	/**
	 * Runnable 구현 Class
	 *
	 */
	private class TaskRunner implements Runnable {
		private Task task = null;
		
		public TaskRunner(Task task) {
			this.task = task;
		}
		
		@Override
		public void run() {
			// A processor's exception is logged through this class's logger instead of ending the
			// worker thread. Errors are not caught.
			try {
				task.execute();
				
			} catch(Exception ex) {
				logger.error("Uncatched Exception while processing task", ex);
			}
		}
	}
}
