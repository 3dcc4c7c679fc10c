/*
 * Runs lyric work on a singleton DequeExecutor with one core and one maximum thread, no keep-alive
 * and an unbounded LinkedBlockingDeque. Its threads run one step below maximum priority. submits
 * records each task's Future in mFutureHashMap keyed by the Runnable. close purges, calls
 * shutdownNow and clears the instance, so the next getInstance builds a new pool.
 */
package com.ixderex.music.manager;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 歌词线程池
 */
public class LyricThreadPool extends DequeExecutor {

	protected static volatile LyricThreadPool instance;

	private LyricThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, LinkedBlockingDeque<Runnable> workQueue, ThreadFactory threadFactory) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
	}

	public static LyricThreadPool getInstance() {

		if (null != instance) {

			return instance;
		}

		synchronized (LyricThreadPool.class) {

			if (null == instance) {
			instance = new LyricThreadPool(1, 1, 0, TimeUnit.SECONDS
					, new LinkedBlockingDeque<Runnable>(), new ThreadFactory() {

						public Thread newThread(Runnable r) {

							Thread t = new Thread(r);
							t.setPriority(Thread.MAX_PRIORITY - 1);
							return t;
						}
					});
			}
		}

		return instance;
	}

	public static void submits(Runnable runnable) {

		LyricThreadPool pool = getInstance();
		Future<?> future = pool.submit(runnable);
		// Keyed by the Runnable, so submitting the same Runnable again replaces the stored Future.
		pool.mFutureHashMap.put(runnable, future);
	}

	public static void submits(Job job) {

		// Submits the Job's wrapping Runnable, so the Future is stored under that Runnable and not
		// under the Job.
		LyricThreadPool.submits(job.getRunnable());
	}

	public static void close() {

		getInstance().purge();
		getInstance().shutdownNow();
		getInstance().clear();
	}

	@Override
	protected void clear() {

		instance = null;
	}
}
