/*
 * Runs asyncExec on a new single worker thread and waits at most the given time for its value. A
 * timeout throws TimeoutException, and an exception inside asyncExec comes back wrapped in
 * ExecutionException.
 */
package com.cyrenex.android.location.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This class executes your method with a timeout. Just subclass it and implement
 * asyncExec();
 */
public abstract class TimeoutExecution<T> {

	public T execute(long timeout, TimeUnit tu) throws InterruptedException, 
		                          ExecutionException, TimeoutException {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		FutureTask<T> future = new FutureTask<T> (new Callable<T>() {
				public T call() {
					return asyncExec();
				}
	    });
		
	    executor.execute(future);
	    // shutdown lets the worker end after its one task. Because get's timeout does not cancel
	    // the task, it keeps running after the caller gives up.
	    executor.shutdown();
	    
	    // execute your function
	    return future.get(timeout, tu);
	}
		
	public abstract T asyncExec();
}
