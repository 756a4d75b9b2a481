/*
 * Runs submitted tasks on a fixed number of threads created by Executors.newFixedThreadPool; tasks
 * beyond that number wait in the executor's queue.
 */
package com.prinevel.tools;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 固定线程数的线程池
 */
public class ThreadPool {

	private ExecutorService executor;

	public ThreadPool(int threadNum) {
		executor = Executors.newFixedThreadPool(threadNum);
	}

	public void execute(Runnable task) throws InterruptedException {
		executor.execute(task);
	}
}
