package com.zenrivio.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/** 
 * TaskSynchronizer is used for synchronize with other tasks
 * 
 * <p>Users call the get() methods to wait for the task to complete, and 
 * set() or setException() notify that the task is completed or set the 
 * exception.</p>
 */
public final class TaskSynchronizer<V> extends FutureTask<V> {
	/**
	 * Throws if ever run. The task is completed only through set() or setException().
	 */
	private static final class DummyAction<V> implements Callable<V> {
		@Override
		public V call() {
			throw new UnsupportedOperationException();
		}
	}
	
	public TaskSynchronizer() {
		super(new DummyAction<V>());
	}

	/**
	 * These overrides make FutureTask's protected set and setException public.
	 */
	@Override
	public void set(V v) {
		super.set(v);
	}
	
	@Override
	public void setException(Throwable t) {
		super.setException(t);
	}
}
