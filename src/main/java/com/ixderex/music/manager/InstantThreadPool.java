/*
 * Provides a lazily created singleton ThreadPool, constructed with arguments 1, 1, 0, 10, for jobs
 * meant to finish at once. close purges and shuts the pool down, then drops the instance so the
 * next getInstance builds a fresh pool.
 */
package com.ixderex.music.manager;

/**
 * @category 瞬间完成的线程池
 */
public class InstantThreadPool extends ThreadPool {

	protected static final String TAG = "InstantThreadPool";
	private static volatile InstantThreadPool instance;

	private InstantThreadPool() {
		super(1, 1, 0, 10);
	}

	public static InstantThreadPool getInstance() {

		if (null != instance) {

			return instance;
		}

		synchronized (InstantThreadPool.class) {

			if (null == instance) {

				instance = new InstantThreadPool();
			}
		}

		return instance;
	}

	public static void submit(Job job) {

		ThreadPool pool = getInstance();
		pool.put(job);
	}

	public static void close() {

		getInstance().purge();
		getInstance().shutdown();
		getInstance().clear();
	}

	public void clear() {
		
		instance = null;
	}
}
